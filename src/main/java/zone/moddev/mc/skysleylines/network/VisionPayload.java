/*
 * Carries the ley reaches and crossings to draw in one dimension, together with the drawing style.
 * write puts the dimension first, then the style, then the line half-width and two counted lists;
 * read takes them back in the same order and rebuilds the geometry. Each count is one byte,
 * checked against the geometry's limits on the way in.
 */
package zone.moddev.mc.skysleylines.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.LeyVisionStyle;
import zone.moddev.mc.skysleylines.core.VisionGeometry;

public record VisionPayload(ResourceLocation dimension, VisionGeometry geometry, LeyVisionStyle style)
        implements CustomPacketPayload {

    public static final Type<VisionPayload> TYPE = new Type<>(
            ResourceLocation.parse("skysleylines:vision"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VisionPayload> CODEC = StreamCodec.of(
            VisionPayload::write, VisionPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, VisionPayload payload) {
        VisionGeometry geometry = payload.geometry;
        buffer.writeResourceLocation(payload.dimension);
        // Style fields go in the order the LeyVisionStyle constructor takes them in read: pattern,
        // line colour, nexus colour, opacity, scale.
        buffer.writeEnum(payload.style.pattern());
        buffer.writeInt(payload.style.lineRgb());
        buffer.writeInt(payload.style.nexusRgb());
        buffer.writeFloat(payload.style.opacity());
        buffer.writeFloat(payload.style.scale());
        // Half-width and both counts are single bytes read back unsigned, so only values 0 to 255
        // survive the round trip.
        buffer.writeByte(geometry.lineHalfWidth());
        buffer.writeByte(geometry.reaches().size());
        for (VisionGeometry.Reach reach : geometry.reaches()) {
            buffer.writeDouble(reach.x0());
            buffer.writeDouble(reach.z0());
            buffer.writeDouble(reach.x1());
            buffer.writeDouble(reach.z1());
            buffer.writeFloat(reach.strength());
            // The heights come after strength, not beside their x and z; the Reach constructor in
            // read takes its seven values in this same order.
            buffer.writeDouble(reach.y0());
            buffer.writeDouble(reach.y1());
        }
        buffer.writeByte(geometry.crossings().size());
        for (VisionGeometry.Crossing crossing : geometry.crossings()) {
            buffer.writeDouble(crossing.x());
            buffer.writeDouble(crossing.z());
            buffer.writeFloat(crossing.strength());
            buffer.writeDouble(crossing.y());
        }
    }

    private static VisionPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.readResourceLocation();
        // Constructor arguments are evaluated left to right, so the two ints and two floats are
        // read in the order write sent them.
        LeyVisionStyle style = new LeyVisionStyle(buffer.readEnum(LeyVisionStyle.Pattern.class),
                buffer.readInt(), buffer.readInt(), buffer.readFloat(), buffer.readFloat());
        int width = buffer.readUnsignedByte();
        int reachCount = buffer.readUnsignedByte();
        // Rejecting the count before the loop keeps an out-of-range header from sizing the list or
        // driving more reads than the geometry allows.
        if (reachCount > VisionGeometry.MAX_REACHES) {
            throw new IllegalArgumentException("Too many ley reaches");
        }
        List<VisionGeometry.Reach> reaches = new ArrayList<>(reachCount);
        for (int i = 0; i < reachCount; i++) {
            reaches.add(new VisionGeometry.Reach(buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readFloat(),
                    buffer.readDouble(), buffer.readDouble()));
        }
        int crossingCount = buffer.readUnsignedByte();
        if (crossingCount > VisionGeometry.MAX_CROSSINGS) {
            throw new IllegalArgumentException("Too many ley crossings");
        }
        List<VisionGeometry.Crossing> crossings = new ArrayList<>(crossingCount);
        for (int i = 0; i < crossingCount; i++) {
            // Each crossing reads x, z, strength and then y, mirroring write.
            crossings.add(new VisionGeometry.Crossing(buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readDouble()));
        }
        return new VisionPayload(dimension,
                new VisionGeometry(width, reaches, crossings), style);
    }

    @Override
    public Type<VisionPayload> type() {
        return TYPE;
    }
}
