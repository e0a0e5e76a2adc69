package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.OperatorNames;

/**
 * Renders the row of breadcrumb tabs above the expression panel, showing the
 * parent-operator stack of the editor's current edit path.
 *
 */
@OnlyIn(Dist.CLIENT)
public final class ExpressionBreadcrumb {

    // Colors: lighter than the outer panel background (COLOR_STRIP).
    private static final int COLOR_TAB = FastColor.ARGB32.color(216, 220, 224);
    private static final int COLOR_TAB_CURRENT = FastColor.ARGB32.color(255, 255, 255);
    private static final int COLOR_TAB_OUTLINE = FastColor.ARGB32.color(139, 139, 139);
    private static final int COLOR_LINK = FastColor.ARGB32.color(32, 80, 160);

    private static final int SEPARATOR = 8;
    private static final int HEIGHT = 12;

    private ExpressionBreadcrumb() {
    }

    /**
     * Render the breadcrumb row. Nothing is rendered when the edit path is empty.
     *
     * @param guiGraphics The current GUI graphics.
     * @param guiLeft     The X position where the GUI was drawn.
     * @param guiTop      The Y position where the GUI was drawn.
     * @param fontRenderer The Minecraft font renderer.
     * @param editor      The expression editor.
     * @param result      The type checking result for the expression.
     * @param navigate    Called with the edit path of the tab to navigate to when one is clicked.
     * @param regions     A list of regions to append interaction regions to.
     */
    public static void render(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font fontRenderer,
                               ExpressionEditor editor, ExpressionTypeChecker.Result result,
                               Consumer<int[]> navigate, List<ExpressionPanelRendering.Region> regions) {
        int[] editPath = editor.getEditPath();
        if (editPath.length == 0) {
            return;
        }
        int x = 90;
        int y = 20;
        List<String> fullText = new ArrayList<>();
        // There is one entry per operator along the path, and entry i is the node at the first i
        // path indices, so entry 0 is the root. Every such prefix must resolve to an operator
        // node, or the cast throws.
        for (int i = 0; i < editor.getOperatorsAlongPath(editPath).size(); i++) {
            int[] entryPath = Arrays.copyOf(editPath, i);
            fullText.add(OperatorNames.getNodeName((ExpressionNode.Operator) ExpressionTrees.get(editor.getExpression().root(), entryPath), entryPath, result));
        }
        List<Tab> tabs = layout(fontRenderer, fullText, 156);
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (i > 0) {
                guiGraphics.drawString(fontRenderer, "\u203A", guiLeft + x + 1, guiTop + y + 2, ExpressionPanelRendering.COLOR_TEXT, false);
                x += SEPARATOR;
            }
            // The last tab is the operator being edited; it is highlighted and gets no click
            // region.
            boolean current = i == tabs.size() - 1;
            guiGraphics.fill(guiLeft + x, guiTop + y, guiLeft + x + tab.width(), guiTop + y + HEIGHT, current ? COLOR_TAB_CURRENT : COLOR_TAB);
            ExpressionPanelRendering.drawOutline(guiGraphics, guiLeft + x, guiTop + y, tab.width(), HEIGHT, current ? ExpressionPanelRendering.COLOR_TEXT : COLOR_TAB_OUTLINE);
            guiGraphics.drawString(fontRenderer, tab.text(), guiLeft + x + 3, guiTop + y + 2, current ? ExpressionPanelRendering.COLOR_TEXT : COLOR_LINK, false);
            if (!current) {
                int[] tabPath = Arrays.copyOf(editPath, tab.depth());
                // A collapsed tab's tooltip joins the labels of the parents it hides, from entry 1
                // up to and including its depth.
                Component tooltip = tab.collapsed()
                        ? Component.literal(String.join(" \u203A ", fullText.subList(1, tab.depth() + 1)))
                        : Component.translatable("gui.integrateddynamics.logicprogrammer.expression.breadcrumb");
                // The region uses panel-relative x and y, while the draw calls above add guiLeft
                // and guiTop.
                regions.add(new ExpressionPanelRendering.Region(x, y, tab.width(), HEIGHT, button -> navigate.accept(tabPath), tooltip));
            }
            x += tab.width();
        }
    }

    /**
     * Compute the tabs for the breadcrumb, collapsing as few parents as possible into a
     * single "…" tab so that everything fits in the given width.
     */
    public static List<Tab> layout(Font fontRenderer, List<String> fullText, int maxWidth) {
        // How many leading parents to collapse, keeping the rest at full width.
        int collapsed = 1;
        // collapsed is the index of the first entry kept at full width, so 1 means nothing is
        // collapsed. The loop stops at size - 1 so the current operator always keeps its own tab.
        // For example, with 5 entries and collapsed = 3, the tabs are the root, "…" (depth 2), and
        // entries 3 and 4.
        while (collapsed < fullText.size() - 1 &&
                getWidth(fontRenderer, fullText, collapsed, Integer.MAX_VALUE) > maxWidth) {
            collapsed++;
        }
        // Shrink all labels (down to a minimum) until everything fits.
        int labelWidth = fullText.stream().mapToInt(fontRenderer::width).max().orElse(0);
        int minLabelWidth = fontRenderer.width(ExpressionPanelRendering.ELLIPSIS);
        // Labels then shrink one pixel at a time. If even ellipsis-width labels don't fit, the row
        // may still be wider than maxWidth.
        while (labelWidth > minLabelWidth && getWidth(fontRenderer, fullText, collapsed, labelWidth) > maxWidth) {
            labelWidth--;
        }
        // The first tab is always the root operator.
        List<Tab> tabs = new ArrayList<>();
        // fullText must not be empty, because entry 0 is read unconditionally.
        tabs.add(new Tab(fontRenderer, cutOff(fontRenderer, fullText.get(0), labelWidth), 0, false));
        if (collapsed > 1) {
            // The collapsed tab navigates to the deepest hidden parent.
            tabs.add(new Tab(fontRenderer, ExpressionPanelRendering.ELLIPSIS, collapsed - 1, true));
        }
        for (int i = collapsed; i < fullText.size(); i++) {
            tabs.add(new Tab(fontRenderer, cutOff(fontRenderer, fullText.get(i), labelWidth), i, false));
        }
        return tabs;
    }

    private static int getWidth(Font fontRenderer, List<String> fullText, int collapsed, int labelWidth) {
        // The 6 pixel padding per tab must match the Tab constructor, or the measured width won't
        // equal the laid-out width.
        int width = Math.min(fontRenderer.width(fullText.get(0)), labelWidth) + 6;
        if (collapsed > 1) {
            width += SEPARATOR + fontRenderer.width(ExpressionPanelRendering.ELLIPSIS) + 6;
        }
        for (int i = collapsed; i < fullText.size(); i++) {
            width += SEPARATOR + Math.min(fontRenderer.width(fullText.get(i)), labelWidth) + 6;
        }
        return width;
    }

    private static String cutOff(Font fontRenderer, String text, int maxWidth) {
        if (fontRenderer.width(text) <= maxWidth) {
            return text;
        }
        // Text that doesn't fit is cut short enough to leave room for the appended ellipsis.
        return fontRenderer.plainSubstrByWidth(text, maxWidth - fontRenderer.width(ExpressionPanelRendering.ELLIPSIS)) + ExpressionPanelRendering.ELLIPSIS;
    }

    /**
     * One breadcrumb tab. Each tab navigates to the operator at {@code depth} on click.
     * A collapsed tab covers the parents from the second parent down to {@code depth}.
     *
     * @param text      The text to display for this tab.
     * @param depth     The depth of the operator this tab navigates to.
     * @param collapsed True if this tab covers a group of collapsed parents.
     * @param width     The width of this tab, padding around text included.
     */
    public record Tab(String text, int depth, boolean collapsed, int width) {

        Tab(Font fontRenderer, String text, int depth, boolean collapsed) {
            // Text is drawn 3 pixels in from the tab's left edge, so 6 adds 3 pixels of padding on
            // each side.
            this(text, depth, collapsed, fontRenderer.width(text) + 6);
        }
    }
}
