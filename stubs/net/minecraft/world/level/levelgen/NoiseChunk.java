// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** The noise of one chunk as it is filled, cell by cell; here only its current position. */
public class NoiseChunk implements DensityFunction.FunctionContext
{
    private int blockX;
    private int blockY;
    private int blockZ;

    public void moveTo(int blockX, int blockY, int blockZ)
    {
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
    }

    @Override
    public int blockX()
    {
        return blockX;
    }

    @Override
    public int blockY()
    {
        return blockY;
    }

    @Override
    public int blockZ()
    {
        return blockZ;
    }
}
