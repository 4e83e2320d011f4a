// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kind of block entity and the blocks that carry it. The vanilla types are registered under their ids and name
 * their blocks by id; those without a class of their own here keep their saved data as it was loaded.
 */
public final class BlockEntityType<T extends BlockEntity>
{
    /**
     * Only these vanilla types are registered in the stub, so a tag whose id names another type,
     * such as a crafter or a chiseled bookshelf, loads as null through BlockEntity.loadStatic.
     */
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", FurnaceBlockEntity::new, "furnace");
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, "chest");
    public static final BlockEntityType<TrappedChestBlockEntity> TRAPPED_CHEST = register("trapped_chest", TrappedChestBlockEntity::new, "trapped_chest");
    public static final BlockEntityType<DispenserBlockEntity> DISPENSER = register("dispenser", DispenserBlockEntity::new, "dispenser");
    public static final BlockEntityType<DropperBlockEntity> DROPPER = register("dropper", DropperBlockEntity::new, "dropper");
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", SignBlockEntity::new, "oak_sign", "spruce_sign", "birch_sign", "jungle_sign", "acacia_sign", "dark_oak_sign", "mangrove_sign", "cherry_sign", "pale_oak_sign", "bamboo_sign", "crimson_sign", "warped_sign", "oak_wall_sign", "spruce_wall_sign", "birch_wall_sign", "jungle_wall_sign", "acacia_wall_sign", "dark_oak_wall_sign", "mangrove_wall_sign", "cherry_wall_sign", "pale_oak_wall_sign", "bamboo_wall_sign", "crimson_wall_sign", "warped_wall_sign");
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner", SpawnerBlockEntity::new, "spawner");
    public static final BlockEntityType<SkullBlockEntity> SKULL = register("skull", SkullBlockEntity::new, "skeleton_skull", "skeleton_wall_skull", "wither_skeleton_skull", "wither_skeleton_wall_skull", "zombie_head", "zombie_wall_head", "player_head", "player_wall_head", "creeper_head", "creeper_wall_head", "dragon_head", "dragon_wall_head", "piglin_head", "piglin_wall_head");
    public static final BlockEntityType<BannerBlockEntity> BANNER = register("banner", BannerBlockEntity::new, "white_banner", "orange_banner", "magenta_banner", "light_blue_banner", "yellow_banner", "lime_banner", "pink_banner", "gray_banner", "light_gray_banner", "cyan_banner", "purple_banner", "blue_banner", "brown_banner", "green_banner", "red_banner", "black_banner", "white_wall_banner", "orange_wall_banner", "magenta_wall_banner", "light_blue_wall_banner", "yellow_wall_banner", "lime_wall_banner", "pink_wall_banner", "gray_wall_banner", "light_gray_wall_banner", "cyan_wall_banner", "purple_wall_banner", "blue_wall_banner", "brown_wall_banner", "green_wall_banner", "red_wall_banner", "black_wall_banner");
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", HopperBlockEntity::new, "hopper");
    public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = register("shulker_box", ShulkerBoxBlockEntity::new, "shulker_box", "white_shulker_box", "orange_shulker_box", "magenta_shulker_box", "light_blue_shulker_box", "yellow_shulker_box", "lime_shulker_box", "pink_shulker_box", "gray_shulker_box", "light_gray_shulker_box", "cyan_shulker_box", "purple_shulker_box", "blue_shulker_box", "brown_shulker_box", "green_shulker_box", "red_shulker_box", "black_shulker_box");
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", BarrelBlockEntity::new, "barrel");
    public static final BlockEntityType<SmokerBlockEntity> SMOKER = register("smoker", SmokerBlockEntity::new, "smoker");
    public static final BlockEntityType<BlastFurnaceBlockEntity> BLAST_FURNACE = register("blast_furnace", BlastFurnaceBlockEntity::new, "blast_furnace");
    /**
     * From here on Minecraft has a class for each type, while the stub gives all of them a
     * DataBlockEntity, which has none of their behaviour and only writes back what it loaded.
     */
    public static final BlockEntityType<BlockEntity> ENDER_CHEST = register("ender_chest", DataBlockEntity::new, "ender_chest");
    public static final BlockEntityType<BlockEntity> JUKEBOX = register("jukebox", DataBlockEntity::new, "jukebox");
    public static final BlockEntityType<BlockEntity> ENCHANTING_TABLE = register("enchanting_table", DataBlockEntity::new, "enchanting_table");
    public static final BlockEntityType<BlockEntity> END_PORTAL = register("end_portal", DataBlockEntity::new, "end_portal");
    public static final BlockEntityType<BlockEntity> BEACON = register("beacon", DataBlockEntity::new, "beacon");
    public static final BlockEntityType<BlockEntity> DAYLIGHT_DETECTOR = register("daylight_detector", DataBlockEntity::new, "daylight_detector");
    public static final BlockEntityType<BlockEntity> BREWING_STAND = register("brewing_stand", DataBlockEntity::new, "brewing_stand");
    public static final BlockEntityType<BlockEntity> COMPARATOR = register("comparator", DataBlockEntity::new, "comparator");
    public static final BlockEntityType<BlockEntity> BED = register("bed", DataBlockEntity::new, "white_bed", "orange_bed", "magenta_bed", "light_blue_bed", "yellow_bed", "lime_bed", "pink_bed", "gray_bed", "light_gray_bed", "cyan_bed", "purple_bed", "blue_bed", "brown_bed", "green_bed", "red_bed", "black_bed");
    public static final BlockEntityType<BlockEntity> COMMAND_BLOCK = register("command_block", DataBlockEntity::new, "command_block", "chain_command_block", "repeating_command_block");
    public static final BlockEntityType<BlockEntity> STRUCTURE_BLOCK = register("structure_block", DataBlockEntity::new, "structure_block");
    public static final BlockEntityType<BlockEntity> END_GATEWAY = register("end_gateway", DataBlockEntity::new, "end_gateway");
    public static final BlockEntityType<BlockEntity> CONDUIT = register("conduit", DataBlockEntity::new, "conduit");
    public static final BlockEntityType<BlockEntity> BELL = register("bell", DataBlockEntity::new, "bell");
    public static final BlockEntityType<BlockEntity> LECTERN = register("lectern", DataBlockEntity::new, "lectern");
    public static final BlockEntityType<BlockEntity> CAMPFIRE = register("campfire", DataBlockEntity::new, "campfire", "soul_campfire");
    public static final BlockEntityType<BlockEntity> BEEHIVE = register("beehive", DataBlockEntity::new, "bee_nest", "beehive");
    public static final BlockEntityType<BlockEntity> DECORATED_POT = register("decorated_pot", DataBlockEntity::new, "decorated_pot");
    public static final BlockEntityType<BlockEntity> HANGING_SIGN = register("hanging_sign", DataBlockEntity::new, "oak_hanging_sign", "spruce_hanging_sign", "birch_hanging_sign", "jungle_hanging_sign", "acacia_hanging_sign", "dark_oak_hanging_sign", "mangrove_hanging_sign", "cherry_hanging_sign", "pale_oak_hanging_sign", "bamboo_hanging_sign", "crimson_hanging_sign", "warped_hanging_sign", "oak_wall_hanging_sign", "spruce_wall_hanging_sign", "birch_wall_hanging_sign", "jungle_wall_hanging_sign", "acacia_wall_hanging_sign", "dark_oak_wall_hanging_sign", "mangrove_wall_hanging_sign", "cherry_wall_hanging_sign", "pale_oak_wall_hanging_sign", "bamboo_wall_hanging_sign", "crimson_wall_hanging_sign", "warped_wall_hanging_sign");

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;
    private final Set<Identifier> validBlockIds;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks)
    {
        this(factory, Set.of(validBlocks), Set.of());
    }

    private BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Set<Identifier> validBlockIds)
    {
        this.factory = factory;
        this.validBlocks = validBlocks;
        this.validBlockIds = validBlockIds;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<? extends T> factory, String... blockIds)
    {
        Set<Identifier> ids = new java.util.HashSet<>();
        for (String blockId : blockIds)
        {
            ids.add(Identifier.withDefaultNamespace(blockId));
        }
        // Types registered here match their blocks by registry id rather than by Block object, so
        // their validBlocks set is empty.
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new BlockEntityType<>(factory, Set.of(), Set.copyOf(ids)));
    }

    public T create(BlockPos pos, BlockState state)
    {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state)
    {
        // Unlike Minecraft, which checks only the block set, a state also counts as valid when its
        // block's registry id is among the ids given to register.
        return validBlocks.contains(state.getBlock()) || !validBlockIds.isEmpty() && validBlockIds.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    @Override
    public String toString()
    {
        return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity>
    {
        T create(BlockPos pos, BlockState state);
    }

    /** A vanilla block entity without behaviour in the stand-in: it writes back the data it was loaded with. */
    private static final class DataBlockEntity extends KeptDataBlockEntity
    {
        private DataBlockEntity(BlockPos pos, BlockState state)
        {
            super(typeOf(state), pos, state);
        }

        private static BlockEntityType<?> typeOf(BlockState state)
        {
            // The type is looked up from the state rather than fixed for each class: the first
            // registered type valid for the state wins, and a block that no type claims gives a
            // null type.
            return BuiltInRegistries.BLOCK_ENTITY_TYPE.stream().filter(type -> type.isValid(state)).findFirst().orElse(null);
        }
    }
}
