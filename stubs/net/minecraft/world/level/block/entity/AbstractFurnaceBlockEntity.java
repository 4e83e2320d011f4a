// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Input, fuel and result slots and the burn and cook times; the stand-in does not smelt. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity
{
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(3, ItemStack.EMPTY));
    private int litTime;
    private int cookingProgress;
    private int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    @Override
    protected List<ItemStack> getItems()
    {
        return items;
    }

    @Override
    protected void loadAdditional(ValueInput input)
    {
        super.loadAdditional(input);
        loadItems(input);
        litTime = input.getShortOr("BurnTime", (short) 0);
        cookingProgress = input.getShortOr("CookTime", (short) 0);
        cookingTotalTime = input.getShortOr("CookTimeTotal", (short) 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        super.saveAdditional(output);
        output.putShort("BurnTime", (short) litTime);
        output.putShort("CookTime", (short) cookingProgress);
        output.putShort("CookTimeTotal", (short) cookingTotalTime);
        ContainerHelper.saveAllItems(output, items);
    }
}
