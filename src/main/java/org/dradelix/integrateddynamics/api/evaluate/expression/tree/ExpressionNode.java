package org.dradelix.integrateddynamics.api.evaluate.expression.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;

/**
 * A node of an expression tree.
 */
public sealed interface ExpressionNode {

    Empty EMPTY = new Empty();

    /**
     * An operator applied to its children.
     */
    record Operator(IOperator operator, List<ExpressionNode> children) implements ExpressionNode {
        public Operator {
            children = List.copyOf(children);
        }

        /**
         * @return The operator with an empty node for each input.
         */
        public static Operator ofEmpty(IOperator operator) {
            return new Operator(operator, Collections.nCopies(operator.getRequiredInputLength(), EMPTY));
        }

        public Operator withChild(int index, ExpressionNode child) {
            List<ExpressionNode> newChildren = new ArrayList<>(children);
            newChildren.set(index, child);
            return new Operator(operator, newChildren);
        }
    }

    /**
     * A reference to a variable card by its id.
     */
    record Ref(int variableId) implements ExpressionNode {
    }

    /**
     * A constant value.
     */
    record Const(IValue value) implements ExpressionNode {
    }

    /**
     * A parameter of the expression, by index.
     */
    record Param(int index) implements ExpressionNode {
    }

    /**
     * A slot that is not filled yet.
     */
    record Empty() implements ExpressionNode {
    }
}
