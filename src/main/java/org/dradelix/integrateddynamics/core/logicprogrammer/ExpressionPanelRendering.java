package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.cyclopscore.helper.StringHelpers;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.client.gui.container.ContainerScreenLogicProgrammerBase;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParseException;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.OperatorNames;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;

/**
 * Rendering helpers and constants for the expression panel of the logic programmer.
 *
 */
@OnlyIn(Dist.CLIENT)
public final class ExpressionPanelRendering {

    // Text colors
    public static final int COLOR_TEXT = FastColor.ARGB32.color(64, 64, 64);             // #404040
    public static final int COLOR_TEXT_LIGHT = FastColor.ARGB32.color(224, 224, 224);    // #E0E0E0
    public static final int COLOR_TEXT_ERROR = FastColor.ARGB32.color(255, 96, 96);      // #FF6060

    // Expression editor colors
    public static final int COLOR_ERROR = FastColor.ARGB32.color(224, 48, 48);           // #E03030
    public static final int COLOR_SELECTED = FastColor.ARGB32.color(48, 112, 255);       // #3070FF
    public static final int COLOR_STRIP = FastColor.ARGB32.color(55, 55, 55);            // #373737
    public static final int COLOR_STRIP_LINE = FastColor.ARGB32.color(85, 85, 85);       // #555555
    public static final int COLOR_STRIP_HOVER = FastColor.ARGB32.color(90, 90, 90);      // #5A5A5A
    public static final int COLOR_FOCUS = FastColor.ARGB32.color(160, 160, 160);         // #A0A0A0
    public static final int COLOR_EMPTY = FastColor.ARGB32.color(160, 160, 160);         // #A0A0A0
    public static final int COLOR_EDITED = FastColor.ARGB32.color(255, 255, 96);         // #FFFF60

    // The panel
    public static final int PANEL_X = 259;
    public static final int PANEL_WIDTH = 137;
    public static final int TITLE_Y = 10;
    public static final int BUTTONS_Y = 8;
    public static final int PARAMS_Y = 22;
    public static final int CHIP_HEIGHT = 12;
    public static final int LINE_HEIGHT = 9;
    public static final int CONTENT_BOTTOM = 170;
    public static final int FOOTER_LINES = 3;
    public static final int FOOTER_HEIGHT = 30;
    /**
     * FOOTER_Y = 170 - 30 = 140. FOOTER_LINES * LINE_HEIGHT = 27 must stay within FOOTER_HEIGHT.
     */
    public static final int FOOTER_Y = CONTENT_BOTTOM - FOOTER_HEIGHT;
    public static final int TEXT_WIDTH = 130;
    public static final String ELLIPSIS = "\u2026";

    /** The time without input after which typed changes are parsed and applied. */
    public static final int APPLY_DELAY_MS = 750;

    private ExpressionPanelRendering() {
    }

    /**
     * Draw text centered and fit in a given rectangle, using the largest of a few scales that fits.
     * If needed, the text is truncated and an ellipsis is added.
     *
     * @param guiGraphics The current GUI graphics.
     * @param fontRenderer The Minecraft font renderer.
     * @param text The text to draw.
     * @param x The X position of the rectangle.
     * @param y The Y position of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     * @param color The text color.
     */
    public static void drawFitted(GuiGraphics guiGraphics, Font fontRenderer, String text, int x, int y,
                                  int width, int height, int color) {
        // 0.5 is the fallback when the text doesn't fit at 1 or 0.75. Truncation below happens
        // only at that smallest scale.
        float scale = 0.5F;
        for (float candidate : new float[]{ 1F, 0.75F }) {
            if (fontRenderer.width(text) * candidate <= width) {
                scale = candidate;
                break;
            }
        }
        if (fontRenderer.width(text) * scale > width) {
            // At least one character is always kept before the ellipsis, so very narrow rectangles
            // can still overflow.
            while (text.length() > 1 && fontRenderer.width(text + ELLIPSIS) * scale > width) {
                text = text.substring(0, text.length() - 1);
            }
            text += ELLIPSIS;
        }
        guiGraphics.pose().pushPose();
        // Vertical centering assumes glyphs are 7 pixels tall before scaling. The z offset of 300
        // draws the text in front of content at lower depth.
        guiGraphics.pose().translate(x + (width - fontRenderer.width(text) * scale) / 2.0F,
                y + (height - 7.0F * scale) / 2.0F, 300);
        guiGraphics.pose().scale(scale, scale, 1F);
        guiGraphics.drawString(fontRenderer, text, 0, 0, color, false);
        guiGraphics.pose().popPose();
    }

    /**
     * @param color A background color.
     * @return The text color with sufficient contrast.
     */
    public static int getContrastingTextColor(int color) {
        // This is integer luminance with 0.299/0.587/0.114 weights. For example, COLOR_STRIP (55,
        // 55, 55) gives 55, so it gets light text; white gives 255, so it gets dark text.
        int luminance = (FastColor.ARGB32.red(color) * 299 + FastColor.ARGB32.green(color) * 587 + FastColor.ARGB32.blue(color) * 114) / 1000;
        return luminance > 128 ? COLOR_TEXT : COLOR_TEXT_LIGHT;
    }

    /**
     * Draw a one pixel border outline in the given color.
     */
    public static void drawOutline(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        // The four edges overlap at the corners. width and height should be at least 1.
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Render the background box of the expression text field, based on its focus state.
     */
    public static void renderTextBox(GuiGraphics guiGraphics, int x, int y, int bottom, int contentBottom, boolean focused) {
        // The background extends to contentBottom, while the focus outline and underline use
        // bottom.
        guiGraphics.fill(x, y, x + PANEL_WIDTH, contentBottom, COLOR_STRIP);
        if (focused) {
            drawOutline(guiGraphics, x, y, PANEL_WIDTH, bottom - y, COLOR_FOCUS);
        } else {
            guiGraphics.fill(x, bottom - 1, x + PANEL_WIDTH, bottom, COLOR_STRIP_LINE);
        }
    }

    /**
     * Render the panel title.
     */
    public static void renderTitle(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font fontRenderer) {
        guiGraphics.drawString(fontRenderer, Component.translatable("gui.integrateddynamics.logicprogrammer.expression.title"),
                guiLeft + PANEL_X, guiTop + TITLE_Y, COLOR_TEXT, false);
    }

    /**
     * Render the status footer: the first error message in red on an error, the expression
     * type or signature otherwise.
     *
     * @param guiGraphics The current GUI graphics.
     * @param guiLeft     The X position where the GUI was drawn.
     * @param guiTop      The Y position where the GUI was drawn.
     * @param fontRenderer The Minecraft font renderer.
     * @param expression  The current expression.
     * @param result      The type checking result for the expression.
     * @param regions     A list of regions to append interaction regions to.
     */
    public static void renderStatus(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font fontRenderer,
                                     Expression expression, ExpressionTypeChecker.Result result, List<Region> regions) {
        if (!result.errors().isEmpty()) {
            // Slot type errors name the slot, the operator and both types.
            ExpressionTypeChecker.Error error = result.errors().get(0);
            Component text = error.message();
            // The slot-specific message needs a slot index and both types. The slot is shown
            // 1-based.
            if (error.slot() >= 0 && error.expected() != null && error.actual() != null) {
                // If the error path doesn't end at an operator, "?" stands in for the operator
                // name.
                String name = ExpressionTrees.get(expression.root(), error.path()) instanceof ExpressionNode.Operator operator
                        ? OperatorNames.getNodeName(operator, error.path(), result) : "?";
                Component expected = Component.translatable(error.expected().getTranslationKey());
                Component actual = Component.translatable(error.actual().getTranslationKey());
                text = result.errors().size() == 1
                        ? Component.translatable("gui.integrateddynamics.logicprogrammer.expression.status.errors_slot", error.slot() + 1, name, expected, actual)
                        : Component.translatable("gui.integrateddynamics.logicprogrammer.expression.status.errors_slot_more", error.slot() + 1, name, expected, actual, result.errors().size());
            }
            // The tooltip always carries the plain error message, so it stays reachable when the
            // slot text replaces it.
            renderFooter(guiGraphics, guiLeft, guiTop, fontRenderer, text.copy().withStyle(ChatFormatting.RED),
                    error.message().copy().withStyle(ChatFormatting.RED), regions);
            return;
        }
        IValueType<?> outputType = result.outputType();
        Component text;
        if (expression.hasParameters()) {
            text = ValueTypeOperator.getSignature(ExpressionTypeChecker.getInputTypes(expression), outputType);
        } else {
            text = Component.translatable(outputType.getTranslationKey()).withStyle(outputType.getDisplayColorFormat());
        }
        renderFooter(guiGraphics, guiLeft, guiTop, fontRenderer, text, null, regions);
    }

    /**
     * Render a parse error in the footer.
     */
    public static void renderTextError(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font fontRenderer,
                                        ExpressionParseException error, List<Region> regions) {
        renderFooter(guiGraphics, guiLeft, guiTop, fontRenderer, error.getComponent().copy().withStyle(ChatFormatting.RED),
                null, regions);
    }

    public static void renderFooter(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font fontRenderer,
                                     Component text, @Nullable Component tooltip, List<Region> regions) {
        guiGraphics.fill(guiLeft + PANEL_X, guiTop + FOOTER_Y, guiLeft + PANEL_X + PANEL_WIDTH, guiTop + CONTENT_BOTTOM, COLOR_STRIP);
        // This leaves a 2 pixel margin on each side, giving 133 pixels for text.
        int width = PANEL_WIDTH - 2 * 2;
        List<FormattedText> split = fontRenderer.getSplitter().splitLines(text, width, Style.EMPTY);
        boolean truncated = split.size() > FOOTER_LINES;
        int lines = Math.min(split.size(), FOOTER_LINES);
        // Fewer lines are centered vertically using integer math. For example, 1 line gives y =
        // 140 + 2 + 2 * 9 / 2 = 151, and 2 lines give 140 + 2 + 4 = 146.
        int y = FOOTER_Y + 2 + (FOOTER_LINES - lines) * LINE_HEIGHT / 2;
        for (int i = 0; i < lines; i++) {
            FormattedText line = split.get(i);
            if (truncated && i == lines - 1) {
                // Only the last shown line gets the ellipsis, and it is cut to leave room for it.
                line = FormattedText.composite(fontRenderer.substrByWidth(line, width - fontRenderer.width(ELLIPSIS)),
                        FormattedText.of(ELLIPSIS));
            }
            guiGraphics.drawString(fontRenderer, Language.getInstance().getVisualOrder(line),
                    guiLeft + PANEL_X + 2, guiTop + y, COLOR_TEXT_LIGHT, false);
            y += LINE_HEIGHT;
        }
        // A hover region is added only when there is something extra to show. Clicking it does
        // nothing.
        if (tooltip != null || truncated) {
            // Region coordinates are panel-relative, matching isHovering in renderRegionTooltips.
            regions.add(new Region(PANEL_X, FOOTER_Y, PANEL_WIDTH, FOOTER_HEIGHT, button -> {}, tooltip != null ? tooltip : text));
        }
    }

    /**
     * Render a possible region tooltip when hovering over a region.
     *
     * @param gui The current GUI.
     * @param guiGraphics The current GUI graphics.
     * @param regions A list of regions to hoverize.
     * @param mouseX The X mouse position.
     * @param mouseY The Y mouse position.
     */
    public static void renderRegionTooltips(ContainerScreenLogicProgrammerBase<?> gui, GuiGraphics guiGraphics,
                                            List<Region> regions, int mouseX, int mouseY) {
        for (Region region : regions) {
            if (region.tooltip() != null && gui.isHovering(region.x(), region.y(), region.width(),
                    region.height(), mouseX, mouseY)) {
                // The tooltip position is passed relative to the GUI origin.
                gui.drawTooltip(wrapTooltip(List.of(region.tooltip())), guiGraphics.pose(),
                        mouseX - gui.getGuiLeft(), mouseY - gui.getGuiTop());
            }
        }
    }

    /**
     * Wrap tooltip lines to prevent too wide tooltips.
     *
     * @param message The message to render in a tooltip.
     * @return The new message list.
     */
    public static List<Component> wrapTooltip(List<Component> message) {
        List<Component> newMessage = new ArrayList<>();
        for (Component line : message) {
            String lineString = line.getString();
            // Lines over 25 characters or containing a newline are split per paragraph and
            // rewrapped. Shorter lines are kept with their full style.
            if (lineString.length() > 25 || lineString.contains("\n")) {
                // When the color has no matching ChatFormatting, such as a hex color, or there is
                // no color, the wrapped parts fall back to white. Other style attributes are not
                // carried over.
                ChatFormatting format = line.getStyle().getColor() == null ? ChatFormatting.WHITE : Objects.requireNonNullElse(
                        ChatFormatting.getByName(line.getStyle().getColor().serialize()), ChatFormatting.WHITE);
                for (String paragraph : lineString.split("\n")) {
                    for (String wrappedPart : StringHelpers.splitLines(paragraph, 25, format.toString())) {
                        newMessage.add(Component.literal(wrappedPart));
                    }
                }
            } else {
                newMessage.add(line);
            }
        }
        return newMessage;
    }

    /**
     * Callback for region clicks.
     */
    public interface ClickAction {
        void onClick(int mouseButton);
    }

    /**
     * A clickable region in the expression panel that renders a tooltip that displays some message on hover.
     *
     * @param x       The X position of the top left corner.
     * @param y       The Y position of the top left corner.
     * @param width   The width of the region.
     * @param height  The height of the region.
     * @param action  An action to execute when this region is clicked.
     * @param tooltip The tooltip text to display when hovering.
     */
    public record Region(int x, int y, int width, int height, ClickAction action, @Nullable Component tooltip) {
        /**
         * Check if a coordinate is inside this hitbox.
         * @param x X position
         * @param y Y position
         * @return If the given position is inside this hitbox
         */
        public boolean contains(double x, double y) {
            // The bounds are half-open, so the right and bottom edges fall outside the region.
            return (x >= this.x && x < this.x + this.width) && (y >= this.y && y < this.y + this.height);
        }
    }

}
