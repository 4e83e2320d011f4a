/*
 * Registers four blocks, a block item for each, and one block entity type under the reccomplex
 * namespace through deferred registers. The spawn script and weighted command blocks both use
 * LegacyScriptBlock and share the LEGACY_SCRIPT entity type, so either can host a
 * LegacyScriptBlockEntity. The two generic blocks are authoring markers with no block entity.
 * register must be called with the mod event bus for the deferred entries to be created; their
 * holders can't be resolved with get() before that.
 */
package elvinor.reccomplex.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RCBlocks
{
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("reccomplex");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("reccomplex");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "reccomplex");

    public static final DeferredBlock<Block> SPAWN_SCRIPT = BLOCKS.registerBlock(
            "spawn_script",
            LegacyScriptBlock::new,
            properties -> properties.strength(3.0F, 6.0F).requiresCorrectToolForDrops()
    );
    public static final DeferredBlock<Block> WEIGHTED_COMMAND_BLOCK = BLOCKS.registerBlock(
            "weighted_command_block",
            LegacyScriptBlock::new,
            properties -> properties.strength(3.0F, 6.0F).requiresCorrectToolForDrops()
    );
    /**
     * Generic space adds noCollision on top of the marker settings so entities pass through it;
     * generic solid keeps collision.
     */
    public static final DeferredBlock<Block> GENERIC_SPACE = BLOCKS.registerBlock(
            "generic_space",
            LegacyGenericSpaceBlock::new,
            properties -> authoringMarkerProperties(properties)
                    .noCollision()
    );
    public static final DeferredBlock<Block> GENERIC_SOLID = BLOCKS.registerBlock(
            "generic_solid",
            LegacyGenericSolidBlock::new,
            RCBlocks::authoringMarkerProperties
    );
    /**
     * The supplier resolves both blocks with get(), so it relies on blocks being registered before
     * block entity types. Listing both blocks lets this single type attach to either.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LegacyScriptBlockEntity>> LEGACY_SCRIPT = BLOCK_ENTITY_TYPES.register(
            "spawn_script", () -> new BlockEntityType<>(LegacyScriptBlockEntity::new, SPAWN_SCRIPT.get(), WEIGHTED_COMMAND_BLOCK.get())
    );
    public static final DeferredItem<BlockItem> SPAWN_SCRIPT_ITEM = ITEMS.registerSimpleBlockItem(SPAWN_SCRIPT);
    public static final DeferredItem<BlockItem> WEIGHTED_COMMAND_BLOCK_ITEM = ITEMS.registerSimpleBlockItem(WEIGHTED_COMMAND_BLOCK);
    public static final DeferredItem<BlockItem> GENERIC_SPACE_ITEM = ITEMS.registerSimpleBlockItem(GENERIC_SPACE);
    public static final DeferredItem<BlockItem> GENERIC_SOLID_ITEM = ITEMS.registerSimpleBlockItem(GENERIC_SOLID);

    /**
     * Shared marker settings: a destroy time of -1 makes the block unbreakable by mining, and the
     * very high resistance keeps explosions from removing it. The block drops nothing, hides no
     * neighboring faces and shows no terrain particles, and pistons can't push it.
     */
    private static BlockBehaviour.Properties authoringMarkerProperties(BlockBehaviour.Properties properties)
    {
        return properties
                .strength(-1.0F, 3600000.8F)
                .mapColor(MapColor.NONE)
                .noLootTable()
                .noOcclusion()
                .noTerrainParticles()
                .pushReaction(PushReaction.BLOCK);
    }

    private RCBlocks()
    {
    }

    public static void register(IEventBus modEventBus)
    {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
