/*
 * Defines the integer value type: its values wrap a Java int, default to zero, are stored as an
 * int tag, and print and parse in decimal. Parsing trims surrounding whitespace and turns a
 * malformed or out-of-range number into the type's parse error. The value record reports the
 * shared INTEGER instance as its type.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;
import org.dradelix.integrateddynamics.core.logicprogrammer.ValueTypeStringLPElement;

public class ValueTypeInteger extends ValueTypeBase<ValueTypeInteger.ValueInteger> {

    public ValueTypeInteger() {
        super("integer", ChatFormatting.DARK_GREEN);
    }

    @Override
    public ValueInteger getDefault() {
        return ValueInteger.of(0);
    }

    @Override
    public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, ValueInteger value) {
        return IntTag.valueOf(value.getRawValue());
    }

    @Override
    public ValueInteger deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value) {
        // Any numeric tag is accepted, not just an int tag; getAsInt converts it, so a stored long
        // or double is narrowed rather than rejected. Other tag kinds fall through to the
        // exception.
        if (value instanceof NumericTag numeric) {
            return ValueInteger.of(numeric.getAsInt());
        }
        throw new IllegalArgumentException("not an integer: " + value);
    }

    @Override
    public String toString(ValueInteger value) {
        return Integer.toString(value.getRawValue());
    }

    @Override
    public ValueInteger parseString(String value) throws EvaluationException {
        try {
            // Example: " 42 " trims to "42" and gives 42. "2147483648" overflows int, so parseInt
            // throws and the caller gets the type's parse error instead.
            return ValueInteger.of(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw parseError(value);
        }
    }

    @Override
    public IValueTypeLogicProgrammerElement createLogicProgrammerElement() {
        return new ValueTypeStringLPElement();
    }

    public record ValueInteger(int getRawValue) implements IValue {
        public static ValueInteger of(int value) {
            return new ValueInteger(value);
        }

        @Override
        public IValueType<?> getType() {
            // Every instance reports the single INTEGER type created in ValueTypes.
            return ValueTypes.INTEGER;
        }
    }
}
