/*
 * Wraps one fixed value as a variable: getValue always returns that same value, and the type is
 * read from the value itself.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import org.dradelix.integrateddynamics.api.evaluate.expression.VariableAdapter;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;

/**
 * A variable that holds one fixed value.
 */
public class Variable<V extends IValue> extends VariableAdapter<V> {

    private final V value;

    public Variable(V value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public IValueType<V> getType() {
        // The cast is unchecked: it holds only while a value's getType returns a type of that
        // value's own class.
        return (IValueType<V>) value.getType();
    }

    @Override
    public V getValue() {
        return value;
    }
}
