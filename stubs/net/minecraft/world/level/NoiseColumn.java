// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The block states a generator would lay in one column, from minY up. */
public final class NoiseColumn
{
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column)
    {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y)
    {
        int index = y - minY;
        return index < 0 || index >= column.length ? Blocks.AIR.defaultBlockState() : column[index];
    }
}
