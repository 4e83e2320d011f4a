// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A container that may hold a loot table instead of items ("LootTable" and "LootTableSeed"); the table fills
 * the slots the first time a slot is read or written in a server level.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity
{
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    public ResourceKey<LootTable> getLootTable()
    {
        return lootTable;
    }

    public long getLootTableSeed()
    {
        return lootTableSeed;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed)
    {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Override
    protected void loadAdditional(ValueInput input)
    {
        super.loadAdditional(input);
        Identifier table = input.getString("LootTable").map(Identifier::tryParse).orElse(null);
        lootTable = table == null ? null : ResourceKey.create(Registries.LOOT_TABLE, table);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
        if (lootTable == null)
        {
            loadItems(input);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        super.saveAdditional(output);
        if (lootTable != null)
        {
            output.putString("LootTable", lootTable.identifier().toString());
            if (lootTableSeed != 0L)
            {
                output.putLong("LootTableSeed", lootTableSeed);
            }
        }
        else
        {
            net.minecraft.world.ContainerHelper.saveAllItems(output, getItems());
        }
    }

    public void unpackLootTable()
    {
        // The stub takes no player, unlike Minecraft's unpackLootTable(Player), so the fill never
        // gets a player's luck or the player as context.
        if (lootTable != null && level instanceof ServerLevel serverLevel)
        {
            // The table is read from the built-in registry here, while Minecraft looks it up in
            // the server's reloadable registries.
            LootTable table = BuiltInRegistries.LOOT_TABLE.getValue(lootTable);
            lootTable = null;
            if (table != null)
            {
                LootParams params = new LootParams.Builder(serverLevel)
                        .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                        .create(LootContextParamSets.CHEST);
                table.fill(this, params, lootTableSeed);
            }
            setChanged();
        }
    }

    @Override
    public boolean isEmpty()
    {
        unpackLootTable();
        return super.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot)
    {
        unpackLootTable();
        return super.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack)
    {
        unpackLootTable();
        super.setItem(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount)
    {
        unpackLootTable();
        return super.removeItem(slot, amount);
    }
}
