// Stand-in for the host's BufferBuilder, written for this project.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Keeps the vertices added, each coloured by the setColor after it; build() gives null when there are none. */
public class BufferBuilder implements VertexConsumer {
    private final List<MeshData.Vertex> vertices = new ArrayList<>();

    /**
     * Storage, mode and format are ignored, unlike in the real class.
     */
    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {}

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new MeshData.Vertex(x, y, z, 255, 255, 255, 255));
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        MeshData.Vertex last = vertices.removeLast();
        vertices.add(new MeshData.Vertex(last.x(), last.y(), last.z(), red, green, blue, alpha));
        return this;
    }

    public MeshData build() { return vertices.isEmpty() ? null : new MeshData(List.copyOf(vertices)); }
}
