/*
 * Loads and saves placeholder facades whose only stored data is a value type, written under
 * "valueType" as the type's unique name. Loading never fails: a type that cannot be resolved
 * becomes null and the facade is still built with the given id. Saving omits the key when the type
 * is null, so a null type survives a round trip. The handler claims placeholder facades but no
 * live variable, and is a lazily created single instance.
 */
package org.dradelix.integrateddynamics.core.evaluate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.api.item.IVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.item.ReferencePlaceholderVariableFacade;

/**
 * Handles saving/loading of {@link ReferencePlaceholderVariableFacade} items.
 */
public class ReferencePlaceholderVariableFacadeHandler implements IVariableFacadeHandler<ReferencePlaceholderVariableFacade> {

    private static final String KEY_TYPE = "valueType";

    private static ReferencePlaceholderVariableFacadeHandler _instance = null;

    private ReferencePlaceholderVariableFacadeHandler() {

    }

    public static ReferencePlaceholderVariableFacadeHandler getInstance() {
        if (_instance == null) {
            _instance = new ReferencePlaceholderVariableFacadeHandler();
        }
        return _instance;
    }

    @Override
    public ResourceLocation getUniqueName() {
        return ResourceLocation.fromNamespaceAndPath("integrateddynamics", "reference_placeholder");
    }

    @Override
    public ReferencePlaceholderVariableFacade getVariableFacade(ValueDeseralizationContext valueDeseralizationContext,
                                                                       int id, CompoundTag tag) {
        // When the name fails to parse, the registry lookup is skipped and the type stays null.
        ResourceLocation typeName = ResourceLocation.tryParse(tag.getString(KEY_TYPE));
        IValueType<?> valueType = typeName == null ? null : ValueTypes.REGISTRY.getValueType(typeName);
        // The id always comes from the caller, not from the tag.
        return new ReferencePlaceholderVariableFacade(id, valueType);
    }

    @Override
    public void setVariableFacade(ValueDeseralizationContext valueDeseralizationContext,
                                  CompoundTag tag, ReferencePlaceholderVariableFacade variableFacade) {
        // Only a non-null type is written; the tag is left unchanged otherwise.
        if (variableFacade.getValueType() != null) {
            tag.putString(KEY_TYPE, variableFacade.getValueType().getUniqueName().toString());
        }
    }

    @Override
    public boolean isInstance(IVariableFacade variableFacade) {
        return variableFacade instanceof ReferencePlaceholderVariableFacade;
    }

    @Override
    public boolean isInstance(IVariable<?> variable) {
        // Always false, so no variable is ever matched to this handler.
        return false;
    }
}
