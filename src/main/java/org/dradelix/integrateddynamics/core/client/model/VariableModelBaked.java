/*
 * Replaces the variable card's baked item model, during model baking, with a wrapper that draws
 * the base model plus a per-stack overlay. onModifyBakingResult takes the card's baked model and
 * each registered value type's standalone overlay model from the same bake, then stores the
 * wrapper under the card's key. When an item stack is rendered, the overrides read the stack's
 * facade and return a model whose quads are the base quads with the facade's overlay added. The
 * facade gets this wrapper, whose getSubModels exposes the value type overlay models for the
 * VALUETYPE provider.
 */
package org.dradelix.integrateddynamics.core.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.dradelix.integrateddynamics.api.client.model.IVariableModelBaked;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.item.ItemVariable;

/**
 * The variable card's baked model: the card's base model, on which each stack draws the overlay
 * that its facade picks from the value type overlays.
 */
@OnlyIn(Dist.CLIENT)
public class VariableModelBaked implements IVariableModelBaked, BakedModel {

    public static final ModelResourceLocation MODEL_VARIABLE = ModelResourceLocation.inventory(
            ResourceLocation.fromNamespaceAndPath("integrateddynamics", "variable"));

    private final BakedModel baseModel;
    private final Map<IValueType<?>, BakedModel> valueTypeModels;

    /**
     * Resolves a stack to a model of the base quads and the overlay of the stack's facade.
     */
    private final ItemOverrides overrides = new ItemOverrides() {
        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                  @Nullable LivingEntity entity, int seed) {
            // The facade is read once per resolve, and every getQuads call on the returned model
            // reuses it.
            IVariableFacade facade = ItemVariable.getVariableFacade(ValueDeseralizationContext.ofClient(), stack);
            return (state, side, random, data, renderType) -> {
                // Copied so the overlay quads are appended to a fresh list rather than to the list
                // the base model returned.
                List<BakedQuad> quads = new ArrayList<>(getQuads(state, side, random, data, renderType));
                // The overlay's quads have no side, so they are added once, with the unsided quads.
                if (side == null) {
                    facade.addModelOverlay(VariableModelBaked.this, quads, random, ModelData.EMPTY);
                }
                return quads;
            };
        }
    };

    public VariableModelBaked(BakedModel baseModel, Map<IValueType<?>, BakedModel> valueTypeModels) {
        this.baseModel = baseModel;
        this.valueTypeModels = valueTypeModels;
    }

    /**
     * @return The key of the standalone overlay model of a value type.
     */
    public static ModelResourceLocation getValueTypeModel(IValueType<?> valueType) {
        ResourceLocation name = valueType.getUniqueName();
        // For a type named integrateddynamics:integer this gives the standalone key
        // integrateddynamics:valuetype/integer.
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(name.getNamespace(),
                "valuetype/" + name.getPath()));
    }

    /**
     * Wraps the card's baked model, with each value type's overlay model from the same bake.
     */
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        BakedModel baseModel = models.get(MODEL_VARIABLE);
        // Without the card's model in this bake, the models are left unchanged and no wrapper is
        // installed.
        if (baseModel == null) {
            return;
        }
        Map<IValueType<?>, BakedModel> valueTypeModels = new HashMap<>();
        for (IValueType<?> valueType : ValueTypes.REGISTRY.getValueTypes()) {
            BakedModel model = models.get(getValueTypeModel(valueType));
            // Types with no baked overlay model are left out of the map, so they have no entry
            // among the sub models.
            if (model != null) {
                valueTypeModels.put(valueType, model);
            }
        }
        // Stored under the same key, so anything that looks up the card's model gets the wrapper
        // instead of the base model.
        models.put(MODEL_VARIABLE, new VariableModelBaked(baseModel, valueTypeModels));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K> SubModels<K> getSubModels(SubModelProvider<K> provider) {
        // The unchecked cast holds only because VALUETYPE is keyed by IValueType<?>; every other
        // provider gets an empty map.
        Map<K, BakedModel> models = provider == VariableModelProviders.VALUETYPE
                ? (Map<K, BakedModel>) (Map<?, BakedModel>) valueTypeModels : Map.of();
        return () -> models;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable Object state, @Nullable Object side, RandomSource random, ModelData data,
                                    @Nullable Object renderType) {
        // Quads come from the base model unchanged; the overlay is added only by the model that
        // the overrides resolve.
        return baseModel.getQuads(state, side, random, data, renderType);
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }
}
