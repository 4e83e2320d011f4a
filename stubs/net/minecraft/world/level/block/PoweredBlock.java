// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class PoweredBlock extends Block
{

    public PoweredBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override
    protected boolean isSignalSource(BlockState state)
    {
        return true;
    }
}
