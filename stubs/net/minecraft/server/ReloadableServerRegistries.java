// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries the server reloads with its data packs; in the stand-in, the loot tables it ships. */
public final class ReloadableServerRegistries
{
    private ReloadableServerRegistries()
    {
    }

    public static final class Holder
    {
        private final RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(BuiltInRegistries.LOOT_TABLE));

        public HolderLookup.Provider lookup()
        {
            return registries;
        }

        /** An unknown table gives LootTable.EMPTY. */
        public LootTable getLootTable(ResourceKey<LootTable> key)
        {
            return BuiltInRegistries.LOOT_TABLE.get(key).map(net.minecraft.core.Holder.Reference::value).orElse(LootTable.EMPTY);
        }
    }
}
