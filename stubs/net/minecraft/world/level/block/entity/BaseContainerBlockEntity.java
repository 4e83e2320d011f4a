// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block entity with item slots, a custom name and a lock (both kept as saved). */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container
{
    private String customName;
    private String lock;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    protected abstract List<ItemStack> getItems();

    @Override
    protected void loadAdditional(ValueInput input)
    {
        super.loadAdditional(input);
        customName = input.getString("CustomName").orElse(null);
        lock = input.getString("Lock").orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        super.saveAdditional(output);
        if (customName != null)
        {
            output.putString("CustomName", customName);
        }
        if (lock != null)
        {
            output.putString("Lock", lock);
        }
    }

    protected void loadItems(ValueInput input)
    {
        getItems().replaceAll(stack -> ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, getItems());
    }

    @Override
    public int getContainerSize()
    {
        return getItems().size();
    }

    @Override
    public ItemStack getItem(int slot)
    {
        // An out-of-range slot gives ItemStack.EMPTY in this stub, unlike Minecraft, which reads
        // the list directly and throws.
        return slot >= 0 && slot < getItems().size() ? getItems().get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack)
    {
        // A null stack is stored as ItemStack.EMPTY, and the stack is not capped at the
        // container's maximum stack size as Minecraft does.
        getItems().set(slot, stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    @Override
    public void setChanged()
    {
        super.setChanged();
    }
}
