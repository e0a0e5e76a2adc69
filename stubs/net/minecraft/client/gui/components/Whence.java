// Stand-in for the game (Minecraft 1.21): GUI widget, written from the mod's callers.
package net.minecraft.client.gui.components;

public enum Whence {
    ABSOLUTE, RELATIVE, END
}
