// Stand-in for the game (Minecraft 1.21): data component type, written from the mod's callers.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
