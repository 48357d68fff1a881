// Stand-in for the host's MobCategory, written for this project.
package net.minecraft.world.entity;

public enum MobCategory { MISC }
