// Stand-in for the game (Minecraft 1.21): the client's level, a type in the mod's signatures only.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
