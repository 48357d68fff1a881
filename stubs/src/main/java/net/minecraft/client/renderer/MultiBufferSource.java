// Stand-in for the host's MultiBufferSource, written for this project.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Buffers that count each vertex against its render type. */
    static MultiBufferSource counting() {
        return type -> new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                type.record(1);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        };
    }
}
