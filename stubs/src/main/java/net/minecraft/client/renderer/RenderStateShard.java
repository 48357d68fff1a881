// Stand-in for the host's RenderStateShard, written for this project.
package net.minecraft.client.renderer;

/** One named piece of render state. */
public class RenderStateShard {
    public static final RenderStateShard RENDERTYPE_LIGHTNING_SHADER = new RenderStateShard("rendertype_lightning");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency");
    public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull");
    public static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write");
    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
