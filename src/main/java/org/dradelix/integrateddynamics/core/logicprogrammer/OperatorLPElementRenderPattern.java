package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.client.gui.container.ContainerScreenLogicProgrammerBase;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParseException;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionPrinter;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;

/**
 * Client-side GUI of an active {@link OperatorLPElement}.
 * <p>
 * The middle of the logic programmer shows the breadcrumb of the edit path, the slots of the
 * operator being edited and the value editor of the selected slot or armed parameter. While the
 * expression panel is open, its right side shows the buttons, the parameter chips, the expression
 * text and the status. Every edit is applied to the client's container and sent to the server as
 * the same action. Each edit that changes the expression is a step that undo and redo go through.
 */
@OnlyIn(Dist.CLIENT)
public class OperatorLPElementRenderPattern {

    private static final int NAME_X = 90;
    private static final int NAME_Y = 36;
    private static final int SLOTS_X = 90;
    private static final int SLOTS_Y = 48;
    // Slots are placed 40 pixels apart by the operators' render patterns.
    private static final int SLOT_WIDTH = 36;
    private static final int SLOT_HEIGHT = 18;

    private final ContainerScreenLogicProgrammerBase<?> gui;
    private final ContainerLogicProgrammerBase container;
    private final OperatorLPElement element;
    private final Text text;
    private final ExpressionPanelButtons buttons;
    private final ExpressionParameterChips chips;
    private final ExpressionValueEditor valueEditor;
    private final List<ExpressionPanelRendering.Region> regions = new ArrayList<>();
    /**
     * The top of the text box relative to the GUI, below the parameter chips of the last render.
     */
    private int textTop = ExpressionPanelRendering.PARAMS_Y + ExpressionPanelRendering.CHIP_HEIGHT + 2;
    /**
     * The expressions and texts before each step, the last step first, and those that undo took back.
     */
    private final Deque<Step> undoSteps = new ArrayDeque<>();
    private final Deque<Step> redoSteps = new ArrayDeque<>();

    public OperatorLPElementRenderPattern(ContainerScreenLogicProgrammerBase<?> gui, ContainerLogicProgrammerBase container,
                                          OperatorLPElement element) {
        this.gui = gui;
        this.container = container;
        this.element = element;
        this.text = new Text(container);
        this.buttons = new ExpressionPanelButtons(
                () -> element.getEditor() != null && !element.getEditor().getExpression().hasParameters(),
                () -> sendAction(ExpressionEditor.actionAddParam()),
                this.text::undo, this.text::redo, this.text::formatText, this.text::copyText);
        this.chips = new ExpressionParameterChips(this, element);
        this.valueEditor = new ExpressionValueEditor(this, element);
    }

    public OperatorLPElement getElement() {
        return element;
    }

    /**
     * Place the widgets for the current GUI position.
     */
    public void init(int guiLeft, int guiTop) {
        valueEditor.init(guiLeft, guiTop);
    }

    /**
     * Apply an action to the client's container, and send it to the server. An action that changes
     * the expression is a new step, which drops what could be redone.
     * @param action An action, as built by the actionX methods of {@link ExpressionEditor}.
     */
    public void sendAction(CompoundTag action) {
        Step before = getStep();
        send(action);
        if (before != null && !before.equals(getStep())) {
            undoSteps.push(before);
            redoSteps.clear();
        }
    }

    private void send(CompoundTag action) {
        gui.sendExpressionAction(action);
        valueEditor.update(element.getEditor());
    }

    /**
     * @return The expression and text of the editor, or null while the element is not active.
     */
    @Nullable
    private Step getStep() {
        ExpressionEditor editor = element.getEditor();
        return editor != null ? new Step(editor.getExpression(), editor.getText()) : null;
    }

    /**
     * Restore the last step of one list, keeping the current one in the other.
     */
    private void restoreStep(Deque<Step> from, Deque<Step> to) {
        Step current = getStep();
        if (from.isEmpty() || current == null) {
            return;
        }
        Step step = from.pop();
        to.push(current);
        send(ExpressionEditor.actionSet(ValueDeseralizationContext.ofClient(), step.expression(), step.text()));
    }

    /**
     * Put an operator into the selected slot: as an operator value when the slot takes it as one,
     * or when Shift is held over a slot that accepts operators, and otherwise as an operator node.
     */
    public void pickOperator(IOperator operator) {
        ExpressionEditor editor = element.getEditor();
        int slot = element.getSelectedSlot();
        if (editor == null || slot < 0) {
            return;
        }
        sendAction(ExpressionEditor.isPickedAsValue(editor.getExpectedType(slot), operator, Screen.hasShiftDown())
                ? ExpressionEditor.actionConst(ValueDeseralizationContext.ofClient(), editor.getEditPath(), slot,
                ValueTypeOperator.ValueOperator.of(operator))
                : ExpressionEditor.actionOperator(editor.getEditPath(), slot, operator));
        selectSlot(-1);
    }

    /**
     * @param parameterIndex The parameter to insert on the next slot click, or -1 for none.
     */
    public void armParameter(int parameterIndex) {
        element.setArmedParameter(parameterIndex);
        valueEditor.update(element.getEditor());
    }

    /**
     * @param slot The slot whose value to edit, or -1 for none.
     */
    public void selectSlot(int slot) {
        element.setSelectedSlot(slot);
        valueEditor.update(element.getEditor());
    }

    protected void navigate(int[] path) {
        selectSlot(-1);
        sendAction(ExpressionEditor.actionNavigate(path));
    }

    protected boolean isPanelOpen() {
        return ContainerScreenLogicProgrammerBase.isExpressionPanelOpen();
    }

    public void tick() {
        text.tick();
    }

    public void applyPendingText() {
        text.applyPendingText();
    }

    /**
     * Closes the suggestions, or applies or reverts an unapplied text.
     *
     * @return Whether this handled the action.
     */
    public boolean cancel() {
        if (!isPanelOpen() || !text.cancel()) {
            return false;
        }
        if (!text.getTextField().isFocused()) {
            text.getTextField().showExpressionText();
        }
        return true;
    }

    protected boolean isInTextBox(double mouseX, double mouseY) {
        int x = (int) mouseX - gui.getGuiLeft();
        int y = (int) mouseY - gui.getGuiTop();
        return x >= ExpressionPanelRendering.PANEL_X && x < ExpressionPanelRendering.PANEL_X + ExpressionPanelRendering.PANEL_WIDTH
                && y >= textTop && y < ExpressionPanelRendering.FOOTER_Y;
    }

    private double getTextX(double mouseX) {
        return mouseX - gui.getGuiLeft() - ExpressionPanelRendering.PANEL_X - 2;
    }

    private double getTextY(double mouseY) {
        return mouseY - gui.getGuiTop() - textTop - 2;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        ExpressionEditor editor = element.getEditor();
        if (editor == null) {
            return false;
        }
        ExpressionTextField field = text.getTextField();
        field.setPressed(false);
        // Must come before the region clicks, which may start a chip press.
        chips.onMousePressed(mouseX, mouseY);
        if (isPanelOpen()) {
            if (field.mouseClickedCompletion(getTextX(mouseX), getTextY(mouseY))) {
                return true;
            }
            for (AbstractWidget button : buttons.getAll()) {
                if (button.visible && button.mouseClicked(mouseX, mouseY, mouseButton)) {
                    return true;
                }
            }
        }
        if (valueEditor.mouseClicked(editor, mouseX, mouseY, mouseButton)) {
            return true;
        }
        // Regions use GUI-relative coordinates; they are only those of the last render.
        for (ExpressionPanelRendering.Region region : regions) {
            if (region.contains(mouseX - gui.getGuiLeft(), mouseY - gui.getGuiTop())) {
                region.action().onClick(mouseButton);
                return true;
            }
        }
        if (isPanelOpen() && isInTextBox(mouseX, mouseY)) {
            text.focusText();
            field.mouseClicked(getTextX(mouseX), getTextY(mouseY));
            field.setPressed(true);
            return true;
        }
        // Click elsewhere: blur, applying a draft that parses
        field.setFocused(false);
        field.showExpressionText();
        if (field.isDraft() && text.parseText() != null) {
            text.applyText();
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int mouseButton) {
        if (chips.mouseDragged(mouseX, mouseY, mouseButton)) {
            return true;
        }
        ExpressionTextField field = text.getTextField();
        if (isPanelOpen() && field.isPressed()) {
            field.mouseDragged(getTextX(mouseX), getTextY(mouseY));
            return true;
        }
        return false;
    }

    /**
     * Ends a press; a parameter chip dropped on a slot puts that parameter into the slot.
     */
    public void mouseReleased(double mouseX, double mouseY) {
        text.getTextField().setPressed(false);
        int parameterIndex = chips.mouseReleased();
        ExpressionEditor editor = element.getEditor();
        if (parameterIndex < 0 || editor == null) {
            return;
        }
        int slot = getSlotAt(editor, mouseX - gui.getGuiLeft(), mouseY - gui.getGuiTop());
        if (slot >= 0) {
            sendAction(ExpressionEditor.actionParam(editor.getEditPath(), slot, parameterIndex));
            armParameter(-1);
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!isPanelOpen()) {
            return false;
        }
        ExpressionTextField field = text.getTextField();
        if (field.mouseScrolledCompletion(getTextX(mouseX), getTextY(mouseY), scrollY)) {
            return true;
        }
        if (isInTextBox(mouseX, mouseY)) {
            field.scroll(scrollY);
            return true;
        }
        return false;
    }

    public boolean charTyped(char typedChar, int modifiers) {
        return valueEditor.charTyped(typedChar, modifiers) || (isPanelOpen() && text.charTyped(typedChar));
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return valueEditor.keyPressed(element.getEditor(), keyCode, scanCode, modifiers)
                || (isPanelOpen() && text.keyPressed(keyCode));
    }

    /**
     * @return The slot of the current operator at the GUI-relative position, or -1 for none.
     */
    protected int getSlotAt(ExpressionEditor editor, double x, double y) {
        int[][] positions = editor.getCurrentOperator().getRenderPattern().getSlotPositions();
        for (int slot = 0; slot < positions.length && slot < editor.getSlotCount(); slot++) {
            int slotX = SLOTS_X + positions[slot][0];
            int slotY = SLOTS_Y + positions[slot][1];
            if (x >= slotX && x < slotX + SLOT_WIDTH && y >= slotY && y < slotY + SLOT_HEIGHT) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A left click on a slot puts the armed parameter in it, enters an operator, or selects the
     * slot for its value; a right click clears the slot.
     */
    protected void onSlotClicked(ExpressionEditor editor, int slot, int mouseButton) {
        int[] path = editor.getEditPath();
        if (mouseButton == 1) {
            selectSlot(-1);
            sendAction(ExpressionEditor.actionClear(path, slot));
        } else if (element.getArmedParameter() >= 0) {
            sendAction(ExpressionEditor.actionParam(path, slot, element.getArmedParameter()));
            armParameter(-1);
        } else if (editor.getChild(slot) instanceof ExpressionNode.Operator) {
            navigate(ExpressionTrees.append(path, slot));
        } else {
            selectSlot(element.getSelectedSlot() == slot ? -1 : slot);
        }
    }

    /**
     * Draws the edit path, the slots and the value editor, and the panel when it is open.
     */
    public void render(GuiGraphics guiGraphics, Font font, int mouseX, int mouseY, float partialTicks) {
        regions.clear();
        ExpressionEditor editor = element.getEditor();
        if (editor == null) {
            return;
        }
        int guiLeft = gui.getGuiLeft();
        int guiTop = gui.getGuiTop();
        ExpressionTypeChecker.Result result = editor.check();

        ExpressionBreadcrumb.render(guiGraphics, guiLeft, guiTop, font, editor, result, this::navigate, regions);
        renderSlots(guiGraphics, guiLeft, guiTop, font, editor, result);
        valueEditor.render(guiGraphics, guiLeft, guiTop, font, editor, mouseX, mouseY, partialTicks);

        if (isPanelOpen()) {
            renderPanel(guiGraphics, guiLeft, guiTop, font, editor, result, mouseX, mouseY, partialTicks);
        }
        if (chips.isDragging()) {
            // The chip is placed relative to the GUI, like the foreground of a container screen.
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(guiLeft, guiTop, 0);
            chips.renderDragged(guiGraphics, guiLeft, guiTop, font, editor, mouseX, mouseY);
            guiGraphics.pose().popPose();
        }
    }

    protected void renderSlots(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font font, ExpressionEditor editor,
                               ExpressionTypeChecker.Result result) {
        ExpressionNode.Operator node = editor.getCurrentNode();
        guiGraphics.drawString(font, node.operator().getLocalizedNameFull(), guiLeft + NAME_X, guiTop + NAME_Y,
                ExpressionPanelRendering.COLOR_TEXT, false);
        int[][] positions = node.operator().getRenderPattern().getSlotPositions();
        for (int slot = 0; slot < positions.length && slot < editor.getSlotCount(); slot++) {
            int x = SLOTS_X + positions[slot][0];
            int y = SLOTS_Y + positions[slot][1];
            ExpressionNode child = editor.getChild(slot);
            int background = child instanceof ExpressionNode.Param ? ExpressionParameterChips.COLOR_PARAM : ExpressionPanelRendering.COLOR_STRIP;
            guiGraphics.fill(guiLeft + x, guiTop + y, guiLeft + x + SLOT_WIDTH, guiTop + y + SLOT_HEIGHT, background);
            int outline = element.getSelectedSlot() == slot ? ExpressionPanelRendering.COLOR_SELECTED
                    : hasError(editor, result, slot) ? ExpressionPanelRendering.COLOR_ERROR : ExpressionPanelRendering.COLOR_STRIP_LINE;
            ExpressionPanelRendering.drawOutline(guiGraphics, guiLeft + x, guiTop + y, SLOT_WIDTH, SLOT_HEIGHT, outline);
            ExpressionPanelRendering.drawFitted(guiGraphics, font, getSlotText(editor, child), guiLeft + x + 1, guiTop + y + 1,
                    SLOT_WIDTH - 2, SLOT_HEIGHT - 2, ExpressionPanelRendering.getContrastingTextColor(background));
            int index = slot;
            regions.add(new ExpressionPanelRendering.Region(x, y, SLOT_WIDTH, SLOT_HEIGHT,
                    button -> onSlotClicked(editor, index, button),
                    Component.translatable(editor.getExpectedType(slot).getTranslationKey())));
        }
    }

    private static boolean hasError(ExpressionEditor editor, ExpressionTypeChecker.Result result, int slot) {
        return result.errors().stream().anyMatch(error -> error.slot() == slot && Arrays.equals(error.path(), editor.getEditPath()));
    }

    protected String getSlotText(ExpressionEditor editor, ExpressionNode child) {
        if (child instanceof ExpressionNode.Const c) {
            return ValueHelpers.toString(c.value());
        } else if (child instanceof ExpressionNode.Operator operator) {
            return operator.operator().getSymbol();
        } else if (child instanceof ExpressionNode.Param param && param.index() < editor.getExpression().parameters().size()) {
            return editor.getExpression().parameters().get(param.index()).name();
        } else if (child instanceof ExpressionNode.Ref ref) {
            String label = text.getLabel(ref.variableId());
            return label != null ? label : Integer.toString(ref.variableId());
        }
        return "";
    }

    /**
     * Draws the right-hand panel: title, buttons, parameter chips, the text box and the status.
     */
    protected void renderPanel(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font font, ExpressionEditor editor,
                               ExpressionTypeChecker.Result result, int mouseX, int mouseY, float partialTicks) {
        ExpressionPanelRendering.renderTitle(guiGraphics, guiLeft, guiTop, font);

        ExpressionTextField field = text.getTextField();
        field.sync(editor.getExpression(), editor.getText(), () -> text.printTokens(editor));
        Expression parsed = text.parseText();
        buttons.undo.active = field.isDraft() || !undoSteps.isEmpty();
        buttons.redo.active = !redoSteps.isEmpty();
        buttons.format.active = parsed != null && !field.getValue().equals(text.printExact(parsed));
        buttons.layout(guiLeft, guiTop);
        int[] addButton = ExpressionParameterChips.layout(font, editor.getExpression().parameters(),
                buttons.addParameter.getWidth()).button();
        buttons.addParameter.setPosition(guiLeft + addButton[0], guiTop + addButton[1]);
        textTop = chips.render(guiGraphics, guiLeft, guiTop, font, editor, buttons.addParameter.getWidth(), regions);
        for (AbstractWidget button : buttons.getAll()) {
            button.render(guiGraphics, mouseX, mouseY, partialTicks);
        }

        field.setParserContext(text::getParserContext);
        int x = guiLeft + ExpressionPanelRendering.PANEL_X;
        int y = guiTop + textTop;
        int bottom = guiTop + ExpressionPanelRendering.FOOTER_Y;
        ExpressionPanelRendering.renderTextBox(guiGraphics, x, y, bottom, guiTop + ExpressionPanelRendering.CONTENT_BOTTOM, field.isFocused());
        String value = field.getValue();
        // Per character of the print: the index of the type error whose input it prints, or -1.
        int[] errorIndices = new int[field.getPrinted().length()];
        int[] colors = new int[errorIndices.length];
        int offset = 0;
        for (ExpressionPrinter.Token token : field.getTokens()) {
            int errorIndex = getErrorIndex(result, token.path());
            int color = errorIndex >= 0 ? ExpressionPanelRendering.COLOR_TEXT_ERROR
                    : isWithin(token.path(), editor.getEditPath()) ? ExpressionPanelRendering.COLOR_EDITED
                    : ExpressionPanelRendering.COLOR_TEXT_LIGHT;
            Arrays.fill(errorIndices, offset, offset + token.text().length(), errorIndex);
            Arrays.fill(colors, offset, offset + token.text().length(), color);
            offset += token.text().length();
        }
        // The values follow a draft; typed characters have none.
        errorIndices = field.followDraft(errorIndices, -1);
        colors = field.followDraft(colors, ExpressionPanelRendering.COLOR_TEXT_LIGHT);
        ExpressionParseException error = value.isEmpty() ? null : text.getParseError();
        int mark = error != null ? Math.min(error.getPosition(), value.length()) : -1;
        int markEnd = error != null ? Math.min(error.getEnd(), value.length()) : -1;
        field.render(guiGraphics, x + 2, y + 2, ExpressionPanelRendering.PANEL_WIDTH - 3, bottom - y - 3, colors,
                new int[value.length()], mark, markEnd, ExpressionPanelRendering.COLOR_TEXT_ERROR);
        if (error != null) {
            field.renderErrorTooltip(guiGraphics, mark, markEnd, error.getComponent(), mouseX, mouseY);
        } else {
            for (int i = 0; i < result.errors().size(); i++) {
                int start = indexOf(errorIndices, i, 0, 1);
                if (start >= 0) {
                    field.renderPartTooltip(guiGraphics, start, indexOf(errorIndices, i, errorIndices.length - 1, -1) + 1,
                            result.errors().get(i).message(), mouseX, mouseY);
                }
            }
        }

        // A draft shows its own status; otherwise the status is that of the edited expression.
        if (field.isDraft() && error != null) {
            ExpressionPanelRendering.renderTextError(guiGraphics, guiLeft, guiTop, font, error, regions);
        } else if (field.isDraft() && parsed != null) {
            ExpressionPanelRendering.renderStatus(guiGraphics, guiLeft, guiTop, font, parsed, text.getParsedResult(), regions);
        } else {
            ExpressionPanelRendering.renderStatus(guiGraphics, guiLeft, guiTop, font, editor.getExpression(), result, regions);
        }
    }

    /**
     * @return If the node path lies at or below the other path.
     */
    private static boolean isWithin(@Nullable int[] path, int[] ancestor) {
        return path != null && path.length >= ancestor.length && Arrays.equals(path, 0, ancestor.length, ancestor, 0, ancestor.length);
    }

    /**
     * @return The index of the first type error of an input at or above the node path, or -1 for none.
     */
    private static int getErrorIndex(ExpressionTypeChecker.Result result, @Nullable int[] path) {
        for (int i = 0; i < result.errors().size(); i++) {
            ExpressionTypeChecker.Error error = result.errors().get(i);
            if (isWithin(path, ExpressionTrees.append(error.path(), error.slot()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The first index of the value, going from the start in the direction, or -1 for none.
     */
    private static int indexOf(int[] values, int value, int start, int direction) {
        for (int i = start; i >= 0 && i < values.length; i += direction) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public void renderTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ExpressionPanelRendering.renderRegionTooltips(gui, guiGraphics, regions, mouseX, mouseY);
    }

    /**
     * The text controller of the active operator element.
     */
    private class Text extends ExpressionTextController {
        private Text(ContainerLogicProgrammerBase container) {
            super(container);
        }

        @Override
        @Nullable
        protected ExpressionEditor getEditor() {
            return element.getEditor();
        }

        private List<ExpressionPrinter.Token> printTokens(ExpressionEditor editor) {
            return ExpressionPrinter.printTokens(editor.getExpression(), editor.getText(), ValueDeseralizationContext.ofClient(),
                    this::getLabel, this::getLabelIds, this::getRefType);
        }

        @Override
        protected void applyText() {
            Expression expression = parseText();
            // Only apply if the root operator is available in the logic programmer
            if (expression == null
                    || container.getOperatorElement(((ExpressionNode.Operator) expression.root()).operator()) == null) {
                return;
            }
            String typed = getTextField().getValue();
            getTextField().markApplied(expression);
            // A different root operator makes its element the active one, replacing this pattern.
            sendAction(ExpressionEditor.actionSet(ValueDeseralizationContext.ofClient(), expression,
                    typed.equals(printExact(expression)) ? null : typed));
        }

        /**
         * Reverts an unapplied draft, and otherwise goes back a step.
         */
        @Override
        protected void undo() {
            if (getTextField().isDraft()) {
                getTextField().revert();
            } else {
                restoreStep(undoSteps, redoSteps);
            }
        }

        @Override
        protected void redo() {
            restoreStep(redoSteps, undoSteps);
        }

        @Override
        protected void formatText() {
            Expression expression = parseText();
            if (expression != null) {
                focusText();
                getTextField().replace(printExact(expression));
            }
        }
    }

    /**
     * An expression of the element, with the text it was typed as, or null.
     */
    private record Step(Expression expression, @Nullable String text) {
    }
}
