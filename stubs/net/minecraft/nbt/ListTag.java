// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.list.add(tag.copy()));
        return copy;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, Objects.requireNonNull(tag));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    private Tag at(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return at(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public String getStringOr(int index, String fallback) {
        return at(index) instanceof StringTag string ? string.value() : fallback;
    }

    /**
     * Float and double elements are cut toward zero here, so -1.5 gives -1, while the game's tags
     * floor them, giving -2.
     */
    public int getIntOr(int index, int fallback) {
        return at(index) instanceof NumericTag numeric ? numeric.box().intValue() : fallback;
    }

    public double getDoubleOr(int index, double fallback) {
        return at(index) instanceof NumericTag numeric ? numeric.box().doubleValue() : fallback;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) builder.append(',');
            builder.append(list.get(i));
        }
        return builder.append(']').toString();
    }
}
