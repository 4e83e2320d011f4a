// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity
{
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean changed;
    protected Level level;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType()
    {
        return type;
    }

    public BlockPos getBlockPos()
    {
        return worldPosition;
    }

    public BlockState getBlockState()
    {
        return blockState;
    }

    public void setChanged()
    {
        this.changed = true;
    }

    public Level getLevel()
    {
        return level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }
}
