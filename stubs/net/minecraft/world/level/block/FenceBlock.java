// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock
{

    public FenceBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override
    protected double postWidth()
    {
        return 4.0;
    }

    /** Joins full faces, fences of the same kind and gates that line up with it. */
    public boolean connectsTo(BlockState state, boolean sturdyFace, Direction direction)
    {
        boolean sameFence = state.getBlock() instanceof FenceBlock && isNetherBrick(state.getBlock()) == isNetherBrick(this);
        boolean gate = state.getBlock() instanceof FenceGateBlock && FenceGateBlock.connectsToDirection(state, direction);
        return !isExceptionForConnection(state) && sturdyFace || sameFence || gate;
    }

    private static boolean isNetherBrick(Block block)
    {
        return block == Blocks.NETHER_BRICK_FENCE;
    }

    @Override
    protected boolean connects(BlockState neighborState, boolean sturdyFace, Direction directionFromNeighbor)
    {
        return connectsTo(neighborState, sturdyFace, directionFromNeighbor);
    }
}
