// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** The game's static registries; the vanilla entries are filled in when a registry is first read. */
public final class BuiltInRegistries
{
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air", () -> Blocks.AIR);
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air", () -> Items.AIR);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null, () -> BlockEntityType.CHEST);

    private BuiltInRegistries()
    {
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultId, java.util.function.Supplier<?> bootstrap)
    {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId), bootstrap);
        BY_KEY.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key)
    {
        Registry<T> registry = (Registry<T>) BY_KEY.get(key);
        if (registry == null)
        {
            throw new IllegalArgumentException("Unknown registry " + key);
        }
        return registry;
    }

    public static Iterable<Registry<?>> all()
    {
        return BY_KEY.values();
    }

    public static final Registry<Feature<?>> FEATURE = add(Registries.FEATURE, null, null);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = add(Registries.STRUCTURE_TYPE, null, null);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = add(Registries.STRUCTURE_PIECE, null, null);
    /** Data-driven in the host (filled from data files); kept here so the stand-in's RegistryAccess finds them. */
    public static final Registry<Structure> STRUCTURE = add(Registries.STRUCTURE, null, null);
    /**
     * The game has no built-in placed feature registry; placed features come from data files and
     * are read through a RegistryAccess.
     */
    public static final Registry<PlacedFeature> PLACED_FEATURE = add(Registries.PLACED_FEATURE, null, null);
    /**
     * The game has no built-in biome registry either; biomes are data-driven and reached through a
     * RegistryAccess, not through this class.
     */
    public static final Registry<Biome> BIOME = add(Registries.BIOME, null, () -> Biomes.PLAINS);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig", () -> EntityType.PIG);
    public static final Registry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE, null, () -> Attributes.MAX_HEALTH);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, null, () -> DataComponents.CUSTOM_DATA);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null, () -> CreativeModeTabs.TOOLS_AND_UTILITIES);
    /** Data-driven in the host: the vanilla enchantments and the stand-in's vanilla chest loot tables. */
    public static final Registry<Enchantment> ENCHANTMENT = add(Registries.ENCHANTMENT, null, () -> Enchantments.PROTECTION);
    public static final Registry<LootTable> LOOT_TABLE = add(Registries.LOOT_TABLE, null, () -> BuiltInLootTables.SIMPLE_DUNGEON);
}
