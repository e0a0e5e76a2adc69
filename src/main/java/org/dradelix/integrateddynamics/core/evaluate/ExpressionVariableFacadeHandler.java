/*
 * Loads and saves expression variable facades as NBT compound tags. getVariableFacade rebuilds a
 * facade from three keys: an "expression" compound, a compound mapping reference ids to value type
 * names, and an optional text string. setVariableFacade writes those same keys, and only when each
 * has content, so an absent key on load gives a null or empty field. A missing or undeserializable
 * expression yields a shared invalid facade rather than an exception. The nested predicate lets
 * advancement criteria match a facade by the operator count and parameter count of its expression.
 */
package org.dradelix.integrateddynamics.core.evaluate;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.critereon.MinMaxBounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.advancement.criterion.VariableFacadePredicate;
import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.IExpression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IExpressionVariableFacade;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.api.item.IVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.item.ExpressionVariableFacade;

/**
 * Handles saving/loading of {@link ExpressionVariableFacade} items.
 */
public class ExpressionVariableFacadeHandler implements IVariableFacadeHandler<IExpressionVariableFacade> {

    public static final String KEY_EXPRESSION = "expression";
    public static final String KEY_REFERENCE_TYPES = "referenceTypes";
    public static final String KEY_TEXT = "text";

    /**
     * One shared invalid facade, so every failed load returns the same object and the requested id
     * is not kept.
     */
    public static final IExpressionVariableFacade INVALID_FACADE = new ExpressionVariableFacade(false, null);

    private static ExpressionVariableFacadeHandler _instance = null;

    private ExpressionVariableFacadeHandler() {

    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ExpressionVariableFacadeHandler getInstance() {
        if (_instance == null) {
            _instance = new ExpressionVariableFacadeHandler();
        }
        return _instance;
    }

    @Override
    public ResourceLocation getUniqueName() {
        return ResourceLocation.fromNamespaceAndPath("integrateddynamics", "expression");
    }

    @Override
    public IExpressionVariableFacade getVariableFacade(ValueDeseralizationContext valueDeseralizationContext,
                                                       int id, CompoundTag tag) {
        // The expression is required: without a compound under this key nothing else in the tag is
        // read.
        if (!tag.contains(KEY_EXPRESSION, Tag.TAG_COMPOUND)) {
            return INVALID_FACADE;
        }

        Expression expression;
        try {
            expression = ExpressionTrees.deserialize(valueDeseralizationContext, tag.getCompound(KEY_EXPRESSION));
        } catch (EvaluationException e) {
            // A failed tree deserialization discards the whole facade instead of returning a
            // partial one.
            return INVALID_FACADE;
        }

        Map<Integer, IValueType<?>> referenceTypes = new HashMap<>();
        // getCompound gives an empty compound when the key is absent, so a tag without reference
        // types yields an empty map.
        CompoundTag referenceTypesTag = tag.getCompound(KEY_REFERENCE_TYPES);
        for (String key : referenceTypesTag.getAllKeys()) {
            // Entries are dropped silently if the name fails to parse, the registry has no such
            // type, or the key is not an integer; for example "3" mapped to a registered type name
            // becomes entry 3, while a key "x" is skipped.
            ResourceLocation typeName = ResourceLocation.tryParse(referenceTypesTag.getString(key));
            IValueType<?> valueType = typeName == null ? null : ValueTypes.REGISTRY.getValueType(typeName);
            if (valueType != null) {
                try {
                    referenceTypes.put(Integer.parseInt(key), valueType);
                } catch (NumberFormatException e) {

                }
            }
        }

        // Text that is missing or not stored as a string loads as null.
        String text = tag.contains(KEY_TEXT, Tag.TAG_STRING) ? tag.getString(KEY_TEXT) : null;

        return new ExpressionVariableFacade(id, expression, referenceTypes, text);
    }

    @Override
    public void setVariableFacade(ValueDeseralizationContext valueDeseralizationContext,
                                  CompoundTag tag, IExpressionVariableFacade variableFacade) {
        // A null expression is not written, so reloading such a tag gives the invalid facade.
        if (variableFacade.getExpression() != null) {
            tag.put(KEY_EXPRESSION, ExpressionTrees.serialize(valueDeseralizationContext, variableFacade.getExpression()));
        }

        // An empty map writes no key, which reloads as an empty map because of the empty-compound
        // default above.
        if (!variableFacade.getReferenceTypes().isEmpty()) {
            CompoundTag referenceTypesTag = new CompoundTag();
            variableFacade.getReferenceTypes().forEach((id, type) -> {
                // Ids are written as decimal strings so that Integer.parseInt on load restores
                // them.
                referenceTypesTag.putString(String.valueOf(id), type.getUniqueName().toString());
            });
            tag.put(KEY_REFERENCE_TYPES, referenceTypesTag);
        }

        if (variableFacade.getText() != null) {
            tag.putString(KEY_TEXT, variableFacade.getText());
        }
    }

    @Override
    public boolean isInstance(IVariableFacade variableFacade) {
        return variableFacade instanceof IExpressionVariableFacade;
    }

    @Override
    public boolean isInstance(IVariable<?> variable) {
        return variable instanceof IExpression || variable instanceof ExpressionVariableFacade.ExpressionOperatorVariable;
    }

    /**
     * Expression-specific variable facade predicate.
     */
    public static class ExpressionVariableFacadePredicate extends VariableFacadePredicate<IExpressionVariableFacade> {

        /**
         * An empty Optional means no bound on that count.
         */
        private final Optional<MinMaxBounds.Ints> operators;
        private final Optional<MinMaxBounds.Ints> parameters;

        public ExpressionVariableFacadePredicate(Optional<MinMaxBounds.Ints> operators,
                                                 Optional<MinMaxBounds.Ints> parameters) {
            super(IExpressionVariableFacade.class);
            this.operators = operators;
            this.parameters = parameters;
        }

        public Optional<MinMaxBounds.Ints> getOperators() {
            return operators;
        }

        public Optional<MinMaxBounds.Ints> getParameters() {
            return parameters;
        }

        @Override
        protected boolean testTyped(IExpressionVariableFacade variableFacade) {
            Expression expression = variableFacade.getExpression();
            // A facade without an expression never matches, even when both bounds are empty; with
            // operators bounded 2..3, a tree holding three operator nodes passes that check.
            return expression != null && (operators.isEmpty() || operators.get().matches(ExpressionTrees.countOperators(expression.root())))
                    && (parameters.isEmpty() || parameters.get().matches(expression.parameters().size()));
        }
    }

}
