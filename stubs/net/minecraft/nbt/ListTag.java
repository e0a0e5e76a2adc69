// Stand-in for the game (Minecraft 1.21): NBT tags, written from the mod's callers.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    private boolean accepts(Tag tag) {
        if (tag == null || tag.getId() == TAG_END) {
            return false;
        }
        if (type == TAG_END || list.isEmpty()) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    /**
     * A refused tag gives false here; the game's list throws UnsupportedOperationException, as
     * add(int, Tag) does below.
     */
    @Override
    public boolean add(Tag tag) {
        if (!accepts(tag)) {
            return false;
        }
        list.add(tag);
        return true;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        list.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (list.size() > 1 && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to set tag of type " + tag.getId() + " in list of " + type);
        }
        type = tag.getId();
        return list.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        copy.type = type;
        return copy;
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Tag tag : list) {
            j.add(tag.toString());
        }
        return j.toString();
    }
}
