// Stand-in for the host's GameType, written for this project.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, SPECTATOR }
