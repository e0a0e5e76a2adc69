// Stand-in for the game (Minecraft 1.21): namespaced id, written from the mod's callers.
package net.minecraft.resources;

public class ResourceLocationException extends IllegalArgumentException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
