// Stand-in for the host's ModelPart, written for this project.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** One posed box; rendering it adds its 24 vertices. */
public class ModelPart {
    public float x, y, z, xRot, yRot, zRot;

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void copyFrom(ModelPart other) {
        setPos(other.x, other.y, other.z);
        setRotation(other.xRot, other.yRot, other.zRot);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        for (int vertex = 0; vertex < 24; vertex++) buffer.addVertex(pose.last().pose(), x, y, z);
    }
}
