// Stand-in for the game (Minecraft 1.21): text components, written from the mod's callers.
package net.minecraft.network.chat;

import java.util.List;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return new Plain(text);
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        // Joins the text now; the game keeps the parts, so later changes show.
        StringBuilder sb = new StringBuilder();
        for (FormattedText part : parts) {
            sb.append(part.getString());
        }
        return of(sb.toString());
    }

    record Plain(String text) implements FormattedText {
        @Override
        public String getString() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
