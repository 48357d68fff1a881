// Stand-in for the host's OverlayTexture, written for this project.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 655360;

    private OverlayTexture() {}
}
