/*
 * Wraps an expression tree as a variable facade. It resolves each variable the tree refers to
 * through the part network, then builds either an operator value (when the expression has
 * parameters) or a lazily evaluated variable, and caches that per network. getVariable and
 * validate each set a flag while running, so a reference chain that leads back here yields null or
 * a cyclic-reference error instead of recursing again. Two output types are memoized: one computed
 * with no reference types, one with the reference types stored in the facade. Client-side methods
 * build a tooltip showing the printed expression and its signature, and add a value-type overlay
 * to the item model.
 */
package org.dradelix.integrateddynamics.core.item;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.client.model.IVariableModelBaked;
import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.IExpression;
import org.dradelix.integrateddynamics.api.evaluate.expression.VariableAdapter;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.item.IExpressionVariableFacade;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.api.network.INetwork;
import org.dradelix.integrateddynamics.api.network.IPartNetwork;
import org.dradelix.integrateddynamics.core.client.model.VariableModelProviders;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionEvaluator;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionOperator;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionPrinter;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.persist.world.LabelsWorldStorage;

public class ExpressionVariableFacade extends VariableFacadeBase implements IExpressionVariableFacade {

    /**
     * When null, isValid is false, getOutputType returns null, and the tooltip and printer show
     * nothing for it.
     */
    @Nullable
    private final Expression expression;
    /**
     * Immutable copy taken in the constructors. It is used only for printing and for the known
     * output type; validate looks up live reference types instead.
     */
    private final Map<Integer, IValueType<?>> referenceTypes;
    @Nullable
    private final String text;
    /**
     * Cached result of buildVariable. It stays null until a build succeeds, and a build that
     * returns null leaves it null so the next call retries.
     */
    private IVariable<?> variable = null;
    /**
     * Hash of the network used for the last build. A null network also maps to -1, so with a null
     * network only a missing or errored variable triggers a rebuild.
     */
    private int lastNetworkHash = -1;
    /**
     * Memoized by getRootOutputType and never reset, which is consistent because expression is
     * final.
     */
    private IValueType<?> outputType = null;
    private IValueType<?> knownOutputType = null;
    /**
     * True while buildVariable runs, so a re-entrant getVariable through a reference cycle returns
     * null.
     */
    private boolean building = false;
    /**
     * True while validate runs, so re-entry reports a cyclic reference.
     */
    private boolean validating = false;

    /**
     * Convenience constructors with no reference types and no text.
     */
    public ExpressionVariableFacade(boolean generateId, @Nullable Expression expression) {
        this(generateId, expression, Map.of(), null);
    }

    public ExpressionVariableFacade(int id, @Nullable Expression expression) {
        this(id, expression, Map.of(), null);
    }

    public ExpressionVariableFacade(boolean generateId, @Nullable Expression expression,
                                    Map<Integer, IValueType<?>> referenceTypes, @Nullable String text) {
        super(generateId);
        this.expression = expression;
        // Map.copyOf throws NullPointerException for a null map or null keys or values.
        this.referenceTypes = Map.copyOf(referenceTypes);
        this.text = text;
    }

    public ExpressionVariableFacade(int id, @Nullable Expression expression,
                                    Map<Integer, IValueType<?>> referenceTypes, @Nullable String text) {
        super(id);
        this.expression = expression;
        this.referenceTypes = Map.copyOf(referenceTypes);
        this.text = text;
    }

    @Override
    public Map<Integer, IValueType<?>> getReferenceTypes() {
        return referenceTypes;
    }

    @Nullable
    @Override
    public String getText() {
        return text;
    }

    @Nullable
    @Override
    public Expression getExpression() {
        return expression;
    }

    @Override
    public boolean isValid() {
        // Valid only when there is an expression and ExpressionTrees.countEmpty reports zero for
        // its root.
        return expression != null && ExpressionTrees.countEmpty(expression.root()) == 0;
    }

    @Nullable
    protected IVariable<?> getReferencedVariable(INetwork network, IPartNetwork partNetwork, int variableId) {
        if (!partNetwork.hasVariableFacade(variableId)) return null;
        IVariableFacade variableFacade = partNetwork.getVariableFacade(variableId);
        if (variableFacade == null || variableFacade == this || !variableFacade.isValid()) return null;
        return variableFacade.getVariable(network, partNetwork);
    }

    @Override
    public <V extends IValue> IVariable<V> getVariable(INetwork network, IPartNetwork partNetwork) {
        // The building check is what turns a reference cycle into null, which makes the outer
        // buildVariable return null as well.
        if (!isValid() || building) return null;
        int newNetworkHash = network != null ? network.hashCode() : -1;
        // Rebuild when there is no variable yet, the last one errored, or the network changed
        if (variable == null || (variable instanceof IExpression<?> e && e.hasErrored()) || newNetworkHash != lastNetworkHash) {
            // The hash is recorded before building, so a null build does not cause extra rebuilds
            // on the same network beyond the retry caused by variable being null.
            lastNetworkHash = newNetworkHash;
            building = true;
            try {
                variable = buildVariable(network, partNetwork);
            } finally {
                building = false;
            }
        }
        // Unchecked cast; the caller's V is not verified against the variable's type.
        return (IVariable<V>) variable;
    }

    @Nullable
    protected IVariable<?> buildVariable(INetwork network, IPartNetwork partNetwork) {
        Int2ObjectMap<IVariable<?>> refs = new Int2ObjectOpenHashMap<>();
        for (int variableId : ExpressionTrees.getRefIds(expression.root())) {
            IVariable<?> refVariable = getReferencedVariable(network, partNetwork, variableId);
            if (refVariable != null) {
                refs.put(variableId, refVariable);
            } else {
                return null;
            }
        }
        // A parameterized expression becomes a constant operator value bound to the resolved
        // references. Otherwise evaluation is lazy, using this facade's id, the part network and a
        // lookup into refs.
        if (expression.hasParameters()) {
            return new ExpressionOperatorVariable(ExpressionOperator.of(expression, refs), refs.values());
        } else {
            return ExpressionEvaluator.buildLazy(expression.root(), getId(), partNetwork, refs::get);
        }
    }

    @Override
    public void validate(INetwork network, IPartNetwork partNetwork, IValidator validator, IValueType containingValueType) {
        if (!isValid()) {
            validator.addError(Component.translatable("variable.integrateddynamics.error.invalid_item"));
            return;
        }
        if (validating) {
            validator.addError(Component.translatable("operator.integrateddynamics.error.cyclic_reference",
                    Integer.toString(getId())));
            return;
        }
        validating = true;
        try {
            // Cleared by any reference error added in the loop. When cleared, the type check and
            // the containing-type comparison are skipped.
            boolean checkFurther = true;
            Int2ObjectMap<IValueType<?>> refTypes = new Int2ObjectOpenHashMap<>();
            for (int variableId : ExpressionTrees.getRefIds(expression.root())) {
                // Negative reference ids are reported as an invalid item.
                if (variableId < 0) {
                    validator.addError(Component.translatable("variable.integrateddynamics.error.invalid_item"));
                    checkFurther = false;
                    continue;
                }
                if (!partNetwork.hasVariableFacade(variableId)) {
                    validator.addError(Component.translatable("operator.integrateddynamics.error.variable_not_in_network",
                            Integer.toString(variableId)));
                    checkFurther = false;
                    continue;
                }
                IVariableFacade variableFacade = partNetwork.getVariableFacade(variableId);
                if (variableFacade == this) {
                    validator.addError(Component.translatable("operator.integrateddynamics.error.cyclic_reference",
                            Integer.toString(variableId)));
                    checkFurther = false;
                    continue;
                }
                // A null facade under a present id adds no error, and its type stays unknown to
                // the type checker.
                if (variableFacade != null) {
                    boolean[] valid = {true};
                    // The referenced facade is checked against CATEGORY_ANY, so any output type
                    // passes here. Its errors are forwarded, and the one-element array lets the
                    // lambda record the failure.
                    variableFacade.validate(network, partNetwork, error -> {
                        validator.addError(error);
                        valid[0] = false;
                    }, ValueTypes.CATEGORY_ANY);
                    if (valid[0]) {
                        // A type is recorded only when the referenced variable actually builds;
                        // otherwise the type lookup gives null for that id.
                        IVariable<?> refVariable = variableFacade.getVariable(network, partNetwork);
                        if (refVariable != null) {
                            refTypes.put(variableId, refVariable.getType());
                        }
                    } else {
                        checkFurther = false;
                    }
                }
            }
            if (checkFurther) {
                ExpressionTypeChecker.Result result = ExpressionTypeChecker.check(expression, refTypes::get);
                for (ExpressionTypeChecker.Error error : result.errors()) {
                    validator.addError(error.message());
                }
                // A parameterized expression is compared as OPERATOR rather than by its root's
                // type.
                IValueType<?> actualOutputType = expression.hasParameters() ? ValueTypes.OPERATOR : result.outputType();
                // A type mismatch is added only when the checker found no errors of its own.
                if (result.errors().isEmpty() && !ValueHelpers.correspondsTo(actualOutputType, containingValueType)) {
                    validator.addError(Component.translatable("aspect.integrateddynamics.error.invalid_type",
                            Component.translatable(containingValueType.getTranslationKey()),
                            Component.translatable(actualOutputType.getTranslationKey())));
                }
            }
        } finally {
            validating = false;
        }
    }

    /**
     * Type-checks with every reference type unknown; the result is CATEGORY_ANY when there is no
     * expression.
     */
    public IValueType<?> getRootOutputType() {
        if (this.outputType == null) {
            this.outputType = this.expression == null ? ValueTypes.CATEGORY_ANY :
                    ExpressionTypeChecker.check(this.expression, id -> null).outputType();
        }
        return this.outputType;
    }

    /**
     * Like getRootOutputType, but uses the stored referenceTypes. The tooltip uses this one.
     */
    public IValueType<?> getKnownRootOutputType() {
        if (this.knownOutputType == null) {
            this.knownOutputType = this.expression == null ? ValueTypes.CATEGORY_ANY :
                    ExpressionTypeChecker.check(this.expression, referenceTypes::get).outputType();
        }
        return this.knownOutputType;
    }

    @Override
    public IValueType getOutputType() {
        // A null result makes addModelOverlay add nothing.
        if (this.expression == null) return null;
        return this.expression.hasParameters() ? ValueTypes.OPERATOR : getRootOutputType();
    }

    public String printExpression() {
        if (expression == null) return "";
        LabelsWorldStorage labels = LabelsWorldStorage.getInstance(IntegratedDynamics._instance);
        // Prints with labels from world storage and the stored reference types.
        return ExpressionPrinter.print(expression, labels::getLabel, referenceTypes::get);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void appendHoverText(List<Component> list, Item.TooltipContext tooltipContext) {
        if (expression != null) {
            list.add(Component.translatable("expression.integrateddynamics.tooltip.expression",
                    Component.literal(printExpression()).withStyle(ChatFormatting.WHITE)));
            MutableComponent signature;
            if (expression.hasParameters()) {
                // Input types map to the known output type; copy() gives a MutableComponent
                // matching the other branch.
                signature = ValueTypeOperator
                        .getSignature(ExpressionTypeChecker.getInputTypes(expression), getKnownRootOutputType())
                        .copy();
            } else {
                IValueType<?> type = getKnownRootOutputType();
                signature = Component.translatable(type.getTranslationKey())
                        .withStyle(type.getDisplayColorFormat());
            }
            list.add(Component.translatable("expression.integrateddynamics.tooltip.type", signature));
            if (!isValid()) {
                list.add(Component.translatable("expression.integrateddynamics.error.incomplete")
                        .withStyle(ChatFormatting.RED));
            }
        }
        super.appendHoverText(list, tooltipContext);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void addModelOverlay(IVariableModelBaked variableModelBaked, List<BakedQuad> quads, RandomSource random, ModelData extraData) {
        // Uses getOutputType, so parameterized expressions get the operator model.
        IValueType<?> valueType = getOutputType();
        if (valueType != null) {
            BakedModel bakedModel = variableModelBaked
                    .getSubModels(VariableModelProviders.VALUETYPE)
                    .getBakedModels()
                    .get(valueType);
            if (bakedModel != null) {
                // Quads are requested with null state and null side.
                quads.addAll(bakedModel.getQuads(null, null, random, extraData, null));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id and expression; reference types, text and cached state are
        // ignored, matching hashCode.
        if (this == o) return true;
        if (!(o instanceof ExpressionVariableFacade that)) return false;
        return getId() == that.getId()
                && Objects.equals(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), expression);
    }

    @Nullable
    public IOperator getRootOperator() {
        // Null unless the root node is an operator node.
        return expression != null && expression.root() instanceof ExpressionNode.Operator op ? op.operator() : null;
    }

    /**
     * Variable that always yields the same operator value. Each getValue call registers this as an
     * invalidation listener on every referenced variable, so changes in those references reach it.
     */
    public static class ExpressionOperatorVariable extends VariableAdapter<ValueTypeOperator.ValueOperator> {
        private final ValueTypeOperator.ValueOperator value;
        private final Collection<IVariable<?>> refs;

        public ExpressionOperatorVariable(ExpressionOperator operator, Collection<IVariable<?>> refs) {
            this.value = ValueTypeOperator.ValueOperator.of(operator);
            this.refs = refs;
        }

        @Override
        public IValueType<ValueTypeOperator.ValueOperator> getType() {
            return ValueTypes.OPERATOR;
        }

        @Override
        public ValueTypeOperator.ValueOperator getValue() throws EvaluationException {
            for (IVariable<?> ref : refs) {
                ref.addInvalidationListener(this);
            }
            return value;
        }

    }

}
