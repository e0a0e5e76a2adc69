package org.dradelix.integrateddynamics.api.client.model;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;

/**
 * The baked model of a variable card, with its overlay sub-models.
 */
public interface IVariableModelBaked {

    <K> SubModels<K> getSubModels(SubModelProvider<K> provider);

    /**
     * A kind of overlay, keyed by K.
     */
    interface SubModelProvider<K> {
    }

    interface SubModels<K> {
        Map<K, BakedModel> getBakedModels();
    }
}
