// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CauldronBlock extends Block
{

    public CauldronBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }
}
