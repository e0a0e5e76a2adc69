// Small replacement for the base library cyclopscore, written from the mod's callers.
package org.dradelix.cyclopscore.helper;

import java.util.ArrayList;
import java.util.List;

public class StringHelpers {
    /**
     * Word-wraps the text to lines of at most maxLength characters (a longer word is cut), each
     * prefixed with prefix. The prefix does not count towards the length.
     */
    public static List<String> splitLines(String text, int maxLength, String prefix) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ", -1)) {
            while (word.length() > maxLength) {
                if (!line.isEmpty()) {
                    lines.add(prefix + line);
                    line.setLength(0);
                }
                lines.add(prefix + word.substring(0, maxLength));
                word = word.substring(maxLength);
            }
            if (line.isEmpty()) {
                line.append(word);
            } else if (line.length() + 1 + word.length() <= maxLength) {
                line.append(' ').append(word);
            } else {
                lines.add(prefix + line);
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty() || lines.isEmpty()) {
            lines.add(prefix + line);
        }
        return lines;
    }
}
