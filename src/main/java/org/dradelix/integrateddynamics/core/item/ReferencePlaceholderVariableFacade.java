/*
 * Stands in for a variable known only by its id. getVariable and validate are forwarded to the
 * facade the part network holds under that same id, while the optional value type alone drives the
 * output type, tooltip and model overlay.
 */
package org.dradelix.integrateddynamics.core.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.dradelix.integrateddynamics.api.client.model.IVariableModelBaked;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.api.network.INetwork;
import org.dradelix.integrateddynamics.api.network.IPartNetwork;
import org.dradelix.integrateddynamics.core.client.model.VariableModelProviders;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

public class ReferencePlaceholderVariableFacade extends VariableFacadeBase {

    /**
     * When null, the output type is CATEGORY_ANY and no type line or overlay is shown.
     */
    @Nullable
    private final IValueType<?> valueType;

    public ReferencePlaceholderVariableFacade(int id, @Nullable IValueType<?> valueType) {
        super(id);
        this.valueType = valueType;
    }

    @Nullable
    public IValueType<?> getValueType() {
        return valueType;
    }

    @Nullable
    protected IVariableFacade getReferencedFacade(IPartNetwork partNetwork) {
        if (partNetwork.hasVariableFacade(getId())) {
            IVariableFacade variableFacade = partNetwork.getVariableFacade(getId());
            if (variableFacade != this && !(variableFacade instanceof ReferencePlaceholderVariableFacade)) {
                return variableFacade;
            }
        }
        return null;
    }

    @Override
    public <V extends IValue> IVariable<V> getVariable(INetwork network, IPartNetwork partNetwork) {
        IVariableFacade variableFacade = getReferencedFacade(partNetwork);
        // Null whenever no facade resolves.
        return variableFacade != null ? variableFacade.getVariable(network, partNetwork) : null;
    }

    @Override
    public boolean isValid() {
        // Depends only on the id being non-negative; whether it resolves in a network is checked
        // in validate.
        return getId() >= 0;
    }

    @Override
    public void validate(INetwork network, IPartNetwork partNetwork, IValidator validator, IValueType containingValueType) {
        IVariableFacade variableFacade = getReferencedFacade(partNetwork);
        if (variableFacade == null) {
            // Reported when the id is missing, maps to this or another placeholder, or maps to
            // null.
            validator.addError(Component.translatable("operator.integrateddynamics.error.variable_not_in_network",
                    Integer.toString(getId())));
        } else {
            // The containing type is passed on unchanged, so the resolved facade's output must
            // match it.
            variableFacade.validate(network, partNetwork, validator, containingValueType);
        }
    }

    @Override
    public IValueType getOutputType() {
        // Only the stored type counts here, not the resolved facade's type.
        return valueType != null ? valueType : ValueTypes.CATEGORY_ANY;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void appendHoverText(List<Component> list, Item.TooltipContext tooltipContext) {
        // The reference line is always added, with or without a type.
        list.add(Component.translatable("expression.integrateddynamics.tooltip.reference"));
        if (valueType != null) {
            list.add(Component.translatable("expression.integrateddynamics.tooltip.type",
                    Component.translatable(valueType.getTranslationKey())
                            .withStyle(valueType.getDisplayColorFormat())));
        }
        super.appendHoverText(list, tooltipContext);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void addModelOverlay(IVariableModelBaked variableModelBaked, List<BakedQuad> quads, RandomSource random, ModelData extraData) {
        // The overlay comes from the stored type, not from the facade the id resolves to.
        if (valueType != null) {
            BakedModel bakedModel = variableModelBaked
                    .getSubModels(VariableModelProviders.VALUETYPE)
                    .getBakedModels()
                    .get(valueType);
            if (bakedModel != null) {
                quads.addAll(bakedModel.getQuads(null, null, random, extraData, null));
            }
        }
    }

}
