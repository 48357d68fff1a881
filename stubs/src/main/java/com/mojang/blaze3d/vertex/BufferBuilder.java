// Stand-in for the host's BufferBuilder, written for this project.
package com.mojang.blaze3d.vertex;

/** Counts the vertices added; build() gives null when there are none. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {}

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

    public MeshData build() { return vertices == 0 ? null : new MeshData(vertices); }
}
