package org.dradelix.integrateddynamics.api.evaluate.variable;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;

/**
 * A variable holding a value, that tells its listeners when it is invalidated.
 */
public interface IVariable<V extends IValue> {

    IValueType<V> getType();

    V getValue() throws EvaluationException;

    void addInvalidationListener(IVariable<?> listener);

    /**
     * Drop any cached value, and invalidate the listeners.
     */
    void invalidate();
}
