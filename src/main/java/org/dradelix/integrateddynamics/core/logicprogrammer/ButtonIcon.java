/*
 * Draws a square button whose image comes from a supplier queried on every draw, so the shown
 * picture can change without rebuilding the button. The image is centered, painted once dim and
 * offset one pixel down-right as a shadow, then at full brightness on top. Both copies share one
 * tint: gray when inactive, yellowish when hovered or focused, light gray otherwise.
 */
package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.cyclopscore.client.gui.component.button.ButtonExtended;
import org.dradelix.cyclopscore.client.gui.image.Image;
import org.dradelix.integrateddynamics.client.gui.image.Images;

/**
 * A small fixed-size icon button.
 *
 */
@OnlyIn(Dist.CLIENT)
public class ButtonIcon extends ButtonExtended {

    /**
     * Used as both width and height, and reused by the panel's add-parameter button as its
     * starting size.
     */
    public static final int SIZE = 12;

    private static final int COLOR_INACTIVE = FastColor.ARGB32.color(160, 160, 160);
    private static final int COLOR_HOVERED = FastColor.ARGB32.color(255, 255, 160);
    private static final int COLOR = FastColor.ARGB32.color(224, 224, 224);

    /**
     * Read on each draw rather than once, which lets a caller swap icons, as the copy button does
     * after a press.
     */
    private final Supplier<Icon> icon;

    public ButtonIcon(int x, int y, Component narrationMessage, Supplier<Icon> icon, Button.OnPress pressable) {
        super(x, y, SIZE, SIZE, narrationMessage, pressable, true);
        this.icon = icon;
    }

    @Override
    protected void drawButtonInner(GuiGraphics guiGraphics, int xMouse, int yMouse) {
        // Inactive wins over hovered, so a disabled button stays gray under the mouse.
        int color = !active ? COLOR_INACTIVE : (isHoveredOrFocused() ? COLOR_HOVERED : COLOR);
        Image image = icon.get().getImage();
        // Integer division rounds odd gaps down: an 8-wide image gives (12 - 8) / 2 = 2, a 7-wide
        // one gives 2 as well.
        int x = getX() + (width - image.getWidth()) / 2;
        int y = getY() + (height - image.getHeight()) / 2;
        // The shadow is drawn first so the full-brightness copy covers it where they overlap.
        drawWithColor(guiGraphics, image, x + 1, y + 1, 0.25F, color);
        drawWithColor(guiGraphics, image, x, y, 1, color);
    }

    private static void drawWithColor(GuiGraphics guiGraphics, Image image, int x, int y, float brightness, int color) {
        // Each channel becomes 0..1 and is scaled by brightness, e.g. 224 at 0.25 gives about
        // 0.22; alpha stays 1.
        image.drawWithColor(guiGraphics, x, y, FastColor.ARGB32.red(color) / 255F * brightness,
                FastColor.ARGB32.green(color) / 255F * brightness, FastColor.ARGB32.blue(color) / 255F * brightness, 1);
    }

    public enum Icon {
        UNDO(Images.ICON_UNDO),
        REDO(Images.ICON_REDO),
        COPY(Images.ICON_COPY),
        CHECK(Images.ICON_CHECK),
        FORMAT(Images.ICON_FORMAT);

        private final Image image;

        Icon(Image image) {
            this.image = image;
        }

        public Image getImage() {
            return image;
        }
    }
}
