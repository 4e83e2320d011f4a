// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends RandomizableContainerBlockEntity
{
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(5, ItemStack.EMPTY));

    public HopperBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.HOPPER, pos, state);
    }

    protected HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    @Override
    protected List<ItemStack> getItems()
    {
        return items;
    }
}
