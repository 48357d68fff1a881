// Stand-in for the host's ByteBufferBuilder, written for this project.
package com.mojang.blaze3d.vertex;

/** Vertex memory; the stand-in keeps none. */
public class ByteBufferBuilder implements AutoCloseable {
    /**
     * Capacity is ignored here.
     */
    public ByteBufferBuilder(int capacity) {}

    @Override
    public void close() {}
}
