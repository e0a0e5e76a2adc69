package org.dradelix.integrateddynamics.core.evaluate.variable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;

/**
 * Type matching, serialization and text conversion of values.
 */
public final class ValueHelpers {

    private ValueHelpers() {
    }

    /**
     * @return If values of the one type can stand where the other is expected: the same type, or
     * a category that holds the other type.
     */
    public static boolean correspondsTo(IValueType<?> type1, IValueType<?> type2) {
        return type1.correspondsTo(type2) || type2.correspondsTo(type1);
    }

    @SuppressWarnings("unchecked")
    public static Tag serializeRaw(ValueDeseralizationContext valueDeseralizationContext, IValue value) {
        return ((IValueType<IValue>) value.getType()).serialize(valueDeseralizationContext, value);
    }

    /**
     * @throws IllegalArgumentException If the tag does not hold a value of the type.
     */
    public static IValue deserializeRaw(ValueDeseralizationContext valueDeseralizationContext,
                                        IValueType<?> valueType, Tag value) {
        if (value == null) {
            throw new IllegalArgumentException("no value");
        }
        return valueType.deserialize(valueDeseralizationContext, value);
    }

    /**
     * @return The value with its type's name, so it can be read back without knowing the type.
     */
    public static CompoundTag serialize(ValueDeseralizationContext valueDeseralizationContext, IValue value) {
        CompoundTag tag = new CompoundTag();
        tag.putString("valueType", value.getType().getUniqueName().toString());
        tag.put("value", serializeRaw(valueDeseralizationContext, value));
        return tag;
    }

    /**
     * @throws IllegalArgumentException If the type is unknown or the tag does not hold its value.
     */
    public static IValue deserialize(ValueDeseralizationContext valueDeseralizationContext, CompoundTag tag) {
        ResourceLocation name = ResourceLocation.tryParse(tag.getString("valueType"));
        IValueType<?> valueType = name == null ? null : ValueTypes.REGISTRY.getValueType(name);
        if (valueType == null) {
            throw new IllegalArgumentException("unknown value type: " + tag.getString("valueType"));
        }
        return deserializeRaw(valueDeseralizationContext, valueType, tag.get("value"));
    }

    @SuppressWarnings("unchecked")
    public static String toString(IValue value) {
        return ((IValueType<IValue>) value.getType()).toString(value);
    }

    public static IValue parseString(IValueType<?> valueType, String text) throws EvaluationException {
        return valueType.parseString(text);
    }

    static Component deserializeError(String value, String reason) {
        return Component.translatable("valuetype.integrateddynamics.error.deserialize", value, reason);
    }
}
