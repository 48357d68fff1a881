// Stand-in for the host's Frustum, written for this project.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The stand-in camera sees everything. */
public class Frustum {
    public boolean isVisible(AABB bounds) { return true; }
}
