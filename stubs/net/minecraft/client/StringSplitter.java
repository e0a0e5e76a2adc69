// Stand-in for the game (Minecraft 1.21): word wrapping for the fixed-width font, written from the mod's callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        String value = text.getString();
        List<FormattedText> lines = new ArrayList<>();
        if (value.isEmpty()) {
            return lines;
        }
        List<int[]> ranges = wrap(font, value, maxWidth);
        for (int[] range : ranges) {
            lines.add(FormattedText.of(value.substring(range[0], range[1])));
        }
        return lines;
    }

    /**
     * Line ranges {begin, end} of the text, split at '\n' (excluded) and wrapped at spaces so that
     * each line fits maxWidth. The space at a wrap is dropped. A word wider than maxWidth is cut.
     * Every paragraph, even an empty one, gives at least one line.
     */
    public static List<int[]> wrap(Font font, String text, int maxWidth) {
        List<int[]> lines = new ArrayList<>();
        int paragraphBegin = 0;
        while (true) {
            int newline = text.indexOf('\n', paragraphBegin);
            int paragraphEnd = newline < 0 ? text.length() : newline;
            wrapParagraph(font, text, paragraphBegin, paragraphEnd, maxWidth, lines);
            if (newline < 0) {
                return lines;
            }
            paragraphBegin = newline + 1;
        }
    }

    private static void wrapParagraph(Font font, String text, int begin, int end, int maxWidth, List<int[]> lines) {
        int lineBegin = begin;
        while (true) {
            int width = 0;
            int lastSpace = -1;
            int i = lineBegin;
            for (; i < end; i++) {
                char c = text.charAt(i);
                int w = font.width(String.valueOf(c));
                if (c == ' ') {
                    lastSpace = i;
                }
                if (width + w > maxWidth && c != ' ') {
                    break;
                }
                width += w;
            }
            if (i >= end) {
                lines.add(new int[]{lineBegin, end});
                return;
            }
            if (lastSpace > lineBegin) {
                lines.add(new int[]{lineBegin, lastSpace});
                lineBegin = lastSpace + 1;
            } else {
                int cut = Math.max(i, lineBegin + 1);
                lines.add(new int[]{lineBegin, cut});
                lineBegin = cut;
            }
        }
    }
}
