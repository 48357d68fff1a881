// Stand-in for NeoForge's PayloadRegistrar, written for this project.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records each payload type with its codec, handler and direction. */
public class PayloadRegistrar {
    /**
     * The version is only recorded and never compared with the other side, unlike NeoForge, where
     * mismatched payload versions can refuse the connection.
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version, boolean toClient,
                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new TreeMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public static Map<ResourceLocation, Registration<?>> registered() { return REGISTERED; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, true, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, false, codec, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        if (REGISTERED.putIfAbsent(registration.type().id(), registration) != null)
            throw new IllegalStateException("Duplicate payload " + registration.type().id());
        return this;
    }
}
