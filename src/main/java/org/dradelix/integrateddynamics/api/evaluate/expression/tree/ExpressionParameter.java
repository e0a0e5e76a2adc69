/*
 * Pairs a parameter name with its value type; each with method returns a new record that changes
 * one field and keeps the other.
 */
package org.dradelix.integrateddynamics.api.evaluate.expression.tree;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;

/**
 * A named and typed parameter of an expression.
 */
public record ExpressionParameter(String name, IValueType<?> type) {

    public ExpressionParameter withName(String name) {
        return new ExpressionParameter(name, type);
    }

    public ExpressionParameter withType(IValueType<?> type) {
        return new ExpressionParameter(name, type);
    }
}
