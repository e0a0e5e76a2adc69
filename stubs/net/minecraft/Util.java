// Stand-in for the game (Minecraft 1.21): small utility, written from the mod's callers.
package net.minecraft;

public class Util {
    /** Added to getMillis, so a program can advance time. */
    public static long timeOffset = 0;

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L + timeOffset;
    }
}
