// Stand-in for the game (Minecraft 1.21): player with an inventory, written from the mod's callers.
package net.minecraft.world.entity.player;

public class Player {
    public final Inventory inventory = new Inventory(this);

    public Inventory getInventory() {
        return inventory;
    }
}
