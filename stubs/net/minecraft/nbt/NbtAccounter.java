// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

/** Byte budget for reading; the only one the mod asks for has no limit. */
public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
