// Small replacement for the base library cyclopscore, written from the mod's callers.
package org.dradelix.cyclopscore.client.gui.component.button;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A button with an optional plain background and overridable inner drawing. */
public class ButtonExtended extends Button {
    public static final int COLOR_BACKGROUND = 0xFF8B8B8B;
    public static final int COLOR_BACKGROUND_HOVER = 0xFFA0A0FF;
    public static final int COLOR_BACKGROUND_INACTIVE = 0xFF555555;

    protected final boolean background;

    public ButtonExtended(int x, int y, int width, int height, Component narrationMessage, Button.OnPress pressable,
                          boolean background) {
        super(x, y, width, height, narrationMessage, pressable);
        this.background = background;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (background) {
            guiGraphics.fill(getX(), getY(), getX() + width, getY() + height,
                    !active ? COLOR_BACKGROUND_INACTIVE : isHoveredOrFocused() ? COLOR_BACKGROUND_HOVER : COLOR_BACKGROUND);
        }
        drawButtonInner(guiGraphics, mouseX, mouseY);
    }

    protected void drawButtonInner(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }
}
