/*
 * Carries one player's dowsing reading, tagged with that player's UUID and a dimension id, as a
 * custom network payload; CODEC writes the four fields in a fixed order and reads them back in
 * that same order.
 */
package zone.moddev.mc.skysleylines.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.item.DowsingReading;

public record DowsingPayload(UUID player, ResourceLocation dimension, DowsingReading reading) implements CustomPacketPayload {

    public static final Type<DowsingPayload> TYPE = new Type<>(
            ResourceLocation.parse("skysleylines:dowsing"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DowsingPayload> CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeUUID(payload.player());
                        buffer.writeResourceLocation(payload.dimension());
                        // The mode travels as a single byte and is read back unsigned, so only
                        // modes 0 to 255 come back unchanged; the bearing follows as a float.
                        buffer.writeByte(payload.reading().mode());
                        buffer.writeFloat(payload.reading().bearing());
                    },
                    buffer -> new DowsingPayload(
                            buffer.readUUID(),
                            buffer.readResourceLocation(),
                            new DowsingReading(buffer.readUnsignedByte(), buffer.readFloat())));

    @Override
    public Type<DowsingPayload> type() {
        return TYPE;
    }
}
