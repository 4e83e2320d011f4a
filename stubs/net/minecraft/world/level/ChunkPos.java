// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z)
{
    public ChunkPos(BlockPos pos)
    {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z)
    {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long toLong()
    {
        return asLong(x, z);
    }

    public int getMinBlockX()
    {
        return x << 4;
    }

    public int getMinBlockZ()
    {
        return z << 4;
    }

    public int getMaxBlockX()
    {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ()
    {
        return (z << 4) + 15;
    }

    @Override
    public String toString()
    {
        return "[" + x + ", " + z + "]";
    }

    public static ChunkPos containing(BlockPos pos)
    {
        return new ChunkPos(pos);
    }

    public static long pack(int x, int z)
    {
        return asLong(x, z);
    }

    public static int getX(long packed)
    {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed)
    {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public int getMiddleBlockX()
    {
        return (x << 4) + 8;
    }

    public int getMiddleBlockZ()
    {
        return (z << 4) + 8;
    }
}
