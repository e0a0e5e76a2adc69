package org.dradelix.integrateddynamics.api.evaluate.operator;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;

/**
 * Writes and reads operators that are not found by name alone.
 * @param <O> The operator class.
 */
public interface IOperatorSerializer<O extends IOperator> {

    boolean canHandle(IOperator operator);

    ResourceLocation getUniqueName();

    Tag serialize(ValueDeseralizationContext valueDeseralizationContext, O operator);

    O deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value) throws EvaluationException;
}
