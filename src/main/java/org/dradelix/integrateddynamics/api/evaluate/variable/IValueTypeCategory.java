package org.dradelix.integrateddynamics.api.evaluate.variable;

/**
 * A category of value types.
 */
public interface IValueTypeCategory<V extends IValue> extends IValueType<V> {
}
