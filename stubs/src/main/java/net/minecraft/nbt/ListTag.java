// Stand-in for the host's ListTag, written for this project.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list whose elements all share one tag id. */
public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * With no set override, set throws UnsupportedOperationException, unlike the host's list,
     * which replaces the element.
     */
    private final List<Tag> tags = new ArrayList<>();
    private byte type;

    @Override
    public byte getId() { return TAG_LIST; }

    public byte getElementType() { return type; }

    @Override
    public Tag get(int index) { return tags.get(index); }

    @Override
    public int size() { return tags.size(); }

    @Override
    public void add(int index, Tag tag) {
        if (type != TAG_END && tag.getId() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
        tags.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = tags.remove(index);
        if (tags.isEmpty()) type = TAG_END;
        return removed;
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }
}
