// Stand-in for the game (Minecraft 1.21): the item data components, written from the mod's callers.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>() {
    };
}
