// Stand-in for the game (Minecraft 1.21): small utility, written from the mod's callers.
package net.minecraft.util;

/** A line of text ready to draw; here it just holds the string. */
public class FormattedCharSequence {
    private final String text;

    public FormattedCharSequence(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FormattedCharSequence s && s.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
