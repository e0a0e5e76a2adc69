// Stand-in for the game (Minecraft 1.21): multi-line text editing model, written from the mod's callers.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/** Text, a cursor, a selection and the display lines wrapped to the width. */
public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;

    /** A range of the value; the end is exclusive. */
    public record StringView(int beginIndex, int endIndex) {
    }

    private final Font font;
    private final int width;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    /**
     * Stays a no-op: this stub has no setValueListener, which the game's class has, so text
     * changes reach only the cursor listener.
     */
    private Consumer<String> valueListener = value -> {};
    private Runnable cursorListener = () -> {};

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        reflowDisplayLines();
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        this.characterLimit = limit;
    }

    public void setCursorListener(Runnable listener) {
        this.cursorListener = listener;
    }

    public String value() {
        return value;
    }

    /** Replaces the whole text and puts the cursor at its end. */
    public void setValue(String value) {
        this.value = truncate(value, characterLimit);
        this.cursor = this.value.length();
        this.selectCursor = this.cursor;
        onValueChange();
    }

    private static String truncate(String s, int limit) {
        return s.length() > limit ? s.substring(0, Math.max(0, limit)) : s;
    }

    /** Replaces the selection (or inserts at the cursor), respecting the character limit. */
    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) {
            return;
        }
        text = filter(text);
        StringView selected = getSelected();
        int room = characterLimit - (value.length() - (selected.endIndex() - selected.beginIndex()));
        text = truncate(text, room);
        value = value.substring(0, selected.beginIndex()) + text + value.substring(selected.endIndex());
        cursor = selected.beginIndex() + text.length();
        selectCursor = cursor;
        onValueChange();
    }

    private static String filter(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\n' || c != '\u00A7' && c >= ' ' && c != 127) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Deletes the selection, or offset characters after (positive) or before (negative) the cursor. */
    public void deleteText(int offset) {
        if (!hasSelection()) {
            selectCursor = Mth.clamp(cursor + offset, 0, value.length());
        }
        insertText("");
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public String getSelectedText() {
        StringView s = getSelected();
        return value.substring(s.beginIndex(), s.endIndex());
    }

    public void seekCursor(Whence whence, int position) {
        switch (whence) {
            case ABSOLUTE -> cursor = position;
            case RELATIVE -> cursor += position;
            case END -> cursor = value.length() + position;
        }
        cursor = Mth.clamp(cursor, 0, value.length());
        cursorListener.run();
        if (!selecting) {
            selectCursor = cursor;
        }
    }

    /** Moves the cursor by lines, keeping its horizontal pixel position. */
    public void seekCursorLine(int offset) {
        if (offset == 0) {
            return;
        }
        int line = Math.max(0, getLineAtCursor());
        StringView current = displayLines.get(line);
        int x = font.width(value.substring(current.beginIndex(), Math.min(cursor, current.endIndex())));
        StringView target = displayLines.get(Mth.clamp(line + offset, 0, displayLines.size() - 1));
        String text = value.substring(target.beginIndex(), target.endIndex());
        seekCursor(Whence.ABSOLUTE, target.beginIndex() + font.plainSubstrByWidth(text, x).length());
    }

    public boolean keyPressed(int keyCode) {
        selecting = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            insertText("");
            return true;
        }
        boolean ctrl = Screen.hasControlDown();
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (ctrl && !hasSelection()) {
                    deleteText(previousWord() - cursor);
                } else {
                    deleteText(-1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (ctrl && !hasSelection()) {
                    deleteText(nextWord() - cursor);
                } else {
                    deleteText(1);
                }
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (ctrl) {
                    seekCursor(Whence.ABSOLUTE, nextWord());
                } else {
                    seekCursor(Whence.RELATIVE, 1);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (ctrl) {
                    seekCursor(Whence.ABSOLUTE, previousWord());
                } else {
                    seekCursor(Whence.RELATIVE, -1);
                }
            }
            case GLFW.GLFW_KEY_DOWN -> {
                if (!ctrl) {
                    seekCursorLine(1);
                }
            }
            case GLFW.GLFW_KEY_UP -> {
                if (!ctrl) {
                    seekCursorLine(-1);
                }
            }
            case GLFW.GLFW_KEY_PAGE_UP -> seekCursor(Whence.ABSOLUTE, 0);
            case GLFW.GLFW_KEY_PAGE_DOWN -> seekCursor(Whence.END, 0);
            case GLFW.GLFW_KEY_HOME -> {
                if (ctrl) {
                    seekCursor(Whence.ABSOLUTE, 0);
                } else {
                    seekCursor(Whence.ABSOLUTE, getCursorLineView().beginIndex());
                }
            }
            case GLFW.GLFW_KEY_END -> {
                if (ctrl) {
                    seekCursor(Whence.END, 0);
                } else {
                    seekCursor(Whence.ABSOLUTE, getCursorLineView().endIndex());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private int previousWord() {
        int i = cursor;
        while (i > 0 && Character.isWhitespace(value.charAt(i - 1))) {
            i--;
        }
        while (i > 0 && !Character.isWhitespace(value.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    private int nextWord() {
        int i = cursor;
        while (i < value.length() && !Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        return i;
    }

    public Iterable<StringView> iterateLines() {
        return displayLines;
    }

    public int getLineCount() {
        return displayLines.size();
    }

    /** The display line holding the cursor; at a wrap boundary, the earlier line. */
    public int getLineAtCursor() {
        for (int i = 0; i < displayLines.size(); i++) {
            StringView view = displayLines.get(i);
            if (cursor >= view.beginIndex() && cursor <= view.endIndex()) {
                return i;
            }
        }
        return -1;
    }

    public StringView getLineView(int line) {
        return displayLines.get(Mth.clamp(line, 0, displayLines.size() - 1));
    }

    public StringView getCursorLineView() {
        return getLineView(Math.max(0, getLineAtCursor()));
    }

    private void reflowDisplayLines() {
        displayLines.clear();
        for (int[] range : StringSplitter.wrap(font, value, width)) {
            displayLines.add(new StringView(range[0], range[1]));
        }
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }
}
