// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** A value over block positions, as terrain noise is. */
public interface DensityFunction
{
    double compute(FunctionContext context);

    /** The block position a density is computed at. */
    interface FunctionContext
    {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext
    {
    }
}
