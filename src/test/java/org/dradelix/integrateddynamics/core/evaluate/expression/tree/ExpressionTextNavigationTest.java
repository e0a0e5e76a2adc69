/*
 * Tests the caret helpers of the expression text editor. They cover bracket matching around the
 * cursor, key targets for word and line jumps or deletions under GLFW keys and modifier flags, and
 * word and line bounds. Line bounds from getLine are passed into getKeyTarget, so the two are used
 * together.
 */
package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ExpressionTextNavigationTest {

    /**
     * Computes the cursor's line first, so each case only needs the text, cursor, key and flags.
     */
    private static ExpressionTextNavigation.KeyTarget key(String text, int cursor, int keyCode, boolean osx,
                                                          boolean control, boolean alt) {
        int[] line = ExpressionTextNavigation.getLine(text, cursor);
        return ExpressionTextNavigation.getKeyTarget(text, cursor, line[0], line[1], keyCode, osx, control, alt);
    }

    @Test
    void bracketsMatchAroundTheCursor() {
        String text = "f(a, (b))";
        // In "f(a, (b))", the '(' at 1 pairs with the ')' at 8. At cursor 9, past the end, the ')'
        // before it is used, and its own index comes first.
        assertArrayEquals(new int[]{1, 8}, ExpressionTextNavigation.getMatchingBrackets(text, 1));
        assertArrayEquals(new int[]{8, 1}, ExpressionTextNavigation.getMatchingBrackets(text, 9));
        assertArrayEquals(new int[]{5, 7}, ExpressionTextNavigation.getMatchingBrackets(text, 5));
        // Cursor 3 is at a comma, with no bracket to match.
        assertNull(ExpressionTextNavigation.getMatchingBrackets(text, 3));
        // Brackets in strings do not count
        assertArrayEquals(new int[]{0, 7}, ExpressionTextNavigation.getMatchingBrackets("(\"(\\\")\")", 0));
        // An unclosed bracket gives null.
        assertNull(ExpressionTextNavigation.getMatchingBrackets("(1", 0));
    }

    @Test
    void keysJumpAndDeleteByWordAndLine() {
        // Index 4 is the newline; the second line runs from 5 to 17, with indentation at 5..6 and
        // "foo" starting at 7.
        String text = "x =>\n  foo.bar(1)";
        // Control+left from the end of "bar" stops at its start, 11.
        assertEquals(new ExpressionTextNavigation.KeyTarget(11, false), key(text, 14, GLFW.GLFW_KEY_LEFT, false, true, false));
        // With the macOS flag, alt+left from 11 stops at 10, before the dot, so the dot is a stop
        // of its own.
        assertEquals(new ExpressionTextNavigation.KeyTarget(10, false), key(text, 11, GLFW.GLFW_KEY_LEFT, true, false, true));
        // From '=' at 2, control+right passes "=>", the newline and the indentation to land on
        // "foo" at 7.
        assertEquals(new ExpressionTextNavigation.KeyTarget(7, false), key(text, 2, GLFW.GLFW_KEY_RIGHT, false, true, false));
        // The true flag marks a deletion; control+backspace at 10 removes "foo" back to 7.
        assertEquals(new ExpressionTextNavigation.KeyTarget(7, true), key(text, 10, GLFW.GLFW_KEY_BACKSPACE, false, true, false));
        // With the macOS flag, control+left goes to the line start at 5 instead of a word.
        assertEquals(new ExpressionTextNavigation.KeyTarget(5, false), key(text, 9, GLFW.GLFW_KEY_LEFT, true, true, false));
        // With the macOS flag, control+delete removes to the line end at 17.
        assertEquals(new ExpressionTextNavigation.KeyTarget(17, true), key(text, 9, GLFW.GLFW_KEY_DELETE, true, true, false));
        // A plain arrow key gives no target.
        assertNull(key(text, 9, GLFW.GLFW_KEY_LEFT, false, false, false));
        // Home goes to the indentation, and from there to the line begin
        assertEquals(new ExpressionTextNavigation.KeyTarget(7, false), key(text, 12, GLFW.GLFW_KEY_HOME, false, false, false));
        assertEquals(new ExpressionTextNavigation.KeyTarget(5, false), key(text, 7, GLFW.GLFW_KEY_HOME, false, false, false));
        // End stops at 4, before the newline, not after it.
        assertEquals(new ExpressionTextNavigation.KeyTarget(4, false), key(text, 1, GLFW.GLFW_KEY_END, false, false, false));

        assertArrayEquals(new int[]{7, 10}, ExpressionTextNavigation.getWordAt(text, 8));
        // Cursor 3 inside "=>" selects 2..4, so operator characters form a word.
        assertArrayEquals(new int[]{2, 4}, ExpressionTextNavigation.getWordAt(text, 3));
        assertArrayEquals(new int[]{5, 17}, ExpressionTextNavigation.getLine(text, 17));
    }
}
