// Stand-in for the game (Minecraft 1.21): tooltip flag, written from the mod's callers.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {
    };
}
