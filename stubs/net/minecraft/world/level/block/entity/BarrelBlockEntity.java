// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity
{
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));

    public BarrelBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.BARREL, pos, state);
    }

    protected BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    @Override
    protected List<ItemStack> getItems()
    {
        return items;
    }
}
