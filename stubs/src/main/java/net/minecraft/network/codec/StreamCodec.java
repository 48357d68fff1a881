// Stand-in for the host's StreamCodec, written for this project.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) { encoder.encode(buffer, value); }

            @Override
            public V decode(B buffer) { return decoder.decode(buffer); }
        };
    }
}
