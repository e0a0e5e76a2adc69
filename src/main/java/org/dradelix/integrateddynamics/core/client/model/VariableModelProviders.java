package org.dradelix.integrateddynamics.core.client.model;

import org.dradelix.integrateddynamics.api.client.model.IVariableModelBaked;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;

/**
 * The kinds of overlay that a variable card's model holds. The models themselves are baked by the
 * game's renderer.
 */
public final class VariableModelProviders {

    /**
     * The overlay that shows a card's value type.
     */
    public static final IVariableModelBaked.SubModelProvider<IValueType<?>> VALUETYPE =
            new IVariableModelBaked.SubModelProvider<>() {
            };

    private VariableModelProviders() {
    }
}
