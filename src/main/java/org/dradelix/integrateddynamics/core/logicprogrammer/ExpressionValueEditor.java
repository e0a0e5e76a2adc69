/*
 * A client-side text editor under the operator part's expression that renames the armed parameter
 * or enters a constant for the selected slot. update() decides whether the field is visible and
 * prefills it from the editor state. Pressing Enter calls submit, which sends a rename or a
 * parsed-constant action through the pattern and then clears the arming or the selection. For an
 * armed parameter, a type selector to the right of the field sends a type action when it changes;
 * otherwise render draws the slot's expected type or the last parse error. The type selector stays
 * null until init runs.
 */
package org.dradelix.integrateddynamics.core.logicprogrammer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.cyclopscore.client.gui.component.input.WidgetArrowedListField;
import org.dradelix.cyclopscore.client.gui.component.input.WidgetTextFieldExtended;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.lwjgl.glfw.GLFW;

/**
 * The value editor of the operator part.
 * Edits the name of a named parameter or the constant of a slot.
 */
@OnlyIn(Dist.CLIENT)
public class ExpressionValueEditor {

    /**
     * X and Y are offsets from the GUI origin, and RIGHT is the right edge that the field and the
     * selector or hint share.
     */
    private static final int X = 90;
    private static final int Y = 87;
    private static final int HEIGHT = 15;
    private static final int RIGHT = 246;
    private static final int MIN_WIDTH = 60;

    /**
     * Space kept beside the widest type name for the selector's own controls.
     */
    private static final int TYPE_SELECTOR_PADDING = 28;

    private static final int COLOR_TEXT_FIELD = FastColor.ARGB32.color(255, 255, 255);

    private final OperatorLPElementRenderPattern pattern;
    private final OperatorLPElement element;
    private final WidgetTextFieldExtended valueField;
    @Nullable
    private WidgetArrowedListField<IValueType<?>> typeSelector = null;
    @Nullable
    private Component error = null;

    public ExpressionValueEditor(OperatorLPElementRenderPattern pattern, OperatorLPElement element) {
        this.pattern = pattern;
        this.element = element;

        Font font = Minecraft.getInstance().font;
        // The 0,0 position is temporary; init moves the field relative to the GUI origin.
        this.valueField = new WidgetTextFieldExtended(font, 0, 0, getValueFieldWidth(font), HEIGHT,
                Component.translatable("gui.integrateddynamics.logicprogrammer.expression.value", ""), true) {
            @Override
            public boolean isBordered() {
                return false;
            }
        };
        this.valueField.setMaxLength(256);
        this.valueField.setBordered(true);
        this.valueField.setVisible(false);
        this.valueField.setTextColor(COLOR_TEXT_FIELD);
        this.valueField.setCanLoseFocus(true);
    }

    /**
     * The field takes whatever RIGHT leaves after the widest type name. For example, a widest name
     * of 40 gives 246-90-3-40-28 = 85; names wider than 57 hit the 60 minimum.
     */
    protected static int getValueFieldWidth(Font font) {
        int nameWidth = 0;
        for (IValueType<?> type : ExpressionEditor.getParameterTypes()) {
            nameWidth = Math.max(nameWidth, font.width(Component.translatable(type.getTranslationKey())));
        }
        return Math.max(MIN_WIDTH, RIGHT - X - 3 - nameWidth - TYPE_SELECTOR_PADDING);
    }

    public void init(int guiLeft, int guiTop) {
        this.valueField.setX(guiLeft + X + 1);
        this.valueField.setY(guiTop + Y + 1);

        // The selector starts 3 pixels right of the field and stretches to RIGHT, matching the
        // hint position in render.
        int typeX = X + this.valueField.getWidth() + 3;
        this.typeSelector = new WidgetArrowedListField<>(Minecraft.getInstance().font, guiLeft + typeX, guiTop + Y + 1,
                RIGHT - typeX, HEIGHT, true,
                Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_type"), true,
                ExpressionEditor.getParameterTypes());
        this.typeSelector.setListener(this::onTypeSelected);
    }

    public boolean isFocused() {
        // A hidden field never counts as focused, so charTyped and keyPressed ignore input while
        // nothing is being edited.
        return this.valueField.isVisible() && this.valueField.isFocused();
    }

    public void setFocused(boolean focused) {
        this.valueField.setFocused(focused);
    }

    public void update(@Nullable ExpressionEditor editor) {
        this.error = null;
        if (editor == null) {
            this.valueField.setVisible(false);
            return;
        }

        int armed = this.element.getArmedParameter();
        int slot = this.element.getSelectedSlot();
        // An armed parameter takes precedence over a selected slot. The bounds check lets a stale
        // index fall through to the slot case.
        if (armed >= 0 && armed < editor.getExpression().parameters().size()) {
            this.valueField.setVisible(true);
            this.valueField.setValue(editor.getExpression().parameters().get(armed).name());
            this.valueField.setFocused(true);
        } else if (slot >= 0 && slot < editor.getSlotCount() && ExpressionEditor.isTextEditable(editor.getExpectedType(slot))) {
            this.valueField.setVisible(true);
            ExpressionNode child = editor.getChild(slot);
            // The field is prefilled only when the child is a constant whose own type is
            // text-editable; any other child starts empty.
            this.valueField.setValue(child instanceof ExpressionNode.Const c
                    && ExpressionEditor.isTextEditable(c.value().getType())
                    ? ValueHelpers.toString(c.value()) : "");
            this.valueField.setFocused(true);
        } else {
            this.valueField.setVisible(false);
            this.valueField.setFocused(false);
        }
    }

    /**
     * The armed branch sends the raw text as the new name. The slot branch parses the text against
     * the slot's expected type before sending anything.
     */
    protected void submit(ExpressionEditor editor) {
        int armed = this.element.getArmedParameter();
        int slot = this.element.getSelectedSlot();
        if (armed >= 0 && armed < editor.getExpression().parameters().size()) {
            this.pattern.sendAction(ExpressionEditor.actionRenameParam(armed, this.valueField.getValue()));
            this.pattern.armParameter(-1);
        } else if (slot >= 0) {
            IValueType<?> expectedType = editor.getExpectedType(slot);
            IValue value = ExpressionEditor.parseValue(expectedType, this.valueField.getValue());
            // A null result means the text did not parse. The slot stays selected and the error
            // replaces the hint so the user can correct it.
            if (value == null) {
                this.error = Component.translatable("gui.integrateddynamics.logicprogrammer.expression.value_invalid",
                        Component.translatable(expectedType.getTranslationKey()));
                return;
            }
            this.pattern.sendAction(ExpressionEditor.actionConst(ValueDeseralizationContext.ofClient(),
                    editor.getEditPath(), slot, value));
            // Deselecting after sending closes the field on the next update.
            this.pattern.selectSlot(-1);
        }
    }

    protected boolean isTypeSelectorShown(@Nullable ExpressionEditor editor) {
        int armed = this.element.getArmedParameter();
        // Uses the same armed-index bounds as update, so the selector appears exactly when the
        // field shows a parameter name.
        return this.typeSelector != null && this.valueField.isVisible() && editor != null
                && armed >= 0 && armed < editor.getExpression().parameters().size();
    }

    protected void onTypeSelected() {
        IValueType<?> type = this.typeSelector.getActiveElement();
        // The guard keeps a list change made while the selector is hidden from sending a type
        // action.
        if (isTypeSelectorShown(this.element.getEditor()) && type != null) {
            this.pattern.sendAction(ExpressionEditor.actionParamType(this.element.getArmedParameter(), type));
        }
    }

    public boolean mouseClicked(@Nullable ExpressionEditor editor, double mouseX, double mouseY, int mouseButton) {
        // The selector gets the click first because it sits beside the field.
        if (isTypeSelectorShown(editor) && this.typeSelector.mouseClicked(mouseX, mouseY, mouseButton)) {
            return true;
        }
        if (this.valueField.isVisible()) {
            if (this.valueField.mouseClicked(mouseX, mouseY, mouseButton)) {
                this.valueField.setFocused(true);
                return true;
            } else {
                // A click anywhere else takes focus away, so keys stop going to the field.
                this.valueField.setFocused(false);
            }
        }
        return false;
    }

    public boolean charTyped(char typedChar, int modifiers) {
        if (!isFocused()) {
            return false;
        }
        this.valueField.charTyped(typedChar, modifiers);
        // Any edit clears a stale parse error so the expected-type hint returns.
        this.error = null;
        return true;
    }

    public boolean keyPressed(@Nullable ExpressionEditor editor, int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) {
            return false;
        }
        // Enter and keypad Enter both submit. Every key is consumed while the field is focused,
        // even when there is no editor.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (editor != null) {
                submit(editor);
            }
        } else {
            this.valueField.keyPressed(keyCode, scanCode, modifiers);
            this.error = null;
        }
        return true;
    }

    public void render(GuiGraphics guiGraphics, int guiLeft, int guiTop, Font font, ExpressionEditor editor,
                       int mouseX, int mouseY, float partialTicks) {
        if (!this.valueField.isVisible()) {
            return;
        }
        this.valueField.render(guiGraphics, mouseX, mouseY, partialTicks);

        // The type selector for named parameters, otherwise the error or the expected type of the slot.
        int x = X + this.valueField.getWidth() + 3;
        // The extra 4 pixels roughly center the text line inside the 15-pixel row.
        int y = Y + 4;
        if (isTypeSelectorShown(editor)) {
            IValueType<?> type = editor.getExpression().parameters()
                    .get(this.element.getArmedParameter()).type();
            // The listener is detached while the selector is synced to the parameter's current
            // type. Otherwise setActiveElement would trigger onTypeSelected and send a redundant
            // type action.
            if (this.typeSelector.getActiveElement() != type) {
                this.typeSelector.setListener(null);
                this.typeSelector.setActiveElement(type);
                this.typeSelector.setListener(this::onTypeSelected);
            }
            this.typeSelector.render(guiGraphics, mouseX, mouseY, partialTicks);
        } else {
            Component hint = this.error != null ? this.error
                    : Component.translatable(editor.getExpectedType(this.element.getSelectedSlot()).getTranslationKey());
            // The hint shrinks to fit the space up to RIGHT but never grows. For example, with a
            // field width of 85, x is 178 and the space is 68, so a 100-pixel hint gets scale
            // 0.68.
            float scale = Math.min(1F, (float) (RIGHT - x) / font.width(hint));

            guiGraphics.pose().pushPose();
            // The (1 - scale) * 4 shift keeps shrunk text vertically centered. The z of 300 draws
            // it above the surrounding panel.
            guiGraphics.pose().translate(guiLeft + x, guiTop + y + (1 - scale) * 4, 300.0F);
            guiGraphics.pose().scale(scale, scale, 1.0F);
            guiGraphics.drawString(font, hint, 0, 0, this.error != null
                    ? ExpressionPanelRendering.COLOR_ERROR : ExpressionPanelRendering.COLOR_TEXT, false);
            guiGraphics.pose().popPose();
        }
    }
}
