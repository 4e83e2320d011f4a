// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item
{
    private final Block block;

    public BlockItem(Block block, Item.Properties properties)
    {
        super(properties);
        this.block = block;
    }

    public Block getBlock()
    {
        return block;
    }

    /** Places the block's default state against the clicked face (or in the clicked block when that is replaceable). */
    @Override
    public InteractionResult useOn(UseOnContext context)
    {
        BlockPos clicked = context.getClickedPos();
        BlockPos pos = context.getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        if (!context.getLevel().getBlockState(pos).canBeReplaced() || !context.getLevel().setBlock(pos, block.defaultBlockState(), 3))
        {
            return InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }
}
