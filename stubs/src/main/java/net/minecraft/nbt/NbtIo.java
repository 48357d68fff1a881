// Stand-in for the host's NbtIo, written for this project.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip files holding one named root compound in the usual binary tag layout. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
            in.readUTF();
            return (CompoundTag) read(in, Tag.TAG_COMPOUND, 0);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(out, tag);
        }
    }

    private static void write(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    write(out, value);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) write(out, element);
            }
            case ValueTag value -> {
                switch (value.getId()) {
                    case Tag.TAG_BYTE -> out.writeByte((Byte) value.value());
                    case Tag.TAG_INT -> out.writeInt((Integer) value.value());
                    case Tag.TAG_LONG -> out.writeLong((Long) value.value());
                    case Tag.TAG_DOUBLE -> out.writeDouble((Double) value.value());
                    case Tag.TAG_STRING -> out.writeUTF((String) value.value());
                    case Tag.TAG_INT_ARRAY -> {
                        int[] ints = (int[]) value.value();
                        out.writeInt(ints.length);
                        for (int element : ints) out.writeInt(element);
                    }
                    // Short, float and byte-array tags, which the host writes, fail here with
                    // IOException.
                    default -> throw new IOException("Unsupported tag " + value.getId());
                }
            }
            default -> throw new IOException("Unsupported tag " + tag);
        }
    }

    private static Tag read(DataInput in, int id, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tag nesting too deep");
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte type = in.readByte(); type != Tag.TAG_END; type = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, read(in, type, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                int size = in.readInt();
                if (size < 0) throw new IOException("Negative list size");
                ListTag list = new ListTag();
                for (int index = 0; index < size; index++) list.add(read(in, type, depth + 1));
                return list;
            }
            case Tag.TAG_BYTE -> { return new ValueTag((byte) id, in.readByte()); }
            case Tag.TAG_INT -> { return new ValueTag((byte) id, in.readInt()); }
            case Tag.TAG_LONG -> { return new ValueTag((byte) id, in.readLong()); }
            case Tag.TAG_DOUBLE -> { return new ValueTag((byte) id, in.readDouble()); }
            case Tag.TAG_STRING -> { return new ValueTag((byte) id, in.readUTF()); }
            case Tag.TAG_INT_ARRAY -> {
                int size = in.readInt();
                if (size < 0) throw new IOException("Negative array size");
                int[] ints = new int[size];
                for (int index = 0; index < size; index++) ints[index] = in.readInt();
                return new ValueTag((byte) id, ints);
            }
            // Short, float and byte-array tags, which the host reads, fail here with IOException.
            default -> throw new IOException("Unsupported tag " + id);
        }
    }
}
