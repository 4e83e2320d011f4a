// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
