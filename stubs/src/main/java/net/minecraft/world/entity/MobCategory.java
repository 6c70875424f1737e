// Stand-in for Minecraft's spawn categories.
package net.minecraft.world.entity;
public enum MobCategory { MISC }
