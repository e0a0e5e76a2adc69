package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.IExpression;
import org.dradelix.integrateddynamics.api.evaluate.expression.VariableAdapter;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.network.IPartNetwork;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.evaluate.variable.Variable;

/**
 * Evaluates expression trees: each operator node is evaluated by its operator, with a variable for
 * each of its inputs that evaluates that input's node when read.
 */
public final class ExpressionEvaluator {

    private static final IVariable<?>[] NO_PARAMETERS = new IVariable<?>[0];

    private ExpressionEvaluator() {
    }

    /**
     * Build the variable of a variable card's expression without parameters. It is evaluated when
     * read and keeps its value until it is invalidated, which happens when a variable it read is
     * invalidated.
     * @param root        The root of the expression.
     * @param variableId  The id of the card the expression belongs to, which it may not refer to.
     * @param partNetwork The card's network. It is not read: the card hands in all its references.
     * @param refs        The variables of the referenced cards by id, or null if not known.
     * @return The variable.
     */
    public static IExpression<IValue> buildLazy(ExpressionNode root, int variableId, @Nullable IPartNetwork partNetwork,
                                                IntFunction<IVariable<?>> refs) {
        return new LazyExpression(root, variableId, refs);
    }

    /**
     * Build a variable that evaluates an expression with its parameters bound to given variables.
     * References are resolved when they are read.
     * @param root       The root of the expression.
     * @param parameters The variable of each parameter, by index.
     * @param refs       The variables of the referenced cards by id.
     * @return The variable, evaluated when read.
     */
    public static IVariable<IValue> buildBound(ExpressionNode root, IVariable<?>[] parameters,
                                               Int2ObjectMap<IVariable<?>> refs) {
        IntFunction<IValueType<?>> refTypes = id -> {
            IVariable<?> variable = refs.get(id);
            return variable != null ? variable.getType() : null;
        };
        return build(root, parameters, id -> {
            IVariable<?> variable = refs.get(id);
            if (variable == null) {
                throw new EvaluationException(Component.translatable(
                        "operator.integrateddynamics.error.variable_not_in_network", Integer.toString(id)));
            }
            return variable;
        }, refTypes);
    }

    /**
     * @return The variable of a node: the bound variable of a parameter, a constant variable of a
     * constant, and otherwise a variable that evaluates the node when it is first read.
     */
    private static IVariable<IValue> build(ExpressionNode node, IVariable<?>[] parameters, RefResolver refs,
                                           IntFunction<IValueType<?>> refTypes) {
        IntFunction<IValueType<?>> parameterTypes = index -> index >= 0 && index < parameters.length
                ? parameters[index].getType() : null;
        IValueType<?> type = ExpressionTypeChecker.getType(node, parameterTypes, refTypes);
        return switch (node) {
            case ExpressionNode.Const constant -> new Variable<>(constant.value());
            case ExpressionNode.Param param when param.index() >= 0 && param.index() < parameters.length ->
                    cast(parameters[param.index()]);
            case ExpressionNode.Ref ref -> new NodeVariable(type, () -> refs.resolve(ref.variableId()).getValue());
            case ExpressionNode.Operator op -> {
                IVariable<?>[] inputs = new IVariable<?>[op.children().size()];
                for (int i = 0; i < inputs.length; i++) {
                    inputs[i] = build(op.children().get(i), parameters, refs, refTypes);
                }
                yield new NodeVariable(type, () -> op.operator().evaluate(inputs));
            }
            // An empty slot, or a parameter that the expression does not have
            default -> new NodeVariable(type, () -> {
                throw new EvaluationException(Component.translatable("expression.integrateddynamics.error.incomplete"));
            });
        };
    }

    @SuppressWarnings("unchecked")
    private static IVariable<IValue> cast(IVariable<?> variable) {
        return (IVariable<IValue>) variable;
    }

    @SuppressWarnings("unchecked")
    private static IValueType<IValue> castType(@Nullable IValueType<?> type) {
        return (IValueType<IValue>) (type != null ? type : ValueTypes.CATEGORY_ANY);
    }

    private static EvaluationException cyclicReference(int variableId) {
        return new EvaluationException(Component.translatable("operator.integrateddynamics.error.cyclic_reference",
                Integer.toString(variableId)));
    }

    /**
     * Finds the variable of a referenced card.
     */
    private interface RefResolver {
        IVariable<?> resolve(int variableId) throws EvaluationException;
    }

    /**
     * Gives the value of a node.
     */
    private interface NodeFunction {
        IValue evaluate() throws EvaluationException;
    }

    /**
     * The variable of a node, evaluated once, when it is first read.
     */
    private static final class NodeVariable extends VariableAdapter<IValue> {

        private final IValueType<IValue> type;
        private final NodeFunction function;
        @Nullable
        private IValue value = null;

        private NodeVariable(@Nullable IValueType<?> type, NodeFunction function) {
            this.type = castType(type);
            this.function = function;
        }

        @Override
        public IValueType<IValue> getType() {
            return type;
        }

        @Override
        public IValue getValue() throws EvaluationException {
            if (value == null) {
                value = function.evaluate();
            }
            return value;
        }
    }

    /**
     * The variable of a card's expression, evaluated when read and cached until invalidated.
     */
    private static final class LazyExpression extends VariableAdapter<IValue> implements IExpression<IValue> {

        private final ExpressionNode root;
        private final int variableId;
        private final IntFunction<IVariable<?>> refs;
        private final IntFunction<IValueType<?>> refTypes;
        private final IValueType<IValue> type;
        @Nullable
        private IValue value = null;
        private boolean errored = false;
        private boolean evaluating = false;
        private boolean invalidating = false;

        private LazyExpression(ExpressionNode root, int variableId, IntFunction<IVariable<?>> refs) {
            this.root = root;
            this.variableId = variableId;
            this.refs = refs;
            this.refTypes = id -> {
                IVariable<?> variable = refs.apply(id);
                return variable != null ? variable.getType() : null;
            };
            this.type = castType(ExpressionTypeChecker.getType(root, index -> null, refTypes));
        }

        @Override
        public IValueType<IValue> getType() {
            return type;
        }

        @Override
        public IValue getValue() throws EvaluationException {
            if (value != null) {
                return value;
            }
            // Reading this while it is evaluated means that it refers to itself through others
            if (evaluating) {
                throw cyclicReference(variableId);
            }
            evaluating = true;
            try {
                value = build(root, NO_PARAMETERS, this::resolve, refTypes).getValue();
                errored = false;
                return value;
            } catch (EvaluationException e) {
                errored = true;
                throw e;
            } finally {
                evaluating = false;
            }
        }

        /**
         * Find a referenced variable, and listen to its invalidation.
         */
        private IVariable<?> resolve(int id) throws EvaluationException {
            if (id == variableId) {
                throw cyclicReference(id);
            }
            IVariable<?> variable = refs.apply(id);
            if (variable == null) {
                throw new EvaluationException(Component.translatable(
                        "operator.integrateddynamics.error.variable_not_in_network", Integer.toString(id)));
            }
            variable.addInvalidationListener(this);
            return variable;
        }

        @Override
        public boolean hasErrored() {
            return errored;
        }

        @Override
        public void invalidate() {
            // Variables that listen to each other would otherwise invalidate each other endlessly
            if (invalidating) {
                return;
            }
            invalidating = true;
            try {
                value = null;
                super.invalidate();
            } finally {
                invalidating = false;
            }
        }
    }
}
