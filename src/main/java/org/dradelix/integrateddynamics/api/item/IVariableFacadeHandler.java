package org.dradelix.integrateddynamics.api.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;

/**
 * Reads and writes one kind of variable facade from a card's data tag.
 * @param <F> The facade class.
 */
public interface IVariableFacadeHandler<F extends IVariableFacade> {

    ResourceLocation getUniqueName();

    F getVariableFacade(ValueDeseralizationContext valueDeseralizationContext, int id, CompoundTag tag);

    void setVariableFacade(ValueDeseralizationContext valueDeseralizationContext, CompoundTag tag, F variableFacade);

    boolean isInstance(IVariableFacade variableFacade);

    /**
     * @return If the variable is one that this handler's facades give.
     */
    boolean isInstance(IVariable<?> variable);
}
