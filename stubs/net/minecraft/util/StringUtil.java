// Stand-in for the game (Minecraft 1.21): small utility, written from the mod's callers.
package net.minecraft.util;

public class StringUtil {
    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00A7' && c >= ' ' && c != 127;
    }
}
