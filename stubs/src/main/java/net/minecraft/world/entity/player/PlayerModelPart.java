// Stand-in for the host's PlayerModelPart, written for this project.
package net.minecraft.world.entity.player;

public enum PlayerModelPart { LEFT_SLEEVE, RIGHT_SLEEVE }
