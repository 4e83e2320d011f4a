// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

/** Biome coordinates: one quart is four blocks. */
public final class QuartPos
{
    private QuartPos()
    {
    }

    public static int fromBlock(int block)
    {
        return block >> 2;
    }

    public static int toBlock(int quart)
    {
        return quart << 2;
    }
}
