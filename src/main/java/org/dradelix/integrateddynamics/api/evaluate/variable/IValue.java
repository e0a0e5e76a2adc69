package org.dradelix.integrateddynamics.api.evaluate.variable;

/**
 * A value of a value type.
 */
public interface IValue {
    IValueType<?> getType();
}
