/*
 * A payload that carries only an interaction hand, identified by TYPE.
 */
package zone.moddev.mc.skysleylines.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

public record SpectatorMeterRequest(InteractionHand hand) implements CustomPacketPayload {

    public static final Type<SpectatorMeterRequest> TYPE = new Type<>(
            ResourceLocation.parse("skysleylines:spectator_meter"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpectatorMeterRequest> CODEC = StreamCodec.of(
            (buffer, value) -> buffer.writeEnum(value.hand),
            buffer -> new SpectatorMeterRequest(buffer.readEnum(InteractionHand.class)));

    @Override
    public Type<SpectatorMeterRequest> type() {
        return TYPE;
    }
}
