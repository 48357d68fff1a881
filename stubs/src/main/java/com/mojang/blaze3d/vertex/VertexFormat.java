// Stand-in for the host's VertexFormat, written for this project.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
    public enum Mode { QUADS }
}
