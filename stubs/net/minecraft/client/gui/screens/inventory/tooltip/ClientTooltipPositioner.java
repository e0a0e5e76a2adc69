// Stand-in for the game (Minecraft 1.21): tooltip placement callback, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;

@FunctionalInterface
public interface ClientTooltipPositioner {
    Vector2i positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight);
}
