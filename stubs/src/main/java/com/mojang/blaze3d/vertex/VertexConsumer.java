// Stand-in for the host's VertexConsumer, written for this project.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        var point = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(point.x, point.y, point.z);
    }
}
