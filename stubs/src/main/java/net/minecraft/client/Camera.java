// Stand-in for the host's Camera, written for this project.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public record Camera(Vec3 getPosition) {}
