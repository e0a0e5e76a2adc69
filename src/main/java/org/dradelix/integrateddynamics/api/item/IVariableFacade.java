/*
 * Represents the contents of a variable card. Its variable is only obtained within a given network
 * and its part network. Validation reports problems as Components through an IValidator callback
 * instead of throwing, and ExampleRun reads the variable only after validation collected no
 * errors.
 */
package org.dradelix.integrateddynamics.api.item;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.dradelix.integrateddynamics.api.client.model.IVariableModelBaked;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.network.INetwork;
import org.dradelix.integrateddynamics.api.network.IPartNetwork;

/**
 * What a variable card holds: it gives the card's variable inside a network.
 */
public interface IVariableFacade {

    int getId();

    boolean isValid();

    <V extends IValue> IVariable<V> getVariable(INetwork network, IPartNetwork partNetwork);

    /**
     * The containing value type is the type the variable must fit; ExampleRun passes CATEGORY_ANY.
     */
    void validate(INetwork network, IPartNetwork partNetwork, IValidator validator, IValueType containingValueType);

    IValueType getOutputType();

    void appendHoverText(List<Component> list, Item.TooltipContext tooltipContext);

    /**
     * Quads for the card's overlay are added to the given list.
     */
    void addModelOverlay(IVariableModelBaked variableModelBaked, List<BakedQuad> quads, RandomSource random, ModelData extraData);

    /**
     * Collects the errors of a validation.
     */
    @FunctionalInterface
    interface IValidator {
        /**
         * Called once for each problem found; no call at all means validation found nothing.
         */
        void addError(Component error);
    }
}
