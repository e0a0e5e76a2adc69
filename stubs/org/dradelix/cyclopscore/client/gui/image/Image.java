// Small replacement for the base library cyclopscore, written from the mod's callers.
package org.dradelix.cyclopscore.client.gui.image;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A region of a texture. */
public class Image {
    private final ResourceLocation texture;
    private final int u;
    private final int v;
    private final int width;
    private final int height;

    public Image(ResourceLocation texture, int u, int v, int width, int height) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void drawWithColor(GuiGraphics guiGraphics, int x, int y, float r, float g, float b, float a) {
        guiGraphics.setColor(r, g, b, a);
        guiGraphics.blit(texture, x, y, u, v, width, height);
        guiGraphics.setColor(1, 1, 1, 1);
    }
}
