package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;

/**
 * Parameter chip bar of the expression panel: left click arms a parameter for insertion,
 * right click removes it, and a pressed chip can be dragged. Parameters that do not fit are
 * summarized in a "…" overflow chip.
 */
@OnlyIn(Dist.CLIENT)
public class ExpressionParameterChips {

    public static final int COLOR_PARAM = FastColor.ARGB32.color(232, 200, 64);
    private static final int COLOR_PARAM_ARMED = FastColor.ARGB32.color(255, 240, 160);
    private static final int COLOR_PARAM_OUTLINE = FastColor.ARGB32.color(128, 96, 16);

    private static final int ROWS = 4; // Parameter name rows, before falling back to the "..." button
    private static final int MAX_LISTED = 32; // Parameter names in the "..." tooltip, before truncating
    private static final int DRAG_DISTANCE = 3; // Pixels before a chip press becomes a drag

    /**
     * Computes the chip positions for the given parameters.
     *
     * @param buttonWidth The width of the button laid out after the chips.
     */
    public static ParameterChipLayout layout(Font font, List<ExpressionParameter> parameters, int buttonWidth) {
        // Each chip is the name width plus 2 pixels of padding on each side, capped at 67; a name
        // 80 pixels wide gets a 67 pixel chip and is truncated when drawn.
        int[] widths = parameters.stream().mapToInt(parameter -> Math.min(font.width(parameter.name()) + 4, 67)).toArray();
        // The "…" chip width depends on the hidden count, so it is computed per count. The chip
        // area spans the panel, the same range as the text box in ExpressionStartPanel.
        return ParameterChipLayout.layout(widths, hidden -> font.width(getMoreText(hidden)) + 4, buttonWidth,
                ExpressionPanelRendering.PANEL_X, ExpressionPanelRendering.PARAMS_Y,
                ExpressionPanelRendering.PANEL_WIDTH, 13, ROWS);
    }

    private static Component getMoreText(int hidden) {
        return Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_more", hidden);
    }

    private static Component getTooltip(ExpressionParameter parameter) {
        Component type = Component.translatable(parameter.type().getTranslationKey()).withStyle(parameter.type().getDisplayColorFormat());
        return Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_tooltip", parameter.name(), type);
    }

    private final OperatorLPElementRenderPattern pattern;
    private final OperatorLPElement element;
    private int pressed = -1;
    private double pressX, pressY;
    private boolean dragging = false;

    public ExpressionParameterChips(OperatorLPElementRenderPattern pattern, OperatorLPElement element) {
        this.pattern = pattern;
        this.element = element;
    }

    /**
     * Renders the chips and registers their click and tooltip regions.
     *
     * @return The y offset below the chip bar.
     */
    public int render(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font font,
                      ExpressionEditor editor, int buttonWidth, List<ExpressionPanelRendering.Region> regions) {
        List<ExpressionParameter> parameters = editor.getExpression().parameters();
        ParameterChipLayout layout = layout(font, parameters, buttonWidth);
        List<int[]> chips = layout.chips();
        for (int i = 0; i < chips.size(); i++) {
            // Chips cover only the first chips.size() parameters, so chip i is parameter i. The
            // rest go to the overflow chip.
            ExpressionParameter parameter = parameters.get(i);
            int x = chips.get(i)[0];
            int y = chips.get(i)[1];
            int width = chips.get(i)[2];
            String name = parameter.name();
            // Only names cut by the 67 cap are truncated. They keep what fits in the chip minus
            // padding and the width of "…".
            if (width < font.width(name) + 4) {
                name = font.plainSubstrByWidth(name, width - 4 - font.width(ExpressionPanelRendering.ELLIPSIS)) + ExpressionPanelRendering.ELLIPSIS;
            }
            // The armed parameter is an index into the full parameter list, the same index as the
            // chip.
            boolean armed = element.getArmedParameter() == i;
            guiGraphics.fill(guiLeft + x, guiTop + y, guiLeft + x + width, guiTop + y + ExpressionPanelRendering.CHIP_HEIGHT,
                    armed ? COLOR_PARAM_ARMED : COLOR_PARAM);
            ExpressionPanelRendering.drawOutline(guiGraphics, guiLeft + x, guiTop + y, width, ExpressionPanelRendering.CHIP_HEIGHT,
                    armed ? ExpressionPanelRendering.COLOR_SELECTED : COLOR_PARAM_OUTLINE);
            guiGraphics.drawString(font, name, guiLeft + x + 2, guiTop + y + 2, ExpressionPanelRendering.COLOR_TEXT, false);
            int index = i;
            regions.add(new ExpressionPanelRendering.Region(x, y, width, ExpressionPanelRendering.CHIP_HEIGHT,
                    button -> onClick(index, button), getTooltip(parameter)));
        }
        if (layout.more() != null) {
            renderMore(guiGraphics, guiLeft, guiTop, font, layout.more(), parameters.subList(chips.size(), parameters.size()), regions);
        }
        // The bar ends below the button row: the button's y, plus its 12 pixel height, plus a 2
        // pixel gap.
        return layout.button()[1] + ButtonIcon.SIZE + 2;
    }
    private void renderMore(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font font, int[] chip,
                            List<ExpressionParameter> hidden, List<ExpressionPanelRendering.Region> regions) {
        guiGraphics.fill(guiLeft + chip[0], guiTop + chip[1], guiLeft + chip[0] + chip[2], guiTop + chip[1] + ExpressionPanelRendering.CHIP_HEIGHT,
                ExpressionPanelRendering.COLOR_STRIP);
        ExpressionPanelRendering.drawOutline(guiGraphics, guiLeft + chip[0], guiTop + chip[1], chip[2], ExpressionPanelRendering.CHIP_HEIGHT, COLOR_PARAM_OUTLINE);
        guiGraphics.drawString(font, getMoreText(hidden.size()), guiLeft + chip[0] + 2, guiTop + chip[1] + 2,
                ExpressionPanelRendering.COLOR_TEXT_LIGHT, false);
        MutableComponent names = Component.empty();
        // At most 32 hidden names are listed; with 40 hidden, 32 are shown followed by ", …".
        for (int i = 0; i < Math.min(hidden.size(), MAX_LISTED); i++) {
            names.append(i > 0 ? Component.literal(", ") : Component.empty()).append(getTooltip(hidden.get(i)));
        }
        if (hidden.size() > MAX_LISTED) {
            names.append(", " + ExpressionPanelRendering.ELLIPSIS);
        }
        regions.add(new ExpressionPanelRendering.Region(chip[0], chip[1], chip[2], ExpressionPanelRendering.CHIP_HEIGHT,
                button -> {}, Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_more.tooltip", names)));
    }

    private void onClick(int index, int button) {
        if (button == 1) { // Right click: remove the parameter
            // Disarms before removing, so no parameter stays armed by an index that shifts once
            // the list shrinks.
            pattern.armParameter(-1);
            pattern.sendAction(ExpressionEditor.actionRemoveParam(index));
        } else { // Left click: (un)arm the parameter, and start tracking a potential drag
            // Clicking the armed chip again disarms it. The slot selection is cleared so a slot is
            // not selected alongside an armed parameter.
            pattern.armParameter(element.getArmedParameter() == index ? -1 : index);
            pattern.selectSlot(-1);
            // onMousePressed resets pressed to -1, so it has to run before the region click
            // handlers, or this press is lost.
            pressed = index;
        }
    }

    /**
     * Resets the drag tracking at the start of a press.
     */
    public void onMousePressed(double mouseX, double mouseY) {
        pressed = -1;
        dragging = false;
        pressX = mouseX;
        pressY = mouseY;
    }

    /**
     * @return Whether the drag is consumed by a pressed parameter chip.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (pressed >= 0 && button == 0) {
            // Uses the Manhattan distance from the press point: moving 2 right and 2 down gives 4,
            // which is more than 3 and starts a drag.
            if (!dragging && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > DRAG_DISTANCE) {
                dragging = true;
            }
            // Still consumes drags below the threshold while a chip is pressed with the left
            // button.
            return true;
        }
        return false;
    }

    /**
     * @return The parameter index of the completed drag, or -1 if there was no drag.
     */
    public int mouseReleased() {
        // A press released before reaching the threshold counts as a click and yields -1.
        int index = dragging ? pressed : -1;
        pressed = -1;
        dragging = false;
        return index;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Renders the dragged parameter under the cursor.
     */
    public void renderDragged(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font font,
                              ExpressionEditor editor, int mouseX, int mouseY) {
        // Expects an active drag, so pressed is not negative. It can be out of range if a
        // parameter is removed mid-drag.
        if (pressed >= editor.getExpression().parameters().size()) {
            return; // Parameter was removed during the drag
        }
        String name = editor.getExpression().parameters().get(pressed).name();
        int width = font.width(name) + 4;
        // Centers the chip on the cursor: half its width to the left, and 6 pixels, half the 12
        // pixel height, up.
        int x = mouseX - guiLeft - width / 2;
        int y = mouseY - guiTop - 6;
        guiGraphics.pose().pushPose();
        // Raises the z level so the dragged chip draws over the rest of the screen.
        guiGraphics.pose().translate(0.0F, 0.0F, 350.0F);
        guiGraphics.fill(x, y, x + width, y + ExpressionPanelRendering.CHIP_HEIGHT, COLOR_PARAM_ARMED);
        ExpressionPanelRendering.drawOutline(guiGraphics, x, y, width, ExpressionPanelRendering.CHIP_HEIGHT, ExpressionPanelRendering.COLOR_SELECTED);
        guiGraphics.drawString(font, name, x + 2, y + 2, ExpressionPanelRendering.COLOR_TEXT, false);
        guiGraphics.pose().popPose();
    }

}
