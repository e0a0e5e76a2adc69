package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;

/**
 * The names by which the expression language finds operators: interact names for calls and
 * methods, and symbols for the infix and prefix operators.
 */
public final class OperatorNames {

    /**
     * The symbol of the only prefix operator.
     */
    static final String PREFIX_NOT = "!";

    private OperatorNames() {
    }

    /**
     * @param receiverType The type of the value a method is called on.
     * @return The operators that can be called as a method on that type, by interact name, in
     * name order: those whose first input could hold the type.
     */
    public static Map<String, IOperator> getMethods(IValueType<?> receiverType) {
        Map<String, IOperator> methods = new TreeMap<>();
        for (IOperator operator : Operators.REGISTRY.getOperators()) {
            if (operator.getRequiredInputLength() > 0
                    && ValueHelpers.correspondsTo(operator.getInputTypes()[0], receiverType)) {
                methods.putIfAbsent(operator.getInteractName(), operator);
            }
        }
        return methods;
    }

    /**
     * The name of an operator node as it is written in expression text: the symbol of an infix or
     * prefix operator, and the interact name of any other.
     * @param node   An operator node.
     * @param path   The path of the node from the root of its tree.
     * @param result The type check result of the tree.
     * @return The name of the node's operator.
     */
    public static String getNodeName(ExpressionNode.Operator node, int[] path, ExpressionTypeChecker.Result result) {
        IOperator operator = node.operator();
        return isSymbolic(operator) ? operator.getSymbol() : operator.getInteractName();
    }

    /**
     * @param interactName An interact name.
     * @return The first registered operator with that interact name, or null.
     */
    @Nullable
    static IOperator getOperator(String interactName) {
        for (IOperator operator : Operators.REGISTRY.getOperators()) {
            if (operator.getInteractName().equals(interactName)) {
                return operator;
            }
        }
        return null;
    }

    /**
     * @param symbol An infix symbol of the expression language, such as "+".
     * @return The first registered operator with that symbol and two inputs, or null.
     */
    @Nullable
    static IOperator getInfixOperator(String symbol) {
        return ExpressionParser.getPrecedence(symbol) < 0 ? null : getSymbolOperator(symbol, 2);
    }

    /**
     * @return The registered operator written as the prefix "!", or null.
     */
    @Nullable
    static IOperator getPrefixOperator() {
        return getSymbolOperator(PREFIX_NOT, 1);
    }

    /**
     * @param operator An operator.
     * @return If the operator is written with its symbol, as infix or prefix operator.
     */
    static boolean isSymbolic(IOperator operator) {
        return operator == getInfixOperator(operator.getSymbol()) || operator == getPrefixOperator();
    }

    @Nullable
    private static IOperator getSymbolOperator(String symbol, int inputs) {
        for (IOperator operator : Operators.REGISTRY.getOperators()) {
            if (operator.getSymbol().equals(symbol) && operator.getRequiredInputLength() == inputs) {
                return operator;
            }
        }
        return null;
    }
}
