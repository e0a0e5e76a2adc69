package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FastColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParser;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionPrinter;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTextNavigation;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.OperatorNames;
import org.joml.Vector2i;
import org.lwjgl.glfw.GLFW;

/**
 * A multi-line expression editor field, based on {@link MultilineTextField}.
 */
@OnlyIn(Dist.CLIENT)
public class ExpressionTextField {

    /**
     * The height of one line in pixels.
     */
    public static final int LINE_HEIGHT = 9;

    private static final int COLOR_SELECTION = FastColor.ARGB32.color(48, 96, 160);
    private static final int COLOR_CARET = FastColor.ARGB32.color(224, 224, 224);
    private static final int COLOR_SCROLLBAR = FastColor.ARGB32.color(128, 128, 128);
    private static final int COLOR_BRACKET = FastColor.ARGB32.color(47, 107, 96);

    private static final long MULTI_CLICK_MS = 250;

    private static final int COMPLETION_ROWS = 6;
    private static final int COLOR_POPUP = FastColor.ARGB32.color(32, 32, 32);
    private static final int COLOR_POPUP_BORDER = FastColor.ARGB32.color(160, 160, 160);
    private static final int COLOR_DETAIL = FastColor.ARGB32.color(144, 144, 144);
    private static final int COLOR_POPUP_SELECTED = FastColor.ARGB32.color(80, 80, 80);

    private static final int TOOLTIP_ARROW = 4;
    private static final int TOOLTIP_BORDER = 4;
    private static final int TOOLTIP_BACKGROUND = FastColor.ARGB32.color(240, 16, 0, 16);
    private static final int TOOLTIP_BORDER_COLOR = FastColor.ARGB32.color(80, 80, 0, 255);
    private static final int TOOLTIP_WIDTH = 200;

    private final Font font;
    private final TextModel text;

    private List<ExpressionPrinter.Token> tokens = List.of();
    private String printed = "";
    @Nullable
    private Expression printedExpression = null;
    @Nullable
    private String printedText = null;
    /**
     * The text that was last marked as applied.
     */
    @Nullable
    private String applied = null;
    /**
     * The expression marked as applied for {@link ExpressionTextField#applied}.
     * This is the actual expression, while {@link ExpressionTextField#applied} is its corresponding text.
     */
    @Nullable
    private Expression appliedExpression = null;

    private boolean focused = false;
    private boolean pressed = false;
    private int scroll = 0;
    private int visibleLines = 1;
    private long lastInput = 0;
    private long lastEdit = 0;
    // Multi-click tracking for double-click word and triple-click whole text selection.
    private long lastClick = 0;
    private int lastClickIndex = -1;
    private boolean selectedByClicks = false;

    @Nullable
    private Supplier<ExpressionParser.Context> parserContext = null;

    // Cache of the cursor context, keyed on the text and the cursor so that it is recomputed only when either
    // changes.
    private ExpressionParser.Completion completion = ExpressionParser.Completion.NONE;
    @Nullable
    private String completionText = null;
    private int completionCursor = -1;

    private List<Completion> completions = List.of();
    // The exact state `completions` were computed for, so the list is dropped as soon as the edit changes.
    @Nullable
    private String completionsText = null;
    private int completionsCursor = -1;
    private int completionsStart = 0;
    private int completionIndex = 0;
    @Nullable
    private int[] completionsBox = null;
    private int completionsFirst = 0;
    private int textX = 0;
    private int textY = 0;
    private int textWidth = 0;
    private boolean completionsPlaced = false;

    @Nullable
    private Component signature = null;
    @Nullable
    private int[] signatureBox = null;

    public ExpressionTextField(Font font, int width) {
        this.font = font;
        this.text = new TextModel(font, width);
        // The text may grow one character beyond ExpressionParser.getMaxLength().
        this.text.setCharacterLimit(ExpressionParser.getMaxLength() + 1);
        // Every cursor move scrolls the view to keep the cursor line visible.
        this.text.setCursorListener(this::scrollToCursor);
    }

    /**
     * @return The raw text, including any draft etc.
     */
    public String getValue() {
        return text.value();
    }

    /**
     * @return If the underlying text was edited, but edits are not applied.
     */
    public boolean isDraft() {
        // The printed text never counts as a draft, even when it differs from applied.
        return !isPrinted() && !text.value().equals(applied);
    }

    /**
     * @return If the underlying text is the printed expression, and is not edited.
     */
    public boolean isPrinted() {
        return text.value().equals(printed);
    }

    /**
     * Mark the given expression as applied.
     * @param expression The expression that was applied.
     */
    public void markApplied(@Nullable Expression expression) {
        this.applied = text.value();
        this.appliedExpression = expression;
    }

    /**
     * Show the expression text instead of this draft, if there are no changes pending.
     */
    public void showExpressionText() {
        // If there is a change pending, show the draft at least temporarily.
        if (!isDraft() && !isPrinted() && appliedExpression == null) {
            revert();
        }
    }

    /**
     * @return How many milliseconds ago the underlying text was last edited.
     */
    public long getMillisSinceEdit() {
        return Util.getMillis() - lastEdit;
    }

    /**
     * @return The expression print, as tokens.
     */
    public List<ExpressionPrinter.Token> getTokens() {
        return tokens;
    }

    /**
     * @return The string of {@link ExpressionTextField#getTokens()}.
     */
    public String getPrinted() {
        return printed;
    }

    /**
     * Adapt a per-character value array from the printed text to the current draft. Characters that are not aligned
     * by a common prefix or suffix get the value {@code typed}.
     * @param values The per-character values of the printed expression.
     * @param typed The value for characters that were inserted.
     * @return The per-character values of the current draft.
     */
    public int[] followDraft(int[] values, int typed) {
        return followChanges(printed, text.value(), values, typed);
    }

    /**
     * @param from The aligned text the values refer to.
     * @param to The text to adapt the values to.
     * @param values The per-character values of {@code from}.
     * @param changed The value for characters that were inserted.
     * @return The per-character values of {@code to}.
     */
    public static int[] followChanges(String from, String to, int[] values, int changed) {
        // Align the texts by their longest common prefix and then their longest common suffix.
        // Example: from "abc" to "aXbc" gives prefix 1 and suffix 2, so the result is {values[0],
        // changed, values[1], values[2]}.
        int length = Math.min(from.length(), to.length());
        int prefix = 0;
        while (prefix < length && from.charAt(prefix) == to.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is limited so that it never overlaps the prefix. Example: from "aa" to "aaa"
        // gives prefix 2 and suffix 0, so the result is {values[0], values[1], changed}. values
        // must hold at least from.length() entries, or the copies below throw.
        while (suffix < length - prefix
                && from.charAt(from.length() - 1 - suffix) == to.charAt(to.length() - 1 - suffix)) {
            suffix++;
        }
        int[] result = new int[to.length()];
        Arrays.fill(result, changed);
        System.arraycopy(values, 0, result, 0, prefix);
        System.arraycopy(values, from.length() - suffix, result, to.length() - suffix, suffix);
        return result;
    }

    /**
     * Update this field with newly computed state.
     * @param expression The expression the state was computed for.
     * @param text The text the state was computed for.
     * @param printer Prints the expression into tokens. Invoked only if the expression or text changed.
     */
    public void sync(Expression expression, @Nullable String text, Supplier<List<ExpressionPrinter.Token>> printer) {
        if (expression == printedExpression && Objects.equals(text, printedText)) {
            return;
        }
        // This must be read before printed is replaced below, because isDraft compares the text
        // against the old print.
        boolean draft = isDraft();
        this.printedExpression = expression;
        this.printedText = text;
        this.tokens = printer.get();
        StringBuilder sb = new StringBuilder();
        tokens.forEach(token -> sb.append(token.text()));
        this.printed = sb.toString();
        // Once the sync reports the expression that was applied, the field keeps the applied text
        // rather than reverting to the new print. A field that is not a draft follows every new
        // print. A draft is left as typed.
        if (appliedExpression != null && appliedExpression.equals(expression)) {
            // The currently applied expression is now active.
            appliedExpression = null;
        } else if (!draft) {
            // Show the new expression, if there is no own update pending.
            revert();
        }
    }

    /**
     * Revert to the last printed expression text.
     */
    public void revert() {
        applied = null;
        appliedExpression = null;
        setValueKeepCursor(printed);
    }

    /**
     * Clear all state.
     */
    public void reset() {
        printedExpression = null;
        printedText = null;
        tokens = List.of();
        printed = "";
        applied = null;
        appliedExpression = null;
        text.setValue("");
        focused = false;
        pressed = false;
        scroll = 0;
    }

    private void setValueKeepCursor(String value) {
        int cursor = text.cursor();
        text.setValue(value);
        // The old cursor is clamped to the new length.
        text.seekCursor(Whence.ABSOLUTE, Math.min(cursor, value.length()));
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        this.lastInput = Util.getMillis();
        if (!focused) {
            closeCompletions();
        }
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public int getCursor() {
        return text.cursor();
    }

    /**
     * @return The character at the cursor, or the one before it if the cursor is at the end of a line or of the
     *         text.
     */
    public int getCharAtCursor() {
        String value = text.value();
        int cursor = text.cursor();
        // This is -1 when the cursor is at the start of an empty text or before a newline at index
        // 0.
        return cursor >= value.length() || value.charAt(cursor) == '\n' ? cursor - 1 : cursor;
    }

    public void mouseClicked(double x, double y) {
        closeCompletions();
        long now = Util.getMillis();
        int index = getIndexAtPoint(x, y);
        // A click only counts as repeated when it lands on the same character within
        // MULTI_CLICK_MS of the previous click and shift is not held. Each click restarts the
        // timer.
        boolean repeated = now - lastClick < MULTI_CLICK_MS
                && index == lastClickIndex
                && !Screen.hasShiftDown();
        lastClick = now;
        lastClickIndex = index;
        selectedByClicks = repeated;
        if (repeated) {
            this.lastInput = now;
            if (text.hasSelection()) {
                // A third consecutive click selects the whole text.
                select(0, text.value().length());
            } else {
                int[] word = ExpressionTextNavigation.getWordAt(text.value(), index);
                select(word[0], word[1]);
            }
            return;
        }
        // With shift held, the click extends the selection from its anchor.
        text.setSelecting(Screen.hasShiftDown());
        seek(x, y);
    }

    public void mouseDragged(double x, double y) {
        // This keeps a word or whole-text selection until the drag leaves the clicked character.
        if (selectedByClicks && getIndexAtPoint(x, y) == lastClickIndex) {
            // Still on the character of the multi-click selection.
            return;
        }
        text.setSelecting(true);
        seek(x, y);
        // Selecting is restored to the shift state, so later clicks and keys do not keep extending
        // the selection.
        text.setSelecting(Screen.hasShiftDown());
    }

    /**
     * Select the range between the given markers.
     * @param begin The start of the selection.
     * @param end The end of the selection.
     */
    private void select(int begin, int end) {
        // Selecting is switched off first, so the jump to begin drops the old anchor. It is left
        // off, so the next move without shift clears the selection.
        text.setSelecting(false);
        text.seekCursor(Whence.ABSOLUTE, begin);
        text.setSelecting(true);
        text.seekCursor(Whence.ABSOLUTE, end);
        text.setSelecting(false);
    }

    /**
     * @param x The x position within the text area.
     * @param y The y position within the text area.
     * @return The character under the given position, or the last one of its line.
     */
    private int getIndexAtPoint(double x, double y) {
        String value = text.value();
        int[] lines = text.getLines();
        int line = Mth.clamp(Mth.floor(y / LINE_HEIGHT) + scroll, 0, lines.length / 2 - 1);
        int begin = lines[line * 2];
        int end = lines[line * 2 + 1];
        int charRight = 0;
        for (int i = begin; i < end; i++) {
            charRight += font.width(value.substring(i, i + 1));
            // Returns the character whose right edge lies past x.
            if (x < charRight) {
                return i;
            }
        }
        // A point past the line's end maps to its last character, and an empty line maps to its
        // begin.
        return Math.max(begin, end - 1);
    }

    private void seek(double x, double y) {
        lastInput = Util.getMillis();
        text.seekCursor(Whence.ABSOLUTE, getCursorAtPoint(x, y));
    }

    private int getCursorAtPoint(double x, double y) {
        String value = text.value();
        int[] lines = text.getLines();
        int line = Mth.clamp(Mth.floor(y / LINE_HEIGHT) + scroll, 0, lines.length / 2 - 1);
        int end = lines[line * 2 + 1];
        int charLeft = 0;
        for (int i = lines[line * 2]; i < end; i++) {
            int width = font.width(value.substring(i, i + 1));
            // A click in a character's left half puts the cursor before it, and one in its right
            // half after it. Example: width 6 with x = 2 gives i, and x = 4 gives i + 1.
            if (x < charLeft + width / 2.0) {
                return i;
            }
            charLeft += width;
        }
        return end;
    }

    public void scroll(double amount) {
        // Each event scrolls one line whatever its magnitude. Positive amounts scroll up.
        scroll = Mth.clamp(scroll - (int) Math.signum(amount), 0, getMaxScroll());
    }

    public boolean keyPressed(int keyCode) {
        lastInput = Util.getMillis();
        String value = text.value();
        // The text model only sees keys that the navigation did not handle.
        boolean handled = keyPressedNavigation(keyCode) || text.keyPressed(keyCode);
        // Edits are detected by comparing the text, since handled keys need not change it.
        if (!value.equals(text.value())) {
            lastEdit = lastInput;
            updateCompletions();
        } else {
            // Keys that leave the text untouched (moving the cursor) end the completion list.
            closeCompletions();
        }
        return handled;
    }

    /**
     * Handle those navigation keys that {@link MultilineTextField} itself does not handle.
     * @param keyCode The key code.
     * @return If the key was handled.
     */
    private boolean keyPressedNavigation(int keyCode) {
        int[] line = ExpressionTextNavigation.getLine(text.value(), text.cursor());
        ExpressionTextNavigation.KeyTarget target = ExpressionTextNavigation.getKeyTarget(
                text.value(), text.cursor(), line[0], line[1], keyCode,
                Minecraft.ON_OSX, Screen.hasControlDown(), Screen.hasAltDown());
        if (target == null) {
            return false;
        }
        if (target.delete()) {
            // The delete offset is negative when the target lies before the cursor.
            text.deleteText(target.position() - text.cursor());
        } else {
            text.setSelecting(Screen.hasShiftDown());
            text.seekCursor(Whence.ABSOLUTE, target.position());
        }
        return true;
    }

    public void charTyped(char character) {
        // Characters not allowed in chat are dropped.
        if (StringUtil.isAllowedChatCharacter(character)) {
            insert(Character.toString(character));
            updateCompletions();
        }
    }

    public void insert(String value) {
        lastInput = Util.getMillis();
        lastEdit = lastInput;
        text.insertText(value);
    }

    /**
     * Replace the whole text, placing the cursor right after the changed part, before the unchanged end of the
     * text.
     */
    public void replace(String value) {
        String old = text.value();
        int length = Math.min(old.length(), value.length());
        int suffix = 0;
        while (suffix < length
                && old.charAt(old.length() - 1 - suffix) == value.charAt(value.length() - 1 - suffix)) {
            suffix++;
        }
        lastInput = Util.getMillis();
        lastEdit = lastInput;
        text.setValue(value);
        text.seekCursor(Whence.ABSOLUTE, value.length() - suffix);
    }

    /**
     * Add a parameter to the expression text. See {@link ExpressionEditor#addParameterToText}.
     * @param context The parser context with the default parameter defined.
     */
    public void addParameter(ExpressionParser.Context context) {
        replace(ExpressionEditor.addParameterToText(text.value(), context));
        // The rest after the cursor must be an optional ")" and an arrow, each with optional
        // whitespace, up to the end of the text.
        if (text.value().substring(text.cursor()).matches("\\)?\\s*(=>|->)\\s*")) {
            // Only the arrow follows the cursor, so move to the end of the text.
            text.seekCursor(Whence.END, 0);
        }
    }

    /**
     * @param parserContext Supplies the context needed for completions and call signatures, updated as needed.
     */
    public void setParserContext(Supplier<ExpressionParser.Context> parserContext) {
        this.parserContext = parserContext;
    }

    private ExpressionParser.Completion getCompletion() {
        String value = text.value();
        int cursor = text.cursor();
        if (cursor != completionCursor || !value.equals(completionText)) {
            completionText = value;
            completionCursor = cursor;
            // A selection or a missing parser context means no completion.
            completion = parserContext == null || text.hasSelection()
                    ? ExpressionParser.Completion.NONE
                    : ExpressionParser.complete(value, cursor, parserContext.get());
        }
        return completion;
    }

    @Nullable
    private ExpressionParser.Call getCallAtCursor() {
        return focused ? getCompletion().call() : null;
    }

    /**
     * Recompute the completion list for the current cursor context.
     */
    private void updateCompletions() {
        ExpressionParser.Completion ctx = focused ? getCompletion() : ExpressionParser.Completion.NONE;
        List<Completion> items = new ArrayList<>();
        if (ctx.methods() != null) {
            ExpressionParser.Methods methods = ctx.methods();
            // ctx is only non-NONE when parserContext is set, because getCompletion returns NONE
            // without one.
            Predicate<IOperator> usable = parserContext.get().operators();
            String prefix = methods.prefix().toLowerCase(Locale.ROOT);
            OperatorNames.getMethods(methods.receiverType()).forEach((name, operator) -> {
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix) && usable.test(operator)) {
                    items.add(new Completion(name, getSignature(operator, true), operator));
                }
            });
            completionsStart = methods.start();
        } else if (ctx.types() != null) {
            for (IValueType<?> type : ExpressionParser.getTypes(ctx.types(), parserContext.get())) {
                String name = ExpressionParser.getTypeName(type);
                Component shown = getTypeName(type);
                // The detail is left empty when the shown type name equals the inserted name
                // ignoring case, so it is not repeated.
                items.add(new Completion(name, shown.getString().equalsIgnoreCase(name) ? Component.empty() : shown, null));
            }
            completionsStart = ctx.types().start();
        }
        // Completion is a record, so this compares names, details and operators. The keyboard
        // selection survives only if the list is identical.
        if (!items.equals(completions)) {
            completionIndex = 0;
        }
        completions = items;
        completionsText = text.value();
        completionsCursor = text.cursor();
    }

    /**
     * @return The completions to show, if they are still valid for the current edit.
     */
    private List<Completion> getShownCompletions() {
        // The list turns stale as soon as the text or the cursor differs from when it was
        // computed.
        return text.cursor() == completionsCursor && text.value().equals(completionsText) ? completions : List.of();
    }

    /**
     * Close the completion list, e.g., when unfocusing the field.
     * @return If a completion list was closed.
     */
    public boolean closeCompletions() {
        boolean shown = !getShownCompletions().isEmpty();
        // An empty list is enough to hide the popups; the stored text and cursor may stay.
        this.completions = List.of();
        return shown;
    }

    /**
     * Navigate the completion list with the keyboard.
     * @param keyCode The key code.
     * @return If the key was consumed, otherwise it should reach the normal navigation.
     */
    public boolean keyPressedCompletion(int keyCode) {
        List<Completion> shown = getShownCompletions();
        if (shown.isEmpty()) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_KP_ENTER -> acceptCompletion(completionIndex);
            // Arrow keys wrap around the list.
            case GLFW.GLFW_KEY_DOWN -> completionIndex = (completionIndex + 1) % shown.size();
            // Adding size before subtracting avoids a negative modulo. Example: size 3 at index 0
            // goes to 2.
            case GLFW.GLFW_KEY_UP -> completionIndex = (completionIndex + shown.size() - 1) % shown.size();
            default -> {
                return false;
            }
        }
        lastInput = Util.getMillis();
        return true;
    }

    /**
     * Accept a completion that was clicked.
     * @param x The x position relative to the text area.
     * @param y The y position relative to the text area.
     * @return If a completion was accepted.
     */
    public boolean mouseClickedCompletion(double x, double y) {
        if (!isInCompletions(x, y)) {
            return false;
        }
        // Rows start one pixel below the box top. Example: y = box top + 10 falls in row 1.
        int row = Mth.clamp(Mth.floor((y - completionsBox[1] - 1.0) / LINE_HEIGHT), 0, COMPLETION_ROWS - 1);
        // Clamped for lists shorter than COMPLETION_ROWS.
        acceptCompletion(Math.min(completionsFirst + row, completions.size() - 1));
        return true;
    }

    /**
     * Scroll the completion list.
     * @param x The x position relative to the text area.
     * @param y The y position relative to the text area.
     * @param amount The scroll offset.
     * @return If the completion list was scrolled.
     */
    public boolean mouseScrolledCompletion(double x, double y, double amount) {
        if (!isInCompletions(x, y)) {
            return false;
        }
        // Each wheel event moves the selection by one entry, clamped rather than wrapped.
        completionIndex = Mth.clamp(completionIndex - (int) Math.signum(amount), 0, completions.size() - 1);
        return true;
    }

    /**
     * @param mouseX The absolute mouse x.
     * @param mouseY The absolute mouse y.
     * @return If the mouse is over the rendered completion or signature box.
     */
    public boolean isOverPopups(double mouseX, double mouseY) {
        double x = mouseX - textX;
        double y = mouseY - textY;
        // The signature hit test includes the one-pixel border drawn around the box.
        return isInCompletions(x, y) || (signatureBox != null
                && x >= signatureBox[0] - 1 && x < signatureBox[0] + signatureBox[2] + 1
                && y >= signatureBox[1] - 1 && y < signatureBox[1] + signatureBox[3] + 1);
    }

    private boolean isInCompletions(double x, double y) {
        return !getShownCompletions().isEmpty() && completionsBox != null
                && x >= completionsBox[0] && x < completionsBox[0] + completionsBox[2]
                && y >= completionsBox[1] && y < completionsBox[1] + completionsBox[3];
    }

    /**
     * Insert the completion text, replacing the partially written token.
     * @param index The index of the completion to accept.
     */
    private void acceptCompletion(int index) {
        Completion completion = completions.get(index);
        completions = List.of();
        String value = text.value();
        int end = text.cursor();
        // Extend the replaced range over the rest of the token after the cursor, so that accepting
        // mid-word replaces the whole word. Type names and operator names use different character
        // rules.
        while (end < value.length() && (completion.operator() == null
                ? ExpressionParser.isTypeNamePart(value.charAt(end))
                : (Character.isLetterOrDigit(value.charAt(end)) || value.charAt(end) == '_'))) {
            end++;
        }
        // An existing opening bracket is reused instead of inserting a second one.
        boolean bracket = end < value.length() && value.charAt(end) == '(';
        String brackets = "";
        if (completion.operator() != null && !bracket) {
            // Operators with more than one input get only "(" so the arguments can be typed.
            // Operators with at most one input are closed at once with "()".
            brackets = completion.operator().getRequiredInputLength() > 1 ? "(" : "()";
        }
        select(completionsStart, end);
        insert(completion.name() + brackets);
        if (completion.operator() != null && bracket) {
            // Move the cursor right after the existing opening bracket.
            text.seekCursor(Whence.RELATIVE, 1);
        }
    }

    /**
     * @param operator An operator.
     * @param method If it is called like a method. Then the first input denotes the instance and is left out.
     * @return The signature of an operator: `(Input, Types): Output`
     */
    public static Component getSignature(IOperator operator, boolean method) {
        IValueType<?>[] inputs = operator.getInputTypes();
        MutableComponent signature = Component.literal("(");
        // Math.min keeps zero-input operators from skipping a nonexistent receiver. Example:
        // inputs {List, Integer} as a method print "(Integer): Output".
        int i = method ? Math.min(1, inputs.length) : 0;
        for (int first = i; i < inputs.length; i++) {
            if (i > first) {
                signature.append(", ");
            }
            signature.append(getTypeName(inputs[i]));
        }
        return signature.append("): ").append(getTypeName(operator.getOutputType()));
    }

    /**
     * The signature of a call including its qualifier, with the argument under the cursor underlined.
     */
    public static Component getCallSignature(ExpressionParser.Call call) {
        IOperator operator = call.operator();
        IValueType<?>[] inputs = operator.getInputTypes();
        int first = call.method() ? Math.min(1, inputs.length) : 0;
        MutableComponent signature = Component.empty();
        if (first > 0) {
            signature.append(getTypeName(inputs[0])).append(".");
        }
        signature.append(call.name()).append("(");
        for (int i = first; i < inputs.length; i++) {
            if (i > first) {
                signature.append(", ");
            }
            MutableComponent input = getTypeName(inputs[i]);
            // call.input() indexes all inputs including the receiver, so it lines up with i.
            signature.append(i == call.input() ? input.withStyle(ChatFormatting.UNDERLINE) : input);
        }
        return signature.append("): ").append(getTypeName(operator.getOutputType()));
    }

    private static MutableComponent getTypeName(IValueType<?> type) {
        return Component.translatable(type.getTranslationKey())
                .withStyle(type.getDisplayColorFormat());
    }

    private int getMaxScroll() {
        return Math.max(0, text.getLineCount() - visibleLines);
    }

    private void scrollToCursor() {
        int line = text.getLineAtCursor();
        if (line < scroll) {
            scroll = line;
        } else if (line >= scroll + visibleLines) {
            scroll = line - visibleLines + 1;
        }
    }

    /**
     * Render the text field.
     * @param guiGraphics The graphics object.
     * @param x The left edge.
     * @param y The top edge.
     * @param width The width.
     * @param height The height.
     * @param colors The color for each character.
     * @param backgrounds The background color for each character.
     * @param mark The start of the range to mark.
     * @param markEnd The end of the range to mark.
     * @param markColor The color of the marked range.
     */
    public void render(GuiGraphics guiGraphics, int x, int y, int width, int height, int[] colors, int[] backgrounds,
                       int mark, int markEnd, int markColor) {
        // At least one line is visible, even for a field shorter than LINE_HEIGHT.
        visibleLines = Math.max(1, height / LINE_HEIGHT);
        // The scroll is clamped again because the height or the text may have changed since the
        // last render.
        scroll = Mth.clamp(scroll, 0, getMaxScroll());
        String value = text.value();
        int[] selection = text.getSelection();
        int[] lines = text.getLines();
        // Bracket highlighting only happens while focused and without a selection.
        int[] brackets = focused && selection == null
                ? ExpressionTextNavigation.getMatchingBrackets(value, text.cursor())
                : null;
        for (int line = 0; line < lines.length / 2; line++) {
            if (line < scroll || line >= scroll + visibleLines) {
                continue;
            }
            int lineY = y + (line - scroll) * LINE_HEIGHT;
            int begin = lines[line * 2];
            int end = lines[line * 2 + 1];
            // Backgrounds per character.
            for (int i = begin; i < end; i++) {
                boolean selected = selection != null && i >= selection[0] && i < selection[1];
                boolean bracket = brackets != null && (i == brackets[0] || i == brackets[1]);
                // Priority is selection, then matching bracket, then the supplied background. A
                // zero background draws nothing.
                int background = selected ? COLOR_SELECTION
                        : bracket ? COLOR_BRACKET
                        : backgrounds[i];
                if (background != 0) {
                    int charX = x + font.width(value.substring(begin, i));
                    guiGraphics.fill(charX, lineY - 1, charX + font.width(value.substring(i, i + 1)),
                            lineY + LINE_HEIGHT - 1, background);
                }
            }
            // The text itself, in maximal runs sharing one color.
            int runStart = begin;
            int runX = x;
            // Iterating up to end inclusive flushes the last run.
            for (int i = begin; i <= end; i++) {
                // colors and backgrounds are indexed by character and must cover every index of
                // the text.
                if (i == end || colors[i] != colors[runStart]) {
                    if (i > runStart) {
                        String run = value.substring(runStart, i);
                        guiGraphics.drawString(font, run, runX, lineY, colors[runStart], false);
                        runX += font.width(run);
                    }
                    runStart = i;
                }
            }
            // The marked range, as an underline under the covered characters.
            int markFrom = Math.max(mark, begin);
            // A mark with markEnd not after mark still underlines one character.
            int markTo = Math.min(Math.max(markEnd, mark + 1), end);
            if (mark >= 0 && markFrom < markTo) {
                int markX = x + font.width(value.substring(begin, markFrom));
                int markWidth = font.width(value.substring(markFrom, markTo));
                // The underline is at least 2 pixels wide, so narrow characters stay marked.
                guiGraphics.fill(markX, lineY + LINE_HEIGHT - 1, markX + Math.max(markWidth, 2), lineY + LINE_HEIGHT, markColor);
            } else if (mark == end && mark >= begin && (end == value.length() || value.charAt(end) == '\n')) {
                int markX = x + font.width(value.substring(begin, end));
                guiGraphics.fill(markX, lineY + LINE_HEIGHT - 1, markX + 4, lineY + LINE_HEIGHT, markColor);
            }
        }
        // Cursor.
        int cursorLine = text.getLineAtCursor();
        // The caret blinks 500 ms on and 500 ms off, counted from the last input, so it is visible
        // right after typing or clicking.
        if (focused && (Util.getMillis() - lastInput) / 500L % 2L == 0L
                && cursorLine >= scroll && cursorLine < scroll + visibleLines) {
            int lineBegin = lines[cursorLine * 2];
            // The cursor is clamped into its line so the substring stays valid.
            int cursor = Mth.clamp(text.cursor(), lineBegin, lines[cursorLine * 2 + 1]);
            int caretX = x + font.width(value.substring(lineBegin, cursor));
            int caretY = y + (cursorLine - scroll) * LINE_HEIGHT;
            guiGraphics.fill(caretX, caretY - 1, caretX + 1, caretY + LINE_HEIGHT - 1, COLOR_CARET);
        }
        // Scrollbar.
        int lineCount = text.getLineCount();
        if (lineCount > visibleLines) {
            // The bar height is proportional to the visible share, at least 4. Example: height 90,
            // 10 visible lines and 40 lines give 22.
            int barHeight = Math.max(4, height * visibleLines / lineCount);
            // getMaxScroll is positive here because lineCount exceeds visibleLines, so there is no
            // division by zero.
            int barY = y + (height - barHeight) * scroll / getMaxScroll();
            guiGraphics.fill(x + width - 2, barY, x + width, barY + barHeight, COLOR_SCROLLBAR);
        }
        // The absolute origin and width are kept for mouse handling and popups between renders.
        this.textX = x;
        this.textY = y;
        this.textWidth = width;
        this.completionsBox = focused && !getShownCompletions().isEmpty() ? placeCompletions(x, y, lines) : null;
        // The call signature is only shown while no completion list is open.
        ExpressionParser.Call call = focused && getShownCompletions().isEmpty() ? getCallAtCursor() : null;
        this.signature = call != null ? getCallSignature(call) : null;
        this.signatureBox = signature != null && cursorLine >= scroll && cursorLine < scroll + visibleLines
                ? placeSignature(x, y, y + (cursorLine - scroll) * LINE_HEIGHT, font.width(signature),
                Minecraft.getInstance().getWindow().getGuiScaledWidth())
                : null;
        // This tells renderPopups that the boxes were computed in this frame.
        this.completionsPlaced = true;
    }

    /**
     * Render a tooltip about an error, next to the error, if the mouse is over its line.
     * @param guiGraphics The graphics object.
     * @param position The first erroneous index.
     * @param end The first index after the erroneous ones.
     * @param message The error message.
     * @param mouseX The mouse x.
     * @param mouseY The mouse y.
     */
    public void renderErrorTooltip(GuiGraphics guiGraphics, int position, int end, Component message, int mouseX, int mouseY) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || !getShownCompletions().isEmpty() || isOverPopups(mouseX, mouseY)) {
            return;
        }
        String value = text.value();
        int[] lines = text.getLines();
        position = Mth.clamp(position, 0, value.length());
        // lastIndexOf returns -1 when no newline precedes the position, which makes lineStart 0.
        int lineStart = value.lastIndexOf('\n', position - 1) + 1;
        int lineEnd = value.indexOf('\n', position);
        if (lineEnd < 0) {
            lineEnd = value.length();
        }
        boolean hovering = false;
        int errorRow = -1;
        for (int line = scroll; line < Math.min(lines.length / 2, scroll + visibleLines); line++) {
            int begin = lines[line * 2];
            int rowY = textY + (line - scroll) * LINE_HEIGHT;
            // Only wrapped rows whose start lies within the logical line containing the error are
            // considered.
            if (begin < lineStart || begin > lineEnd) {
                continue;
            }
            hovering |= mouseX >= textX && mouseX < textX + textWidth
                    && mouseY >= rowY - 1 && mouseY < rowY + LINE_HEIGHT - 1;
            // A position at a row's end belongs to this row only when it is the last row or the
            // next row starts after it. At a soft wrap the position goes to the next row instead.
            if (position >= begin && (position < lines[line * 2 + 1]
                    || position == lines[line * 2 + 1] && (line == lines.length / 2 - 1 || lines[line * 2 + 2] > position))) {
                errorRow = line;
            }
        }
        if (!hovering) {
            return;
        }
        if (errorRow >= 0) {
            int begin = lines[errorRow * 2];
            // At least one character is covered, but never past the row's end.
            int rowEnd = Math.min(Math.max(end, position + 1), lines[errorRow * 2 + 1]);
            // With no character left on the row, a 4-pixel width is assumed, as for the
            // end-of-line mark.
            int width = position < rowEnd ? font.width(value.substring(position, rowEnd)) : 4;
            renderTooltip(guiGraphics, screen, textY + (errorRow - scroll) * LINE_HEIGHT,
                    textX + font.width(value.substring(begin, position)) + width / 2, message, mouseX);
        } else {
            // The error position is on no visible row, so anchor at the hovered row without an arrow.
            renderTooltip(guiGraphics, screen, textY + Math.floorDiv(mouseY + 1 - textY, LINE_HEIGHT) * LINE_HEIGHT,
                    -1, message, mouseX);
        }
    }

    /**
     * Render a tooltip about the expression part at the given position.
     * @param guiGraphics The graphics object.
     * @param start The first index of the part.
     * @param end The first index after the part.
     * @param message The message.
     * @param mouseX The mouse x.
     * @param mouseY The mouse y.
     */
    public void renderPartTooltip(GuiGraphics guiGraphics, int start, int end, Component message, int mouseX, int mouseY) {
        Screen screen = Minecraft.getInstance().screen;
        int index = getCharAtMouse(mouseX, mouseY);
        if (screen == null || index < start || index >= end || !getShownCompletions().isEmpty()
                || isOverPopups(mouseX, mouseY)) {
            return;
        }
        String value = text.value();
        int[] lines = text.getLines();
        // index is not negative here, so this row exists, because it is computed as in
        // getCharAtMouse.
        int line = scroll + Math.floorDiv(mouseY + 1 - textY, LINE_HEIGHT);
        int begin = lines[line * 2];
        int partStart = Math.max(start, begin);
        int partEnd = Math.min(end, lines[line * 2 + 1]);
        // The arrow points at the middle of the part's portion on the hovered row.
        int x = textX + font.width(value.substring(begin, partStart)) + font.width(value.substring(partStart, partEnd)) / 2;
        renderTooltip(guiGraphics, screen, textY + (line - scroll) * LINE_HEIGHT, x, message, mouseX);
    }

    /**
     * @return The character displayed under the mouse position, or -1 if there is none.
     */
    public int getCharAtMouse(int mouseX, int mouseY) {
        int x = mouseX - textX;
        // The +1 matches rows being drawn from lineY - 1.
        int row = Math.floorDiv(mouseY + 1 - textY, LINE_HEIGHT);
        int[] lines = text.getLines();
        if (x < 0 || x >= textWidth || row < 0 || row >= visibleLines || scroll + row >= lines.length / 2) {
            return -1;
        }
        String value = text.value();
        int charRight = 0;
        for (int i = lines[(scroll + row) * 2]; i < lines[(scroll + row) * 2 + 1]; i++) {
            charRight += font.width(value.substring(i, i + 1));
            if (x < charRight) {
                return i;
            }
        }
        // Unlike getIndexAtPoint, a point past the end of the line hits no character.
        return -1;
    }

    /**
     * Render a tooltip box with an arrow anchored at the given x position.
     * @param top The top edge of the anchored line, in absolute coordinates.
     * @param arrowX The absolute x position of the arrow, or negative for no arrow.
     * @param message The message.
     * @param mouseX The mouse x.
     */
    private void renderTooltip(GuiGraphics guiGraphics, Screen screen, int top, int arrowX, Component message, int mouseX) {
        // While a tooltip is shown, the signature box is dropped, so it is neither drawn nor
        // counted by isOverPopups.
        signatureBox = null;
        int bottom = top + LINE_HEIGHT;
        List<FormattedCharSequence> rows = font.split(message, TOOLTIP_WIDTH);
        int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // 10 pixels per row, with 2 fewer for a single row. Example: 1 row is 8, 3 rows are 30.
        int tooltipHeight = rows.size() * 10 - (rows.size() == 1 ? 2 : 0);
        // The tooltip goes below the line if it fits on screen, otherwise above, unless above
        // would leave the top of the screen.
        boolean below = bottom + TOOLTIP_ARROW + TOOLTIP_BORDER + tooltipHeight + TOOLTIP_BORDER <= screenHeight
                || top - TOOLTIP_ARROW - TOOLTIP_BORDER - tooltipHeight - TOOLTIP_BORDER < 0;
        int tooltipY = below ? bottom + TOOLTIP_ARROW + TOOLTIP_BORDER : top - TOOLTIP_ARROW - TOOLTIP_BORDER - tooltipHeight;
        // With an arrow, the box starts 12 pixels left of it; without one, 12 pixels right of the
        // mouse.
        int anchorX = arrowX >= 0 ? arrowX - TOOLTIP_BORDER * 3 : mouseX + TOOLTIP_BORDER * 3;
        screen.setTooltipForNextRenderPass(rows, (screenWidth, ignoredHeight, ignoredX, ignoredY, width, height) -> new Vector2i(
                Math.max(TOOLTIP_BORDER, Math.min(anchorX, screenWidth - width - TOOLTIP_BORDER)), tooltipY), true);
        if (arrowX >= 0) {
            renderTooltipArrow(guiGraphics, arrowX, below ? bottom : top - 1, below);
        }
    }

    private static void renderTooltipArrow(GuiGraphics guiGraphics, int x, int tipY, boolean pointUp) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 400.0F);
        // The triangle widens by one pixel per side each row, from a 1-pixel tip to 7 pixels, with
        // border pixels at both ends.
        for (int i = 0; i < TOOLTIP_ARROW; i++) {
            int y = pointUp ? tipY + i : tipY - i;
            guiGraphics.fill(x - i, y, x + i + 1, y + 1, TOOLTIP_BACKGROUND);
            guiGraphics.fill(x - i, y, x - i + 1, y + 1, TOOLTIP_BORDER_COLOR);
            guiGraphics.fill(x + i, y, x + i + 1, y + 1, TOOLTIP_BORDER_COLOR);
        }
        guiGraphics.pose().popPose();
    }

    /**
     * Place a signature box above the cursor line, clamped to the screen.
     * @param x The absolute x position of the field.
     * @param y The absolute y position of the field.
     * @param lineY The absolute position of the line above which the box should be placed.
     * @param signatureWidth The width of the signature text.
     * @param screenWidth The width of the screen.
     * @return The box, as position and size in coordinates relative to the field.
     */
    static int[] placeSignature(int x, int y, int lineY, int signatureWidth, int screenWidth) {
        // The box is 1 pixel of padding per side wider than the text, but never wider than the
        // screen minus 4.
        int width = Math.min(signatureWidth + 2, screenWidth - 4);
        int height = LINE_HEIGHT + 1;
        // The box is shifted left to keep a 2-pixel right margin.
        int boxX = Math.min(x - 1, screenWidth - 2 - width);
        int boxY = lineY - height - 1;
        // When above is off the top of the field, render it below instead.
        if (boxY < y - 2) {
            boxY = lineY + LINE_HEIGHT + 1;
        }
        return new int[]{
                boxX - x,
                boxY - y,
                width,
                height
        };
    }

    /**
     * Place the completion box below the partially written token, clamped to the screen.
     * @param x The absolute x position of the field.
     * @param y The absolute y position of the field.
     * @param lines The line offsets of the text.
     * @return The box, as position and size in coordinates relative to the field, if the token line is visible.
     */
    @Nullable
    private int[] placeCompletions(int x, int y, int[] lines) {
        String value = text.value();
        int line = 0;
        // A start equal to the next line's begin belongs to that next line.
        while (line < lines.length / 2 - 1 && completionsStart >= lines[line * 2 + 2]) {
            line++;
        }
        if (line < scroll || line >= scroll + visibleLines) {
            return null;
        }
        int lineBegin = lines[line * 2];
        int lineY = y + (line - scroll) * LINE_HEIGHT;
        int nameX = x + font.width(value.substring(lineBegin, Mth.clamp(completionsStart, lineBegin, lines[line * 2 + 1])));
        int rows = Math.min(COMPLETION_ROWS, completions.size());
        // Keep the selected entry near the middle of the visible rows, within the list's bounds.
        // Example: with 20 entries and 6 rows, index 10 shows from 7, index 1 from 0, and index 19
        // from 14.
        completionsFirst = Mth.clamp(completionIndex - rows / 2, 0, completions.size() - rows);
        // Wide enough for the names and details.
        int width = 0;
        for (Completion completion : completions) {
            // The name and detail are 6 pixels apart.
            width = Math.max(width, font.width(completion.name()) + 6 + font.width(completion.detail()));
        }
        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // The width adds 2 pixels of padding per side.
        width = Math.min(width + 4, screenWidth - 4);
        // The height adds 1 pixel of padding above and below.
        int height = rows * LINE_HEIGHT + 2;
        int boxX = Math.max(2, Math.min(nameX - 2, screenWidth - 2 - width));
        int boxY = lineY + LINE_HEIGHT;
        // The box flips above the line when it would overflow the screen bottom.
        if (boxY + height > screenHeight - 2) {
            boxY = lineY - 2 - height;
        }
        return new int[]{
                boxX - x,
                boxY - y,
                width,
                height
        };
    }

    /**
     * Render the popup boxes on a raised layer.
     * @param guiGraphics The graphics object.
     */
    public void renderPopups(GuiGraphics guiGraphics) {
        // Without a render of the field since the last call, the boxes are outdated.
        if (!completionsPlaced) {
            completionsBox = null;
            signatureBox = null;
        }
        // Each render is consumed once; a second popup pass without a new render drops the boxes.
        completionsPlaced = false;
        if (signatureBox != null) {
            renderSignature(guiGraphics);
        }
        if (completionsBox == null || getShownCompletions().isEmpty()) {
            return;
        }
        int boxX = textX + completionsBox[0];
        int boxY = textY + completionsBox[1];
        int width = completionsBox[2];
        int height = completionsBox[3];
        int rows = Math.min(COMPLETION_ROWS, completions.size());
        // Render in front of other elements.
        guiGraphics.pose().pushPose();
        // The box is raised on the z axis so later drawing in the screen does not cover it.
        guiGraphics.pose().translate(0, 0, 300.0F);
        guiGraphics.fill(boxX - 1, boxY - 1, boxX + width + 1,
                boxY + height + 1, COLOR_POPUP_BORDER);
        guiGraphics.fill(boxX, boxY, boxX + width, boxY + height, COLOR_POPUP);
        for (int row = 0; row < rows; row++) {
            int index = completionsFirst + row;
            Completion completion = completions.get(index);
            int rowY = boxY + 1 + row * LINE_HEIGHT;
            if (index == completionIndex) {
                guiGraphics.fill(boxX, rowY, boxX + width, rowY + LINE_HEIGHT, COLOR_POPUP_SELECTED);
            }
            String name = font.plainSubstrByWidth(completion.name(), width - 4);
            guiGraphics.drawString(font, name, boxX + 2, rowY + 1, COLOR_CARET, false);
            int detailX = boxX + 2 + font.width(name) + 6;
            int detailWidth = boxX + width - 2 - detailX;
            FormattedText detail = completion.detail();
            if (font.width(detail) > detailWidth) {
                detail = FormattedText.composite(
                        font.substrByWidth(detail, Math.max(0, detailWidth - font.width(ExpressionPanelRendering.ELLIPSIS))),
                        FormattedText.of(ExpressionPanelRendering.ELLIPSIS));
            }
            // The detail is skipped entirely when there is no room for more than the ellipsis.
            if (detailWidth > font.width(ExpressionPanelRendering.ELLIPSIS)) {
                guiGraphics.drawString(font, Language.getInstance().getVisualOrder(detail), detailX, rowY + 1, COLOR_DETAIL, false);
            }
        }
        if (completions.size() > rows) {
            int barHeight = Math.max(3, (height - 2) * rows / completions.size());
            // The divisor is positive because this branch requires more entries than rows.
            int barY = boxY + 1 + (height - 2 - barHeight) * completionsFirst
                    / (completions.size() - rows);
            guiGraphics.fill(boxX + width - 1, barY, boxX + width, barY + barHeight, COLOR_SCROLLBAR);
        }
        guiGraphics.pose().popPose();
    }

    private void renderSignature(GuiGraphics guiGraphics) {
        int boxX = textX + signatureBox[0];
        int boxY = textY + signatureBox[1];
        int width = signatureBox[2];
        FormattedText shown = signature;
        if (font.width(shown) > width - 2) {
            shown = FormattedText.composite(
                    font.substrByWidth(shown, Math.max(0, width - 2 - font.width(ExpressionPanelRendering.ELLIPSIS))),
                    FormattedText.of(ExpressionPanelRendering.ELLIPSIS));
        }
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 300.0F);
        int height = signatureBox[3];
        guiGraphics.fill(boxX - 1, boxY - 1, boxX + width + 1,
                boxY + height + 1, COLOR_POPUP_BORDER);
        guiGraphics.fill(boxX, boxY, boxX + width, boxY + height, COLOR_POPUP);
        guiGraphics.drawString(font, Language.getInstance().getVisualOrder(shown),
                boxX + 1, boxY + 1, COLOR_CARET, false);
        guiGraphics.pose().popPose();
    }

    /**
     * An entry of the completion list.
     * @param name The name as it is inserted into the text.
     * @param detail The signature or type shown next to the name.
     * @param operator The operator, for operators. Null for types.
     */
    private record Completion(String name, Component detail, @Nullable IOperator operator) {
    }

    private static class TextModel extends MultilineTextField {

        public TextModel(Font font, int width) {
            super(font, width);
        }

        /**
         * @return The begin and end index of every visible line.
         */
        public int[] getLines() {
            // Two entries per visual line, {begin0, end0, begin1, end1, ...}. Ends exclude the
            // newline.
            int[] lines = new int[getLineCount() * 2];
            int line = 0;
            for (StringView view : iterateLines()) {
                lines[line * 2] = view.beginIndex();
                lines[line * 2 + 1] = view.endIndex();
                line++;
            }
            return lines;
        }

        /**
         * @return The begin and end index of the selected range, or null if there is none.
         */
        @Nullable
        public int[] getSelection() {
            if (!hasSelection()) {
                return null;
            }
            StringView selected = getSelected();
            return new int[]{selected.beginIndex(), selected.endIndex()};
        }
    }
}
