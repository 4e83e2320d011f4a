// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
