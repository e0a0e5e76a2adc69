// Stand-in for the game (Minecraft 1.21): baked model, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    List<BakedQuad> getQuads(@Nullable Object state, @Nullable Object side, RandomSource random, ModelData data,
                             @Nullable Object renderType);

    /**
     * The game declares getOverrides abstract; here it defaults to no overrides.
     */
    default ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }
}
