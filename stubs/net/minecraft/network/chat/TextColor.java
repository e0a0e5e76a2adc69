// Stand-in for the game (Minecraft 1.21): text components, written from the mod's callers.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public record TextColor(int value, @Nullable String name) {

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** The formatting name, such as "red", or "#RRGGBB" for other colors. */
    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
