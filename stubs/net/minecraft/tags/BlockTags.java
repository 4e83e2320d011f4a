// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.tags;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;

/** The block tags the mod asks about, each with a rule that gives the vanilla members among the stand-in's blocks. */
public final class BlockTags
{
    private static final Set<String> SMALL_FLOWERS = Set.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
            "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower", "open_eyeblossom", "closed_eyeblossom");
    private static final Set<String> OTHER_FLOWERS = Set.of("sunflower", "lilac", "rose_bush", "peony", "pitcher_plant", "flowering_azalea",
            "flowering_azalea_leaves", "mangrove_propagule", "cherry_leaves", "pink_petals", "wildflowers", "chorus_flower", "spore_blossom", "cactus_flower");
    private static final Set<String> DIRT_BLOCKS = Set.of("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block",
            "pale_moss_block", "mud", "muddy_mangrove_roots");
    private static final Set<String> REPLACEABLE_PLANTS = Set.of("short_grass", "fern", "dead_bush", "vine", "glow_lichen", "sunflower", "lilac",
            "rose_bush", "peony", "tall_grass", "large_fern", "hanging_roots", "pitcher_plant", "water", "seagrass", "tall_seagrass", "bush",
            "firefly_bush", "warped_roots", "nether_sprouts", "crimson_roots", "leaf_litter", "short_dry_grass", "tall_dry_grass");

    public static final TagKey<Block> LEAVES = of("leaves", block -> block instanceof LeavesBlock);
    public static final TagKey<Block> SAPLINGS = of("saplings", block -> block instanceof SaplingBlock);
    /** Crops and the stems that are still growing; attached stems are not crops. */
    public static final TagKey<Block> CROPS = of("crops", block -> block instanceof CropBlock || block instanceof StemBlock);
    public static final TagKey<Block> FLOWERS = of("flowers", block -> SMALL_FLOWERS.contains(path(block)) || OTHER_FLOWERS.contains(path(block)));
    /** Logs, wood and their stripped forms, and the stems and hyphae of the nether fungi. */
    public static final TagKey<Block> LOGS = of("logs", block -> block instanceof RotatedPillarBlock
            && (path(block).endsWith("_log") || path(block).endsWith("_wood") || path(block).endsWith("_hyphae")
            || path(block).endsWith("crimson_stem") || path(block).endsWith("warped_stem")));
    public static final TagKey<Block> DIRT = of("dirt", block -> DIRT_BLOCKS.contains(path(block)));
    public static final TagKey<Block> WOOL = of("wool", block -> path(block).endsWith("_wool"));
    public static final TagKey<Block> PLANKS = of("planks", block -> path(block).endsWith("_planks"));
    public static final TagKey<Block> SNOW = of("snow", block -> Set.of("snow", "snow_block", "powder_snow").contains(path(block)));
    public static final TagKey<Block> REPLACEABLE_BY_TREES = of("replaceable_by_trees", block -> block instanceof LeavesBlock || REPLACEABLE_PLANTS.contains(path(block)));

    private BlockTags()
    {
    }

    private static TagKey<Block> of(String path, Predicate<Block> members)
    {
        return TagKey.of(Registries.BLOCK, path, members);
    }

    /** The id path of a vanilla block; blocks of other namespaces match no name rule. */
    private static String path(Block block)
    {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return id == null || !id.getNamespace().equals("minecraft") ? "" : id.getPath();
    }
}
