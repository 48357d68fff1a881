// Stand-in for the host's DefaultVertexFormat, written for this project.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * Only a name, no elements.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");

    private DefaultVertexFormat() {}
}
