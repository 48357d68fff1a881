// Stand-in for the host's MultiBufferSource, written for this project.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** One buffer per render type, drawn when the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<String, RenderType> types = new LinkedHashMap<>();
        private final Map<String, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            types.putIfAbsent(type.toString(), type);
            // Every buffer here is QUADS in POSITION_COLOR, and types sharing a name share one;
            // the real source uses each type's own format and mode.
            return buffers.computeIfAbsent(type.toString(),
                name -> new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR));
        }

        public void endBatch() {
            buffers.forEach((name, buffer) -> {
                MeshData mesh = buffer.build();
                if (mesh != null) types.get(name).draw(mesh);
            });
            buffers.clear();
        }
    }
}
