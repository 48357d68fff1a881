// Stand-in for the host's Frustum, written for this project.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;

/** The camera's view volume; boxes are tested relative to the camera position given to prepare. */
public class Frustum {
    private final FrustumIntersection planes;
    private double cameraX, cameraY, cameraZ;

    public Frustum(Matrix4f view, Matrix4f projection) {
        planes = new FrustumIntersection(new Matrix4f(projection).mul(view));
    }

    public void prepare(double x, double y, double z) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    public boolean isVisible(AABB bounds) {
        return planes.testAab((float) (bounds.minX - cameraX), (float) (bounds.minY - cameraY), (float) (bounds.minZ - cameraZ),
            (float) (bounds.maxX - cameraX), (float) (bounds.maxY - cameraY), (float) (bounds.maxZ - cameraZ));
    }
}
