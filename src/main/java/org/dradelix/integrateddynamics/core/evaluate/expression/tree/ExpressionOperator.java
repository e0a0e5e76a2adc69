/*
 * Wraps an expression tree as an operator, with refs mapping the ids of Ref nodes to variables.
 * Input types come from the type checker, and the output type is either passed in or inferred by
 * the of factories. Evaluation goes through Function, which binds the call's arguments and the
 * refs into the tree via ExpressionEvaluator. materialize turns refs and constants into fixed
 * values and returns an operator without refs. The Serializer writes a leniently materialized tree
 * plus the output type name, and reading it back gives an operator with no refs.
 * ValueExpressionPredicate matches operator values backed by such an operator, including behind
 * currying.
 */
package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.advancements.critereon.MinMaxBounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.advancement.criterion.ValuePredicate;
import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperatorSerializer;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.operator.CurriedOperator;
import org.dradelix.integrateddynamics.core.evaluate.operator.OperatorBase;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

public class ExpressionOperator extends OperatorBase {

    private final Expression expression;
    /**
     * Used three ways: to type Ref nodes when printing the symbol and type checking, to supply
     * live values when evaluating, and to replace Ref nodes during materialization.
     */
    private final Int2ObjectMap<IVariable<?>> refs;

    public ExpressionOperator(Expression expression, Int2ObjectMap<IVariable<?>> refs,
                              IValueType<?> outputType) {
        // Function must be built before super runs, so its back-reference to this operator is
        // assigned right after the super call and is unset only while construction is in progress.
        super(printSymbol(expression, refs), "expression", "expression", null, false,
                ExpressionTypeChecker.getInputTypes(expression), outputType, new Function(), null);
        ((Function) getFunction()).operator = this;
        this.expression = expression;
        this.refs = refs;
    }

    private static String printSymbol(Expression expression, Int2ObjectMap<IVariable<?>> refs) {
        // Parameters are printed without a type, and refs print with their variable's type or with
        // null when the id is not in the map.
        return ExpressionPrinter.print(expression, parameterId -> null, id -> {
            IVariable<?> variable = refs.get(id);
            return variable != null ? variable.getType() : null;
        });
    }

    public static ExpressionOperator of(Expression expression, Int2ObjectMap<IVariable<?>> refs) {
        // The output type is whatever the checker infers, with any ref missing from the map typed
        // as null.
        IValueType<?> outputType = ExpressionTypeChecker.check(expression, id -> {
            IVariable<?> variable = refs.get(id);
            return variable != null ? variable.getType() : null;
        }).outputType();
        return new ExpressionOperator(expression, refs, outputType);
    }

    public static ExpressionOperator of(Expression expression) {
        // With no refs, every Ref node in the tree is checked with a null type.
        return of(expression, Int2ObjectMaps.emptyMap());
    }

    @Override
    protected String getUnlocalizedType() {
        return "virtual";
    }

    public Expression getExpression() {
        return expression;
    }

    public Int2ObjectMap<IVariable<?>> getRefs() {
        return refs;
    }

    @Override
    public MutableComponent getLocalizedNameFull() {
        return Component.translatable("operator.integrateddynamics.expression.name", getSymbol());
    }

    @Override
    public void loadTooltip(List<Component> lines, boolean appendOptionalInfo) {
        lines.add(getLocalizedNameFull());

        // Inputs are numbered from 1, so the first input line shows index 1.
        IValueType[] inputTypes = getInputTypes();
        for (int i = 0; i < inputTypes.length; i++) {
            lines.add(Component.translatable("operator.integrateddynamics.tooltip.input_type_name", i + 1)
                    .append(Component.translatable(inputTypes[i].getTranslationKey()))
                    .withStyle(inputTypes[i].getDisplayColorFormat()));
        }
        // The output line embeds the colour code into the string argument, whereas the input lines
        // apply the colour with withStyle.
        lines.add(Component.translatable("operator.integrateddynamics.tooltip.output_type_name",
                getOutputType().getDisplayColorFormat()
                        + Component.translatable(getOutputType().getTranslationKey()).getString()));
    }

    public Expression getMaterializedExpression() throws EvaluationException {
        // Strict mode: a ref missing from the map or a variable that fails to evaluate throws
        // instead of being kept.
        return expression.withRoot(materializeRefs(expression.root(), true));
    }

    /**
     * Rebuilds the tree bottom-up. A Ref becomes a Const of the variable's current value; in
     * lenient mode a missing variable keeps the Ref and a failed read uses the type's default. A
     * Const is materialized only in strict mode and otherwise falls through unchanged, as do any
     * other node kinds.
     */
    private ExpressionNode materializeRefs(ExpressionNode node, boolean strict) throws EvaluationException {
        if (node instanceof ExpressionNode.Ref ref) {
            IVariable<?> variable = this.refs.get(ref.variableId());
            if (variable == null) {
                if (strict) {
                    throw new EvaluationException(Component.translatable(
                        "operator.integrateddynamics.error.variable_not_in_network", Integer.toString(ref.variableId())
                    ));
                }
                return node;
            }

            IValue value;
            try {
                value = variable.getValue();
            } catch (EvaluationException e) {
                if (strict) {
                    throw e;
                } else {
                    value = variable.getType().getDefault();
                }
            }
            // The type is taken from the value itself, not from the variable's declared type.
            IValueType type = value.getType();
            return new ExpressionNode.Const(strict ? type.materialize(value) : value);
        } else if (node instanceof ExpressionNode.Const constant) {
            if (strict) {
                IValueType type = constant.value().getType();
                return new ExpressionNode.Const(type.materialize(constant.value()));
            }
        } else if (node instanceof ExpressionNode.Operator op) {
            // A fresh child list is built even when no child changed, so the original tree is
            // never mutated.
            List<ExpressionNode> children = new ArrayList<>(op.children().size());
            for (ExpressionNode child : op.children()) {
                children.add(materializeRefs(child, strict));
            }
            return new ExpressionNode.Operator(op.operator(), children);
        }

        return node;
    }

    @Override
    public IOperator materialize() throws EvaluationException {
        // The output type is copied rather than re-checked, and the empty refs map means the
        // result no longer depends on any variable.
        return new ExpressionOperator(getMaterializedExpression(), Int2ObjectMaps.emptyMap(), getOutputType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExpressionOperator that)) return false;
        // Output types are compared by identity; hashCode leaves them out, which still agrees with
        // equals because equal operators share expression and refs.
        return expression.equals(that.expression) && refs.equals(that.refs) && getOutputType() == that.getOutputType();
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, refs);
    }

    @Override
    public String toString() {
        return "[Expression: " + getSymbol() + "]";
    }

    public static class Function implements OperatorBase.IFunction {

        /**
         * Set by the ExpressionOperator constructor.
         */
        private ExpressionOperator operator;

        @Override
        public IValue evaluate(SafeVariablesGetter variables) throws EvaluationException {
            // Refs are read at each call, so every evaluation sees the variables' current values.
            return ExpressionEvaluator.buildBound(this.operator.expression.root(), variables.getVariables(), this.operator.refs).getValue();
        }
    }

    public static class Serializer implements IOperatorSerializer<ExpressionOperator> {

        @Override
        public boolean canHandle(IOperator operator) {
            return operator instanceof ExpressionOperator;
        }

        @Override
        public ResourceLocation getUniqueName() {
            return ResourceLocation.fromNamespaceAndPath("integrateddynamics", "expression");
        }

        @Override
        public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, ExpressionOperator operator) {
            Expression expression;
            try {
                // Lenient mode snapshots the refs it can resolve into constants and leaves
                // unresolved ones as Ref nodes; any EvaluationException still raised falls back to
                // the unmodified tree.
                expression = operator.expression.withRoot(operator.materializeRefs(operator.expression.root(), false));
            } catch (EvaluationException e) {
                expression = operator.expression;
            }

            CompoundTag tag = ExpressionTrees.serialize(valueDeseralizationContext, expression);
            // The output type is stored alongside the tree so loading need not re-run the type
            // checker.
            tag.putString("output", operator.getOutputType().getUniqueName().toString());

            return tag;
        }

        @Override
        public ExpressionOperator deserialize(ValueDeseralizationContext valueDeseralizationContext,
                                              Tag value) throws EvaluationException {
            if (value instanceof CompoundTag tag) {
                Expression expression = ExpressionTrees.deserialize(valueDeseralizationContext, tag);
                IValueType<?> outputType = ValueTypes.REGISTRY.getValueType(ResourceLocation.parse(tag.getString("output")));
                if (outputType == null) {
                    // Stored output type is unknown, so infer it by type checking the expression.
                    return ExpressionOperator.of(expression);
                }
                // The loaded operator has an empty refs map, since only the tree and output type
                // were stored.
                return new ExpressionOperator(expression, Int2ObjectMaps.emptyMap(), outputType);
            }
            // Only compound tags are accepted; any other tag type is reported as a deserialization
            // error.
            throw new EvaluationException(Component.translatable("valuetype.integrateddynamics.error.deserialize", value.toString(), "not a compound"));
        }
    }

    public static class ValueExpressionPredicate extends ValuePredicate<ValueTypeOperator.ValueOperator> {

        private final Optional<MinMaxBounds.Ints> parameters;

        public ValueExpressionPredicate(Optional<MinMaxBounds.Ints> parameters) {
            // Restricts matching to operator-typed values and leaves the other two filters unset.
            super(Optional.of(ValueTypes.OPERATOR), Optional.empty(), Optional.empty());
            this.parameters = parameters;
        }

        public Optional<MinMaxBounds.Ints> getParameters() {
            return parameters;
        }

        @Override
        protected boolean testTyped(ValueTypeOperator.ValueOperator value) {
            IOperator operator = value.getRawValue();
            // Strips every currying layer, so an expression wrapped in two curried operators is
            // still reached.
            while (operator instanceof CurriedOperator curried) {
                operator = curried.getBaseOperator();
            }
            // Parameters are counted on the whole expression, not on those left after currying: a
            // three-parameter expression curried once still counts 3.
            return super.testTyped(value)
                    && operator instanceof ExpressionOperator expressionOperator
                    && (this.parameters.isEmpty() || this.parameters.get().matches(expressionOperator.getExpression().parameters().size()));
        }
    }
}
