// Stand-in for the game (Minecraft 1.21): baked quad, written from the mod's callers.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
