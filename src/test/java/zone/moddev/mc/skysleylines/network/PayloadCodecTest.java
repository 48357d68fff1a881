/*
 * Round-trips the dowsing, ley meter and vision payloads through their StreamCodecs and checks the
 * size limits each enforces. A limit can be enforced when a record is built, when it is encoded or
 * when bytes are decoded. The shared helper encodes, copies the bytes into a fresh buffer and
 * decodes, so each test compares the decoded record with the original by equality.
 */
package zone.moddev.mc.skysleylines.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.core.VisionGeometry;
import zone.moddev.mc.skysleylines.core.VisionStyles;
import zone.moddev.mc.skysleylines.item.DowsingReading;

/** The three server-to-client payload codecs round-trip and keep their bounds. */
class PayloadCodecTest {
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    /**
     * Decoding from a separate buffer built from the written bytes, then asserting nothing is left
     * unread, catches a codec that writes more than it reads.
     */
    static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, value);
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(buffer.toByteArray());
        T decoded = codec.decode(wire);
        assertEquals(0, wire.readableBytes());
        return decoded;
    }

    @Test
    void dowsingPayloadsRoundTrip() {
        var payload = new DowsingPayload(UUID.randomUUID(), OVERWORLD, new DowsingReading(DowsingReading.LINE, -135F));
        assertEquals(payload, roundTrip(DowsingPayload.CODEC, payload));
    }

    @Test
    void meterPayloadsRoundTripWithOrWithoutAReserveAndBoundTheirText() {
        // Extreme coordinates, y -64 and z one below 30,000,000, with a null reserve exercise the
        // path without a reserve.
        var none = new LeyMeterPayload(OVERWORLD, new BlockPos(-5, -64, 30_000_000 - 1), false, 0, 0, 0, 0, 1, null);
        assertEquals(none, roundTrip(LeyMeterPayload.CODEC, none));
        // A currency amount of Long.MAX_VALUE must come back unchanged.
        var reserve = new LeyMeterPayload.Reserve("nexus", 0.5, "1/3", "7", 100, 24_000,
            List.of(new LeyMeterPayload.Currency("kubejs:mana", Long.MAX_VALUE, "3/2", false)), 2);
        var full = new LeyMeterPayload(OVERWORLD, BlockPos.containing(1.5, 64, -2.5), true, 0.6, 0.2, 0.6, 1, 0.4, reserve);
        assertEquals(full, roundTrip(LeyMeterPayload.CODEC, full));
        // A 257-character id passes construction but makes encoding throw, so this string bound is
        // checked at write time.
        var tooLong = new LeyMeterPayload.Reserve("x".repeat(257), 0.5, "1", "1", 1, 1, List.of(), 0);
        assertThrows(IllegalArgumentException.class, () -> roundTrip(LeyMeterPayload.CODEC,
            new LeyMeterPayload(OVERWORLD, BlockPos.containing(0, 0, 0), true, 0, 0, 0, 0, 1, tooLong)));
        // 513 currencies are refused already by the Reserve constructor.
        assertThrows(IllegalArgumentException.class, () -> new LeyMeterPayload.Reserve("id", 1, "1", "1", 1, 1,
            Collections.nCopies(513, new LeyMeterPayload.Currency("a:b", 1, "1", true)), 0));
    }

    @Test
    void visionPayloadsRoundTripAndRefuseOversizedLists() {
        // The two Reach entries use the five- and seven-argument constructors, so both shapes go
        // over the wire.
        var geometry = new VisionGeometry(32, List.of(new VisionGeometry.Reach(0, 0, 100, 50, 0.8F),
            new VisionGeometry.Reach(-10, 5, 20, 5, 0.5F, 64, 80)), List.of(new VisionGeometry.Crossing(3, 4, 1F, 70)));
        var payload = new VisionPayload(OVERWORLD, geometry, VisionStyles.RIVER);
        assertEquals(payload, roundTrip(VisionPayload.CODEC, payload));
        // The forged buffer writes fields by hand and ends with a list count of 25, the list size
        // the constructor below refuses, with no entries after it; decoding must answer with
        // IllegalArgumentException.
        RegistryFriendlyByteBuf forged = new RegistryFriendlyByteBuf();
        forged.writeResourceLocation(OVERWORLD);
        forged.writeEnum(VisionStyles.RIVER.pattern());
        forged.writeInt(0).writeInt(0).writeFloat(1F).writeFloat(1F).writeByte(32).writeByte(25);
        assertThrows(IllegalArgumentException.class, () -> VisionPayload.CODEC.decode(forged));
        assertThrows(IllegalArgumentException.class, () -> new VisionGeometry(32,
            Collections.nCopies(25, new VisionGeometry.Reach(0, 0, 1, 1, 1F)), List.of()));
    }
}
