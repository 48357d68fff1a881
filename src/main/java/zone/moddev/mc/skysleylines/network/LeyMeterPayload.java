/*
 * Carries a ley meter's snapshot for one block position in a dimension, with its strength figures
 * and an optional reserve holding a list of currencies. write and read must stay in step field for
 * field, because the buffer holds no field names, so a change to one needs the same change, in the
 * same place, to the other. Text fields are capped at MAX_TEXT characters on both sides, and the
 * currency list is bounded by MAX_CURRENCIES.
 */
package zone.moddev.mc.skysleylines.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LeyMeterPayload(ResourceLocation dimension, BlockPos position, boolean active,
        double naturalStrength, double lineStrength, double nexusStrength, double verticalFactor,
        double dimensionalResistance, Reserve reserve) implements CustomPacketPayload {

    /**
     * Upper bound on the currency list, enforced when decoding and again by the Reserve
     * constructor.
     */
    public static final int MAX_CURRENCIES = 512;
    public static final int MAX_TEXT = 256;
    public static final Type<LeyMeterPayload> TYPE = new Type<>(
            ResourceLocation.parse("skysleylines:ley_meter"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LeyMeterPayload> CODEC = StreamCodec.of(
            LeyMeterPayload::write, LeyMeterPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, LeyMeterPayload payload) {
        buffer.writeResourceLocation(payload.dimension);
        buffer.writeBlockPos(payload.position);
        buffer.writeBoolean(payload.active);
        buffer.writeDouble(payload.naturalStrength);
        buffer.writeDouble(payload.lineStrength);
        buffer.writeDouble(payload.nexusStrength);
        buffer.writeDouble(payload.verticalFactor);
        buffer.writeDouble(payload.dimensionalResistance);
        Reserve reserve = payload.reserve;
        // A boolean flag marks whether a reserve follows; with no reserve the payload ends here,
        // and read leaves the reserve null.
        buffer.writeBoolean(reserve != null);
        if (reserve == null) {
            return;
        }
        // id, raw and total are strings limited to MAX_TEXT; capacity and rechargeTicks use
        // variable-length ints.
        buffer.writeUtf(reserve.id, MAX_TEXT);
        buffer.writeDouble(reserve.strength);
        buffer.writeUtf(reserve.raw, MAX_TEXT);
        buffer.writeUtf(reserve.total, MAX_TEXT);
        buffer.writeVarInt(reserve.capacity);
        buffer.writeVarInt(reserve.rechargeTicks);
        buffer.writeVarInt(reserve.currencies.size());
        for (Currency currency : reserve.currencies) {
            buffer.writeUtf(currency.id, MAX_TEXT);
            buffer.writeVarLong(currency.balance);
            buffer.writeUtf(currency.rate, MAX_TEXT);
            buffer.writeBoolean(currency.installed);
        }
        // The omitted count comes after the currency entries, so read takes it last.
        buffer.writeVarInt(reserve.omitted);
    }

    private static LeyMeterPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.readResourceLocation();
        BlockPos position = buffer.readBlockPos();
        boolean active = buffer.readBoolean();
        double natural = buffer.readDouble();
        double line = buffer.readDouble();
        double nexus = buffer.readDouble();
        double vertical = buffer.readDouble();
        double resistance = buffer.readDouble();
        Reserve reserve = null;
        if (buffer.readBoolean()) {
            String id = buffer.readUtf(MAX_TEXT);
            double strength = buffer.readDouble();
            String raw = buffer.readUtf(MAX_TEXT);
            String total = buffer.readUtf(MAX_TEXT);
            int capacity = buffer.readVarInt();
            int rechargeTicks = buffer.readVarInt();
            int count = buffer.readVarInt();
            // The count is checked before the list is sized from it, so a negative or oversized
            // value fails here instead of reaching the allocation.
            if (count < 0 || count > MAX_CURRENCIES) {
                throw new IllegalArgumentException("Invalid currency count");
            }
            List<Currency> currencies = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Java evaluates constructor arguments left to right, so the reads run in the
                // written order: id, balance, rate, installed.
                currencies.add(new Currency(
                        buffer.readUtf(MAX_TEXT), buffer.readVarLong(), buffer.readUtf(MAX_TEXT),
                        buffer.readBoolean()));
            }
            reserve = new Reserve(id, strength, raw, total, capacity, rechargeTicks, currencies,
                    buffer.readVarInt());
        }
        return new LeyMeterPayload(dimension, position, active, natural, line, nexus, vertical,
                resistance, reserve);
    }

    @Override
    public Type<LeyMeterPayload> type() {
        return TYPE;
    }

    public record Reserve(String id, double strength, String raw, String total, int capacity,
            int rechargeTicks, List<Currency> currencies, int omitted) {

        /**
         * The list is copied into an unmodifiable one, and List.copyOf rejects a null list or null
         * elements; a size over MAX_CURRENCIES or a negative omitted count throws.
         */
        public Reserve {
            currencies = List.copyOf(currencies);
            if (currencies.size() > MAX_CURRENCIES || omitted < 0) {
                throw new IllegalArgumentException("Invalid currency count");
            }
        }
    }

    public record Currency(String id, long balance, String rate, boolean installed) {
    }
}
