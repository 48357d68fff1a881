// Stand-in for the host's RegistryFriendlyByteBuf, written for this project.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A growable byte buffer with the wire encodings payload codecs use; reading past the end throws. */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int writerIndex, readerIndex;

    public RegistryFriendlyByteBuf() {
        data = new byte[64];
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, writerIndex); }

    public int readableBytes() { return writerIndex - readerIndex; }

    public RegistryFriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the payload");
        return data[readerIndex++];
    }

    public short readUnsignedByte() { return (short) (readByte() & 0xff); }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public RegistryFriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) writeByte(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int index = 0; index < 4; index++) value = value << 8 | readUnsignedByte();
        return value;
    }

    public RegistryFriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() { return (long) readInt() << 32 | readInt() & 0xffffffffL; }

    public RegistryFriendlyByteBuf writeFloat(float value) { return writeInt(Float.floatToIntBits(value)); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public RegistryFriendlyByteBuf writeDouble(double value) { return writeLong(Double.doubleToLongBits(value)); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    /** Seven bits a byte, low bits first, high bit set while more follow. */
    public RegistryFriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte next = readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public RegistryFriendlyByteBuf writeVarInt(int value) { return writeVarLong(value & 0xffffffffL); }

    public int readVarInt() {
        // Up to ten bytes are read as a VarLong, while the host's readVarInt gives up after five
        // bytes, so padded encodings the host rejects pass here.
        long value = readVarLong();
        if (value >>> 32 != 0) throw new IllegalArgumentException("VarInt too big");
        return (int) value;
    }

    public RegistryFriendlyByteBuf writeUtf(String text, int maxLength) {
        // Only the character count is checked, and failure is IllegalArgumentException, whereas
        // the host throws EncoderException and also caps the encoded bytes at three per allowed
        // character.
        if (text.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte value : bytes) writeByte(value);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Failures throw IllegalArgumentException here, where the host throws Netty's
        // DecoderException.
        if (length > maxLength * 3 || length > readableBytes())
            throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + length);
        String text = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (text.length() > maxLength)
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public RegistryFriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public RegistryFriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString(), 32767); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }

    public RegistryFriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public RegistryFriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
}
