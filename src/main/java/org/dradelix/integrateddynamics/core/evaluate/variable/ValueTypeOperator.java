/*
 * Defines the value type whose values are operators, so an operator can be held in a value, passed
 * around and applied later. Values are written and read through the operator registry in
 * Operators, default to the general identity operator, and print as the operator's full localized
 * name. Text cannot be parsed into an operator. getSignature separately builds a coloured display
 * of a list of input types and an output type.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;

/**
 * Values that are operators, so operators can be passed around and applied later.
 */
public class ValueTypeOperator extends ValueTypeBase<ValueTypeOperator.ValueOperator> {

    public ValueTypeOperator() {
        super("operator", ChatFormatting.DARK_AQUA);
    }

    /**
     * @return The signature of an operator: its input types and then its output type, joined by
     * arrows, each in its type's colour.
     */
    public static Component getSignature(IValueType[] inputTypes, IValueType outputType) {
        // Built left to right: each input is followed by an arrow, and the output is appended last
        // with no arrow after it. For example, inputs integer and string with output boolean give
        // their translated names as "integer → string → boolean". With no inputs, only the
        // output's name remains.
        MutableComponent signature = Component.empty();
        for (IValueType inputType : inputTypes) {
            signature.append(Component.translatable(inputType.getTranslationKey())
                    .withStyle(inputType.getDisplayColorFormat())).append(" → ");
        }
        return signature.append(Component.translatable(outputType.getTranslationKey())
                .withStyle(outputType.getDisplayColorFormat()));
    }

    @Override
    public ValueOperator getDefault() {
        return ValueOperator.of(Operators.GENERAL_IDENTITY);
    }

    @Override
    public ValueOperator materialize(ValueOperator value) throws EvaluationException {
        // Materializes the wrapped operator and wraps the result in a new value; an
        // EvaluationException from materialize passes straight through.
        return ValueOperator.of(value.getRawValue().materialize());
    }

    @Override
    public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, ValueOperator value) {
        return Operators.REGISTRY.serialize(valueDeseralizationContext, value.getRawValue());
    }

    @Override
    public ValueOperator deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value) {
        // A registry failure is rethrown as IllegalArgumentException carrying only the message,
        // since this method declares no checked exception; the original cause is not attached.
        try {
            return ValueOperator.of(Operators.REGISTRY.deserialize(valueDeseralizationContext, value));
        } catch (EvaluationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public String toString(ValueOperator value) {
        // getString resolves the localized component into plain text.
        return value.getRawValue().getLocalizedNameFull().getString();
    }

    @Override
    public ValueOperator parseString(String value) throws EvaluationException {
        throw parseError(value);
    }

    public record ValueOperator(IOperator getRawValue) implements IValue {
        public static ValueOperator of(IOperator operator) {
            return new ValueOperator(operator);
        }

        @Override
        public IValueType<?> getType() {
            return ValueTypes.OPERATOR;
        }
    }
}
