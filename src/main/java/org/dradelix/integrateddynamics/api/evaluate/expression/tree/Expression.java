/*
 * Pairs the root node with its ordered parameters; the with methods build a new record and leave
 * this one unchanged.
 */
package org.dradelix.integrateddynamics.api.evaluate.expression.tree;

import java.util.List;

/**
 * An expression tree, with its parameters.
 */
public record Expression(ExpressionNode root, List<ExpressionParameter> parameters) {

    public Expression {
        // The copy is unmodifiable, so a later change to the caller's list never reaches the
        // expression; List.copyOf also rejects null elements.
        parameters = List.copyOf(parameters);
    }

    public Expression(ExpressionNode root) {
        this(root, List.of());
    }

    public Expression withRoot(ExpressionNode root) {
        return new Expression(root, parameters);
    }

    public Expression withParameters(List<ExpressionParameter> parameters) {
        return new Expression(root, parameters);
    }

    public boolean hasParameters() {
        return !parameters.isEmpty();
    }
}
