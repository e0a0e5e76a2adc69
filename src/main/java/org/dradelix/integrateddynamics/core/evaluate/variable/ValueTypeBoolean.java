/*
 * Defines the boolean value type: values are stored as a byte tag, read from any numeric tag,
 * printed with Boolean.toString and parsed only from the trimmed words true and false. Each value
 * is a record holding the raw flag.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;
import org.dradelix.integrateddynamics.core.logicprogrammer.ValueTypeBooleanLPElement;

public class ValueTypeBoolean extends ValueTypeBase<ValueTypeBoolean.ValueBoolean> {

    public ValueTypeBoolean() {
        super("boolean", ChatFormatting.RED);
    }

    @Override
    public ValueBoolean getDefault() {
        return ValueBoolean.of(false);
    }

    @Override
    public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, ValueBoolean value) {
        // ByteTag.valueOf writes true as 1 and false as 0.
        return ByteTag.valueOf(value.getRawValue());
    }

    @Override
    public ValueBoolean deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value) {
        // Any numeric tag is accepted and only its byte matters, so an int tag holding 256 reads
        // as false.
        if (value instanceof NumericTag numeric) {
            return ValueBoolean.of(numeric.getAsByte() != 0);
        }
        // Non-numeric tags, and null, end here with IllegalArgumentException, which
        // ValueHelpers.deserialize passes on to its caller.
        throw new IllegalArgumentException("not a boolean: " + value);
    }

    @Override
    public String toString(ValueBoolean value) {
        return Boolean.toString(value.getRawValue());
    }

    @Override
    public ValueBoolean parseString(String value) throws EvaluationException {
        // Trimming lets " true " parse, but matching is case-sensitive, so "True" goes to
        // parseError.
        return switch (value.trim()) {
            case "true" -> ValueBoolean.of(true);
            case "false" -> ValueBoolean.of(false);
            default -> throw parseError(value);
        };
    }

    @Override
    public IValueTypeLogicProgrammerElement createLogicProgrammerElement() {
        return new ValueTypeBooleanLPElement();
    }

    /**
     * As a record, equality and hashing follow the flag, which is what RELATIONAL_EQUALS compares
     * through equals.
     */
    public record ValueBoolean(boolean getRawValue) implements IValue {
        public static ValueBoolean of(boolean value) {
            return new ValueBoolean(value);
        }

        @Override
        public IValueType<?> getType() {
            // Returns the shared BOOLEAN instance, which the identity check in correspondsTo needs
            // in order to match.
            return ValueTypes.BOOLEAN;
        }
    }
}
