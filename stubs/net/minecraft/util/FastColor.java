// Stand-in for the game (Minecraft 1.21): small utility, written from the mod's callers.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int red(int color) {
            return color >> 16 & 0xFF;
        }

        public static int green(int color) {
            return color >> 8 & 0xFF;
        }

        public static int blue(int color) {
            return color & 0xFF;
        }

        /** Opaque color. */
        public static int color(int red, int green, int blue) {
            return color(255, red, green, blue);
        }

        public static int color(int alpha, int red, int green, int blue) {
            // Masks channels; the game's does not, so out-of-range values spill over.
            return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        }
    }
}
