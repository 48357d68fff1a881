// Stand-in for the host's RenderType, written for this project.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/** A named render type; the meshes drawn with it are kept, by name, until they are taken. */
public class RenderType extends RenderStateShard {
    private static final Map<String, List<MeshData>> DRAWN = new TreeMap<>();

    protected RenderType(String name) {
        super(name);
    }

    public static RenderType entitySolid(ResourceLocation texture) { return new RenderType("entity_solid " + texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent " + texture); }

    /**
     * Ignores format, mode, buffer size and state and keeps only the name, unlike the real
     * factory.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return new RenderType(name);
    }

    /**
     * Stores the mesh for takeDrawn rather than drawing it, as the real type would.
     */
    public void draw(MeshData mesh) { DRAWN.computeIfAbsent(name, key -> new ArrayList<>()).add(mesh); }

    /** Meshes drawn per render type since the last call. */
    public static Map<String, List<MeshData>> takeDrawn() {
        Map<String, List<MeshData>> result = new TreeMap<>(DRAWN);
        DRAWN.clear();
        return result;
    }

    public static final class CompositeState {
        private CompositeState() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setShaderState(RenderStateShard shard) { return this; }

            public Builder setTransparencyState(RenderStateShard shard) { return this; }

            public Builder setCullState(RenderStateShard shard) { return this; }

            public Builder setWriteMaskState(RenderStateShard shard) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
