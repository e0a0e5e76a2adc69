package org.dradelix.integrateddynamics.core.logicprogrammer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntList;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.client.gui.container.ContainerScreenLogicProgrammerBase;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParseException;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParser;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionPrinter;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.persist.world.LabelsWorldStorage;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side handling of the expression text box of the logic programmer GUI: parse caching,
 * deferred applying and key handling.
 * <p>
 * While the panel is open, a draft text is applied after 750ms since the last edit; when the
 * panel is closed, a pending draft is applied or otherwise reverted.
 *
 * @see ExpressionTextField
 */
@OnlyIn(Dist.CLIENT)
public abstract class ExpressionTextController {

    protected final ContainerLogicProgrammerBase container;

    // Caches of parse and type-check results of the current text, and of the types of
    // variable cards in the player's inventory
    @Nullable
    private Int2ObjectMap<IValueType<?>> inventoryCardTypes = null;
    @Nullable
    private String parsedFor = null;
    @Nullable
    private Expression parsed = null;
    @Nullable
    private ExpressionTypeChecker.Result parsedResult = null;
    @Nullable
    private ExpressionParseException parseError = null;

    protected ExpressionTextController(ContainerLogicProgrammerBase container) {
        this.container = container;
    }

    /**
     * @return The expression text field of the container, lazily created the first time.
     */
    public static ExpressionTextField getTextField(ContainerLogicProgrammerBase container) {
        // Created once per container, so every controller of the same container edits the same
        // field.
        return container.getExpressionTextField(() -> new ExpressionTextField(Minecraft.getInstance().font, ExpressionPanelRendering.TEXT_WIDTH));
    }

    public ExpressionTextField getTextField() {
        return getTextField(container);
    }

    /**
     * The element the panel is acting on, or null when there is none.
     */
    @Nullable
    protected abstract ExpressionEditor getEditor();

    /**
     * Apply the current text, if it parses successfully.
     */
    protected abstract void applyText();

    /**
     * Handle the undo action.
     */
    protected abstract void undo();

    /**
     * Handle the redo action.
     */
    protected abstract void redo();

    /**
     * Re-print the current text parsed, without applying the expression.
     */
    protected abstract void formatText();

    public boolean isDraft() {
        return getTextField().isDraft();
    }

    /**
     * Parse the text, caching the result until the text changes.
     * @return The expression, or null if parsing failed.
     */
    @Nullable
    public Expression parseText() {
        String text = getTextField().getValue();
        // Only a change of text triggers a re-parse. Repeated calls within a frame reuse the
        // results.
        if (!text.equals(parsedFor)) {
            parsedFor = text;
            try {
                parsed = ExpressionEditor.parse(text, getParserContext());
                parsedResult = ExpressionTypeChecker.check(parsed, this::getRefType);
                parseError = null;
            } catch (ExpressionParseException e) {
                // After each parse, exactly one of parsed and parseError is non-null; parsedResult
                // is null whenever parsed is.
                parsed = null;
                parsedResult = null;
                parseError = e;
            }
        }
        return parsed;
    }

    /**
     * @return The type check result of the current text, or null if it does not parse.
     */
    @Nullable
    public ExpressionTypeChecker.Result getParsedResult() {
        parseText();
        return parsedResult;
    }

    /**
     * @return The parse error of the current text, or null if it parses.
     */
    @Nullable
    public ExpressionParseException getParseError() {
        parseText();
        return parseError;
    }

    public ExpressionParser.Context getParserContext() {
        return ExpressionEditor.getParserContext(ValueDeseralizationContext.ofClient(), this::getRefType, this::getLabelIds);
    }

    public String printExact(Expression expression) {
        return ExpressionPrinter.printExact(expression, ValueDeseralizationContext.ofClient(), this::getLabel, this::getLabelIds, this::getRefType);
    }

    /**
     * @return The type of a variable id, resolved from the editor, or otherwise from the
     * variable cards in the player's inventory. May be null.
     */
    @Nullable
    public IValueType<?> getRefType(int variableId) {
        ExpressionEditor editor = getEditor();
        // The editor's types take precedence over the inventory cards.
        IValueType<?> type = editor != null ? editor.getRefType(variableId) : null;
        if (type != null) {
            return type;
        }
        if (inventoryCardTypes == null) {
            // The inventory is scanned once and cached until focusText clears it, so lookups
            // during parsing do not rescan it. Unknown ids give null.
            inventoryCardTypes = OperatorLPElement.getInventoryCardTypes(Minecraft.getInstance().player);
        }
        return inventoryCardTypes.get(variableId);
    }

    /**
     * The label of a variable id, from the labels storage.
     */
    public String getLabel(int variableId) {
        return LabelsWorldStorage.getInstance(IntegratedDynamics._instance).getLabel(variableId);
    }

    public IntList getLabelIds(String label) {
        return LabelsWorldStorage.getInstance(IntegratedDynamics._instance).getVariableIds(label);
    }

    /**
     * @return The parse error of the text while it is an unapplied draft, or null otherwise.
     */
    @Nullable
    public ExpressionParseException getDraftError() {
        return isDraft() ? getParseError() : null;
    }

    /**
     * Focus the text box, resetting the cached inventory card types.
     */
    public void focusText() {
        ExpressionTextField field = getTextField();
        if (!field.isFocused()) {
            field.setFocused(true);
            // Cleared only when focus is gained, so cards picked up since the last focus are seen.
            inventoryCardTypes = null; // Re-scan the inventory on the next lookup
        }
    }

    /**
     * Apply a draft after a delay, or immediately when the panel is closed.
     */
    public void tick() {
        ExpressionTextField field = getTextField();
        boolean panel = ContainerScreenLogicProgrammerBase.isExpressionPanelOpen();
        // With the panel open, an edit 500ms ago is not applied yet; at 750ms it is. If applyText
        // declines, this retries on every tick.
        if (field.isDraft() && (!panel || field.getMillisSinceEdit() >= ExpressionPanelRendering.APPLY_DELAY_MS)) {
            applyText();
        }
        // Panel closed: drop a draft that could not be applied, and unfocus
        if (!panel) {
            if (field.isDraft()) {
                field.revert();
            }
            field.setFocused(false);
        }
    }

    /**
     * Apply the text if it is an unapplied draft.
     */
    public void applyPendingText() {
        if (isDraft()) {
            applyText();
        }
    }

    /**
     * Close the suggestions, or apply an unapplied text if it parses and revert it otherwise.
     *
     * @return Whether this handled the action.
     */
    public boolean cancel() {
        ExpressionTextField field = getTextField();
        // Two steps: the first call only closes the suggestions, and a later call applies or
        // reverts the text.
        if (field.closeCompletions()) { // First close the suggestions
            return true;
        } else if (!field.isDraft() && !field.isFocused()) {
            // Nothing to do when the text is applied and unfocused; returning false lets the
            // caller handle the action.
            return false;
        }
        if (field.isDraft() && parseText() != null) {
            applyText();
        } else {
            // A draft that does not parse is dropped.
            field.revert();
        }
        field.setFocused(false);
        return true;
    }

    public void copyText() {
        Minecraft.getInstance().keyboardHandler.setClipboard(getTextField().getValue());
    }

    public boolean charTyped(char typedChar) {
        ExpressionTextField field = getTextField();
        if (!field.isFocused()) {
            return false;
        }
        field.charTyped(typedChar);
        return true;
    }

    public boolean keyPressed(int keyCode) {
        ExpressionTextField field = getTextField();
        if (!field.isFocused()) {
            return false;
        }
        // Suggestions get the key first, ahead of Enter and undo or redo.
        if (field.keyPressedCompletion(keyCode)) {
            // Handled by the suggestions
        } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter never applies the text. Applying happens after the delay, on blur or on
            // cancel.
            field.insert("\n"); // Enter inserts a line break
        } else if (isUndoKey(keyCode)) {
            undo();
        } else if (isRedoKey(keyCode)) {
            redo();
        } else {
            field.keyPressed(keyCode);
        }
        // Every key is consumed while the field is focused.
        return true;
    }

    public static boolean isUndoKey(int keyCode) {
        // Control+Z without Shift; with Shift it is redo.
        return keyCode == GLFW.GLFW_KEY_Z && Screen.hasControlDown() && !Screen.hasShiftDown();
    }

    public static boolean isRedoKey(int keyCode) {
        // && binds tighter than ||, so this is Control with Y, or Control with Shift+Z.
        return Screen.hasControlDown() && (keyCode == GLFW.GLFW_KEY_Y || keyCode == GLFW.GLFW_KEY_Z && Screen.hasShiftDown());
    }

}
