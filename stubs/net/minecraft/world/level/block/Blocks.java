// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

/**
 * The vanilla blocks the mod and the stand-in host name. Every constant is registered under the
 * lower-case form of its name (OAK_STAIRS is minecraft:oak_stairs) once all are made.
 */
public final class Blocks
{
    // Air, liquids and fire
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air().replaceable().noCollision());
    public static final Block WATER = new LiquidBlock(Fluids.WATER, liquid());
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA, liquid());
    public static final Block FIRE = new FireBlock(BlockBehaviour.Properties.of().noCollision().replaceable().strength(0.0F));

    // Stone and earth
    public static final Block STONE = block(stone());
    public static final Block GRANITE = block(stone());
    public static final Block POLISHED_GRANITE = block(stone());
    public static final Block DIORITE = block(stone());
    public static final Block POLISHED_DIORITE = block(stone());
    public static final Block ANDESITE = block(stone());
    public static final Block POLISHED_ANDESITE = block(stone());
    public static final Block COBBLESTONE = block(stone());
    public static final Block MOSSY_COBBLESTONE = block(stone());
    public static final Block SMOOTH_STONE = block(stone());
    public static final Block BEDROCK = new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F));
    /**
     * Vanilla grass blocks and mycelium spread onto nearby dirt and die back in darkness; this
     * stub makes them snowy dirt blocks only.
     */
    public static final Block GRASS_BLOCK = new SnowyDirtBlock(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block DIRT = block(soil());
    public static final Block COARSE_DIRT = block(soil());
    public static final Block PODZOL = new SnowyDirtBlock(soil());
    public static final Block MYCELIUM = new SnowyDirtBlock(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block ROOTED_DIRT = block(soil());
    public static final Block MUD = block(soil());
    public static final Block MUDDY_MANGROVE_ROOTS = new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(0.7F));
    public static final Block MOSS_BLOCK = block(BlockBehaviour.Properties.of().strength(0.1F));
    public static final Block FARMLAND = new FarmlandBlock(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block DIRT_PATH = new DirtPathBlock(BlockBehaviour.Properties.of().strength(0.65F));
    /**
     * Sand, red sand and gravel fall in vanilla when nothing is under them; here they are plain
     * blocks that stay put.
     */
    public static final Block SAND = block(soil());
    public static final Block RED_SAND = block(soil());
    public static final Block GRAVEL = block(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block CLAY = block(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block CALCITE = block(BlockBehaviour.Properties.of().strength(0.75F).requiresCorrectToolForDrops());
    public static final Block OBSIDIAN = block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block NETHERRACK = block(BlockBehaviour.Properties.of().strength(0.4F).requiresCorrectToolForDrops());
    /**
     * Vanilla soul sand is lower than a full block and slows what walks on it; this stub makes it
     * a plain full block.
     */
    public static final Block SOUL_SAND = block(soil());
    public static final Block GLOWSTONE = block(BlockBehaviour.Properties.of().strength(0.3F));
    /**
     * Vanilla magma hurts entities standing on it; this stub's magma is a plain block.
     */
    public static final Block MAGMA_BLOCK = block(BlockBehaviour.Properties.of().strength(0.5F).requiresCorrectToolForDrops());
    public static final Block END_STONE = block(BlockBehaviour.Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    public static final Block END_STONE_BRICKS = block(BlockBehaviour.Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    /**
     * Vanilla ice melts to water in bright light; this stub's ice is a plain block.
     */
    public static final Block ICE = block(BlockBehaviour.Properties.of().strength(0.5F).noOcclusion());
    public static final Block PACKED_ICE = block(BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block SNOW = new SnowLayerBlock(BlockBehaviour.Properties.of().replaceable().strength(0.1F));
    public static final Block SNOW_BLOCK = block(BlockBehaviour.Properties.of().strength(0.2F));
    /**
     * Vanilla powder snow lets entities sink in and freezes them; here it is a plain block with no
     * collision.
     */
    public static final Block POWDER_SNOW = block(BlockBehaviour.Properties.of().strength(0.25F).noCollision());
    /**
     * Vanilla dry sponge soaks up nearby water and the wet one dries in the Nether; these stub
     * sponges are plain blocks.
     */
    public static final Block SPONGE = block(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block WET_SPONGE = block(BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block COAL_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block GOLD_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block DIAMOND_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block EMERALD_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block LAPIS_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block REDSTONE_ORE = new RedStoneOreBlock(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block NETHER_QUARTZ_ORE = block(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops());
    public static final Block COAL_BLOCK = block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block IRON_BLOCK = block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Vanilla gold and lapis blocks have hardness 3; this stub gives them 5, the same as iron.
     */
    public static final Block GOLD_BLOCK = block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIAMOND_BLOCK = block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block EMERALD_BLOCK = block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block LAPIS_BLOCK = block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block REDSTONE_BLOCK = new PoweredBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Vanilla infested blocks release a silverfish when broken; in this stub they are plain blocks
     * with only the matching strength.
     */
    public static final Block INFESTED_STONE = block(BlockBehaviour.Properties.of().strength(0.0F, 0.75F));
    public static final Block INFESTED_COBBLESTONE = block(BlockBehaviour.Properties.of().strength(0.0F, 0.75F));
    public static final Block INFESTED_STONE_BRICKS = block(BlockBehaviour.Properties.of().strength(0.0F, 0.75F));
    public static final Block INFESTED_MOSSY_STONE_BRICKS = block(BlockBehaviour.Properties.of().strength(0.0F, 0.75F));
    public static final Block INFESTED_CRACKED_STONE_BRICKS = block(BlockBehaviour.Properties.of().strength(0.0F, 0.75F));
    public static final Block INFESTED_CHISELED_STONE_BRICKS = block(BlockBehaviour.Properties.of().strength(0.0F, 0.75F));

    // Built stone
    public static final Block STONE_BRICKS = block(stone());
    public static final Block MOSSY_STONE_BRICKS = block(stone());
    public static final Block CRACKED_STONE_BRICKS = block(stone());
    public static final Block CHISELED_STONE_BRICKS = block(stone());
    public static final Block BRICKS = block(stone());
    public static final Block NETHER_BRICKS = block(stone());
    public static final Block RED_NETHER_BRICKS = block(stone());
    public static final Block SANDSTONE = block(stone());
    public static final Block CHISELED_SANDSTONE = block(stone());
    public static final Block CUT_SANDSTONE = block(stone());
    public static final Block RED_SANDSTONE = block(stone());
    public static final Block CHISELED_RED_SANDSTONE = block(stone());
    public static final Block CUT_RED_SANDSTONE = block(stone());
    public static final Block PRISMARINE = block(stone());
    public static final Block PRISMARINE_BRICKS = block(stone());
    public static final Block DARK_PRISMARINE = block(stone());
    public static final Block PURPUR_BLOCK = block(stone());
    public static final Block QUARTZ_BLOCK = block(stone());
    public static final Block CHISELED_QUARTZ_BLOCK = block(stone());
    public static final Block TERRACOTTA = block(stone());
    public static final Block QUARTZ_PILLAR = new RotatedPillarBlock(stone());
    public static final Block PURPUR_PILLAR = new RotatedPillarBlock(stone());
    public static final Block BONE_BLOCK = new RotatedPillarBlock(stone());
    public static final Block HAY_BLOCK = new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(0.5F).ignitedByLava());
    public static final Block COBBLESTONE_STAIRS = stairs(COBBLESTONE);
    public static final Block COBBLESTONE_SLAB = slab(COBBLESTONE);
    public static final Block STONE_STAIRS = stairs(STONE);
    public static final Block SMOOTH_STONE_SLAB = slab(SMOOTH_STONE);
    public static final Block STONE_BRICK_STAIRS = stairs(STONE_BRICKS);
    public static final Block STONE_BRICK_SLAB = slab(STONE_BRICKS);
    public static final Block BRICK_STAIRS = stairs(BRICKS);
    public static final Block BRICK_SLAB = slab(BRICKS);
    public static final Block NETHER_BRICK_STAIRS = stairs(NETHER_BRICKS);
    public static final Block NETHER_BRICK_SLAB = slab(NETHER_BRICKS);
    public static final Block SANDSTONE_STAIRS = stairs(SANDSTONE);
    public static final Block SANDSTONE_SLAB = slab(SANDSTONE);
    public static final Block RED_SANDSTONE_STAIRS = stairs(RED_SANDSTONE);
    public static final Block RED_SANDSTONE_SLAB = slab(RED_SANDSTONE);
    public static final Block QUARTZ_STAIRS = stairs(QUARTZ_BLOCK);
    public static final Block QUARTZ_SLAB = slab(QUARTZ_BLOCK);
    public static final Block PURPUR_STAIRS = stairs(PURPUR_BLOCK);
    public static final Block PURPUR_SLAB = slab(PURPUR_BLOCK);
    public static final Block COBBLESTONE_WALL = new WallBlock(stone());
    public static final Block MOSSY_COBBLESTONE_WALL = new WallBlock(stone());
    public static final Block NETHER_BRICK_FENCE = new FenceBlock(stone());

    // Wood
    public static final Block OAK_PLANKS = block(wood());
    public static final Block SPRUCE_PLANKS = block(wood());
    public static final Block BIRCH_PLANKS = block(wood());
    public static final Block JUNGLE_PLANKS = block(wood());
    public static final Block ACACIA_PLANKS = block(wood());
    public static final Block DARK_OAK_PLANKS = block(wood());
    public static final Block OAK_LOG = new RotatedPillarBlock(wood());
    public static final Block SPRUCE_LOG = new RotatedPillarBlock(wood());
    public static final Block BIRCH_LOG = new RotatedPillarBlock(wood());
    public static final Block JUNGLE_LOG = new RotatedPillarBlock(wood());
    public static final Block ACACIA_LOG = new RotatedPillarBlock(wood());
    public static final Block DARK_OAK_LOG = new RotatedPillarBlock(wood());
    public static final Block OAK_LEAVES = new LeavesBlock(leaves());
    public static final Block SPRUCE_LEAVES = new LeavesBlock(leaves());
    public static final Block BIRCH_LEAVES = new LeavesBlock(leaves());
    public static final Block JUNGLE_LEAVES = new LeavesBlock(leaves());
    public static final Block ACACIA_LEAVES = new LeavesBlock(leaves());
    public static final Block DARK_OAK_LEAVES = new LeavesBlock(leaves());
    /**
     * Vanilla saplings are each given a tree grower that picks the tree they become; these stub
     * saplings take properties only.
     */
    public static final Block OAK_SAPLING = new SaplingBlock(plant());
    public static final Block SPRUCE_SAPLING = new SaplingBlock(plant());
    public static final Block BIRCH_SAPLING = new SaplingBlock(plant());
    public static final Block JUNGLE_SAPLING = new SaplingBlock(plant());
    public static final Block ACACIA_SAPLING = new SaplingBlock(plant());
    public static final Block DARK_OAK_SAPLING = new SaplingBlock(plant());
    public static final Block OAK_STAIRS = stairs(OAK_PLANKS);
    public static final Block SPRUCE_STAIRS = stairs(SPRUCE_PLANKS);
    public static final Block BIRCH_STAIRS = stairs(BIRCH_PLANKS);
    public static final Block JUNGLE_STAIRS = stairs(JUNGLE_PLANKS);
    public static final Block ACACIA_STAIRS = stairs(ACACIA_PLANKS);
    public static final Block DARK_OAK_STAIRS = stairs(DARK_OAK_PLANKS);
    public static final Block OAK_SLAB = slab(OAK_PLANKS);
    public static final Block SPRUCE_SLAB = slab(SPRUCE_PLANKS);
    public static final Block BIRCH_SLAB = slab(BIRCH_PLANKS);
    public static final Block JUNGLE_SLAB = slab(JUNGLE_PLANKS);
    public static final Block ACACIA_SLAB = slab(ACACIA_PLANKS);
    public static final Block DARK_OAK_SLAB = slab(DARK_OAK_PLANKS);
    public static final Block OAK_DOOR = new DoorBlock(wood().noOcclusion());
    public static final Block SPRUCE_DOOR = new DoorBlock(wood().noOcclusion());
    public static final Block BIRCH_DOOR = new DoorBlock(wood().noOcclusion());
    public static final Block JUNGLE_DOOR = new DoorBlock(wood().noOcclusion());
    public static final Block ACACIA_DOOR = new DoorBlock(wood().noOcclusion());
    public static final Block DARK_OAK_DOOR = new DoorBlock(wood().noOcclusion());
    /**
     * Vanilla doors, trapdoors, buttons and pressure plates also take a block set type, which
     * among other things keeps iron doors and trapdoors from opening by hand; these stub blocks
     * take properties only.
     */
    public static final Block IRON_DOOR = new DoorBlock(BlockBehaviour.Properties.of().strength(5.0F).requiresCorrectToolForDrops().noOcclusion());
    public static final Block OAK_FENCE = new FenceBlock(wood());
    public static final Block SPRUCE_FENCE = new FenceBlock(wood());
    public static final Block BIRCH_FENCE = new FenceBlock(wood());
    public static final Block JUNGLE_FENCE = new FenceBlock(wood());
    public static final Block ACACIA_FENCE = new FenceBlock(wood());
    public static final Block DARK_OAK_FENCE = new FenceBlock(wood());
    public static final Block OAK_FENCE_GATE = new FenceGateBlock(wood());
    public static final Block SPRUCE_FENCE_GATE = new FenceGateBlock(wood());
    public static final Block BIRCH_FENCE_GATE = new FenceGateBlock(wood());
    public static final Block JUNGLE_FENCE_GATE = new FenceGateBlock(wood());
    public static final Block ACACIA_FENCE_GATE = new FenceGateBlock(wood());
    public static final Block DARK_OAK_FENCE_GATE = new FenceGateBlock(wood());
    public static final Block OAK_TRAPDOOR = new TrapDoorBlock(wood().noOcclusion());
    public static final Block IRON_TRAPDOOR = new TrapDoorBlock(BlockBehaviour.Properties.of().strength(5.0F).requiresCorrectToolForDrops().noOcclusion());
    public static final Block OAK_SIGN = new StandingSignBlock(wood().noCollision());
    public static final Block OAK_WALL_SIGN = new WallSignBlock(wood().noCollision());
    public static final Block OAK_BUTTON = new ButtonBlock(BlockBehaviour.Properties.of().noCollision().strength(0.5F));
    public static final Block STONE_BUTTON = new ButtonBlock(BlockBehaviour.Properties.of().noCollision().strength(0.5F));
    public static final Block OAK_PRESSURE_PLATE = new PressurePlateBlock(wood().noCollision());
    public static final Block STONE_PRESSURE_PLATE = new PressurePlateBlock(BlockBehaviour.Properties.of().noCollision().strength(0.5F).requiresCorrectToolForDrops());
    public static final Block LADDER = new LadderBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion());
    public static final Block CRAFTING_TABLE = block(wood());
    public static final Block BOOKSHELF = block(BlockBehaviour.Properties.of().strength(1.5F).ignitedByLava());

    // Plants
    public static final Block SHORT_GRASS = new VegetationBlock(grass());
    public static final Block FERN = new VegetationBlock(grass());
    public static final Block DEAD_BUSH = new DeadBushBlock(grass());
    public static final Block DANDELION = new FlowerBlock(plant());
    public static final Block POPPY = new FlowerBlock(plant());
    public static final Block BLUE_ORCHID = new FlowerBlock(plant());
    public static final Block ALLIUM = new FlowerBlock(plant());
    public static final Block AZURE_BLUET = new FlowerBlock(plant());
    public static final Block RED_TULIP = new FlowerBlock(plant());
    public static final Block ORANGE_TULIP = new FlowerBlock(plant());
    public static final Block WHITE_TULIP = new FlowerBlock(plant());
    public static final Block PINK_TULIP = new FlowerBlock(plant());
    public static final Block OXEYE_DAISY = new FlowerBlock(plant());
    public static final Block SUNFLOWER = new DoublePlantBlock(plant());
    public static final Block LILAC = new DoublePlantBlock(plant());
    public static final Block ROSE_BUSH = new DoublePlantBlock(plant());
    public static final Block PEONY = new DoublePlantBlock(plant());
    public static final Block TALL_GRASS = new DoublePlantBlock(grass());
    public static final Block LARGE_FERN = new DoublePlantBlock(grass());
    public static final Block BROWN_MUSHROOM = new VegetationBlock(plant());
    public static final Block RED_MUSHROOM = new VegetationBlock(plant());
    public static final Block BROWN_MUSHROOM_BLOCK = new HugeMushroomBlock(BlockBehaviour.Properties.of().strength(0.2F).ignitedByLava());
    public static final Block RED_MUSHROOM_BLOCK = new HugeMushroomBlock(BlockBehaviour.Properties.of().strength(0.2F).ignitedByLava());
    public static final Block MUSHROOM_STEM = new HugeMushroomBlock(BlockBehaviour.Properties.of().strength(0.2F).ignitedByLava());
    public static final Block VINE = new VineBlock(grass());
    public static final Block SUGAR_CANE = new SugarCaneBlock(plant());
    public static final Block CACTUS = new CactusBlock(BlockBehaviour.Properties.of().strength(0.4F));
    public static final Block LILY_PAD = new WaterlilyBlock(BlockBehaviour.Properties.of().strength(0.0F).noOcclusion());
    /**
     * Vanilla cobwebs slow entities inside them; this stub's is a plain block with no collision.
     */
    public static final Block COBWEB = block(BlockBehaviour.Properties.of().noCollision().strength(4.0F));
    public static final Block WHEAT = new CropBlock(plant());
    public static final Block CARROTS = new CropBlock(plant());
    public static final Block POTATOES = new CropBlock(plant());
    public static final Block BEETROOTS = new BeetrootBlock(plant());
    public static final Block PUMPKIN = block(BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block CARVED_PUMPKIN = new CarvedPumpkinBlock(BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block JACK_O_LANTERN = new CarvedPumpkinBlock(BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block MELON = block(BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block PUMPKIN_STEM = new StemBlock(plant());
    public static final Block MELON_STEM = new StemBlock(plant());
    public static final Block ATTACHED_PUMPKIN_STEM = new AttachedStemBlock(plant());
    public static final Block ATTACHED_MELON_STEM = new AttachedStemBlock(plant());
    public static final Block CHORUS_PLANT = new ChorusPlantBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion());
    public static final Block CHORUS_FLOWER = new ChorusFlowerBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion());
    public static final Block FLOWER_POT = pot();
    public static final Block POTTED_POPPY = pot();
    public static final Block POTTED_DANDELION = pot();
    public static final Block POTTED_OAK_SAPLING = pot();
    public static final Block POTTED_SPRUCE_SAPLING = pot();
    public static final Block POTTED_BIRCH_SAPLING = pot();
    public static final Block POTTED_JUNGLE_SAPLING = pot();
    public static final Block POTTED_RED_MUSHROOM = pot();
    public static final Block POTTED_BROWN_MUSHROOM = pot();
    public static final Block POTTED_CACTUS = pot();
    public static final Block POTTED_DEAD_BUSH = pot();
    public static final Block POTTED_FERN = pot();
    public static final Block POTTED_ACACIA_SAPLING = pot();
    public static final Block POTTED_DARK_OAK_SAPLING = pot();

    // Colours
    public static final Block WHITE_WOOL = block(wool());
    public static final Block ORANGE_WOOL = block(wool());
    public static final Block MAGENTA_WOOL = block(wool());
    public static final Block LIGHT_BLUE_WOOL = block(wool());
    public static final Block YELLOW_WOOL = block(wool());
    public static final Block LIME_WOOL = block(wool());
    public static final Block PINK_WOOL = block(wool());
    public static final Block GRAY_WOOL = block(wool());
    public static final Block LIGHT_GRAY_WOOL = block(wool());
    public static final Block CYAN_WOOL = block(wool());
    public static final Block PURPLE_WOOL = block(wool());
    public static final Block BLUE_WOOL = block(wool());
    public static final Block BROWN_WOOL = block(wool());
    public static final Block GREEN_WOOL = block(wool());
    public static final Block RED_WOOL = block(wool());
    public static final Block BLACK_WOOL = block(wool());
    public static final Block WHITE_CARPET = new CarpetBlock(wool());
    public static final Block ORANGE_CARPET = new CarpetBlock(wool());
    public static final Block MAGENTA_CARPET = new CarpetBlock(wool());
    public static final Block LIGHT_BLUE_CARPET = new CarpetBlock(wool());
    public static final Block YELLOW_CARPET = new CarpetBlock(wool());
    public static final Block LIME_CARPET = new CarpetBlock(wool());
    public static final Block PINK_CARPET = new CarpetBlock(wool());
    public static final Block GRAY_CARPET = new CarpetBlock(wool());
    public static final Block LIGHT_GRAY_CARPET = new CarpetBlock(wool());
    public static final Block CYAN_CARPET = new CarpetBlock(wool());
    public static final Block PURPLE_CARPET = new CarpetBlock(wool());
    public static final Block BLUE_CARPET = new CarpetBlock(wool());
    public static final Block BROWN_CARPET = new CarpetBlock(wool());
    public static final Block GREEN_CARPET = new CarpetBlock(wool());
    public static final Block RED_CARPET = new CarpetBlock(wool());
    public static final Block BLACK_CARPET = new CarpetBlock(wool());
    public static final Block WHITE_TERRACOTTA = block(stone());
    public static final Block ORANGE_TERRACOTTA = block(stone());
    public static final Block MAGENTA_TERRACOTTA = block(stone());
    public static final Block LIGHT_BLUE_TERRACOTTA = block(stone());
    public static final Block YELLOW_TERRACOTTA = block(stone());
    public static final Block LIME_TERRACOTTA = block(stone());
    public static final Block PINK_TERRACOTTA = block(stone());
    public static final Block GRAY_TERRACOTTA = block(stone());
    public static final Block LIGHT_GRAY_TERRACOTTA = block(stone());
    public static final Block CYAN_TERRACOTTA = block(stone());
    public static final Block PURPLE_TERRACOTTA = block(stone());
    public static final Block BLUE_TERRACOTTA = block(stone());
    public static final Block BROWN_TERRACOTTA = block(stone());
    public static final Block GREEN_TERRACOTTA = block(stone());
    public static final Block RED_TERRACOTTA = block(stone());
    public static final Block BLACK_TERRACOTTA = block(stone());
    public static final Block WHITE_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block ORANGE_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block MAGENTA_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block LIGHT_BLUE_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block YELLOW_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block LIME_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block PINK_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block GRAY_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block LIGHT_GRAY_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block CYAN_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block PURPLE_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block BLUE_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block BROWN_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block GREEN_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block RED_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    public static final Block BLACK_GLAZED_TERRACOTTA = new GlazedTerracottaBlock(stone());
    /**
     * Vanilla stained glass and stained panes carry their dye colour in their own classes; here
     * they are plain blocks and iron-bars blocks with no colour, told apart only by registry name.
     */
    public static final Block WHITE_STAINED_GLASS = block(glass());
    public static final Block ORANGE_STAINED_GLASS = block(glass());
    public static final Block MAGENTA_STAINED_GLASS = block(glass());
    public static final Block LIGHT_BLUE_STAINED_GLASS = block(glass());
    public static final Block YELLOW_STAINED_GLASS = block(glass());
    public static final Block LIME_STAINED_GLASS = block(glass());
    public static final Block PINK_STAINED_GLASS = block(glass());
    public static final Block GRAY_STAINED_GLASS = block(glass());
    public static final Block LIGHT_GRAY_STAINED_GLASS = block(glass());
    public static final Block CYAN_STAINED_GLASS = block(glass());
    public static final Block PURPLE_STAINED_GLASS = block(glass());
    public static final Block BLUE_STAINED_GLASS = block(glass());
    public static final Block BROWN_STAINED_GLASS = block(glass());
    public static final Block GREEN_STAINED_GLASS = block(glass());
    public static final Block RED_STAINED_GLASS = block(glass());
    public static final Block BLACK_STAINED_GLASS = block(glass());
    public static final Block WHITE_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block ORANGE_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block MAGENTA_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block LIGHT_BLUE_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block YELLOW_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block LIME_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block PINK_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block GRAY_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block LIGHT_GRAY_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block CYAN_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block PURPLE_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block BLUE_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block BROWN_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block GREEN_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block RED_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block BLACK_STAINED_GLASS_PANE = new IronBarsBlock(glass());
    public static final Block WHITE_CONCRETE = block(stone());
    public static final Block ORANGE_CONCRETE = block(stone());
    public static final Block MAGENTA_CONCRETE = block(stone());
    public static final Block LIGHT_BLUE_CONCRETE = block(stone());
    public static final Block YELLOW_CONCRETE = block(stone());
    public static final Block LIME_CONCRETE = block(stone());
    public static final Block PINK_CONCRETE = block(stone());
    public static final Block GRAY_CONCRETE = block(stone());
    public static final Block LIGHT_GRAY_CONCRETE = block(stone());
    public static final Block CYAN_CONCRETE = block(stone());
    public static final Block PURPLE_CONCRETE = block(stone());
    public static final Block BLUE_CONCRETE = block(stone());
    public static final Block BROWN_CONCRETE = block(stone());
    public static final Block GREEN_CONCRETE = block(stone());
    public static final Block RED_CONCRETE = block(stone());
    public static final Block BLACK_CONCRETE = block(stone());
    /**
     * Vanilla concrete powder falls and sets into concrete on touching water; this stub makes it a
     * plain block that does neither.
     */
    public static final Block WHITE_CONCRETE_POWDER = block(soil());
    public static final Block ORANGE_CONCRETE_POWDER = block(soil());
    public static final Block MAGENTA_CONCRETE_POWDER = block(soil());
    public static final Block LIGHT_BLUE_CONCRETE_POWDER = block(soil());
    public static final Block YELLOW_CONCRETE_POWDER = block(soil());
    public static final Block LIME_CONCRETE_POWDER = block(soil());
    public static final Block PINK_CONCRETE_POWDER = block(soil());
    public static final Block GRAY_CONCRETE_POWDER = block(soil());
    public static final Block LIGHT_GRAY_CONCRETE_POWDER = block(soil());
    public static final Block CYAN_CONCRETE_POWDER = block(soil());
    public static final Block PURPLE_CONCRETE_POWDER = block(soil());
    public static final Block BLUE_CONCRETE_POWDER = block(soil());
    public static final Block BROWN_CONCRETE_POWDER = block(soil());
    public static final Block GREEN_CONCRETE_POWDER = block(soil());
    public static final Block RED_CONCRETE_POWDER = block(soil());
    public static final Block BLACK_CONCRETE_POWDER = block(soil());
    public static final Block WHITE_BANNER = new BannerBlock(banner());
    public static final Block ORANGE_BANNER = new BannerBlock(banner());
    public static final Block MAGENTA_BANNER = new BannerBlock(banner());
    public static final Block LIGHT_BLUE_BANNER = new BannerBlock(banner());
    public static final Block YELLOW_BANNER = new BannerBlock(banner());
    public static final Block LIME_BANNER = new BannerBlock(banner());
    public static final Block PINK_BANNER = new BannerBlock(banner());
    public static final Block GRAY_BANNER = new BannerBlock(banner());
    public static final Block LIGHT_GRAY_BANNER = new BannerBlock(banner());
    public static final Block CYAN_BANNER = new BannerBlock(banner());
    public static final Block PURPLE_BANNER = new BannerBlock(banner());
    public static final Block BLUE_BANNER = new BannerBlock(banner());
    public static final Block BROWN_BANNER = new BannerBlock(banner());
    public static final Block GREEN_BANNER = new BannerBlock(banner());
    public static final Block RED_BANNER = new BannerBlock(banner());
    public static final Block BLACK_BANNER = new BannerBlock(banner());
    public static final Block WHITE_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block ORANGE_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block MAGENTA_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block LIGHT_BLUE_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block YELLOW_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block LIME_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block PINK_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block GRAY_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block LIGHT_GRAY_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block CYAN_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block PURPLE_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block BLUE_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block BROWN_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block GREEN_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block RED_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block BLACK_WALL_BANNER = new WallBannerBlock(banner());
    public static final Block RED_BED = new BedBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().ignitedByLava());
    public static final Block LIGHT_GRAY_SHULKER_BOX = new ShulkerBoxBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion());
    public static final Block GLASS = block(glass());
    public static final Block GLASS_PANE = new IronBarsBlock(glass());
    public static final Block IRON_BARS = new IronBarsBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops().noOcclusion());

    // Light, redstone and mechanisms
    public static final Block TORCH = new TorchBlock(plant());
    public static final Block WALL_TORCH = new WallTorchBlock(plant());
    public static final Block REDSTONE_TORCH = new RedstoneTorchBlock(plant());
    public static final Block REDSTONE_WALL_TORCH = new RedstoneWallTorchBlock(plant());
    public static final Block REDSTONE_WIRE = new RedStoneWireBlock(plant());
    public static final Block REDSTONE_LAMP = new RedstoneLampBlock(BlockBehaviour.Properties.of().strength(0.3F));
    public static final Block REPEATER = new RepeaterBlock(BlockBehaviour.Properties.of().strength(0.0F));
    public static final Block COMPARATOR = new ComparatorBlock(BlockBehaviour.Properties.of().strength(0.0F));
    public static final Block LEVER = new LeverBlock(BlockBehaviour.Properties.of().noCollision().strength(0.5F));
    public static final Block DAYLIGHT_DETECTOR = new DaylightDetectorBlock(BlockBehaviour.Properties.of().strength(0.2F).ignitedByLava());
    public static final Block NOTE_BLOCK = new NoteBlock(BlockBehaviour.Properties.of().strength(0.8F).ignitedByLava());
    public static final Block OBSERVER = new ObserverBlock(stone());
    public static final Block PISTON = new PistonBaseBlock(false, BlockBehaviour.Properties.of().strength(1.5F));
    public static final Block STICKY_PISTON = new PistonBaseBlock(true, BlockBehaviour.Properties.of().strength(1.5F));
    public static final Block PISTON_HEAD = new PistonHeadBlock(BlockBehaviour.Properties.of().strength(1.5F).noLootTable());
    public static final Block RAIL = new RailBlock(rail());
    public static final Block POWERED_RAIL = new PoweredRailBlock(rail());
    /**
     * Vanilla makes the detector rail its own class that powers while a minecart rests on it; this
     * stub builds it as a powered rail.
     */
    public static final Block DETECTOR_RAIL = new PoweredRailBlock(rail());
    public static final Block ACTIVATOR_RAIL = new PoweredRailBlock(rail());
    public static final Block TRIPWIRE = new TripWireBlock(BlockBehaviour.Properties.of().noCollision());
    public static final Block TRIPWIRE_HOOK = new TripWireHookBlock(BlockBehaviour.Properties.of().noCollision());
    public static final Block DISPENSER = new DispenserBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    public static final Block DROPPER = new DropperBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    public static final Block HOPPER = new HopperBlock(BlockBehaviour.Properties.of().strength(3.0F, 4.8F).requiresCorrectToolForDrops().noOcclusion());
    /**
     * Vanilla bounces entities off slime blocks and slows them on honey blocks; these stub blocks
     * are plain and do neither.
     */
    public static final Block SLIME_BLOCK = block(BlockBehaviour.Properties.of().strength(0.0F).noOcclusion());
    public static final Block END_ROD = new EndRodBlock(BlockBehaviour.Properties.of().strength(0.0F).noOcclusion());

    // Containers and furniture
    public static final Block CHEST = new ChestBlock(wood());
    public static final Block TRAPPED_CHEST = new TrappedChestBlock(wood());
    public static final Block FURNACE = new FurnaceBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    public static final Block SPAWNER = new SpawnerBlock(BlockBehaviour.Properties.of().strength(5.0F).requiresCorrectToolForDrops().noOcclusion());
    public static final Block ANVIL = new AnvilBlock(anvil());
    public static final Block CHIPPED_ANVIL = new AnvilBlock(anvil());
    public static final Block DAMAGED_ANVIL = new AnvilBlock(anvil());
    public static final Block CAULDRON = new CauldronBlock(BlockBehaviour.Properties.of().strength(2.0F).requiresCorrectToolForDrops().noOcclusion());
    public static final Block WATER_CAULDRON = new LayeredCauldronBlock(BlockBehaviour.Properties.of().strength(2.0F).requiresCorrectToolForDrops().noOcclusion());
    /**
     * Vanilla heads and skulls are each given their skull type; this stub's take properties only,
     * so they differ only by registry name.
     */
    public static final Block SKELETON_SKULL = new SkullBlock(skull());
    public static final Block SKELETON_WALL_SKULL = new WallSkullBlock(skull());
    public static final Block WITHER_SKELETON_SKULL = new SkullBlock(skull());
    public static final Block WITHER_SKELETON_WALL_SKULL = new WallSkullBlock(skull());
    public static final Block ZOMBIE_HEAD = new SkullBlock(skull());
    public static final Block ZOMBIE_WALL_HEAD = new WallSkullBlock(skull());
    public static final Block PLAYER_HEAD = new SkullBlock(skull());
    public static final Block PLAYER_WALL_HEAD = new WallSkullBlock(skull());
    public static final Block CREEPER_HEAD = new SkullBlock(skull());
    public static final Block CREEPER_WALL_HEAD = new WallSkullBlock(skull());
    public static final Block DRAGON_HEAD = new SkullBlock(skull());
    public static final Block DRAGON_WALL_HEAD = new WallSkullBlock(skull());

    // Other
    public static final Block NETHER_PORTAL = new NetherPortalBlock(BlockBehaviour.Properties.of().noCollision().strength(-1.0F));
    public static final Block BARRIER = new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noOcclusion().noLootTable());
    public static final Block HONEY_BLOCK = block(BlockBehaviour.Properties.of().strength(0.0F).noOcclusion());
    public static final Block STRUCTURE_VOID = new Block(BlockBehaviour.Properties.of().replaceable().noCollision().noLootTable());

    static
    {
        for (Field field : Blocks.class.getDeclaredFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Block.class)
            {
                try
                {
                    // Vanilla registers each block as soon as it is built; this stub builds every
                    // constant first and registers them all here, so no block in this class has a
                    // registry key until the whole class has been initialised.
                    BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(field.getName().toLowerCase(Locale.ROOT)), (Block) field.get(null));
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private Blocks()
    {
    }

    /**
     * Vanilla hardness differs by block, with sandstone and quartz softer and cobblestone and
     * bricks harder, but every block built from this method here gets stone's 1.5 hardness and 6
     * resistance.
     */
    private static BlockBehaviour.Properties stone()
    {
        return BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops();
    }

    private static BlockBehaviour.Properties soil()
    {
        return BlockBehaviour.Properties.of().strength(0.5F);
    }

    private static BlockBehaviour.Properties wood()
    {
        return BlockBehaviour.Properties.of().strength(2.0F, 3.0F).ignitedByLava();
    }

    private static BlockBehaviour.Properties leaves()
    {
        return BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().ignitedByLava();
    }

    private static BlockBehaviour.Properties wool()
    {
        return BlockBehaviour.Properties.of().strength(0.8F).ignitedByLava();
    }

    private static BlockBehaviour.Properties glass()
    {
        return BlockBehaviour.Properties.of().strength(0.3F).noOcclusion();
    }

    /** Plants and small attachments: no collision, broken by pistons. */
    private static BlockBehaviour.Properties plant()
    {
        return BlockBehaviour.Properties.of().noCollision().strength(0.0F).pushReaction(PushReaction.DESTROY);
    }

    /** Grass-like plants that placing a block simply replaces. */
    private static BlockBehaviour.Properties grass()
    {
        return plant().replaceable().ignitedByLava();
    }

    private static BlockBehaviour.Properties liquid()
    {
        return BlockBehaviour.Properties.of().noCollision().replaceable().liquid().strength(100.0F).noLootTable();
    }

    private static BlockBehaviour.Properties banner()
    {
        return BlockBehaviour.Properties.of().noCollision().strength(1.0F).ignitedByLava();
    }

    private static BlockBehaviour.Properties rail()
    {
        return BlockBehaviour.Properties.of().noCollision().strength(0.7F);
    }

    private static BlockBehaviour.Properties anvil()
    {
        return BlockBehaviour.Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops();
    }

    private static BlockBehaviour.Properties skull()
    {
        return BlockBehaviour.Properties.of().strength(1.0F);
    }

    private static Block block(BlockBehaviour.Properties properties)
    {
        return new Block(properties);
    }

    private static Block pot()
    {
        // Vanilla gives each flower pot the plant it holds; this stub's pots take none, so a
        // potted block here carries no link to its plant.
        return new FlowerPotBlock(BlockBehaviour.Properties.of().strength(0.0F).noOcclusion());
    }

    private static Block stairs(Block base)
    {
        return new StairBlock(base.defaultBlockState(), base.properties());
    }

    private static Block slab(Block base)
    {
        return new SlabBlock(base.properties());
    }
}
