package org.dradelix.integrateddynamics.api.evaluate.variable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;

/**
 * A type of values, or a category of types.
 * @param <V> The value class.
 */
public interface IValueType<V extends IValue> {

    ResourceLocation getUniqueName();

    String getTranslationKey();

    ChatFormatting getDisplayColorFormat();

    boolean isCategory();

    V getDefault();

    /**
     * @return A value that no longer depends on anything that can change.
     */
    default V materialize(V value) throws EvaluationException {
        return value;
    }

    Tag serialize(ValueDeseralizationContext valueDeseralizationContext, V value);

    /**
     * @throws IllegalArgumentException If the tag does not hold a value of this type.
     */
    V deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value);

    String toString(V value);

    V parseString(String value) throws EvaluationException;

    /**
     * @return If values of the other type can be used where this type is expected.
     */
    boolean correspondsTo(IValueType<?> valueType);

    IValueTypeLogicProgrammerElement createLogicProgrammerElement();
}
