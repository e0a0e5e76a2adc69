package org.dradelix.integrateddynamics.core.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.api.item.IVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.ExpressionVariableFacadeHandler;

/**
 * The handlers of the kinds of variable facade, through which a variable card's data tag is
 * written and read: the tag holds the handler's name, the facade's id and the handler's data.
 */
public class VariableFacadeHandlerRegistry {

    public static final String KEY_TYPE = "_type";
    public static final String KEY_ID = "_id";

    private static VariableFacadeHandlerRegistry _instance = null;

    private final Map<ResourceLocation, IVariableFacadeHandler<?>> handlers = new LinkedHashMap<>();

    private VariableFacadeHandlerRegistry() {

    }

    public static VariableFacadeHandlerRegistry getInstance() {
        if (_instance == null) {
            _instance = new VariableFacadeHandlerRegistry();
        }
        return _instance;
    }

    public void registerHandler(IVariableFacadeHandler<?> handler) {
        handlers.put(handler.getUniqueName(), handler);
    }

    /**
     * @return The facade in a card's data tag, or an invalid facade when no handler reads it.
     */
    public IVariableFacade getVariableFacade(ValueDeseralizationContext valueDeseralizationContext, CompoundTag tag) {
        ResourceLocation type = ResourceLocation.tryParse(tag.getString(KEY_TYPE));
        IVariableFacadeHandler<?> handler = type == null ? null : handlers.get(type);
        if (handler == null) {
            return ExpressionVariableFacadeHandler.INVALID_FACADE;
        }
        int id = tag.contains(KEY_ID, Tag.TAG_INT) ? tag.getInt(KEY_ID) : -1;
        return handler.getVariableFacade(valueDeseralizationContext, id, tag);
    }

    /**
     * Writes the facade into a card's data tag through the handler that claims it.
     */
    @SuppressWarnings("unchecked")
    public void setVariableFacade(ValueDeseralizationContext valueDeseralizationContext, CompoundTag tag,
                                  IVariableFacade variableFacade) {
        for (IVariableFacadeHandler handler : handlers.values()) {
            if (handler.isInstance(variableFacade)) {
                tag.putString(KEY_TYPE, handler.getUniqueName().toString());
                tag.putInt(KEY_ID, variableFacade.getId());
                handler.setVariableFacade(valueDeseralizationContext, tag, variableFacade);
                return;
            }
        }
    }
}
