package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * Checks that each input of each operator in an expression tree gets a value of the type the
 * operator expects, and infers the type the expression gives.
 * <p>
 * An input whose type is unknown (an empty slot, or a reference without a known type) passes,
 * and so does a category that could hold the expected type: such inputs are checked when the
 * expression is evaluated.
 */
public final class ExpressionTypeChecker {

    private ExpressionTypeChecker() {
    }

    /**
     * Type-check an expression.
     * @param expression The expression.
     * @param refTypes   The type of a referenced variable by its id, or null if it is unknown.
     * @return The errors, in tree order, and the output type of the expression's root.
     */
    public static Result check(Expression expression, IntFunction<IValueType<?>> refTypes) {
        IntFunction<IValueType<?>> parameterTypes = getParameterTypes(expression.parameters());
        List<Error> errors = new ArrayList<>();
        checkNode(expression.root(), new int[0], parameterTypes, refTypes, errors);
        IValueType<?> outputType = getType(expression.root(), parameterTypes, refTypes);
        return new Result(List.copyOf(errors), outputType != null ? outputType : ValueTypes.CATEGORY_ANY);
    }

    /**
     * @param expression An expression.
     * @return The types of its parameters, which are the input types of the operator it makes.
     */
    public static IValueType<?>[] getInputTypes(Expression expression) {
        IValueType<?>[] types = new IValueType<?>[expression.parameters().size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = expression.parameters().get(i).type();
        }
        return types;
    }

    /**
     * @param parameters The parameters of an expression.
     * @return The type of a parameter by its index, or null for an index out of range.
     */
    static IntFunction<IValueType<?>> getParameterTypes(List<ExpressionParameter> parameters) {
        return index -> index >= 0 && index < parameters.size() ? parameters.get(index).type() : null;
    }

    /**
     * The type a node gives, as far as it is known before evaluation. The identity operator gives
     * the type of its input.
     * @param node           A node.
     * @param parameterTypes The type of a parameter by its index, or null if it is unknown.
     * @param refTypes       The type of a referenced variable by its id, or null if it is unknown.
     * @return The type, or null if it is unknown.
     */
    @Nullable
    static IValueType<?> getType(ExpressionNode node, IntFunction<IValueType<?>> parameterTypes,
                                 IntFunction<IValueType<?>> refTypes) {
        return switch (node) {
            case ExpressionNode.Operator op -> {
                if (op.operator() == Operators.GENERAL_IDENTITY && op.children().size() == 1) {
                    IValueType<?> inner = getType(op.children().get(0), parameterTypes, refTypes);
                    yield inner != null ? inner : op.operator().getOutputType();
                }
                yield op.operator().getOutputType();
            }
            case ExpressionNode.Const constant -> constant.value().getType();
            case ExpressionNode.Param param -> parameterTypes.apply(param.index());
            case ExpressionNode.Ref ref -> refTypes.apply(ref.variableId());
            case ExpressionNode.Empty ignored -> null;
        };
    }

    private static void checkNode(ExpressionNode node, int[] path, IntFunction<IValueType<?>> parameterTypes,
                                  IntFunction<IValueType<?>> refTypes, List<Error> errors) {
        if (!(node instanceof ExpressionNode.Operator op)) {
            return;
        }
        IValueType<?>[] inputTypes = op.operator().getInputTypes();
        for (int slot = 0; slot < op.children().size(); slot++) {
            ExpressionNode child = op.children().get(slot);
            IValueType<?> expected = slot < inputTypes.length ? inputTypes[slot] : ValueTypes.CATEGORY_ANY;
            IValueType<?> actual = getType(child, parameterTypes, refTypes);
            if (actual != null && !ValueHelpers.correspondsTo(expected, actual)) {
                errors.add(new Error(Component.translatable("operator.integrateddynamics.error.wrong_type", slot + 1,
                        Component.translatable(expected.getTranslationKey()),
                        Component.translatable(actual.getTranslationKey())), slot, expected, actual, path));
            }
            checkNode(child, ExpressionTrees.append(path, slot), parameterTypes, refTypes, errors);
        }
    }

    /**
     * The outcome of a type check.
     * @param errors     The errors found, in tree order; empty if the expression is well-typed.
     * @param outputType The type the expression's root gives; a category if it is only known at
     *                   run time.
     */
    public record Result(List<Error> errors, IValueType<?> outputType) {
    }

    /**
     * An input of an operator node that gets a value of the wrong type.
     * @param message  The error message.
     * @param slot     The input index in the operator node.
     * @param expected The type the operator expects.
     * @param actual   The type the input gives.
     * @param path     The path of the operator node from the root.
     */
    public record Error(Component message, int slot, @Nullable IValueType<?> expected,
                        @Nullable IValueType<?> actual, int[] path) {
    }
}
