/*
 * Defines the string value type: its values wrap a Java string, default to the empty string and
 * are stored as a string tag. Printing and parsing are the identity, so any text, blank text
 * included, parses without error and prints back unchanged.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;
import org.dradelix.integrateddynamics.core.logicprogrammer.ValueTypeStringLPElement;

public class ValueTypeString extends ValueTypeBase<ValueTypeString.ValueString> {

    public ValueTypeString() {
        super("string", ChatFormatting.DARK_RED);
    }

    @Override
    public ValueString getDefault() {
        return ValueString.of("");
    }

    @Override
    public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, ValueString value) {
        return StringTag.valueOf(value.getRawValue());
    }

    @Override
    public ValueString deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value) {
        // Only a string tag is accepted; any other tag kind, numeric ones included, throws, unlike
        // the integer type's broader check.
        if (value instanceof StringTag string) {
            return ValueString.of(string.getAsString());
        }
        throw new IllegalArgumentException("not a string: " + value);
    }

    @Override
    public String toString(ValueString value) {
        return value.getRawValue();
    }

    @Override
    public ValueString parseString(String value) {
        // There is no trimming, unlike the integer parser, so surrounding whitespace stays part of
        // the value.
        return ValueString.of(value);
    }

    @Override
    public IValueTypeLogicProgrammerElement createLogicProgrammerElement() {
        return new ValueTypeStringLPElement();
    }

    public record ValueString(String getRawValue) implements IValue {
        public static ValueString of(String value) {
            return new ValueString(value);
        }

        @Override
        public IValueType<?> getType() {
            return ValueTypes.STRING;
        }
    }
}
