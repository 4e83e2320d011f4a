// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data attached to one block; saved as its tag with the type id and the position ("full metadata"). */
public abstract class BlockEntity
{
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean changed;
    private boolean remove;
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

    public void setBlockState(BlockState blockState)
    {
        this.blockState = blockState;
    }

    public void setChanged()
    {
        // Only a flag is set here, whereas Minecraft also tells the level that the block entity
        // changed and updates nearby comparators.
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

    public boolean hasLevel()
    {
        return level != null;
    }

    public boolean isRemoved()
    {
        return remove;
    }

    public void setRemoved()
    {
        this.remove = true;
    }

    public void clearRemoved()
    {
        this.remove = false;
    }

    protected void loadAdditional(ValueInput input)
    {
    }

    protected void saveAdditional(ValueOutput output)
    {
    }

    public final void loadWithComponents(ValueInput input)
    {
        // Data components are not applied here, unlike Minecraft, which reads them after
        // loadAdditional.
        loadAdditional(input);
    }

    public final void loadCustomOnly(ValueInput input)
    {
        loadAdditional(input);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries)
    {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        // Only saveAdditional is written, whereas Minecraft also writes the data components.
        saveAdditional(output);
        return output.buildResult();
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries)
    {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", typeId());
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries)
    {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        return new CompoundTag();
    }

    private String typeId()
    {
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id == null)
        {
            throw new IllegalStateException(this + " is missing a mapping! This is a bug!");
        }
        return id.toString();
    }

    /** The block entity a full tag describes, loaded from it; null for an unknown id or a state the type does not take. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries)
    {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null || !type.isValid(state))
        {
            return null;
        }
        BlockEntity blockEntity = type.create(pos, state);
        // A load that throws reaches the caller here, unlike Minecraft, which logs the failure and
        // returns null.
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return blockEntity;
    }
}
