/*
 * Creates the expression panel's buttons, each forwarding its press to a Runnable from the caller,
 * and places them. The copy button also stores the time of its last press; its icon supplier
 * compares that with the clock to show a check mark for COPIED_MS. layout places only buttons
 * visible at call time, right to left from the panel's right edge, and resizes the add-parameter
 * button to its current label.
 */
package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.cyclopscore.client.gui.component.button.ButtonText;

/**
 * The panel's buttons: the top row and the 'add parameter' button.
 *
 */
@OnlyIn(Dist.CLIENT)
public class ExpressionPanelButtons {

    /** How long the copy button displays the 'copied' icon. */
    private static final int COPIED_MS = 1500;

    // The add-parameter button's label: '+', or an explanation for the first parameter.
    final ButtonText addParameter;

    /**
     * The top-row buttons start at 0,0 and get real positions only from layout.
     */
    final ButtonIcon undo;
    final ButtonIcon redo;
    final ButtonIcon format;
    final ButtonIcon copy;

    /**
     * Last copy press in Util.getMillis units, written by the copy press handler and read by its
     * icon supplier.
     */
    private long copiedTime = 0;

    public ExpressionPanelButtons(BooleanSupplier firstParameter, Runnable addParameter, Runnable undo,
                                  Runnable redo, Runnable format, Runnable copy) {
        Component plus = Component.literal("+");
        Component plusHelp = Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_add.first");
        // Starts at ButtonIcon.SIZE wide; layout later sets the width from the label.
        this.addParameter = new ButtonText(0, 0, ButtonIcon.SIZE, ButtonIcon.SIZE,
                Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_add"), plus,
                button -> addParameter.run(), true) {
            @Override
            public Component getText() {
                // Chosen on each call, so the label follows firstParameter without rebuilding the
                // button.
                return firstParameter.getAsBoolean() ? plusHelp : plus;
            }
        };
        this.addParameter.setTooltip(Tooltip.create(Component.translatable("gui.integrateddynamics.logicprogrammer.expression.param_add")));

        // These buttons always show the same icon.
        this.undo = createButton("gui.integrateddynamics.logicprogrammer.expression.text.undo", undo, ButtonIcon.Icon.UNDO);
        this.redo = createButton("gui.integrateddynamics.logicprogrammer.expression.text.redo", redo, ButtonIcon.Icon.REDO);
        this.format = createButton("gui.integrateddynamics.logicprogrammer.expression.text.format", format, ButtonIcon.Icon.FORMAT);
        this.format.setTooltip(Tooltip.create(Component.translatable("gui.integrateddynamics.logicprogrammer.expression.text.format.tooltip")));
        // Pressed at 10000 ms, a draw at 11000 gives 1000 < 1500 and shows CHECK; at 11600 it
        // shows COPY again.
        this.copy = new ButtonIcon(0, 0, Component.translatable("gui.integrateddynamics.logicprogrammer.expression.text.copy"),
                () -> (Util.getMillis() - copiedTime < COPIED_MS) ? ButtonIcon.Icon.CHECK : ButtonIcon.Icon.COPY,
                b -> { copy.run(); copiedTime = Util.getMillis(); });
        this.copy.setTooltip(Tooltip.create(Component.translatable("gui.integrateddynamics.logicprogrammer.expression.text.copy.tooltip")));
    }

    private static ButtonIcon createButton(String key, Runnable action, ButtonIcon.Icon icon) {
        return new ButtonIcon(0, 0, Component.translatable(key), () -> icon, b -> action.run());
    }

    public List<Button> getAll() {
        return List.of(addParameter, undo, redo, format, copy);
    }

    /** Position the visible top row buttons, right-aligned in the panel, and size the add-parameter button to its content. */
    public void layout(int guiLeft, int guiTop) {
        int buttonsY = guiTop + ExpressionPanelRendering.BUTTONS_Y;
        int x = guiLeft + ExpressionPanelRendering.PANEL_X + ExpressionPanelRendering.PANEL_WIDTH;
        // Walking right to left puts copy rightmost and undo leftmost; hidden buttons take no
        // space.
        for (ButtonIcon button : List.of(copy, format, redo, undo)) {
            if (button.visible) {
                // Each visible button moves x left by its width plus a 2-pixel gap: copy sits at
                // right edge minus 12, format 14 further left.
                x -= button.getWidth();
                button.setPosition(x, buttonsY);
                x -= 2;
            }
        }
        // Uses the label at call time, so after firstParameter changes the width is stale until
        // layout runs again.
        addParameter.setWidth(Minecraft.getInstance().font.width(addParameter.getText()) + 6);
    }
}
