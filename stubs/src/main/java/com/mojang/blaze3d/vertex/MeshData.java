// Stand-in for the host's MeshData, written for this project.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A built mesh: its vertices, each a position and a colour. */
public record MeshData(List<Vertex> vertices) {
    /**
     * Real meshes hold raw buffers.
     */
    public record Vertex(float x, float y, float z, int red, int green, int blue, int alpha) {}

    public int vertexCount() { return vertices.size(); }
}
