// Stand-in for the host's MeshData, written for this project.
package com.mojang.blaze3d.vertex;

/** A built mesh; the stand-in keeps only its vertex count. */
public record MeshData(int vertexCount) {}
