// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The spawned entity (SpawnData) and the spawner settings, kept as saved; the stand-in spawns nothing. */
public class SpawnerBlockEntity extends KeptDataBlockEntity
{
    public SpawnerBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    /** The spawner spawns this type from now on; other spawn data and the potentials are dropped. */
    public void setEntityId(EntityType<?> type, RandomSource random)
    {
        CompoundTag entity = new CompoundTag();
        entity.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        CompoundTag spawnData = new CompoundTag();
        spawnData.put("entity", entity);
        data.put("SpawnData", spawnData);
        data.remove("SpawnPotentials");
        setChanged();
    }
}
