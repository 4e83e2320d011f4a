// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock
{

    public IronBarsBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override
    protected double postWidth()
    {
        return 2.0;
    }

    /** Joins full faces, other bars and panes, and walls. */
    public final boolean attachsTo(BlockState state, boolean sturdyFace)
    {
        return !isExceptionForConnection(state) && sturdyFace || state.getBlock() instanceof IronBarsBlock || state.getBlock() instanceof WallBlock;
    }

    @Override
    protected boolean connects(BlockState neighborState, boolean sturdyFace, Direction directionFromNeighbor)
    {
        return attachsTo(neighborState, sturdyFace);
    }
}
