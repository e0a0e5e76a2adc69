package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

/**
 * Positions in expression text for the text editor: words, lines, key navigation and brackets.
 * <p>
 * A word is a run of letters, digits and underscores, a run of other symbols, or a run of
 * whitespace.
 */
public final class ExpressionTextNavigation {

    private static final int WHITESPACE = 0;
    private static final int NAME = 1;
    private static final int SYMBOL = 2;

    private ExpressionTextNavigation() {
    }

    /**
     * @param text  A text.
     * @param index A character index.
     * @return The begin and end of the word holding the character. A line break or a bracket is a
     * word of its own, and an index past the end gives an empty range there.
     */
    public static int[] getWordAt(String text, int index) {
        if (index < 0 || index >= text.length()) {
            int clamped = Math.max(0, Math.min(index, text.length()));
            return new int[]{clamped, clamped};
        }
        char character = text.charAt(index);
        if (character == '\n' || isBracket(character)) {
            return new int[]{index, index + 1};
        }
        int type = getType(character);
        int begin = index;
        while (begin > 0 && isSameWord(text.charAt(begin - 1), type)) {
            begin--;
        }
        int end = index + 1;
        while (end < text.length() && isSameWord(text.charAt(end), type)) {
            end++;
        }
        return new int[]{begin, end};
    }

    /**
     * @param text   A text.
     * @param cursor A cursor position.
     * @return The begin and end of the line holding the cursor, without its line break.
     */
    public static int[] getLine(String text, int cursor) {
        int begin = text.lastIndexOf('\n', cursor - 1) + 1;
        int end = text.indexOf('\n', cursor);
        return new int[]{begin, end < 0 ? text.length() : end};
    }

    /**
     * Find where a key press moves the cursor, or what it deletes: word jumps and word deletion
     * with control (alt on macOS), line jumps and deletion to the line edge with command on
     * macOS, and home and end within the line, where home goes to the line's first non-whitespace
     * character, and from there to the line's begin.
     * @param text      The text.
     * @param cursor    The cursor position.
     * @param lineBegin The begin of the cursor's line.
     * @param lineEnd   The end of the cursor's line, without its line break.
     * @param keyCode   The GLFW key code.
     * @param osx       If the keys are those of macOS.
     * @param control   If control (command on macOS) is held.
     * @param alt       If alt is held.
     * @return The target, or null if the key is not handled here.
     */
    @Nullable
    public static KeyTarget getKeyTarget(String text, int cursor, int lineBegin, int lineEnd, int keyCode,
                                         boolean osx, boolean control, boolean alt) {
        boolean word = osx ? alt : control;
        boolean line = osx && control;
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> line ? new KeyTarget(lineBegin, false)
                    : word ? new KeyTarget(getPreviousWord(text, cursor), false) : null;
            case GLFW.GLFW_KEY_RIGHT -> line ? new KeyTarget(lineEnd, false)
                    : word ? new KeyTarget(getNextWord(text, cursor), false) : null;
            case GLFW.GLFW_KEY_BACKSPACE -> line ? new KeyTarget(lineBegin, true)
                    : word ? new KeyTarget(getPreviousWord(text, cursor), true) : null;
            case GLFW.GLFW_KEY_DELETE -> line ? new KeyTarget(lineEnd, true)
                    : word ? new KeyTarget(getNextWord(text, cursor), true) : null;
            case GLFW.GLFW_KEY_HOME -> control ? null : new KeyTarget(getHome(text, cursor, lineBegin, lineEnd), false);
            case GLFW.GLFW_KEY_END -> control ? null : new KeyTarget(lineEnd, false);
            default -> null;
        };
    }

    /**
     * @param text   A text.
     * @param cursor A cursor position.
     * @return The indices of the bracket next to the cursor, the one after it first, and of its
     * matching bracket, or null if there is no such pair. Brackets in strings are skipped.
     */
    @Nullable
    public static int[] getMatchingBrackets(String text, int cursor) {
        boolean[] quoted = getQuoted(text);
        for (int index : new int[]{cursor, cursor - 1}) {
            if (index >= 0 && index < text.length() && isBracket(text.charAt(index)) && !quoted[index]) {
                int match = getMatchingBracket(text, quoted, index);
                return match >= 0 ? new int[]{index, match} : null;
            }
        }
        return null;
    }

    private static int getMatchingBracket(String text, boolean[] quoted, int index) {
        int step = text.charAt(index) == '(' ? 1 : -1;
        int depth = 0;
        for (int i = index; i >= 0 && i < text.length(); i += step) {
            if (quoted[i] || !isBracket(text.charAt(i))) {
                continue;
            }
            depth += text.charAt(i) == '(' ? step : -step;
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return For each character, if it is part of a string literal.
     */
    private static boolean[] getQuoted(String text) {
        boolean[] quoted = new boolean[text.length()];
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (inString && character == '\\' && i + 1 < text.length()) {
                quoted[i] = true;
                quoted[++i] = true;
                continue;
            }
            if (character == '"') {
                inString = !inString;
                quoted[i] = true;
            } else {
                quoted[i] = inString;
            }
        }
        return quoted;
    }

    private static int getPreviousWord(String text, int cursor) {
        int i = cursor;
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        if (i > 0 && isBracket(text.charAt(i - 1))) {
            return i - 1;
        } else if (i > 0) {
            int type = getType(text.charAt(i - 1));
            while (i > 0 && isSameWord(text.charAt(i - 1), type)) {
                i--;
            }
        }
        return i;
    }

    private static int getNextWord(String text, int cursor) {
        int i = cursor;
        if (i < text.length() && isBracket(text.charAt(i))) {
            i++;
        } else if (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
            int type = getType(text.charAt(i));
            while (i < text.length() && isSameWord(text.charAt(i), type)) {
                i++;
            }
        }
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int getHome(String text, int cursor, int lineBegin, int lineEnd) {
        int indented = lineBegin;
        while (indented < lineEnd && Character.isWhitespace(text.charAt(indented))) {
            indented++;
        }
        return cursor == indented ? lineBegin : indented;
    }

    private static boolean isSameWord(char character, int type) {
        return character != '\n' && !isBracket(character) && getType(character) == type;
    }

    private static int getType(char character) {
        if (Character.isWhitespace(character)) {
            return WHITESPACE;
        }
        return ExpressionParser.isNamePart(character) ? NAME : SYMBOL;
    }

    private static boolean isBracket(char character) {
        return character == '(' || character == ')';
    }

    /**
     * Where a key press moves the cursor to.
     * @param position The new cursor position, or the other end of the range to delete.
     * @param delete   If the range between the cursor and the position is deleted.
     */
    public record KeyTarget(int position, boolean delete) {
    }
}
