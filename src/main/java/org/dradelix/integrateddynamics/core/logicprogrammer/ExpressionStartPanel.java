/*
 * Drives the expression text box of the logic programmer whenever the active element is not an
 * OperatorLPElement, and sends typed expressions to the GUI as set actions. Mouse, scroll and key
 * handlers act only while isShown holds and pass events on to the shared text field, its
 * suggestions and the panel buttons. tick and applyPendingText only need isActive, so a draft is
 * still applied or reverted after the panel closes. The inner Text controller parses and applies
 * the text. render rebuilds the region list that renderTooltips reads, so tooltips always follow
 * the last drawn frame.
 */
package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.client.gui.container.ContainerScreenLogicProgrammerBase;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParseException;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;

/**
 * Client-side controller of the expression panel shown when no operator element is active.
 * <p>
 * A typed expression is applied once it parses and its root operator is available in the
 * logic programmer. Undo only reverts the unapplied text, and there is no redo.
 */
@OnlyIn(Dist.CLIENT)
public class ExpressionStartPanel {

    /**
     * Top of the text box relative to guiTop; field-relative mouse coordinates subtract it plus a
     * 2 pixel inset, matching the y + 2 used when drawing the field.
     */
    private static final int TEXT_BOX_Y = 36;

    private final ContainerScreenLogicProgrammerBase<?> gui;
    private final ContainerLogicProgrammerBase container;
    private final Text text;
    /**
     * Filled by the footer and status renderers during render and read by renderTooltips; cleared
     * at the start of every render.
     */
    private final List<ExpressionPanelRendering.Region> regions = new ArrayList<>();
    private final ExpressionPanelButtons buttons;

    public ExpressionStartPanel(ContainerScreenLogicProgrammerBase<?> gui, ContainerLogicProgrammerBase container) {
        this.gui = gui;
        this.container = container;
        this.text = new Text(container);
        // Undo, redo, format and copy all go to the inner Text controller, whose redo does
        // nothing.
        this.buttons = new ExpressionPanelButtons(
                () -> true,
                this::addParameter, this.text::undo, this.text::redo, this.text::formatText, this.text::copyText);
    }

    public boolean isActive() {
        // Also true when there is no active element at all, since instanceof is false for null.
        return !(container.getActiveElement() instanceof OperatorLPElement);
    }

    protected boolean isShown() {
        return isActive() && ContainerScreenLogicProgrammerBase.isExpressionPanelOpen();
    }

    protected void addParameter() {
        // Focusing first clears the cached inventory card types, so the parser context used for
        // the insertion sees the current inventory.
        text.focusText();
        text.getTextField().addParameter(text.getParserContext());
    }

    public void tick() {
        if (isActive()) {
            text.tick();
        }
    }

    public void applyPendingText() {
        if (isActive()) {
            text.applyPendingText();
        }
    }

    /**
     * Closes the suggestions, or applies or reverts an unapplied text.
     *
     * @return Whether this handled the action.
     */
    public boolean cancel() {
        // Short-circuits, so while the panel is hidden a draft is neither applied nor reverted
        // here.
        return isShown() && text.cancel();
    }

    protected boolean isInTextBox(double mouseX, double mouseY) {
        // Converts to GUI-relative pixels; the box spans PANEL_X up to PANEL_X + PANEL_WIDTH and
        // TEXT_BOX_Y up to FOOTER_Y, with the ends excluded.
        int x = (int) mouseX - gui.getGuiLeft();
        int y = (int) mouseY - gui.getGuiTop();
        return x >= ExpressionPanelRendering.PANEL_X && x < ExpressionPanelRendering.PANEL_X + ExpressionPanelRendering.PANEL_WIDTH
                && y >= TEXT_BOX_Y && y < ExpressionPanelRendering.FOOTER_Y;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        if (!isShown()) {
            return false;
        }
        ExpressionTextField field = text.getTextField();
        // Clears any pressed state left from an earlier click, so only a click inside the box lets
        // later drags move the selection.
        field.setPressed(false);
        // Suggestions and buttons are shown on top of the text, so consume clicks first
        if (field.mouseClickedCompletion(mouseX - gui.getGuiLeft() - ExpressionPanelRendering.PANEL_X - 2, mouseY - gui.getGuiTop() - TEXT_BOX_Y - 2)) {
            return true;
        }
        // Hidden buttons are skipped, and the first button that handles the click stops the loop.
        for (AbstractWidget button : buttons.getAll()) {
            if (button.visible && button.mouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        if (isInTextBox(mouseX, mouseY)) {
            text.focusText();
            field.mouseClicked(mouseX - gui.getGuiLeft() - ExpressionPanelRendering.PANEL_X - 2, mouseY - gui.getGuiTop() - TEXT_BOX_Y - 2);
            // Marks the field pressed, so mouseDragged extends the selection until mouseReleased.
            field.setPressed(true);
            return true;
        }

        // Click outside the text box: blur, applying pending changes
        field.setFocused(false);
        // A draft is applied only if it parses; a draft that fails to parse stays as it is, and
        // the click is not consumed.
        if (field.isDraft() && text.parseText() != null) {
            text.applyText();
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY) {
        ExpressionTextField field = text.getTextField();
        // The pressed flag is set only by a click inside the text box, so a drag that started
        // anywhere else is ignored.
        if (isShown() && field.isPressed()) {
            field.mouseDragged(mouseX - gui.getGuiLeft() - ExpressionPanelRendering.PANEL_X - 2, mouseY - gui.getGuiTop() - TEXT_BOX_Y - 2);
            return true;
        }
        return false;
    }

    public void mouseReleased() {
        // Not gated on isShown, so the pressed state is cleared even if the panel closed during
        // the drag.
        if (isActive()) {
            text.getTextField().setPressed(false);
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!isShown()) {
            return false;
        }
        ExpressionTextField field = text.getTextField();
        // Open suggestions take the scroll first; otherwise the wheel scrolls the text only when
        // the cursor is over the box.
        if (field.mouseScrolledCompletion(mouseX - gui.getGuiLeft() - ExpressionPanelRendering.PANEL_X - 2, mouseY - gui.getGuiTop() - TEXT_BOX_Y - 2, scrollY)) {
            return true;
        }
        if (isInTextBox(mouseX, mouseY)) {
            field.scroll(scrollY);
            return true;
        }
        return false;
    }

    public boolean charTyped(char typedChar) {
        return isShown() && text.charTyped(typedChar);
    }

    public boolean keyPressed(int keyCode) {
        return isShown() && text.keyPressed(keyCode);
    }

    /**
     * Draws the panel: title, buttons, text box and the status below it.
     */
    public void render(GuiGraphics guiGraphics, Font font, int mouseX, int mouseY, float partialTicks) {
        // Cleared before the isShown check, so a hidden panel leaves no stale tooltip regions.
        regions.clear();
        if (!isShown()) {
            return;
        }

        int guiLeft = gui.getGuiLeft();
        int guiTop = gui.getGuiTop();
        ExpressionPanelRendering.renderTitle(guiGraphics, guiLeft, guiTop, font);

        ExpressionTextField field = text.getTextField();
        // parseText caches by text value, so calling it every frame only reparses after an edit.
        Expression expression = text.parseText();
        buttons.undo.active = field.isDraft();
        buttons.redo.active = false; // There is no redo here
        // Format is offered only when the text parses and differs from its exact print, since
        // reformatting an exact print would change nothing.
        buttons.format.active = expression != null && !field.getValue().equals(text.printExact(expression));
        buttons.layout(guiLeft, guiTop);
        // Set after the general layout, which moves the add-parameter button to the parameter row.
        buttons.addParameter.setPosition(guiLeft + ExpressionPanelRendering.PANEL_X, guiTop + ExpressionPanelRendering.PARAMS_Y);
        for (AbstractWidget button : buttons.getAll()) {
            button.render(guiGraphics, mouseX, mouseY, partialTicks);
        }

        field.setParserContext(text::getParserContext);

        int x = guiLeft + ExpressionPanelRendering.PANEL_X;
        int y = guiTop + TEXT_BOX_Y;
        ExpressionPanelRendering.renderTextBox(guiGraphics, x, y, guiTop + ExpressionPanelRendering.FOOTER_Y,
                guiTop + ExpressionPanelRendering.CONTENT_BOTTOM, field.isFocused());
        String value = field.getValue();
        // The placeholder appears only when the box is empty and unfocused, so it disappears as
        // soon as the user clicks in.
        if (value.isEmpty() && !field.isFocused()) {
            guiGraphics.drawWordWrap(font, Component.translatable("gui.integrateddynamics.logicprogrammer.expression.placeholder"),
                    x + 2, y + 2, 133, ExpressionPanelRendering.COLOR_EMPTY);
        }
        int[] colors = new int[value.length()];
        Arrays.fill(colors, ExpressionPanelRendering.COLOR_TEXT_LIGHT);
        // Mark the range of the parse error, if any
        ExpressionParseException error = value.isEmpty() ? null : text.getParseError();
        // Error bounds are clamped to the text, so an error reported at position 12 in a 10
        // character text is marked at 10.
        int mark = error != null ? Math.min(error.getPosition(), value.length()) : -1;
        int markEnd = error != null ? Math.min(error.getEnd(), value.length()) : -1;
        field.render(guiGraphics, x + 2, y + 2, 134,
                ExpressionPanelRendering.FOOTER_Y - TEXT_BOX_Y - 3, colors, new int[value.length()], mark, markEnd, ExpressionPanelRendering.COLOR_TEXT_ERROR);
        if (error != null) {
            field.renderErrorTooltip(guiGraphics, mark, markEnd, error.getComponent(), mouseX, mouseY);
        }

        // Whitespace-only text shows an empty footer; otherwise the type-check status or the parse
        // error is shown.
        if (value.isBlank()) {
            ExpressionPanelRendering.renderFooter(guiGraphics, guiLeft, guiTop, font,
                    Component.empty(), null, regions);
        } else if (expression != null) {
            ExpressionPanelRendering.renderStatus(guiGraphics, guiLeft, guiTop, font, expression,
                    text.getParsedResult(), regions);
        } else {
            ExpressionPanelRendering.renderTextError(guiGraphics, guiLeft, guiTop, font,
                    text.getParseError(), regions);
        }
    }

    public void renderTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ExpressionPanelRendering.renderRegionTooltips(gui, guiGraphics, regions, mouseX, mouseY);
    }

    /**
     * The text controller without an active operator element.
     */
    private class Text extends ExpressionTextController {
        private Text(ContainerLogicProgrammerBase container) {
            super(container);
        }

        @Override
        @Nullable
        protected ExpressionEditor getEditor() {
            // With no editor, getRefType resolves variable types from the inventory cards alone.
            return null;
        }

        @Override
        protected void applyText() {
            Expression expression = parseText();
            if (expression == null) {
                return;
            }
            // Only apply if the root operator is available in the logic programmer
            if (container.getOperatorElement(((ExpressionNode.Operator) expression.root()).operator()) == null) {
                return;
            }
            // The typed text is sent only if it differs from the exact print; when the user typed
            // the exact print, null is sent instead.
            String typed = getTextField().getValue();
            getTextField().markApplied(expression);
            CompoundTag action = ExpressionEditor.actionSet(
                    ValueDeseralizationContext.ofClient(), expression,
                    typed.equals(printExact(expression)) ? null : typed);
            gui.sendExpressionAction(action);
        }

        @Override
        protected void undo() {
            // Reverting the field is the whole undo here, so undo only discards the unapplied
            // draft.
            getTextField().revert();
        }

        @Override
        protected void redo() {
            // Not supported here
        }

        @Override
        protected void formatText() {
            Expression expression = parseText();
            // Does nothing when the text does not parse; focusing first lets the print resolve
            // types against a fresh inventory scan.
            if (expression != null) {
                focusText();
                getTextField().replace(printExact(expression));
            }
        }
    }

}
