// Stand-in for the game (Minecraft 1.21): GUI drawing that records every call instead of rendering, written from the mod's callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Vector2i;

public class GuiGraphics {
    /** One recorded call. Positions include the pose translation; text is null for fills. */
    public record Drawn(String kind, String text, int x, int y, int color) {
    }

    public final List<Drawn> record = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private float red = 1, green = 1, blue = 1, alpha = 1;
    private final int width;
    private final int height;

    public GuiGraphics() {
        this(480, 270);
    }

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** The drawn text strings, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Drawn d : record) {
            if (d.text() != null && !d.kind().equals("blit")) {
                texts.add(d.text());
            }
        }
        return texts;
    }

    /**
     * Positions get only the stub pose's translation and scale; nothing is rendered, unlike the
     * game, which draws each call.
     */
    private void add(String kind, String text, int x, int y, int color) {
        record.add(new Drawn(kind, text, pose.transformX(x), pose.transformY(y), color));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        add("string", text, x, y, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            add("wordwrap", line.getString(), x, y, color);
            y += font.lineHeight;
        }
    }

    /**
     * Only the top-left corner and color are kept; the rectangle's size is dropped, while the game
     * fills the area.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", null, Math.min(x1, x2), Math.min(y1, y2), color);
    }

    /**
     * Stored here only for later blit entries; the game sets the shader color for all following
     * drawing.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    private int currentColor() {
        return FastColor.ARGB32.color(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255),
                Math.round(blue * 255));
    }

    /** Records the texture name as the text of a "blit" entry, with the current shader color. */
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        add("blit", String.valueOf(texture), x, y, currentColor());
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                              int mouseX, int mouseY) {
        int tooltipWidth = lines.stream().mapToInt(font::width).max().orElse(0);
        Vector2i position = positioner.positionTooltip(width, height, mouseX, mouseY, tooltipWidth,
                lines.size() * (font.lineHeight + 1));
        for (FormattedCharSequence line : lines) {
            // Every line is recorded at the same position, whereas the game steps later lines down
            // and pads the box.
            add("tooltip", line.getString(), position.x, position.y, 0);
        }
    }
}
