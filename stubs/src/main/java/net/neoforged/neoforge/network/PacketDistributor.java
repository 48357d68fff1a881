// Stand-in for NeoForge's PacketDistributor, written for this project.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Encodes payloads with their registered codecs and hands them to the receiving side's connection. */
public final class PacketDistributor {
    /** Players see each other within ten chunks. */
    public static final int TRACKING_RANGE = 160;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player.connection, payload, payloads);
    }

    /**
     * Picks players within a square of TRACKING_RANGE blocks on X and Z, ignoring height, unlike
     * NeoForge, which sends to the players that actually track the entity.
     */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players())
            if (player == entity || Math.abs(player.getX() - entity.getX()) <= TRACKING_RANGE
                    && Math.abs(player.getZ() - entity.getZ()) <= TRACKING_RANGE)
                send(player.connection, payload, payloads);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(Minecraft.getInstance().connection, payload, payloads);
    }

    private static void send(Connection connection, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connection == null) return;
        connection.send(payload.type().id(), encode(payload));
        for (CustomPacketPayload more : payloads) connection.send(more.type().id(), encode(more));
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(CustomPacketPayload payload) {
        var registration = PayloadRegistrar.registered().get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        var buffer = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).encode(buffer, payload);
        return buffer.toByteArray();
    }
}
