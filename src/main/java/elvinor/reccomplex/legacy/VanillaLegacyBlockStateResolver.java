/*
 * Converts a block from an old save format, given as a string id plus a numeric metadata value and
 * sometimes a tag of named properties, into a modern BlockState. resolve is the only entry point.
 * It normalizes the id and sends internal markers to air. It applies explicit named properties
 * when they are given; otherwise it runs the metadata rules in resolveFlattened, retries them once
 * under the id from RENAMED_BLOCKS, then takes the registry's default state, then an injected
 * replacement table, and last of all air. Each loss of detail is written to the
 * LegacyConversionReport passed in. The remaining static helpers decode metadata bit fields into
 * block properties.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Holds no state of its own apart from the replacement supplier, so one instance can serve any
 * number of resolve calls; each call writes only to the report it is given.
 */
public final class VanillaLegacyBlockStateResolver implements LegacyBlockStateResolver {
    /**
     * One-step map from old ids to modern ids, consulted only after resolveFlattened has missed
     * under the original id. Keys are lowercase and carry the namespace, matching normalizeId
     * output. Map.ofEntries throws at class initialisation if a key repeats, so a duplicate added
     * here fails loudly instead of shadowing an entry. Some keys, such as minecraft:pumpkin or
     * minecraft:grass, also have their own switch case, and the first pass handles them before
     * this table is read.
     */
    private static final Map<String, String> RENAMED_BLOCKS = Map.ofEntries(
            Map.entry("minecraft:bed", "minecraft:red_bed"),
            Map.entry("minecraft:brick_block", "minecraft:bricks"),
            Map.entry("minecraft:deadbush", "minecraft:dead_bush"),
            Map.entry("minecraft:double_plant", "minecraft:sunflower"),
            Map.entry("minecraft:end_bricks", "minecraft:end_stone_bricks"),
            Map.entry("minecraft:fence", "minecraft:oak_fence"),
            Map.entry("minecraft:fence_gate", "minecraft:oak_fence_gate"),
            Map.entry("minecraft:flowing_lava", "minecraft:lava"),
            Map.entry("minecraft:flowing_water", "minecraft:water"),
            Map.entry("minecraft:golden_rail", "minecraft:powered_rail"),
            Map.entry("minecraft:grass", "minecraft:grass_block"),
            Map.entry("minecraft:grass_path", "minecraft:dirt_path"),
            Map.entry("minecraft:hardened_clay", "minecraft:terracotta"),
            Map.entry("minecraft:lit_pumpkin", "minecraft:jack_o_lantern"),
            Map.entry("minecraft:lit_redstone_ore", "minecraft:redstone_ore"),
            Map.entry("minecraft:magma", "minecraft:magma_block"),
            Map.entry("minecraft:melon_block", "minecraft:melon"),
            Map.entry("minecraft:mob_spawner", "minecraft:spawner"),
            Map.entry("minecraft:nether_brick", "minecraft:nether_bricks"),
            Map.entry("minecraft:noteblock", "minecraft:note_block"),
            Map.entry("minecraft:portal", "minecraft:nether_portal"),
            Map.entry("minecraft:pumpkin", "minecraft:carved_pumpkin"),
            Map.entry("minecraft:quartz_ore", "minecraft:nether_quartz_ore"),
            Map.entry("minecraft:reeds", "minecraft:sugar_cane"),
            Map.entry("minecraft:red_nether_brick", "minecraft:red_nether_bricks"),
            Map.entry("minecraft:red_flower", "minecraft:poppy"),
            Map.entry("minecraft:sign", "minecraft:oak_sign"),
            Map.entry("minecraft:silver_shulker_box", "minecraft:light_gray_shulker_box"),
            Map.entry("minecraft:silver_glazed_terracotta", "minecraft:light_gray_glazed_terracotta"),
            Map.entry("minecraft:slime", "minecraft:slime_block"),
            Map.entry("minecraft:snow_layer", "minecraft:snow"),
            Map.entry("minecraft:standing_sign", "minecraft:oak_sign"),
            Map.entry("minecraft:stone_stairs", "minecraft:cobblestone_stairs"),
            Map.entry("minecraft:tallgrass", "minecraft:short_grass"),
            Map.entry("minecraft:trapdoor", "minecraft:oak_trapdoor"),
            Map.entry("minecraft:unlit_redstone_torch", "minecraft:redstone_torch"),
            Map.entry("minecraft:wall_sign", "minecraft:oak_wall_sign"),
            Map.entry("minecraft:waterlily", "minecraft:lily_pad"),
            Map.entry("minecraft:web", "minecraft:cobweb"),
            Map.entry("minecraft:wooden_button", "minecraft:oak_button"),
            Map.entry("minecraft:wooden_door", "minecraft:oak_door"),
            Map.entry("minecraft:wooden_pressure_plate", "minecraft:oak_pressure_plate"),
            Map.entry("minecraft:yellow_flower", "minecraft:dandelion")
    );

    /**
     * Read afresh on every lookup through get(), so whichever instance the supplier returns at
     * that moment is the one consulted for ids the registry lacks.
     */
    private final Supplier<LegacyMissingBlockReplacements> missingBlockReplacements;

    /**
     * Defers to LegacyMissingBlockReplacements.global, which the method reference calls at each
     * lookup rather than once here.
     */
    public VanillaLegacyBlockStateResolver() {
        this(LegacyMissingBlockReplacements::global);
    }

    /**
     * A null argument is turned into LegacyMissingBlockReplacements.empty() inside the lambda, so
     * later lookups never dereference null; a missing id then goes straight to the air fallback.
     */
    public VanillaLegacyBlockStateResolver(LegacyMissingBlockReplacements missingBlockReplacements) {
        this(() -> missingBlockReplacements == null
                ? LegacyMissingBlockReplacements.empty()
                : missingBlockReplacements);
    }

    /**
     * Both public constructors end here; keeping this one private stops callers from passing a
     * null supplier.
     */
    private VanillaLegacyBlockStateResolver(Supplier<LegacyMissingBlockReplacements> missingBlockReplacements) {
        this.missingBlockReplacements = missingBlockReplacements;
    }

    /**
     * The order of the stages matters: explicit properties override metadata, the original id is
     * tried before its rename, and the registry default is taken before the replacement table, so
     * a block still registered under its old name keeps that name.
     */
    @Override
    public LegacyBlockStateResolver.ResolvedBlockState resolve(String legacyBlockId, int legacyMetadata, Optional<CompoundTag> legacyState, LegacyConversionReport report) {
        // Normalization comes first so that the internal-block check, the switch cases and the
        // rename keys all compare against the same lowercase, namespaced form.
        String normalizedId = normalizeId(legacyBlockId);

        // Checked before the explicit-properties path, so an internal marker can never be turned
        // into a real block by a properties tag.
        if (LegacyRcInternalBlockPolicy.isRcInternalBlock(normalizedId)) {
            // The report gets the id as passed in, not the normalized one, so the entry matches
            // what the source data held.
            report.recordInternalMarker(legacyBlockId, legacyMetadata, "internal RC block reached the raw blockstate resolver; using minecraft:air");
            return LegacyBlockStateResolver.ResolvedBlockState.fallback(Blocks.AIR.defaultBlockState());
        }

        // When a properties compound is present the metadata is ignored for the state itself and
        // is used only in report entries.
        if (hasExplicitProperties(legacyState)) {
            // get() is safe here because hasExplicitProperties has already required the Optional
            // to be present and to hold a compound under that key.
            return resolveExplicitProperties(legacyBlockId, legacyMetadata, normalizedId, legacyState.get().getCompoundOrEmpty("properties"), report);
        }

        // First pass uses the id unchanged; legacy ids with their own metadata rule, such as
        // minecraft:stone or minecraft:log, stop here.
        Optional<BlockState> flattened = resolveFlattened(normalizedId, legacyMetadata);
        if (flattened.isPresent()) {
            return LegacyBlockStateResolver.ResolvedBlockState.converted(flattened.get());
        }

        // Renames apply one step only. A target that is itself a key is not followed further.
        // The second flattening pass lets renamed ids reuse a metadata rule: "minecraft:wooden_door"
        // becomes "minecraft:oak_door" and goes through doorState.
        String modernId = RENAMED_BLOCKS.getOrDefault(normalizedId, normalizedId);
        // The second pass runs only when the table changed the id, so an unknown id is not run
        // through the switch twice.
        if (!modernId.equals(normalizedId)) {
            Optional<BlockState> renamedFlattened = resolveFlattened(modernId, legacyMetadata);
            if (renamedFlattened.isPresent()) {
                return LegacyBlockStateResolver.ResolvedBlockState.converted(renamedFlattened.get());
            }
        }

        // tryParse yields null for text that is not a valid identifier rather than throwing, and
        // the null check below sends such ids on to the replacement table.
        Identifier location = Identifier.tryParse(modernId);
        // containsKey comes before getValue so that an unregistered id is never resolved to the
        // registry's default entry.
        if (location != null && BuiltInRegistries.BLOCK.containsKey(location)) {
            Block block = BuiltInRegistries.BLOCK.getValue(location);
            BlockState state = block.defaultBlockState();
            // Metadata 0 is taken to mean the default state and is not reported; any other value
            // reached here had no rule, so its detail is dropped and recorded.
            if (legacyMetadata != 0) {
                report.recordUnresolvedBlockState(legacyBlockId, legacyMetadata, "metadata has no explicit flattening rule yet; using default state for " + modernId);
            }
            return LegacyBlockStateResolver.ResolvedBlockState.converted(state);
        }

        // The replacement table gets the original id, not the renamed one, so its keys must be
        // written as the source data spells them.
        Optional<LegacyBlockStateResolver.ResolvedBlockState> replacement = missingBlockReplacements.get().resolve(legacyBlockId, legacyMetadata, report);
        if (replacement.isPresent()) {
            return replacement.get();
        }

        // Last resort: the position becomes air and the block is reported as missing.
        report.recordMissingBlock(legacyBlockId, legacyMetadata, "missing or invalid modern block id; using minecraft:air");
        return LegacyBlockStateResolver.ResolvedBlockState.fallback(Blocks.AIR.defaultBlockState());
    }

    /**
     * True only when a state tag exists and holds a compound named "properties"; a tag with other
     * content leaves the caller on the metadata path.
     */
    private static boolean hasExplicitProperties(Optional<CompoundTag> legacyState) {
        return legacyState.isPresent() && LegacyNbtCompat.contains(legacyState.get(), "properties", Tag.TAG_COMPOUND);
    }

    /**
     * Looks the block up under the normalized id first, then under its renamed id, then asks the
     * replacement table, and otherwise returns air. Starting from the default state, it then
     * applies each named property. Unknown names and unparsable values are reported and skipped,
     * so the others still apply: given facing=north and bogus=x on oak stairs, the result faces
     * north and one entry for bogus is recorded.
     */
    private LegacyBlockStateResolver.ResolvedBlockState resolveExplicitProperties(String legacyBlockId, int legacyMetadata, String normalizedId, CompoundTag properties, LegacyConversionReport report) {
        String modernId = explicitModernBlockId(normalizedId);
        Identifier location = Identifier.tryParse(modernId);
        // The block is left null when the id fails to parse or is not registered; the check below
        // treats both cases alike.
        Block block = location == null || !BuiltInRegistries.BLOCK.containsKey(location) ? null : BuiltInRegistries.BLOCK.getValue(location);
        if (location == null || block == null) {
            // The fallback uses the same one-step rename as resolve, so an explicit state under
            // minecraft:web is applied to minecraft:cobweb.
            modernId = legacyRenamedBlockId(normalizedId);
            location = Identifier.tryParse(modernId);
            block = location == null || !BuiltInRegistries.BLOCK.containsKey(location) ? null : BuiltInRegistries.BLOCK.getValue(location);
            if (location == null || block == null) {
                Optional<LegacyBlockStateResolver.ResolvedBlockState> replacement = missingBlockReplacements.get().resolve(legacyBlockId, legacyMetadata, report);
                if (replacement.isPresent()) {
                    return replacement.get();
                }

                report.recordMissingBlock(legacyBlockId, legacyMetadata, "explicit blockstate references a missing or invalid modern block id; using minecraft:air");
                return LegacyBlockStateResolver.ResolvedBlockState.fallback(Blocks.AIR.defaultBlockState());
            }
        }

        BlockState state = block.defaultBlockState();
        // Each update builds on the state returned by the one before, so every accepted property
        // survives into the result.
        for (String propertyName : properties.keySet()) {
            // Matches by property name with a linear scan over the block's properties, since the
            // tag supplies only strings and not Property objects.
            Optional<Property<?>> property = state.getProperties().stream()
                    .filter(candidate -> candidate.getName().equals(propertyName))
                    .findFirst();
            if (property.isEmpty()) {
                report.recordUnresolvedBlockState(legacyBlockId, legacyMetadata, "explicit blockstate property '" + propertyName + "' does not exist on " + modernId + "; keeping default value");
                continue;
            }

            // Values are read as strings; getStringOr supplies its fallback when a tag cannot be
            // read as one, and that text then goes through the same parse as any other value.
            Optional<BlockState> updated = withPropertyValue(state, property.get(), properties.getStringOr(propertyName, ""));
            if (updated.isEmpty()) {
                report.recordUnresolvedBlockState(legacyBlockId, legacyMetadata, "explicit blockstate property '" + propertyName + "' has unsupported value '" + properties.getStringOr(propertyName, "") + "' on " + modernId + "; keeping default value");
                continue;
            }
            state = updated.get();
        }
        return LegacyBlockStateResolver.ResolvedBlockState.converted(state);
    }

    /**
     * Returns the normalized id unchanged; explicit states are tried under the id as written
     * before any rename is considered.
     */
    static String explicitModernBlockId(String normalizedId) {
        return normalizedId;
    }

    /**
     * Same single-step lookup that resolve uses; a target that is itself a key is not followed
     * further.
     */
    static String legacyRenamedBlockId(String normalizedId) {
        return RENAMED_BLOCKS.getOrDefault(normalizedId, normalizedId);
    }

    /**
     * Passes the wildcard property to a generic method so that Java captures its type; setValue
     * cannot be called with a Property<?> and a value of unknown type.
     */
    private static Optional<BlockState> withPropertyValue(BlockState state, Property<?> property, String value) {
        return withTypedPropertyValue(state, property, value);
    }

    /**
     * Property.getValue parses the text into one of the property's allowed values and is empty
     * when the text names none of them, which the caller reports as an unsupported value.
     */
    private static <T extends Comparable<T>> Optional<BlockState> withTypedPropertyValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(propertyValue -> state.setValue(property, propertyValue));
    }

    /**
     * Maps an exact id to a state built from its metadata, or returns empty when no rule exists.
     * Several cases list both the old and the modern id, so an id renamed by RENAMED_BLOCKS
     * reaches the same rule on the second pass. Ids with no case go to stairState, which yields a
     * state only for registered stair blocks.
     */
    private static Optional<BlockState> resolveFlattened(String id, int metadata) {
        return switch (id) {
            case "minecraft:air" -> Optional.of(Blocks.AIR.defaultBlockState());
            // byMetadata wraps values beyond the list: metadata 9 over these seven blocks gives
            // floorMod(9, 7) = 2, POLISHED_GRANITE.
            case "minecraft:stone" -> Optional.of(byMetadata(metadata, Blocks.STONE, Blocks.GRANITE, Blocks.POLISHED_GRANITE, Blocks.DIORITE, Blocks.POLISHED_DIORITE, Blocks.ANDESITE, Blocks.POLISHED_ANDESITE));
            case "minecraft:dirt" -> Optional.of(byMetadata(metadata, Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.PODZOL));
            case "minecraft:sand" -> Optional.of(byMetadata(metadata, Blocks.SAND, Blocks.RED_SAND));
            case "minecraft:planks" -> Optional.of(byMetadata(metadata, Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS, Blocks.ACACIA_PLANKS, Blocks.DARK_OAK_PLANKS));
            // The mask clears bit 8 before the type is chosen, so metadata 11 becomes 3 and
            // selects JUNGLE_SAPLING.
            case "minecraft:sapling" -> Optional.of(byMetadata(metadata & 7, Blocks.OAK_SAPLING, Blocks.SPRUCE_SAPLING, Blocks.BIRCH_SAPLING, Blocks.JUNGLE_SAPLING, Blocks.ACACIA_SAPLING, Blocks.DARK_OAK_SAPLING));
            // Bits 1 and 2 pick the wood and bits 4 and 8 pick the axis: metadata 9 gives 9 & 3 =
            // 1, SPRUCE_LOG, and 9 & 12 = 8, axis Z.
            case "minecraft:log" -> Optional.of(logState(metadata, Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG));
            // Only two woods are listed, so after the mask byMetadata still wraps: metadata 2
            // gives 2 & 3 = 2 and floorMod(2, 2) = 0, ACACIA_LOG.
            case "minecraft:log2" -> Optional.of(logState(metadata, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG));
            // Leaves keep their type from the low two bits; leavesState ignores the remaining bits
            // and always marks them persistent.
            case "minecraft:leaves" -> Optional.of(leavesState(metadata, Blocks.OAK_LEAVES, Blocks.SPRUCE_LEAVES, Blocks.BIRCH_LEAVES, Blocks.JUNGLE_LEAVES));
            case "minecraft:leaves2" -> Optional.of(leavesState(metadata, Blocks.ACACIA_LEAVES, Blocks.DARK_OAK_LEAVES));
            // Sixteen colours cover metadata 0 to 15 one to one; 16 wraps to white and -1 to black
            // through floorMod.
            case "minecraft:wool" -> Optional.of(byMetadata(metadata, Blocks.WHITE_WOOL, Blocks.ORANGE_WOOL, Blocks.MAGENTA_WOOL, Blocks.LIGHT_BLUE_WOOL, Blocks.YELLOW_WOOL, Blocks.LIME_WOOL, Blocks.PINK_WOOL, Blocks.GRAY_WOOL, Blocks.LIGHT_GRAY_WOOL, Blocks.CYAN_WOOL, Blocks.PURPLE_WOOL, Blocks.BLUE_WOOL, Blocks.BROWN_WOOL, Blocks.GREEN_WOOL, Blocks.RED_WOOL, Blocks.BLACK_WOOL));
            case "minecraft:carpet" -> Optional.of(byMetadata(metadata, Blocks.WHITE_CARPET, Blocks.ORANGE_CARPET, Blocks.MAGENTA_CARPET, Blocks.LIGHT_BLUE_CARPET, Blocks.YELLOW_CARPET, Blocks.LIME_CARPET, Blocks.PINK_CARPET, Blocks.GRAY_CARPET, Blocks.LIGHT_GRAY_CARPET, Blocks.CYAN_CARPET, Blocks.PURPLE_CARPET, Blocks.BLUE_CARPET, Blocks.BROWN_CARPET, Blocks.GREEN_CARPET, Blocks.RED_CARPET, Blocks.BLACK_CARPET));
            case "minecraft:stained_hardened_clay" -> Optional.of(byMetadata(metadata, Blocks.WHITE_TERRACOTTA, Blocks.ORANGE_TERRACOTTA, Blocks.MAGENTA_TERRACOTTA, Blocks.LIGHT_BLUE_TERRACOTTA, Blocks.YELLOW_TERRACOTTA, Blocks.LIME_TERRACOTTA, Blocks.PINK_TERRACOTTA, Blocks.GRAY_TERRACOTTA, Blocks.LIGHT_GRAY_TERRACOTTA, Blocks.CYAN_TERRACOTTA, Blocks.PURPLE_TERRACOTTA, Blocks.BLUE_TERRACOTTA, Blocks.BROWN_TERRACOTTA, Blocks.GREEN_TERRACOTTA, Blocks.RED_TERRACOTTA, Blocks.BLACK_TERRACOTTA));
            case "minecraft:stained_glass" -> Optional.of(byMetadata(metadata, Blocks.WHITE_STAINED_GLASS, Blocks.ORANGE_STAINED_GLASS, Blocks.MAGENTA_STAINED_GLASS, Blocks.LIGHT_BLUE_STAINED_GLASS, Blocks.YELLOW_STAINED_GLASS, Blocks.LIME_STAINED_GLASS, Blocks.PINK_STAINED_GLASS, Blocks.GRAY_STAINED_GLASS, Blocks.LIGHT_GRAY_STAINED_GLASS, Blocks.CYAN_STAINED_GLASS, Blocks.PURPLE_STAINED_GLASS, Blocks.BLUE_STAINED_GLASS, Blocks.BROWN_STAINED_GLASS, Blocks.GREEN_STAINED_GLASS, Blocks.RED_STAINED_GLASS, Blocks.BLACK_STAINED_GLASS));
            case "minecraft:stained_glass_pane" -> Optional.of(byMetadata(metadata, Blocks.WHITE_STAINED_GLASS_PANE, Blocks.ORANGE_STAINED_GLASS_PANE, Blocks.MAGENTA_STAINED_GLASS_PANE, Blocks.LIGHT_BLUE_STAINED_GLASS_PANE, Blocks.YELLOW_STAINED_GLASS_PANE, Blocks.LIME_STAINED_GLASS_PANE, Blocks.PINK_STAINED_GLASS_PANE, Blocks.GRAY_STAINED_GLASS_PANE, Blocks.LIGHT_GRAY_STAINED_GLASS_PANE, Blocks.CYAN_STAINED_GLASS_PANE, Blocks.PURPLE_STAINED_GLASS_PANE, Blocks.BLUE_STAINED_GLASS_PANE, Blocks.BROWN_STAINED_GLASS_PANE, Blocks.GREEN_STAINED_GLASS_PANE, Blocks.RED_STAINED_GLASS_PANE, Blocks.BLACK_STAINED_GLASS_PANE));
            case "minecraft:concrete" -> Optional.of(byMetadata(metadata, Blocks.WHITE_CONCRETE, Blocks.ORANGE_CONCRETE, Blocks.MAGENTA_CONCRETE, Blocks.LIGHT_BLUE_CONCRETE, Blocks.YELLOW_CONCRETE, Blocks.LIME_CONCRETE, Blocks.PINK_CONCRETE, Blocks.GRAY_CONCRETE, Blocks.LIGHT_GRAY_CONCRETE, Blocks.CYAN_CONCRETE, Blocks.PURPLE_CONCRETE, Blocks.BLUE_CONCRETE, Blocks.BROWN_CONCRETE, Blocks.GREEN_CONCRETE, Blocks.RED_CONCRETE, Blocks.BLACK_CONCRETE));
            case "minecraft:concrete_powder" -> Optional.of(byMetadata(metadata, Blocks.WHITE_CONCRETE_POWDER, Blocks.ORANGE_CONCRETE_POWDER, Blocks.MAGENTA_CONCRETE_POWDER, Blocks.LIGHT_BLUE_CONCRETE_POWDER, Blocks.YELLOW_CONCRETE_POWDER, Blocks.LIME_CONCRETE_POWDER, Blocks.PINK_CONCRETE_POWDER, Blocks.GRAY_CONCRETE_POWDER, Blocks.LIGHT_GRAY_CONCRETE_POWDER, Blocks.CYAN_CONCRETE_POWDER, Blocks.PURPLE_CONCRETE_POWDER, Blocks.BLUE_CONCRETE_POWDER, Blocks.BROWN_CONCRETE_POWDER, Blocks.GREEN_CONCRETE_POWDER, Blocks.RED_CONCRETE_POWDER, Blocks.BLACK_CONCRETE_POWDER));
            case "minecraft:stonebrick" -> Optional.of(byMetadata(metadata, Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS));
            case "minecraft:monster_egg" -> Optional.of(byMetadata(metadata, Blocks.INFESTED_STONE, Blocks.INFESTED_COBBLESTONE, Blocks.INFESTED_STONE_BRICKS, Blocks.INFESTED_MOSSY_STONE_BRICKS, Blocks.INFESTED_CRACKED_STONE_BRICKS, Blocks.INFESTED_CHISELED_STONE_BRICKS));
            case "minecraft:sandstone" -> Optional.of(byMetadata(metadata, Blocks.SANDSTONE, Blocks.CHISELED_SANDSTONE, Blocks.CUT_SANDSTONE));
            case "minecraft:red_sandstone" -> Optional.of(byMetadata(metadata, Blocks.RED_SANDSTONE, Blocks.CHISELED_RED_SANDSTONE, Blocks.CUT_RED_SANDSTONE));
            case "minecraft:prismarine" -> Optional.of(byMetadata(metadata, Blocks.PRISMARINE, Blocks.PRISMARINE_BRICKS, Blocks.DARK_PRISMARINE));
            case "minecraft:sponge" -> Optional.of(byMetadata(metadata, Blocks.SPONGE, Blocks.WET_SPONGE));
            case "minecraft:quartz_block" -> Optional.of(quartzState(metadata));
            // horizontalFacingState looks the block up by this id, so the two chest ids share one
            // rule yet keep their own blocks.
            case "minecraft:chest", "minecraft:trapped_chest" -> Optional.of(horizontalFacingState(id, metadata));
            case "minecraft:furnace" -> Optional.of(furnaceState(metadata, false));
            case "minecraft:lit_furnace" -> Optional.of(furnaceState(metadata, true));
            case "minecraft:ladder" -> Optional.of(horizontalFacingState(id, metadata));
            // Reached on the second pass after minecraft:wall_sign is renamed to this id.
            case "minecraft:oak_wall_sign" -> Optional.of(horizontalFacingState(id, metadata));
            // Old standing and plain sign ids are renamed to this id; the sixteen rotation steps
            // are taken modulo 16, so metadata 17 gives rotation 1.
            case "minecraft:oak_sign" -> Optional.of(setIfPresent(Blocks.OAK_SIGN.defaultBlockState(), BlockStateProperties.ROTATION_16, Math.floorMod(metadata, 16)));
            case "minecraft:anvil" -> Optional.of(anvilState(metadata));
            // The old and modern trapdoor ids both land here and both produce OAK_TRAPDOOR.
            case "minecraft:trapdoor", "minecraft:oak_trapdoor" -> Optional.of(trapdoorState(metadata));
            // Every wood's fence gate shares one metadata rule; legacyFenceGateBlock picks the
            // block from the id.
            case "minecraft:fence_gate", "minecraft:oak_fence_gate", "minecraft:spruce_fence_gate", "minecraft:birch_fence_gate", "minecraft:jungle_fence_gate", "minecraft:acacia_fence_gate", "minecraft:dark_oak_fence_gate" ->
                    Optional.of(fenceGateState(id, metadata));
            case "minecraft:rail" -> Optional.of(railState(metadata));
            // Still and flowing ids share a rule and both become the single modern liquid block,
            // keeping the level from the metadata.
            case "minecraft:water", "minecraft:flowing_water" -> Optional.of(liquidState(Blocks.WATER, metadata));
            case "minecraft:lava", "minecraft:flowing_lava" -> Optional.of(liquidState(Blocks.LAVA, metadata));
            case "minecraft:flower_pot" -> Optional.of(legacyFlowerPotState(metadata));
            case "minecraft:skull" -> Optional.of(skullState(metadata));
            case "minecraft:standing_banner" -> Optional.of(standingBannerState(metadata));
            case "minecraft:wall_banner" -> Optional.of(wallBannerState(metadata));
            case "minecraft:cauldron" -> Optional.of(cauldronState(metadata));
            // In the old ids minecraft:snow is the full block, so it becomes SNOW_BLOCK; thin
            // layers arrive as minecraft:snow_layer, which has its own case.
            case "minecraft:snow" -> Optional.of(Blocks.SNOW_BLOCK.defaultBlockState());
            case "minecraft:snow_layer" -> Optional.of(snowLayerState(metadata));
            // Age is clamped to 0..15, so out-of-range metadata becomes the nearest valid age
            // instead of throwing.
            case "minecraft:fire" -> Optional.of(setIfPresent(Blocks.FIRE.defaultBlockState(), BlockStateProperties.AGE_15, clamp(metadata, 0, 15)));
            // The old id minecraft:grass is the full grass block here, not the plant.
            case "minecraft:grass", "minecraft:grass_block" -> Optional.of(Blocks.GRASS_BLOCK.defaultBlockState());
            case "minecraft:farmland" -> Optional.of(farmlandState(metadata));
            // Crop ages are clamped to 0..7, so metadata 9 gives a fully grown crop at age 7.
            case "minecraft:wheat" -> Optional.of(setIfPresent(Blocks.WHEAT.defaultBlockState(), BlockStateProperties.AGE_7, legacyAge7(metadata)));
            case "minecraft:carrots" -> Optional.of(setIfPresent(Blocks.CARROTS.defaultBlockState(), BlockStateProperties.AGE_7, legacyAge7(metadata)));
            case "minecraft:potatoes" -> Optional.of(setIfPresent(Blocks.POTATOES.defaultBlockState(), BlockStateProperties.AGE_7, legacyAge7(metadata)));
            // Beetroot uses BeetrootBlock.AGE, which runs to 3, so legacyAge3 clamps to that
            // range.
            case "minecraft:beetroots" -> Optional.of(setIfPresent(Blocks.BEETROOTS.defaultBlockState(), BeetrootBlock.AGE, legacyAge3(metadata)));
            case "minecraft:melon", "minecraft:melon_block" -> Optional.of(Blocks.MELON.defaultBlockState());
            // The old pumpkin id becomes CARVED_PUMPKIN with its facing taken from the low two
            // bits.
            case "minecraft:pumpkin", "minecraft:carved_pumpkin" -> Optional.of(carvedPumpkinState(Blocks.CARVED_PUMPKIN, metadata));
            case "minecraft:lit_pumpkin", "minecraft:jack_o_lantern" -> Optional.of(carvedPumpkinState(Blocks.JACK_O_LANTERN, metadata));
            case "minecraft:pumpkin_stem" -> Optional.of(setIfPresent(Blocks.PUMPKIN_STEM.defaultBlockState(), BlockStateProperties.AGE_7, legacyAge7(metadata)));
            case "minecraft:vine" -> Optional.of(vineState(metadata));
            case "minecraft:red_mushroom_block" -> Optional.of(hugeMushroomState(metadata, Blocks.RED_MUSHROOM_BLOCK));
            case "minecraft:brown_mushroom_block" -> Optional.of(hugeMushroomState(metadata, Blocks.BROWN_MUSHROOM_BLOCK));
            case "minecraft:cobblestone_wall" -> Optional.of(cobblestoneWallState(metadata));
            case "minecraft:lever" -> Optional.of(leverState(metadata));
            // Stone buttons keep their material; the old wooden and modern oak ids both give
            // OAK_BUTTON.
            case "minecraft:stone_button", "minecraft:wooden_button", "minecraft:oak_button" ->
                    Optional.of(buttonState(legacyButtonBlock(id), metadata));
            case "minecraft:tripwire_hook" -> Optional.of(tripwireHookState(metadata));
            case "minecraft:tripwire" -> Optional.of(tripwireState(metadata));
            // The block is looked up by id, so dropper and dispenser share the facing rule yet
            // keep their own blocks.
            case "minecraft:dispenser", "minecraft:dropper" -> Optional.of(dispenserState(id, metadata));
            case "minecraft:hopper" -> Optional.of(hopperState(metadata));
            case "minecraft:piston", "minecraft:sticky_piston" -> Optional.of(pistonState(legacyPistonBlock(id), metadata));
            // Both ids produce PISTON_HEAD; bit 8 chooses between sticky and default head types.
            case "minecraft:piston_head", "minecraft:piston_extension" -> Optional.of(pistonHeadState(metadata));
            case "minecraft:hay_block" -> Optional.of(axisState(Blocks.HAY_BLOCK, metadata));
            case "minecraft:portal", "minecraft:nether_portal" -> Optional.of(netherPortalState(metadata));
            // Sugar cane age is clamped to 0..15 like fire.
            case "minecraft:reeds", "minecraft:sugar_cane" -> Optional.of(setIfPresent(Blocks.SUGAR_CANE.defaultBlockState(), BlockStateProperties.AGE_15, clamp(metadata, 0, 15)));
            // Every door id shares one rule; the old minecraft:wooden_door gets here on the second
            // pass as minecraft:oak_door.
            case "minecraft:oak_door", "minecraft:iron_door", "minecraft:spruce_door", "minecraft:birch_door", "minecraft:jungle_door", "minecraft:acacia_door", "minecraft:dark_oak_door" ->
                    Optional.of(doorState(legacyDoorBlock(id), metadata));
            // Reached on the second pass after minecraft:bed is renamed; every bed becomes red.
            case "minecraft:red_bed" -> Optional.of(bedState(metadata));
            case "minecraft:torch" -> Optional.of(torchState(metadata, Blocks.TORCH, Blocks.WALL_TORCH));
            case "minecraft:redstone_torch" -> Optional.of(redstoneTorchState(metadata, true));
            case "minecraft:unlit_redstone_torch" -> Optional.of(redstoneTorchState(metadata, false));
            // The low three bits pick one of eight slabs and bit 8 puts it on top: metadata 11
            // gives 11 & 7 = 3, COBBLESTONE_SLAB, at the TOP position.
            case "minecraft:stone_slab" -> Optional.of(slabState(metadata, Blocks.SMOOTH_STONE_SLAB, Blocks.SANDSTONE_SLAB, Blocks.OAK_SLAB, Blocks.COBBLESTONE_SLAB, Blocks.BRICK_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.NETHER_BRICK_SLAB, Blocks.QUARTZ_SLAB));
            // Only one slab exists for this id, so the type bits have no effect and only bit 8
            // matters.
            case "minecraft:stone_slab2" -> Optional.of(redSandstoneSlabState(metadata));
            case "minecraft:wooden_slab" -> Optional.of(slabState(metadata, Blocks.OAK_SLAB, Blocks.SPRUCE_SLAB, Blocks.BIRCH_SLAB, Blocks.JUNGLE_SLAB, Blocks.ACACIA_SLAB, Blocks.DARK_OAK_SLAB));
            // Double slabs become the matching full block, in the same order as the single slabs
            // above.
            case "minecraft:double_stone_slab" -> Optional.of(byMetadata(metadata, Blocks.SMOOTH_STONE, Blocks.SANDSTONE, Blocks.OAK_PLANKS, Blocks.COBBLESTONE, Blocks.BRICKS, Blocks.STONE_BRICKS, Blocks.NETHER_BRICKS, Blocks.QUARTZ_BLOCK));
            case "minecraft:double_stone_slab2" -> Optional.of(Blocks.RED_SANDSTONE.defaultBlockState());
            case "minecraft:purpur_double_slab" -> Optional.of(Blocks.PURPUR_BLOCK.defaultBlockState());
            case "minecraft:double_wooden_slab" -> Optional.of(byMetadata(metadata, Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS, Blocks.ACACIA_PLANKS, Blocks.DARK_OAK_PLANKS));
            case "minecraft:unpowered_repeater" -> Optional.of(repeaterState(metadata, false));
            case "minecraft:powered_repeater" -> Optional.of(repeaterState(metadata, true));
            case "minecraft:unpowered_comparator" -> Optional.of(comparatorState(metadata, false));
            case "minecraft:powered_comparator" -> Optional.of(comparatorState(metadata, true));
            // The old silver colour is listed so that legacyGlazedTerracottaBlock can turn it into
            // light gray.
            case "minecraft:white_glazed_terracotta", "minecraft:orange_glazed_terracotta", "minecraft:magenta_glazed_terracotta", "minecraft:light_blue_glazed_terracotta", "minecraft:yellow_glazed_terracotta", "minecraft:lime_glazed_terracotta", "minecraft:pink_glazed_terracotta", "minecraft:gray_glazed_terracotta", "minecraft:silver_glazed_terracotta", "minecraft:light_gray_glazed_terracotta", "minecraft:cyan_glazed_terracotta", "minecraft:purple_glazed_terracotta", "minecraft:blue_glazed_terracotta", "minecraft:brown_glazed_terracotta", "minecraft:green_glazed_terracotta", "minecraft:red_glazed_terracotta", "minecraft:black_glazed_terracotta" -> Optional.of(glazedTerracottaState(id, metadata));
            // Nine flowers; metadata 9 wraps back to POPPY through floorMod.
            case "minecraft:red_flower" -> Optional.of(byMetadata(metadata, Blocks.POPPY, Blocks.BLUE_ORCHID, Blocks.ALLIUM, Blocks.AZURE_BLUET, Blocks.RED_TULIP, Blocks.ORANGE_TULIP, Blocks.WHITE_TULIP, Blocks.PINK_TULIP, Blocks.OXEYE_DAISY));
            // The lit and unlit lamp ids become one block, with LIT recording which it was.
            case "minecraft:lit_redstone_lamp" -> Optional.of(setIfPresent(Blocks.REDSTONE_LAMP.defaultBlockState(), BlockStateProperties.LIT, true));
            case "minecraft:daylight_detector_inverted" -> Optional.of(setIfPresent(Blocks.DAYLIGHT_DETECTOR.defaultBlockState(), BlockStateProperties.INVERTED, true));
            // Order here is 0 dead bush, 1 short grass, 2 fern; metadata 3 wraps to DEAD_BUSH.
            case "minecraft:tallgrass" -> Optional.of(byMetadata(metadata, Blocks.DEAD_BUSH, Blocks.SHORT_GRASS, Blocks.FERN));
            case "minecraft:double_plant" -> Optional.of(doublePlantState(metadata));
            // Power is clamped to 0..15.
            case "minecraft:redstone_wire" -> Optional.of(setIfPresent(Blocks.REDSTONE_WIRE.defaultBlockState(), BlockStateProperties.POWER, clamp(metadata, 0, 15)));
            // Legacy stone_stairs are cobblestone stairs; the modern stone_stairs id is registered, so
            // the rename table alone is never reached for it.
            case "minecraft:stone_stairs" -> stairState("minecraft:cobblestone_stairs", metadata);
            // Any id without its own case is tried as a stair; a non-stair id yields empty and
            // resolve moves on to the rename table.
            default -> stairState(id, metadata);
        };
    }

    /**
     * The low three bits pick the plant and bit 8 marks the top half: metadata 10 gives 10 & 7 =
     * 2, TALL_GRASS, upper half. Values 6 and 7 wrap past the six plants.
     */
    private static BlockState doublePlantState(int metadata) {
        BlockState state = byMetadata(metadata & 7, Blocks.SUNFLOWER, Blocks.LILAC, Blocks.TALL_GRASS, Blocks.LARGE_FERN, Blocks.ROSE_BUSH, Blocks.PEONY);
        return setIfPresent(state, DoublePlantBlock.HALF, (metadata & 8) != 0 ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
    }

    /**
     * The switch passes only known ids here; an id the registry lacks would give plain air without
     * a report entry. Facing uses the 2..5 front-index table.
     */
    private static BlockState horizontalFacingState(String id, int metadata) {
        Identifier location = Identifier.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            return Blocks.AIR.defaultBlockState();
        }

        Block block = BuiltInRegistries.BLOCK.getValue(location);
        return setIfPresent(block.defaultBlockState(), BlockStateProperties.HORIZONTAL_FACING, horizontalDirectionFromLegacyFrontIndex(metadata));
    }

    /**
     * Lit and unlit furnaces both become FURNACE; the two ids differ only in the LIT value.
     */
    private static BlockState furnaceState(int metadata, boolean lit) {
        BlockState state = Blocks.FURNACE.defaultBlockState();
        state = setIfPresent(state, BlockStateProperties.HORIZONTAL_FACING, horizontalDirectionFromLegacyFrontIndex(metadata));
        return setIfPresent(state, BlockStateProperties.LIT, lit);
    }

    /**
     * Only metadata 1 to 4 describe a wall-mounted torch; every other value, 0 and 5 included,
     * gives the standing block with no facing.
     */
    private static BlockState torchState(int metadata, Block standingTorch, Block wallTorch) {
        if (metadata < 1 || metadata > 4) {
            return standingTorch.defaultBlockState();
        }
        return setIfPresent(wallTorch.defaultBlockState(), BlockStateProperties.HORIZONTAL_FACING, torchDirectionFromLegacyMetadata(metadata));
    }

    /**
     * LIT is applied to whichever of the standing or wall variants torchState chose.
     */
    private static BlockState redstoneTorchState(int metadata, boolean lit) {
        return setIfPresent(torchState(metadata, Blocks.REDSTONE_TORCH, Blocks.REDSTONE_WALL_TORCH), BlockStateProperties.LIT, lit);
    }

    /**
     * The two halves store different fields. The upper half holds hinge (bit 1) and powered (bit
     * 2), and its facing and open flags stay at defaults. The lower half holds facing (bits 1 and
     * 2) and open (bit 4). For example, 9 gives an upper half with a right hinge, and 6 gives a
     * lower half facing WEST and open.
     */
    private static BlockState doorState(Block door, int metadata) {
        BlockState state = door.defaultBlockState();
        if ((metadata & 8) != 0) {
            state = setIfPresent(state, DoorBlock.HALF, DoubleBlockHalf.UPPER);
            state = setIfPresent(state, DoorBlock.HINGE, (metadata & 1) != 0 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            return setIfPresent(state, DoorBlock.POWERED, (metadata & 2) != 0);
        }

        state = setIfPresent(state, DoorBlock.HALF, DoubleBlockHalf.LOWER);
        state = setIfPresent(state, DoorBlock.FACING, doorDirectionFromLegacyMetadata(metadata));
        return setIfPresent(state, DoorBlock.OPEN, (metadata & 4) != 0);
    }

    /**
     * Each of the four low bits enables one side; UP is always cleared because the metadata has no
     * bit for it.
     */
    private static BlockState vineState(int metadata) {
        BlockState state = Blocks.VINE.defaultBlockState();
        state = setIfPresent(state, VineBlock.SOUTH, legacyVineSouth(metadata));
        state = setIfPresent(state, VineBlock.WEST, legacyVineWest(metadata));
        state = setIfPresent(state, VineBlock.NORTH, legacyVineNorth(metadata));
        state = setIfPresent(state, VineBlock.EAST, legacyVineEast(metadata));
        return setIfPresent(state, VineBlock.UP, false);
    }

    /**
     * Values 10 and 15 become MUSHROOM_STEM whatever the cap colour. Other values choose which
     * faces of the cap show their outer side: 14 sets all six, 0 sets none, and 5 sets only UP.
     */
    private static BlockState hugeMushroomState(int metadata, Block capBlock) {
        int meta = metadata & 15;
        if (meta == 10 || meta == 15) {
            return Blocks.MUSHROOM_STEM.defaultBlockState();
        }

        BlockState state = capBlock.defaultBlockState();
        state = setIfPresent(state, HugeMushroomBlock.UP, legacyHugeMushroomUp(meta));
        state = setIfPresent(state, HugeMushroomBlock.DOWN, meta == 14);
        state = setIfPresent(state, HugeMushroomBlock.NORTH, legacyHugeMushroomNorth(meta));
        state = setIfPresent(state, HugeMushroomBlock.SOUTH, legacyHugeMushroomSouth(meta));
        state = setIfPresent(state, HugeMushroomBlock.WEST, legacyHugeMushroomWest(meta));
        return setIfPresent(state, HugeMushroomBlock.EAST, legacyHugeMushroomEast(meta));
    }

    /**
     * Only bit 1 matters: odd metadata gives the mossy wall.
     */
    private static BlockState cobblestoneWallState(int metadata) {
        return "minecraft:mossy_cobblestone_wall".equals(legacyCobblestoneWallBlockId(metadata))
                ? Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState()
                : Blocks.COBBLESTONE_WALL.defaultBlockState();
    }

    /**
     * Bits 4 and 8 give the damage stage and the low two bits the facing: metadata 9 gives 9 >> 2
     * = 2, DAMAGED_ANVIL, and 9 & 3 = 1, WEST.
     */
    private static BlockState anvilState(int metadata) {
        Block anvilBlock = switch (legacyAnvilBlockId(metadata)) {
            case "minecraft:chipped_anvil" -> Blocks.CHIPPED_ANVIL;
            case "minecraft:damaged_anvil" -> Blocks.DAMAGED_ANVIL;
            default -> Blocks.ANVIL;
        };
        return setIfPresent(anvilBlock.defaultBlockState(), AnvilBlock.FACING, legacyAnvilDirectionFromMetadata(metadata));
    }

    static String legacyCobblestoneWallBlockId(int metadata) {
        return (metadata & 1) != 0 ? "minecraft:mossy_cobblestone_wall" : "minecraft:cobblestone_wall";
    }

    /**
     * The shift is clamped, so metadata 12 gives 3, treated as stage 2 (damaged), and a negative
     * value gives the intact anvil.
     */
    static String legacyAnvilBlockId(int metadata) {
        return switch (clamp(metadata >> 2, 0, 2)) {
            case 1 -> "minecraft:chipped_anvil";
            case 2 -> "minecraft:damaged_anvil";
            default -> "minecraft:anvil";
        };
    }

    /**
     * Anvils use the same 0 south, 1 west, 2 north, 3 east table as beds, gates and repeaters.
     */
    static Direction legacyAnvilDirectionFromMetadata(int metadata) {
        return horizontalDirectionFromLegacyHorizontalIndex(metadata);
    }

    /**
     * Resolves the block through legacyDoorBlockId; any id not listed, the old wooden door
     * included, becomes OAK_DOOR.
     */
    private static Block legacyDoorBlock(String id) {
        return switch (legacyDoorBlockId(id)) {
            case "minecraft:iron_door" -> Blocks.IRON_DOOR;
            case "minecraft:spruce_door" -> Blocks.SPRUCE_DOOR;
            case "minecraft:birch_door" -> Blocks.BIRCH_DOOR;
            case "minecraft:jungle_door" -> Blocks.JUNGLE_DOOR;
            case "minecraft:acacia_door" -> Blocks.ACACIA_DOOR;
            case "minecraft:dark_oak_door" -> Blocks.DARK_OAK_DOOR;
            default -> Blocks.OAK_DOOR;
        };
    }

    /**
     * Any id other than the stone button gives OAK_BUTTON.
     */
    private static Block legacyButtonBlock(String id) {
        return "minecraft:stone_button".equals(id) ? Blocks.STONE_BUTTON : Blocks.OAK_BUTTON;
    }

    private static Block legacyPistonBlock(String id) {
        return "minecraft:sticky_piston".equals(id) ? Blocks.STICKY_PISTON : Blocks.PISTON;
    }

    /**
     * Listed ids map to themselves and every other id becomes the oak door, so the result is
     * always one of seven door ids.
     */
    static String legacyDoorBlockId(String id) {
        return switch (id) {
            case "minecraft:iron_door" -> "minecraft:iron_door";
            case "minecraft:spruce_door" -> "minecraft:spruce_door";
            case "minecraft:birch_door" -> "minecraft:birch_door";
            case "minecraft:jungle_door" -> "minecraft:jungle_door";
            case "minecraft:acacia_door" -> "minecraft:acacia_door";
            case "minecraft:dark_oak_door" -> "minecraft:dark_oak_door";
            default -> "minecraft:oak_door";
        };
    }

    /**
     * Placement, facing and the powered flag (bit 8) come from separate decoders, which all read
     * the same low three bits for position.
     */
    private static BlockState leverState(int metadata) {
        BlockState state = Blocks.LEVER.defaultBlockState();
        state = setIfPresent(state, LeverBlock.FACE, legacyLeverFace(metadata));
        state = setIfPresent(state, LeverBlock.FACING, legacyLeverFacing(metadata));
        return setIfPresent(state, LeverBlock.POWERED, (metadata & 8) != 0);
    }

    /**
     * Same layout as the lever except for the placement table: only 0 and 5 are ceiling and floor.
     */
    private static BlockState buttonState(Block block, int metadata) {
        BlockState state = block.defaultBlockState();
        state = setIfPresent(state, FaceAttachedHorizontalDirectionalBlock.FACE, legacyButtonFace(metadata));
        state = setIfPresent(state, BlockStateProperties.HORIZONTAL_FACING, legacyButtonFacing(metadata));
        return setIfPresent(state, BlockStateProperties.POWERED, (metadata & 8) != 0);
    }

    /**
     * The low two bits give the facing, bit 4 the attached flag and bit 8 the powered flag.
     */
    private static BlockState tripwireHookState(int metadata) {
        BlockState state = Blocks.TRIPWIRE_HOOK.defaultBlockState();
        state = setIfPresent(state, TripWireHookBlock.FACING, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        state = setIfPresent(state, TripWireHookBlock.ATTACHED, (metadata & 4) != 0);
        return setIfPresent(state, TripWireHookBlock.POWERED, (metadata & 8) != 0);
    }

    /**
     * Falls back to DISPENSER when the id is not registered. Bit 8 is masked off before the
     * direction lookup, and data values 0 to 5 run down, up, north, south, west, east.
     */
    private static BlockState dispenserState(String id, int metadata) {
        Identifier location = Identifier.tryParse(id);
        Block block = location == null || !BuiltInRegistries.BLOCK.containsKey(location)
                ? Blocks.DISPENSER
                : BuiltInRegistries.BLOCK.getValue(location);
        return setIfPresent(block.defaultBlockState(), DispenserBlock.FACING, Direction.from3DDataValue(metadata & 7));
    }

    /**
     * The low three bits give the direction in the same 0..5 order, and bit 8 the extended flag.
     */
    private static BlockState pistonState(Block block, int metadata) {
        BlockState state = block.defaultBlockState();
        state = setIfPresent(state, BlockStateProperties.FACING, legacyPistonDirection(metadata));
        return setIfPresent(state, PistonBaseBlock.EXTENDED, legacyPistonExtended(metadata));
    }

    /**
     * For the head, bit 8 marks the sticky type instead of extension.
     */
    private static BlockState pistonHeadState(int metadata) {
        BlockState state = Blocks.PISTON_HEAD.defaultBlockState();
        state = setIfPresent(state, BlockStateProperties.FACING, legacyPistonDirection(metadata));
        return setIfPresent(state, PistonHeadBlock.TYPE, legacyPistonHeadType(metadata));
    }

    private static BlockState axisState(Block block, int metadata) {
        return setIfPresent(block.defaultBlockState(), RotatedPillarBlock.AXIS, legacyAxisFromMetadata(metadata));
    }

    /**
     * Only a value of 2 in the low two bits gives the Z axis; 1 and 6 give X and Z respectively.
     */
    private static BlockState netherPortalState(int metadata) {
        Direction.Axis axis = (metadata & 3) == 2 ? Direction.Axis.Z : Direction.Axis.X;
        return setIfPresent(Blocks.NETHER_PORTAL.defaultBlockState(), NetherPortalBlock.AXIS, axis);
    }

    /**
     * Bit 8 marks the head half, bit 4 the occupied flag, and the low two bits the facing.
     */
    private static BlockState bedState(int metadata) {
        BlockState state = Blocks.RED_BED.defaultBlockState();
        state = setIfPresent(state, BedBlock.PART, (metadata & 8) != 0 ? BedPart.HEAD : BedPart.FOOT);
        state = setIfPresent(state, BedBlock.FACING, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        return setIfPresent(state, BedBlock.OCCUPIED, (metadata & 4) != 0);
    }

    /**
     * The trapdoor has its own direction table; bit 4 opens it and bit 8 moves it to the top half,
     * and it is never waterlogged.
     */
    private static BlockState trapdoorState(int metadata) {
        BlockState state = Blocks.OAK_TRAPDOOR.defaultBlockState();
        state = setIfPresent(state, TrapDoorBlock.FACING, trapdoorDirectionFromLegacyMetadata(metadata));
        state = setIfPresent(state, TrapDoorBlock.OPEN, (metadata & 4) != 0);
        state = setIfPresent(state, TrapDoorBlock.HALF, (metadata & 8) != 0 ? Half.TOP : Half.BOTTOM);
        return setIfPresent(state, TrapDoorBlock.WATERLOGGED, false);
    }

    private static BlockState farmlandState(int metadata) {
        return setIfPresent(Blocks.FARMLAND.defaultBlockState(), FarmlandBlock.MOISTURE, legacyFarmlandMoisture(metadata));
    }

    private static BlockState carvedPumpkinState(Block block, int metadata) {
        return setIfPresent(block.defaultBlockState(), CarvedPumpkinBlock.FACING, legacyPumpkinDirection(metadata));
    }

    /**
     * IN_WALL is always false, since the metadata does not record whether the gate sits in a wall.
     */
    private static BlockState fenceGateState(String id, int metadata) {
        BlockState state = legacyFenceGateBlock(id).defaultBlockState();
        state = setIfPresent(state, FenceGateBlock.FACING, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        state = setIfPresent(state, FenceGateBlock.OPEN, (metadata & 4) != 0);
        state = setIfPresent(state, FenceGateBlock.POWERED, (metadata & 8) != 0);
        return setIfPresent(state, FenceGateBlock.IN_WALL, false);
    }

    private static Block legacyFenceGateBlock(String id) {
        return switch (legacyFenceGateBlockId(id)) {
            case "minecraft:spruce_fence_gate" -> Blocks.SPRUCE_FENCE_GATE;
            case "minecraft:birch_fence_gate" -> Blocks.BIRCH_FENCE_GATE;
            case "minecraft:jungle_fence_gate" -> Blocks.JUNGLE_FENCE_GATE;
            case "minecraft:acacia_fence_gate" -> Blocks.ACACIA_FENCE_GATE;
            case "minecraft:dark_oak_fence_gate" -> Blocks.DARK_OAK_FENCE_GATE;
            default -> Blocks.OAK_FENCE_GATE;
        };
    }

    private static BlockState tripwireState(int metadata) {
        BlockState state = Blocks.TRIPWIRE.defaultBlockState();
        state = setIfPresent(state, TripWireBlock.POWERED, legacyTripwirePowered(metadata));
        state = setIfPresent(state, TripWireBlock.ATTACHED, legacyTripwireAttached(metadata));
        return setIfPresent(state, TripWireBlock.DISARMED, legacyTripwireDisarmed(metadata));
    }

    /**
     * Facing comes from the low three bits with UP replaced by DOWN; bit 8 set means disabled.
     */
    private static BlockState hopperState(int metadata) {
        BlockState state = Blocks.HOPPER.defaultBlockState();
        state = setIfPresent(state, HopperBlock.FACING, legacyHopperDirection(metadata));
        return setIfPresent(state, HopperBlock.ENABLED, legacyHopperEnabled(metadata));
    }

    private static BlockState railState(int metadata) {
        BlockState state = Blocks.RAIL.defaultBlockState();
        return setIfPresent(state, RailBlock.SHAPE, railShapeFromLegacyMetadata(metadata));
    }

    /**
     * Level is clamped to 0..15: -3 gives 0 and 20 gives 15.
     */
    private static BlockState liquidState(Block liquid, int metadata) {
        return setIfPresent(liquid.defaultBlockState(), LiquidBlock.LEVEL, legacyLiquidLevel(metadata));
    }

    /**
     * Turns the id from legacyFlowerPotBlockId into a block; any value it does not list leaves an
     * empty pot.
     */
    private static BlockState legacyFlowerPotState(int metadata) {
        return switch (legacyFlowerPotBlockId(metadata)) {
            case "minecraft:potted_poppy" -> Blocks.POTTED_POPPY.defaultBlockState();
            case "minecraft:potted_dandelion" -> Blocks.POTTED_DANDELION.defaultBlockState();
            case "minecraft:potted_oak_sapling" -> Blocks.POTTED_OAK_SAPLING.defaultBlockState();
            case "minecraft:potted_spruce_sapling" -> Blocks.POTTED_SPRUCE_SAPLING.defaultBlockState();
            case "minecraft:potted_birch_sapling" -> Blocks.POTTED_BIRCH_SAPLING.defaultBlockState();
            case "minecraft:potted_jungle_sapling" -> Blocks.POTTED_JUNGLE_SAPLING.defaultBlockState();
            case "minecraft:potted_red_mushroom" -> Blocks.POTTED_RED_MUSHROOM.defaultBlockState();
            case "minecraft:potted_brown_mushroom" -> Blocks.POTTED_BROWN_MUSHROOM.defaultBlockState();
            case "minecraft:potted_cactus" -> Blocks.POTTED_CACTUS.defaultBlockState();
            case "minecraft:potted_dead_bush" -> Blocks.POTTED_DEAD_BUSH.defaultBlockState();
            case "minecraft:potted_fern" -> Blocks.POTTED_FERN.defaultBlockState();
            case "minecraft:potted_acacia_sapling" -> Blocks.POTTED_ACACIA_SAPLING.defaultBlockState();
            case "minecraft:potted_dark_oak_sapling" -> Blocks.POTTED_DARK_OAK_SAPLING.defaultBlockState();
            default -> Blocks.FLOWER_POT.defaultBlockState();
        };
    }

    /**
     * Metadata is not masked, so only 1 to 13 give a potted plant; 0, 14 and above give an empty
     * pot.
     */
    static String legacyFlowerPotBlockId(int metadata) {
        return switch (metadata) {
            case 1 -> "minecraft:potted_poppy";
            case 2 -> "minecraft:potted_dandelion";
            case 3 -> "minecraft:potted_oak_sapling";
            case 4 -> "minecraft:potted_spruce_sapling";
            case 5 -> "minecraft:potted_birch_sapling";
            case 6 -> "minecraft:potted_jungle_sapling";
            case 7 -> "minecraft:potted_red_mushroom";
            case 8 -> "minecraft:potted_brown_mushroom";
            case 9 -> "minecraft:potted_cactus";
            case 10 -> "minecraft:potted_dead_bush";
            case 11 -> "minecraft:potted_fern";
            case 12 -> "minecraft:potted_acacia_sapling";
            case 13 -> "minecraft:potted_dark_oak_sapling";
            default -> "minecraft:flower_pot";
        };
    }

    /**
     * Horizontal directions give a wall skull facing that way; up and down give a floor skull at
     * rotation 0. The skull type is always skeleton.
     */
    private static BlockState skullState(int metadata) {
        Direction direction = Direction.from3DDataValue(metadata & 7);
        if (direction.getAxis().isHorizontal()) {
            return setIfPresent(Blocks.SKELETON_WALL_SKULL.defaultBlockState(), WallSkullBlock.FACING, direction);
        }
        return setIfPresent(Blocks.SKELETON_SKULL.defaultBlockState(), SkullBlock.ROTATION, 0);
    }

    /**
     * Every standing banner becomes white, with rotation taken modulo 16.
     */
    private static BlockState standingBannerState(int metadata) {
        return setIfPresent(Blocks.WHITE_BANNER.defaultBlockState(), BannerBlock.ROTATION, Math.floorMod(metadata, 16));
    }

    /**
     * Wall banners use the 2..5 front-index table, so metadata 0 and 1 face north.
     */
    private static BlockState wallBannerState(int metadata) {
        return setIfPresent(Blocks.WHITE_WALL_BANNER.defaultBlockState(), WallBannerBlock.FACING, horizontalDirectionFromLegacyFrontIndex(metadata));
    }

    /**
     * Zero or negative metadata gives an empty cauldron; positive values fill it with water at a
     * level clamped to 1..3, so 5 gives level 3.
     */
    private static BlockState cauldronState(int metadata) {
        if (metadata <= 0) {
            return Blocks.CAULDRON.defaultBlockState();
        }
        return setIfPresent(Blocks.WATER_CAULDRON.defaultBlockState(), LayeredCauldronBlock.LEVEL, legacyCauldronLevel(metadata));
    }

    private static BlockState snowLayerState(int metadata) {
        return setIfPresent(Blocks.SNOW.defaultBlockState(), SnowLayerBlock.LAYERS, legacySnowLayers(metadata));
    }

    /**
     * Passing a single block makes byMetadata always pick it, so only bit 8 (top or bottom)
     * changes the result.
     */
    private static BlockState redSandstoneSlabState(int metadata) {
        return slabState(metadata, Blocks.RED_SANDSTONE_SLAB);
    }

    /**
     * Metadata is ignored; every value names the red sandstone slab.
     */
    static String legacyStoneSlab2BlockId(int metadata) {
        return "minecraft:red_sandstone_slab";
    }

    /**
     * Metadata is ignored here as well.
     */
    static String legacyDoubleStoneSlab2BlockId(int metadata) {
        return "minecraft:red_sandstone";
    }

    /**
     * Delay comes from bits 4 and 8 plus one, and facing from the low two bits: metadata 13 gives
     * delay 4 and facing WEST. Repeaters are never locked, and powered comes from which id was
     * matched.
     */
    private static BlockState repeaterState(int metadata, boolean powered) {
        BlockState state = Blocks.REPEATER.defaultBlockState();
        state = setIfPresent(state, RepeaterBlock.FACING, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        state = setIfPresent(state, RepeaterBlock.DELAY, legacyRepeaterDelay(metadata));
        state = setIfPresent(state, RepeaterBlock.LOCKED, false);
        return setIfPresent(state, BlockStateProperties.POWERED, powered);
    }

    /**
     * The shift yields 0..3 for metadata 0..15, so the delay is 1..4; the clamp keeps other values
     * within that range.
     */
    static int legacyRepeaterDelay(int metadata) {
        return clamp((metadata >> 2) + 1, 1, 4);
    }

    private static BlockState comparatorState(int metadata, boolean powered) {
        BlockState state = Blocks.COMPARATOR.defaultBlockState();
        state = setIfPresent(state, ComparatorBlock.FACING, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        state = setIfPresent(state, ComparatorBlock.MODE, legacyComparatorMode(metadata));
        return setIfPresent(state, BlockStateProperties.POWERED, powered);
    }

    /**
     * Bit 4 selects subtract mode; otherwise the comparator compares.
     */
    static ComparatorMode legacyComparatorMode(int metadata) {
        return (metadata & 4) != 0 ? ComparatorMode.SUBTRACT : ComparatorMode.COMPARE;
    }

    /**
     * Facing uses the same south, west, north, east table as beds.
     */
    private static BlockState glazedTerracottaState(String id, int metadata) {
        return setIfPresent(legacyGlazedTerracottaBlock(id).defaultBlockState(), BlockStateProperties.HORIZONTAL_FACING, horizontalDirectionFromLegacyHorizontalIndex(metadata));
    }

    /**
     * White and any id not listed give WHITE_GLAZED_TERRACOTTA.
     */
    private static Block legacyGlazedTerracottaBlock(String id) {
        return switch (legacyGlazedTerracottaBlockId(id)) {
            case "minecraft:orange_glazed_terracotta" -> Blocks.ORANGE_GLAZED_TERRACOTTA;
            case "minecraft:magenta_glazed_terracotta" -> Blocks.MAGENTA_GLAZED_TERRACOTTA;
            case "minecraft:light_blue_glazed_terracotta" -> Blocks.LIGHT_BLUE_GLAZED_TERRACOTTA;
            case "minecraft:yellow_glazed_terracotta" -> Blocks.YELLOW_GLAZED_TERRACOTTA;
            case "minecraft:lime_glazed_terracotta" -> Blocks.LIME_GLAZED_TERRACOTTA;
            case "minecraft:pink_glazed_terracotta" -> Blocks.PINK_GLAZED_TERRACOTTA;
            case "minecraft:gray_glazed_terracotta" -> Blocks.GRAY_GLAZED_TERRACOTTA;
            case "minecraft:light_gray_glazed_terracotta" -> Blocks.LIGHT_GRAY_GLAZED_TERRACOTTA;
            case "minecraft:cyan_glazed_terracotta" -> Blocks.CYAN_GLAZED_TERRACOTTA;
            case "minecraft:purple_glazed_terracotta" -> Blocks.PURPLE_GLAZED_TERRACOTTA;
            case "minecraft:blue_glazed_terracotta" -> Blocks.BLUE_GLAZED_TERRACOTTA;
            case "minecraft:brown_glazed_terracotta" -> Blocks.BROWN_GLAZED_TERRACOTTA;
            case "minecraft:green_glazed_terracotta" -> Blocks.GREEN_GLAZED_TERRACOTTA;
            case "minecraft:red_glazed_terracotta" -> Blocks.RED_GLAZED_TERRACOTTA;
            case "minecraft:black_glazed_terracotta" -> Blocks.BLACK_GLAZED_TERRACOTTA;
            default -> Blocks.WHITE_GLAZED_TERRACOTTA;
        };
    }

    /**
     * Only the silver id is rewritten; every other id passes through unchanged.
     */
    static String legacyGlazedTerracottaBlockId(String id) {
        return "minecraft:silver_glazed_terracotta".equals(id) ? "minecraft:light_gray_glazed_terracotta" : id;
    }

    /**
     * Snow metadata counts layers from zero, so 0 gives one layer and 7 gives eight; the clamp
     * keeps the result within 1..8.
     */
    static int legacySnowLayers(int metadata) {
        return clamp(metadata + 1, 1, 8);
    }

    /**
     * Accepts any registered block whose id ends in _stairs and has a FACING property, in any
     * namespace. Its facing table differs from the other ones: 0 east, 1 west, 2 south, 3 north,
     * with bit 4 putting the stair upside down. Metadata 6 gives SOUTH, top half. Empty means no
     * stair rule applies.
     */
    private static Optional<BlockState> stairState(String id, int metadata) {
        if (!id.endsWith("_stairs")) {
            return Optional.empty();
        }

        Identifier location = Identifier.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            return Optional.empty();
        }

        Block block = BuiltInRegistries.BLOCK.getValue(location);
        BlockState state = block.defaultBlockState();
        if (!state.hasProperty(StairBlock.FACING)) {
            return Optional.empty();
        }

        Direction facing = switch (metadata & 3) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
        state = state.setValue(StairBlock.FACING, facing);

        if (state.hasProperty(StairBlock.HALF)) {
            state = state.setValue(StairBlock.HALF, (metadata & 4) != 0 ? Half.TOP : Half.BOTTOM);
        }
        return Optional.of(state);
    }

    /**
     * floorMod keeps the index within bounds for any metadata, negatives included: -1 over three
     * blocks gives index 2. A call with no blocks would divide by zero.
     */
    private static BlockState byMetadata(int metadata, Block... blocks) {
        int index = Math.floorMod(metadata, blocks.length);
        return blocks[index].defaultBlockState();
    }

    private static BlockState logState(int metadata, Block... blocks) {
        BlockState state = byMetadata(metadata & 3, blocks);
        return setIfPresent(state, RotatedPillarBlock.AXIS, legacyAxisFromMetadata(metadata));
    }

    /**
     * DISTANCE 7 together with PERSISTENT keeps placed leaves from decaying, whatever the metadata
     * said about decay.
     */
    private static BlockState leavesState(int metadata, Block... blocks) {
        BlockState state = byMetadata(metadata & 3, blocks);
        state = setIfPresent(state, LeavesBlock.PERSISTENT, true);
        return setIfPresent(state, LeavesBlock.DISTANCE, 7);
    }

    /**
     * The SlabBlock.TYPE check lets full blocks appear in the list without failing; bit 8 chooses
     * the top half.
     */
    private static BlockState slabState(int metadata, Block... blocks) {
        BlockState state = byMetadata(metadata & 7, blocks);
        if (state.hasProperty(SlabBlock.TYPE)) {
            state = state.setValue(SlabBlock.TYPE, (metadata & 8) != 0 ? SlabType.TOP : SlabType.BOTTOM);
        }
        return state;
    }

    /**
     * This table covers only values 2 to 5; any other value, 0, 1 and anything above 5, faces
     * north.
     */
    private static Direction horizontalDirectionFromLegacyFrontIndex(int metadata) {
        return switch (metadata) {
            case 2 -> Direction.NORTH;
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.WEST;
            case 5 -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Masking with 3 means every int reaches one of the four listed directions.
     */
    private static Direction horizontalDirectionFromLegacyHorizontalIndex(int metadata) {
        return switch (metadata & 3) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            case 3 -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Door lower halves rotate differently from beds: 0 east, 1 south, 2 west, 3 north.
     */
    static Direction doorDirectionFromLegacyMetadata(int metadata) {
        return switch (metadata & 3) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.SOUTH;
            case 2 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Only called with 1 to 4 by torchState, so 4 is the value that reaches north.
     */
    private static Direction torchDirectionFromLegacyMetadata(int metadata) {
        return switch (metadata) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.WEST;
            case 3 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * Trapdoor order is north, south, west, east, unlike the other horizontal tables.
     */
    static Direction trapdoorDirectionFromLegacyMetadata(int metadata) {
        return switch (metadata & 3) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.SOUTH;
            case 2 -> Direction.WEST;
            default -> Direction.EAST;
        };
    }

    /**
     * Metadata is not masked, so only 1 to 9 give a non-default shape; 0 and any other value give
     * NORTH_SOUTH.
     */
    static RailShape railShapeFromLegacyMetadata(int metadata) {
        return switch (metadata) {
            case 1 -> RailShape.EAST_WEST;
            case 2 -> RailShape.ASCENDING_EAST;
            case 3 -> RailShape.ASCENDING_WEST;
            case 4 -> RailShape.ASCENDING_NORTH;
            case 5 -> RailShape.ASCENDING_SOUTH;
            case 6 -> RailShape.SOUTH_EAST;
            case 7 -> RailShape.SOUTH_WEST;
            case 8 -> RailShape.NORTH_WEST;
            case 9 -> RailShape.NORTH_EAST;
            default -> RailShape.NORTH_SOUTH;
        };
    }

    static int legacyLiquidLevel(int metadata) {
        return clamp(metadata, 0, 15);
    }

    static int legacyCauldronLevel(int metadata) {
        return clamp(metadata, 1, 3);
    }

    static int legacyAge7(int metadata) {
        return clamp(metadata, 0, 7);
    }

    static int legacyAge3(int metadata) {
        return clamp(metadata, 0, 3);
    }

    /**
     * Only the two jack o'lantern ids keep that block; all other ids give the carved pumpkin.
     */
    static String legacyPumpkinBlockId(String id) {
        return switch (id) {
            case "minecraft:lit_pumpkin", "minecraft:jack_o_lantern" -> "minecraft:jack_o_lantern";
            default -> "minecraft:carved_pumpkin";
        };
    }

    static Direction legacyPumpkinDirection(int metadata) {
        return horizontalDirectionFromLegacyHorizontalIndex(metadata);
    }

    static String legacyFenceGateBlockId(String id) {
        return switch (id) {
            case "minecraft:spruce_fence_gate" -> "minecraft:spruce_fence_gate";
            case "minecraft:birch_fence_gate" -> "minecraft:birch_fence_gate";
            case "minecraft:jungle_fence_gate" -> "minecraft:jungle_fence_gate";
            case "minecraft:acacia_fence_gate" -> "minecraft:acacia_fence_gate";
            case "minecraft:dark_oak_fence_gate" -> "minecraft:dark_oak_fence_gate";
            default -> "minecraft:oak_fence_gate";
        };
    }

    static int legacyFarmlandMoisture(int metadata) {
        return clamp(metadata, 0, 7);
    }

    /**
     * The hopper facing property has no UP value, so an up-facing value is mapped to DOWN rather
     * than passed to setValue.
     */
    static Direction legacyHopperDirection(int metadata) {
        Direction direction = Direction.from3DDataValue(metadata & 7);
        return direction == Direction.UP ? Direction.DOWN : direction;
    }

    /**
     * The bit is inverted: a set bit 8 means disabled.
     */
    static boolean legacyHopperEnabled(int metadata) {
        return (metadata & 8) == 0;
    }

    static boolean legacyTripwirePowered(int metadata) {
        return (metadata & 1) != 0;
    }

    static boolean legacyTripwireAttached(int metadata) {
        return (metadata & 4) != 0;
    }

    static boolean legacyTripwireDisarmed(int metadata) {
        return (metadata & 8) != 0;
    }

    /**
     * Bit 4 alone gives X and bit 8 alone gives Z; both bits together (12), like neither, give Y.
     */
    static Direction.Axis legacyAxisFromMetadata(int metadata) {
        return switch (metadata & 12) {
            case 4 -> Direction.Axis.X;
            case 8 -> Direction.Axis.Z;
            default -> Direction.Axis.Y;
        };
    }

    static boolean legacyVineSouth(int metadata) {
        return (metadata & 1) != 0;
    }

    static boolean legacyVineWest(int metadata) {
        return (metadata & 2) != 0;
    }

    static boolean legacyVineNorth(int metadata) {
        return (metadata & 4) != 0;
    }

    static boolean legacyVineEast(int metadata) {
        return (metadata & 8) != 0;
    }

    /**
     * Values 5 and 6 mean floor, 0 and 7 ceiling, and 1 to 4 a wall.
     */
    static AttachFace legacyLeverFace(int metadata) {
        return switch (metadata & 7) {
            case 5, 6 -> AttachFace.FLOOR;
            case 0, 7 -> AttachFace.CEILING;
            default -> AttachFace.WALL;
        };
    }

    /**
     * Facing pairs with legacyLeverFace: floor 5 faces south and 6 east, ceiling 7 faces south and
     * 0 east, and walls 1 to 4 face east, west, south and north.
     */
    static Direction legacyLeverFacing(int metadata) {
        return switch (metadata & 7) {
            case 7 -> Direction.SOUTH;
            case 0, 1 -> Direction.EAST;
            case 2 -> Direction.WEST;
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.NORTH;
            case 5 -> Direction.SOUTH;
            case 6 -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Only 0 hangs from the ceiling and 5 stands on the floor; 1 to 4, and 6 and 7, give a wall
     * button.
     */
    static AttachFace legacyButtonFace(int metadata) {
        return switch (metadata & 7) {
            case 0 -> AttachFace.CEILING;
            case 5 -> AttachFace.FLOOR;
            default -> AttachFace.WALL;
        };
    }

    /**
     * Wall values 1 to 4 map as the lever's do; every other value faces north.
     */
    static Direction legacyButtonFacing(int metadata) {
        return switch (metadata & 7) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.WEST;
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * The low three bits are the direction's 3D data value; bit 8 is left for the extended flag.
     */
    static Direction legacyPistonDirection(int metadata) {
        return Direction.from3DDataValue(metadata & 7);
    }

    static boolean legacyPistonExtended(int metadata) {
        return (metadata & 8) != 0;
    }

    /**
     * Reads the same bit as the extended flag, so a set bit 8 gives a sticky head.
     */
    static PistonType legacyPistonHeadType(int metadata) {
        return legacyPistonExtended(metadata) ? PistonType.STICKY : PistonType.DEFAULT;
    }

    /**
     * Every value from 1 to 9, and 14, shows the top; 0 shows none and 10 to 13 show no top.
     */
    static boolean legacyHugeMushroomUp(int metadata) {
        int meta = metadata & 15;
        return (meta >= 1 && meta <= 9) || meta == 14;
    }

    /**
     * Values 1 to 3 are the north edge of the cap, plus 14 for all sides.
     */
    static boolean legacyHugeMushroomNorth(int metadata) {
        int meta = metadata & 15;
        return (meta >= 1 && meta <= 3) || meta == 14;
    }

    /**
     * Values 7 to 9 are the south edge, plus 14.
     */
    static boolean legacyHugeMushroomSouth(int metadata) {
        int meta = metadata & 15;
        return (meta >= 7 && meta <= 9) || meta == 14;
    }

    /**
     * Values 1, 4 and 7 are the west column, plus 14.
     */
    static boolean legacyHugeMushroomWest(int metadata) {
        int meta = metadata & 15;
        return meta == 1 || meta == 4 || meta == 7 || meta == 14;
    }

    /**
     * Values 3, 6 and 9 are the east column, plus 14.
     */
    static boolean legacyHugeMushroomEast(int metadata) {
        int meta = metadata & 15;
        return meta == 3 || meta == 6 || meta == 9 || meta == 14;
    }

    /**
     * 1 gives chiseled quartz and 2 to 4 a pillar along Y, X or Z; 0 and any other value give the
     * plain block.
     */
    private static BlockState quartzState(int metadata) {
        if (metadata == 1) {
            return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        }
        if (metadata >= 2 && metadata <= 4) {
            Direction.Axis axis = metadata == 3 ? Direction.Axis.X : metadata == 4 ? Direction.Axis.Z : Direction.Axis.Y;
            return setIfPresent(Blocks.QUARTZ_PILLAR.defaultBlockState(), RotatedPillarBlock.AXIS, axis);
        }
        return Blocks.QUARTZ_BLOCK.defaultBlockState();
    }

    /**
     * Returns min when value is below it and max when above; with min 1 and max 3, 0 gives 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Properties absent from the block are skipped rather than set, so a shared rule can run on a
     * block that lacks some of them without setValue throwing.
     */
    private static <T extends Comparable<T>> BlockState setIfPresent(BlockState state, Property<T> property, T value) {
        return state.hasProperty(property) ? state.setValue(property, value) : state;
    }

    /**
     * Trims the text, adds the minecraft namespace when there is no colon, then lowercases the
     * whole id: " Stone " becomes "minecraft:stone". A null id becomes "minecraft:" and then goes
     * through the same lookups as any other id.
     */
    private static String normalizeId(String id) {
        String normalized = id == null ? "" : id.trim();
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return normalized.toLowerCase(Locale.ROOT);
    }
}
