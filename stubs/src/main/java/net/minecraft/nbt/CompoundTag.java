// Stand-in for the host's CompoundTag, written for this project.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, while the host's compound uses a hash map, so its key order
     * (and the written file order) is unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of that id; TAG_ANY_NUMERIC matches every number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof ValueTag value && value.numeric());
    }

    public Tag get(String key) { return tags.get(key); }

    /**
     * A null tag is stored here, while the host's CompoundTag refuses it with
     * IllegalArgumentException.
     */
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }

    public void remove(String key) { tags.remove(key); }

    public void putByte(String key, byte value) { tags.put(key, new ValueTag((byte) TAG_BYTE, value)); }

    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }

    public void putInt(String key, int value) { tags.put(key, new ValueTag((byte) TAG_INT, value)); }

    public void putLong(String key, long value) { tags.put(key, new ValueTag((byte) TAG_LONG, value)); }

    public void putDouble(String key, double value) { tags.put(key, new ValueTag((byte) TAG_DOUBLE, value)); }

    public void putString(String key, String value) { tags.put(key, new ValueTag((byte) TAG_STRING, value)); }

    /** A UUID is stored as an int array of four, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        tags.put(key, new ValueTag((byte) TAG_INT_ARRAY,
            new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag value && value.numeric() ? (Number) value.value() : 0;
    }

    public byte getByte(String key) { return number(key).byteValue(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public int getInt(String key) { return number(key).intValue(); }

    public long getLong(String key) { return number(key).longValue(); }

    public double getDouble(String key) { return number(key).doubleValue(); }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag value && value.getId() == TAG_STRING ? (String) value.value() : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public UUID getUUID(String key) {
        if (!(tags.get(key) instanceof ValueTag value) || !(value.value() instanceof int[] ints) || ints.length != 4)
            throw new IllegalArgumentException("Expected a UUID int array for " + key);
        return new UUID((long) ints[0] << 32 | ints[1] & 0xffffffffL, (long) ints[2] << 32 | ints[3] & 0xffffffffL);
    }

    @Override
    public boolean equals(Object other) { return other instanceof CompoundTag compound && compound.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() { return tags.toString(); }
}
