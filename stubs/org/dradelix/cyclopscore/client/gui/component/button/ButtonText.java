// Small replacement for the base library cyclopscore, written from the mod's callers.
package org.dradelix.cyclopscore.client.gui.component.button;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A button showing a text, centred. */
public class ButtonText extends ButtonExtended {
    private final Component text;

    public ButtonText(int x, int y, int width, int height, Component narrationMessage, Component text,
                      Button.OnPress pressable, boolean background) {
        super(x, y, width, height, narrationMessage, pressable, background);
        this.text = text;
    }

    public Component getText() {
        return text;
    }

    @Override
    protected void drawButtonInner(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int color = !active ? 0xFFA0A0A0 : isHoveredOrFocused() ? 0xFFFFFFA0 : 0xFFE0E0E0;
        guiGraphics.drawCenteredString(font, getText(), getX() + width / 2, getY() + (height - 8) / 2, color);
    }
}
