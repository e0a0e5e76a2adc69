// Stand-in for the game (Minecraft 1.21): living entity, a type in the mod's signatures only.
package net.minecraft.world.entity;

public class LivingEntity {
}
