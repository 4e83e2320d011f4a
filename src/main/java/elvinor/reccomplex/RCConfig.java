/*
 * Declares the mod's common TOML settings through NeoForge's ModConfigSpec, reads them through
 * static getters, writes some of them through range-checked setters, and rewrites an older key
 * layout into the current one. The static initializer builds SPEC by pushing and popping nested
 * sections and keeps one private handle per key. Once SPEC is loaded, getters return the handle's
 * value; before that they return the matching DEFAULT_ constant. Setters check the spec's own
 * bounds, set the handle, and save only if SPEC is loaded. Migration loads the file with
 * NightConfig, moves each mapped old key to its new path, deletes the old sections, and saves only
 * when something changed.
 */
package elvinor.reccomplex;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state. SPEC and every handle are created once during class initialization, so
 * every getter and setter works against the same configuration.
 */
public final class RCConfig {
    /**
     * Bare file name, joined to a config directory by commonConfigPath.
     */
    public static final String COMMON_CONFIG_FILE = "reccomplex-common.toml";
    /**
     * Each DEFAULT_ constant is used twice: as the default handed to the spec builder and as the
     * value its getter returns before SPEC is loaded. Changing one therefore moves both the file
     * default and the early fallback.
     */
    public static final boolean DEFAULT_LEGACY_WORLDGEN_ENABLED = true;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_NATIVE_NATURAL_STRUCTURE = true;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES = true;
    /**
     * An immutable empty list. Before loading, the getter streams over it unchanged, so callers
     * receive an empty list rather than null.
     */
    public static final List<String> DEFAULT_LEGACY_WORLDGEN_CANARY_STRUCTURES = List.of();
    public static final List<String> DEFAULT_DIMENSION_BLACKLIST = List.of();
    public static final int OLD_LEGACY_WORLDGEN_RARITY_DEFAULT = 24;
    public static final int DEFAULT_LEGACY_WORLDGEN_RARITY = 1;
    public static final int DEFAULT_LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE = 96;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_SURFACE_DELTA = 7;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_COMPAT_SURFACE_FOOTPRINT = true;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS = 96;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS = 512;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS = 64;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_ENABLED = true;
    public static final int DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK = 1024;
    public static final int DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_TICK_BUDGET_MS = 8;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES = 2048;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_STRUCTURE_FOOTPRINT_ENTRIES = 4096;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED = true;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS = 256;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK = 8;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK = 64;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_ENABLED = true;
    public static final int DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK = 1024;
    public static final int DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_TICK_BUDGET_MS = 8;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING = 2;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED = false;
    /**
     * Eight seconds, inside the 1_000..60_000 range declared for thresholdMs.
     */
    public static final int DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS = 8_000;
    /**
     * Shared default for the global naturalFrequencyMultiplier and all five category multipliers.
     * It is also what legacyWorldgenCategoryMultiplier returns for any category before SPEC loads.
     */
    public static final double DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER = 1.0d;
    /**
     * Upper bound reused by the six balance range declarations and by both multiplier setters.
     * Raising it widens file validation and setter checks together.
     */
    public static final double MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER = 16.0d;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_SPACING_ENABLED = false;
    public static final int DEFAULT_LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS = 8;
    /**
     * -1 is a marker, not a distance. legacyWorldgenSpacingEffectiveDistanceChunks replaces any
     * negative category value with minDistanceChunks, so by default every category override
     * inherits the global distance.
     */
    public static final int DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS = -1;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION = false;
    public static final boolean DEFAULT_LEGACY_SAPLINGS_ENABLED = true;
    public static final double DEFAULT_LEGACY_SAPLING_TRIGGER_CHANCE = 1.0d;
    public static final double DEFAULT_LEGACY_SAPLING_BASE_WEIGHT = 0.2d;
    public static final boolean DEFAULT_LEGACY_SAPLING_RECORD_FOOTPRINTS = false;
    public static final boolean DEFAULT_LEGACY_DECORATIONS_ENABLED = true;
    /**
     * Ten percent per eligible chunk by default, inside the 0..1 range declared for
     * treeChunkChance.
     */
    public static final double DEFAULT_LEGACY_DECORATION_TREE_CHUNK_CHANCE = 0.10d;
    public static final double DEFAULT_LEGACY_DECORATION_TREE_BASE_WEIGHT = 0.03d;
    public static final double DEFAULT_LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT = 0.2d;
    public static final double DEFAULT_LEGACY_DECORATION_CACTUS_BASE_WEIGHT = 0.2d;
    public static final double DEFAULT_LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT = 0.2d;
    public static final double DEFAULT_LEGACY_DECORATION_FOSSIL_BASE_WEIGHT = 0.2d;
    /**
     * Same default as the worldgen placement queue, but the decorations range for this key starts
     * at 0 rather than 1.
     */
    public static final int DEFAULT_LEGACY_DECORATION_MAX_PENDING_PLACEMENTS = 96;
    public static final boolean DEFAULT_LEGACY_DECORATION_RECORD_FOOTPRINTS = false;
    public static final boolean DEFAULT_LEGACY_DECORATION_VERBOSE_LOGGING = false;
    public static final boolean DEFAULT_LEGACY_VANILLA_ENABLED = true;
    public static final double DEFAULT_LEGACY_VANILLA_ATTEMPT_CHANCE = 0.35d;
    public static final double DEFAULT_LEGACY_VANILLA_BASE_WEIGHT = 10.0d;
    public static final double DEFAULT_LEGACY_VANILLA_BUDGET = 8.0d;
    public static final boolean DEFAULT_LEGACY_VANILLA_VERBOSE_LOGGING = false;
    /**
     * Built at the end of the static initializer. Every getter uses isLoaded() on it to choose
     * between the handle and the DEFAULT_ constant, and saveSpec uses it to decide whether to
     * write the file.
     */
    public static final ModConfigSpec SPEC;

    /**
     * One handle per TOML key, each assigned exactly once in the static initializer. The Java
     * names keep a LEGACY_ prefix, while the keys live in sections named worldgen, saplings,
     * decorations and villages.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_ENABLED;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_NATIVE_NATURAL_STRUCTURE;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES;
    /**
     * Backs the key worldgen.allowedStructureIds. The migration table maps the old
     * legacyWorldgen.canaryStructures key onto that path.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> LEGACY_WORLDGEN_CANARY_STRUCTURES;
    /**
     * Backs worldgen.dimensionBlacklist. Unlike the allowed ids, its validator only checks that an
     * entry is a String, so blank entries pass.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_BLACKLIST;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_RARITY;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_SURFACE_DELTA;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_COMPAT_SURFACE_FOOTPRINT;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_ACTIVE_FAST_LANE_ENABLED;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_ACTIVE_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_ACTIVE_FAST_LANE_TICK_BUDGET_MS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_STRUCTURE_FOOTPRINT_ENTRIES;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_ENABLED;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_TICK_BUDGET_MS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS;
    /**
     * Global multiplier under worldgen.balance. The five handles after it are per-category
     * multipliers, selected by legacyWorldgenCategoryMultiplier.
     */
    private static final ModConfigSpec.DoubleValue LEGACY_WORLDGEN_NATURAL_FREQUENCY_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue LEGACY_WORLDGEN_BALANCE_DECORATION_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue LEGACY_WORLDGEN_BALANCE_FREQUENT_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue LEGACY_WORLDGEN_BALANCE_ADVENTURE_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue LEGACY_WORLDGEN_BALANCE_RARE_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue LEGACY_WORLDGEN_BALANCE_ULTRARARE_MULTIPLIER;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_SPACING_ENABLED;
    /**
     * Global spacing distance. Each of the five category handles that follow either overrides it
     * or inherits it by holding -1.
     */
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_SPACING_DECORATION_DISTANCE_CHUNKS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_SPACING_FREQUENT_DISTANCE_CHUNKS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_SPACING_ADVENTURE_DISTANCE_CHUNKS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_SPACING_RARE_DISTANCE_CHUNKS;
    private static final ModConfigSpec.IntValue LEGACY_WORLDGEN_SPACING_ULTRARARE_DISTANCE_CHUNKS;
    private static final ModConfigSpec.BooleanValue LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION;
    private static final ModConfigSpec.BooleanValue LEGACY_SAPLINGS_ENABLED;
    private static final ModConfigSpec.DoubleValue LEGACY_SAPLING_TRIGGER_CHANCE;
    private static final ModConfigSpec.DoubleValue LEGACY_SAPLING_BASE_WEIGHT;
    private static final ModConfigSpec.BooleanValue LEGACY_SAPLING_RECORD_FOOTPRINTS;
    private static final ModConfigSpec.BooleanValue LEGACY_DECORATIONS_ENABLED;
    private static final ModConfigSpec.DoubleValue LEGACY_DECORATION_TREE_CHUNK_CHANCE;
    private static final ModConfigSpec.DoubleValue LEGACY_DECORATION_TREE_BASE_WEIGHT;
    private static final ModConfigSpec.DoubleValue LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT;
    private static final ModConfigSpec.DoubleValue LEGACY_DECORATION_CACTUS_BASE_WEIGHT;
    private static final ModConfigSpec.DoubleValue LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT;
    private static final ModConfigSpec.DoubleValue LEGACY_DECORATION_FOSSIL_BASE_WEIGHT;
    private static final ModConfigSpec.IntValue LEGACY_DECORATION_MAX_PENDING_PLACEMENTS;
    private static final ModConfigSpec.BooleanValue LEGACY_DECORATION_RECORD_FOOTPRINTS;
    private static final ModConfigSpec.BooleanValue LEGACY_DECORATION_VERBOSE_LOGGING;
    /**
     * The LEGACY_VANILLA_ handles back the top-level villages section, matching the
     * legacyVanilla-to-villages rows in the migration table.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_VANILLA_ENABLED;
    private static final ModConfigSpec.DoubleValue LEGACY_VANILLA_ATTEMPT_CHANCE;
    private static final ModConfigSpec.DoubleValue LEGACY_VANILLA_BASE_WEIGHT;
    private static final ModConfigSpec.DoubleValue LEGACY_VANILLA_BUDGET;
    private static final ModConfigSpec.BooleanValue LEGACY_VANILLA_VERBOSE_LOGGING;
    /**
     * Maps an old dotted path to a new dotted path; migratePublicConfigNames processes the rows in
     * list order. A key under an old section with no row here is not copied anywhere and
     * disappears when that section is deleted.
     */
    private static final List<ConfigMigration> PUBLIC_CONFIG_MIGRATIONS = List.of(
            new ConfigMigration("legacyWorldgen.enabled", "worldgen.enabled"),
            new ConfigMigration("legacyWorldgen.nativeNaturalStructure", "worldgen.nativeNaturalStructure"),
            new ConfigMigration("legacyWorldgen.canaryStructures", "worldgen.allowedStructureIds"),
            new ConfigMigration("legacyWorldgen.rarity", "worldgen.rarity"),
            new ConfigMigration("legacyWorldgen.minSpawnDistance", "worldgen.minSpawnDistance"),
            new ConfigMigration("legacyWorldgen.maxSurfaceDelta", "worldgen.maxSurfaceDelta"),
            new ConfigMigration("legacyWorldgen.compatSurfaceFootprint", "worldgen.compatSurfaceFootprint"),
            new ConfigMigration("legacyWorldgen.maxPendingPlacements", "worldgen.maxPendingPlacements"),
            new ConfigMigration("legacyWorldgen.maxStoredPlacements", "worldgen.maxStoredPlacements"),
            new ConfigMigration("legacyWorldgen.maxStoredActivePlacements", "worldgen.maxStoredActivePlacements"),
            new ConfigMigration("legacyWorldgen.maxGenerationLedgerEntries", "worldgen.maxGenerationLedgerEntries"),
            new ConfigMigration("legacyWorldgen.maxStructureFootprintEntries", "worldgen.maxStructureFootprintEntries"),
            new ConfigMigration("legacyWorldgen.maxConcurrentPlanning", "worldgen.maxConcurrentPlanning"),
            new ConfigMigration("legacyWorldgen.balance.naturalFrequencyMultiplier", "worldgen.balance.naturalFrequencyMultiplier"),
            new ConfigMigration("legacyWorldgen.balance.decoration", "worldgen.balance.decoration"),
            new ConfigMigration("legacyWorldgen.balance.frequent", "worldgen.balance.frequent"),
            new ConfigMigration("legacyWorldgen.balance.adventure", "worldgen.balance.adventure"),
            new ConfigMigration("legacyWorldgen.balance.rare", "worldgen.balance.rare"),
            new ConfigMigration("legacyWorldgen.balance.ultrarare", "worldgen.balance.ultrarare"),
            new ConfigMigration("legacyWorldgen.spacing.enabled", "worldgen.spacing.enabled"),
            new ConfigMigration("legacyWorldgen.spacing.minDistanceChunks", "worldgen.spacing.minDistanceChunks"),
            new ConfigMigration("legacyWorldgen.spacing.decorationMinDistanceChunks", "worldgen.spacing.decorationMinDistanceChunks"),
            new ConfigMigration("legacyWorldgen.spacing.frequentMinDistanceChunks", "worldgen.spacing.frequentMinDistanceChunks"),
            new ConfigMigration("legacyWorldgen.spacing.adventureMinDistanceChunks", "worldgen.spacing.adventureMinDistanceChunks"),
            new ConfigMigration("legacyWorldgen.spacing.rareMinDistanceChunks", "worldgen.spacing.rareMinDistanceChunks"),
            new ConfigMigration("legacyWorldgen.spacing.ultrarareMinDistanceChunks", "worldgen.spacing.ultrarareMinDistanceChunks"),
            new ConfigMigration("legacyWorldgen.spacing.includeDecoration", "worldgen.spacing.includeDecoration"),
            new ConfigMigration("legacyWorldgen.chunkComplements.enabled", "worldgen.chunkComplements.enabled"),
            new ConfigMigration("legacyWorldgen.chunkComplements.maxPendingLedgerAdmissions", "worldgen.chunkComplements.maxPendingLedgerAdmissions"),
            new ConfigMigration("legacyWorldgen.chunkComplements.maxLedgerAdmissionsPerTick", "worldgen.chunkComplements.maxLedgerAdmissionsPerTick"),
            new ConfigMigration("legacyWorldgen.chunkComplements.maxLedgerComplementScanChunksPerTick", "worldgen.chunkComplements.maxLedgerComplementScanChunksPerTick"),
            new ConfigMigration("legacyWorldgen.chunkComplements.fastLaneEnabled", "worldgen.chunkComplements.fastLaneEnabled"),
            new ConfigMigration("legacyWorldgen.chunkComplements.fastLaneMaxBlockOperationsPerTick", "worldgen.chunkComplements.fastLaneMaxBlockOperationsPerTick"),
            new ConfigMigration("legacyWorldgen.chunkComplements.fastLaneTickBudgetMs", "worldgen.chunkComplements.fastLaneTickBudgetMs"),
            new ConfigMigration("legacyWorldgen.freezeDiagnostics.enabled", "worldgen.freezeDiagnostics.enabled"),
            new ConfigMigration("legacyWorldgen.freezeDiagnostics.thresholdMs", "worldgen.freezeDiagnostics.thresholdMs"),
            new ConfigMigration("legacySaplings.enabled", "saplings.enabled"),
            new ConfigMigration("legacySaplings.triggerChance", "saplings.triggerChance"),
            new ConfigMigration("legacySaplings.baseWeight", "saplings.baseWeight"),
            new ConfigMigration("legacySaplings.recordFootprints", "saplings.recordFootprints"),
            new ConfigMigration("legacyDecorations.enabled", "decorations.enabled"),
            new ConfigMigration("legacyDecorations.treeChunkChance", "decorations.treeChunkChance"),
            new ConfigMigration("legacyDecorations.treeBaseWeight", "decorations.treeBaseWeight"),
            new ConfigMigration("legacyDecorations.bigMushroomBaseWeight", "decorations.bigMushroomBaseWeight"),
            new ConfigMigration("legacyDecorations.cactusBaseWeight", "decorations.cactusBaseWeight"),
            new ConfigMigration("legacyDecorations.desertWellBaseWeight", "decorations.desertWellBaseWeight"),
            new ConfigMigration("legacyDecorations.fossilBaseWeight", "decorations.fossilBaseWeight"),
            new ConfigMigration("legacyDecorations.maxPendingPlacements", "decorations.maxPendingPlacements"),
            new ConfigMigration("legacyDecorations.recordFootprints", "decorations.recordFootprints"),
            new ConfigMigration("legacyDecorations.verboseLogging", "decorations.verboseLogging"),
            new ConfigMigration("legacyVanilla.enabled", "villages.enabled"),
            new ConfigMigration("legacyVanilla.attemptChance", "villages.attemptChance"),
            new ConfigMigration("legacyVanilla.baseWeight", "villages.baseWeight"),
            new ConfigMigration("legacyVanilla.budget", "villages.budget"),
            new ConfigMigration("legacyVanilla.verboseLogging", "villages.verboseLogging")
    );
    /**
     * Top-level tables deleted after the key-by-key move. Deleting them also discards whatever the
     * table above did not map.
     */
    private static final List<String> OLD_PUBLIC_CONFIG_SECTIONS = List.of(
            "legacyWorldgen",
            "legacySaplings",
            "legacyDecorations",
            "legacyVanilla"
    );

    static {
        // The builder tracks a current section path: each push appends a segment and each pop
        // removes one. Every define call therefore lands under the sections pushed before it.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Opens worldgen, which stays open until the second pop after freezeDiagnostics. The
        // nested activePlacement, balance, spacing, chunkComplements and freezeDiagnostics tables
        // all sit inside it.
        builder.push("worldgen");
        // A plain boolean define carries only a type and a default, with no range to enforce.
        LEGACY_WORLDGEN_ENABLED = builder.comment("Enables RC natural generation.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_ENABLED);
        LEGACY_WORLDGEN_NATIVE_NATURAL_STRUCTURE = builder.comment("Uses a modern Structure/StructureSet shell for natural RC structures so vanilla /locate can find reccomplex:natural_structure. Disable to fall back to the older placed-feature natural bridge.")
                .define("nativeNaturalStructure", DEFAULT_LEGACY_WORLDGEN_NATIVE_NATURAL_STRUCTURE);
        LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES = builder.comment("Includes bundled jar/dev-resource RC .rcst structures in default RC worldgen catalogs. Disable to make only config/user structures generate by default. Explicit worldgen.allowedStructureIds entries still work.")
                .define("includeBundledStructures", DEFAULT_LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES);
        // An entry must be a non-blank String to pass validation, and the list may be empty. The
        // getter still trims entries and removes duplicates.
        LEGACY_WORLDGEN_CANARY_STRUCTURES = builder.comment("RC .rcst structure ids allowed to generate naturally. Empty means all supported natural structures permitted by includeBundledStructures.")
                .defineListAllowEmpty("allowedStructureIds", DEFAULT_LEGACY_WORLDGEN_CANARY_STRUCTURES,
                        value -> value instanceof String string && !string.isBlank());
        // Read through RCDimensionPolicy, which refuses a natural RC structure in a listed
        // dimension unless the structure opts out.
        DIMENSION_BLACKLIST = builder.comment("Dimension ids (namespace:path) where natural RC structures do not generate, unless a user structure sets ignoreDimensionBlacklist.")
                .defineListAllowEmpty("dimensionBlacklist", DEFAULT_DIMENSION_BLACKLIST,
                        value -> value instanceof String);
        // The range starts at 1, so the value can serve as a denominator without a zero check.
        // setLegacyWorldgenRarity enforces the same 1..4096 bounds.
        LEGACY_WORLDGEN_RARITY = builder.comment("Extra chance denominator applied after the RC natural category spawn chance. 1 means the default RC rate.")
                .defineInRange("rarity", DEFAULT_LEGACY_WORLDGEN_RARITY, 1, 4096);
        // Accepts 0..100_000, so 0 is a legal setting.
        LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE = builder.comment("Minimum horizontal distance from the world spawn before RC natural structures may generate.")
                .defineInRange("minSpawnDistance", DEFAULT_LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE, 0, 100_000);
        // Spread limit in the range 0..384.
        LEGACY_WORLDGEN_MAX_SURFACE_DELTA = builder.comment("Maximum allowed height spread across a surface-placement footprint before RC natural placement is skipped.")
                .defineInRange("maxSurfaceDelta", DEFAULT_LEGACY_WORLDGEN_MAX_SURFACE_DELTA, 0, 384);
        LEGACY_WORLDGEN_COMPAT_SURFACE_FOOTPRINT = builder.comment("Uses the old RC SelectivePlacer-style safe surface footprint for natural surface Y/spread checks. Disable to compare with the stricter full-footprint modern check.")
                .define("compatSurfaceFootprint", DEFAULT_LEGACY_WORLDGEN_COMPAT_SURFACE_FOOTPRINT);
        // Lower bound 1 here, whereas the decorations key of the same name accepts 0.
        LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS = builder.comment("Maximum live queued deferred RC worldgen placements. Accepted root worldgen can park in planned storage when this live queue is busy; non-root follow-up work still waits for the queue to catch up.")
                .defineInRange("maxPendingPlacements", DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS, 1, 4096);
        // 0 is inside the range, as it is for the next three limits.
        LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS = builder.comment("Maximum parked RC worldgen placements persisted per dimension while waiting for their chunks to load naturally.")
                .defineInRange("maxStoredPlacements", DEFAULT_LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS, 0, 16_384);
        LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS = builder.comment("Maximum already-started phased RC worldgen placements persisted per dimension for resume after save/reload.")
                .defineInRange("maxStoredActivePlacements", DEFAULT_LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS, 0, 4096);
        LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES = builder.comment("Maximum planned/complement-style RC natural structure entries persisted per dimension for chunk-by-chunk completion.")
                .defineInRange("maxGenerationLedgerEntries", DEFAULT_LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES, 0, 16_384);
        LEGACY_WORLDGEN_MAX_STRUCTURE_FOOTPRINT_ENTRIES = builder.comment("Maximum recorded RC structure footprints persisted per dimension for /rc whatisthis. 0 disables new footprint records.")
                .defineInRange("maxStructureFootprintEntries", DEFAULT_LEGACY_WORLDGEN_MAX_STRUCTURE_FOOTPRINT_ENTRIES, 0, 65_536);
        // Nested table worldgen.activePlacement. None of its three keys has a row in the migration
        // table.
        builder.push("activePlacement");
        LEGACY_WORLDGEN_ACTIVE_FAST_LANE_ENABLED = builder.comment("Lets already-started loaded RC natural/village/script-child placements run several safe phased steps per tick so visible structures finish sooner. Disable to restore the older conservative active-placement pacing.")
                .define("fastLaneEnabled", DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_ENABLED);
        // A floor of 128 keeps the per-tick allowance from reaching zero; switching the lane off
        // is left to fastLaneEnabled.
        LEGACY_WORLDGEN_ACTIVE_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK = builder.comment("Maximum phased block operations an eligible loaded active RC placement may perform per tick. Each safe quantum remains capped internally.")
                .defineInRange("fastLaneMaxBlockOperationsPerTick", DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK, 128, 65_536);
        // Milliseconds, bounded 1..1000, so the budget is never zero.
        LEGACY_WORLDGEN_ACTIVE_FAST_LANE_TICK_BUDGET_MS = builder.comment("Approximate per-placement time budget, in milliseconds, for the active placement fast lane. Checked between phased quanta.")
                .defineInRange("fastLaneTickBudgetMs", DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_TICK_BUDGET_MS, 1, 1000);
        // Closes activePlacement, returning to worldgen before balance is pushed.
        builder.pop();
        // worldgen.balance holds the global multiplier plus one multiplier per natural category,
        // each ranged 0..MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER.
        builder.push("balance");
        // The range keeps the multiplier non-negative. setLegacyWorldgenNaturalFrequencyMultiplier
        // checks the same bounds before writing.
        LEGACY_WORLDGEN_NATURAL_FREQUENCY_MULTIPLIER = builder.comment("Global multiplier for RC natural structure attempts after rarity is applied. 0 disables natural attempts, 0.5 halves them, 1 is normal, 2 doubles them.")
                .defineInRange("naturalFrequencyMultiplier", DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER,
                        0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER);
        // This key is named decoration and sits under worldgen.balance. It is distinct from the
        // top-level decorations section defined later.
        LEGACY_WORLDGEN_BALANCE_DECORATION_MULTIPLIER = builder.comment("Multiplier for natural structures in the RC 'decoration' category. 0 disables this category, 1 is normal.")
                .defineInRange("decoration", DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER,
                        0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER);
        LEGACY_WORLDGEN_BALANCE_FREQUENT_MULTIPLIER = builder.comment("Multiplier for natural structures in the RC 'frequent' category. 0 disables this category, 1 is normal.")
                .defineInRange("frequent", DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER,
                        0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER);
        LEGACY_WORLDGEN_BALANCE_ADVENTURE_MULTIPLIER = builder.comment("Multiplier for natural structures in the RC 'adventure' category. 0 disables this category, 1 is normal.")
                .defineInRange("adventure", DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER,
                        0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER);
        LEGACY_WORLDGEN_BALANCE_RARE_MULTIPLIER = builder.comment("Multiplier for natural structures in the RC 'rare' category. 0 disables this category, 1 is normal.")
                .defineInRange("rare", DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER,
                        0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER);
        LEGACY_WORLDGEN_BALANCE_ULTRARARE_MULTIPLIER = builder.comment("Multiplier for natural structures in the RC 'ultrarare' category. 0 disables this category, 1 is normal.")
                .defineInRange("ultrarare", DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER,
                        0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER);
        builder.pop();
        // worldgen.spacing. The category overrides below allow -1; the global distance does not.
        builder.push("spacing");
        LEGACY_WORLDGEN_SPACING_ENABLED = builder.comment("Opt-in minimum-distance filter for accepted RC natural structures. Disabled by default to preserve existing worlds.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_SPACING_ENABLED);
        // Bounded 0..4096 with no marker value; -1 is only valid on the category overrides.
        LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS = builder.comment("Global minimum distance, in chunks, between accepted RC natural structures in the same generation category. 0 disables the distance check.")
                .defineInRange("minDistanceChunks", DEFAULT_LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS, 0, 4096);
        // Lower bound -1 admits the inherit marker alongside real distances 0..4096. The same
        // bounds repeat for the four overrides that follow.
        LEGACY_WORLDGEN_SPACING_DECORATION_DISTANCE_CHUNKS = builder.comment("Category override for RC natural category 'decoration'. -1 inherits minDistanceChunks.")
                .defineInRange("decorationMinDistanceChunks", DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS, -1, 4096);
        LEGACY_WORLDGEN_SPACING_FREQUENT_DISTANCE_CHUNKS = builder.comment("Category override for RC natural category 'frequent'. -1 inherits minDistanceChunks.")
                .defineInRange("frequentMinDistanceChunks", DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS, -1, 4096);
        LEGACY_WORLDGEN_SPACING_ADVENTURE_DISTANCE_CHUNKS = builder.comment("Category override for RC natural category 'adventure'. -1 inherits minDistanceChunks.")
                .defineInRange("adventureMinDistanceChunks", DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS, -1, 4096);
        LEGACY_WORLDGEN_SPACING_RARE_DISTANCE_CHUNKS = builder.comment("Category override for RC natural category 'rare'. -1 inherits minDistanceChunks.")
                .defineInRange("rareMinDistanceChunks", DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS, -1, 4096);
        LEGACY_WORLDGEN_SPACING_ULTRARARE_DISTANCE_CHUNKS = builder.comment("Category override for RC natural category 'ultrarare'. -1 inherits minDistanceChunks.")
                .defineInRange("ultrarareMinDistanceChunks", DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS, -1, 4096);
        LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION = builder.comment("Whether spacing also applies to RC natural structures in the 'decoration' category. This does not affect the separate vanilla decoration/tree bridge.")
                .define("includeDecoration", DEFAULT_LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION);
        builder.pop();
        // worldgen.chunkComplements reuses the key names fastLaneEnabled,
        // fastLaneMaxBlockOperationsPerTick and fastLaneTickBudgetMs from activePlacement. The
        // pushed section keeps the two sets apart.
        builder.push("chunkComplements");
        LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED = builder.comment("Enables alpha chunk-by-chunk complementation for eligible RC natural structures. Disable to fall back to the older all-chunks-loaded deferred path.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED);
        // 0 is inside the range for this limit and the next two.
        LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS = builder.comment("Maximum pending server-thread ledger admission requests accepted from worldgen workers.")
                .defineInRange("maxPendingLedgerAdmissions", DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS, 0, 4096);
        LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK = builder.comment("Maximum pending ledger admission requests drained on the server thread per tick.")
                .defineInRange("maxLedgerAdmissionsPerTick", DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK, 0, 256);
        LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK = builder.comment("Maximum generation-ledger chunk positions scanned per server tick while looking for ready complement work.")
                .defineInRange("maxLedgerComplementScanChunksPerTick", DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK, 0, 4096);
        LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_ENABLED = builder.comment("Lets already-started loaded RC ledger complement chunks run several safe phased steps per tick so visible chunk slices finish sooner. Disable to restore conservative complement pacing.")
                .define("fastLaneEnabled", DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_ENABLED);
        // Same 128..65_536 bounds and the same 1024 default as the active-placement lane, but
        // stored under a separate handle.
        LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK = builder.comment("Maximum phased block operations an eligible loaded RC chunk-complement task may perform per tick. Each safe quantum remains capped internally.")
                .defineInRange("fastLaneMaxBlockOperationsPerTick", DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK, 128, 65_536);
        LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_TICK_BUDGET_MS = builder.comment("Approximate per-complement time budget, in milliseconds, for the chunk-complement fast lane. Checked between phased quanta.")
                .defineInRange("fastLaneTickBudgetMs", DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_TICK_BUDGET_MS, 1, 1000);
        builder.pop();
        // Defined after chunkComplements is popped and before freezeDiagnostics is pushed, so its
        // key is worldgen.maxConcurrentPlanning, the path the migration table writes to. The range
        // 1..32 never allows zero.
        LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING = builder.comment("Maximum concurrent chunk worker callbacks allowed to perform RC worldgen planning. Extra callbacks skip RC planning until workers catch up.")
                .defineInRange("maxConcurrentPlanning", DEFAULT_LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING, 1, 32);
        // worldgen.freezeDiagnostics, disabled by default.
        builder.push("freezeDiagnostics");
        LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED = builder.comment("Enables optional developer diagnostics that log RC queue/planning state and selected thread stacks when the integrated server tick heartbeat stalls. Keep disabled for normal release/tester builds.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED);
        LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS = builder.comment("Milliseconds without a server tick heartbeat before RC freeze diagnostics emit one compact dump.")
                .defineInRange("thresholdMs", DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS, 1_000, 60_000);
        builder.pop();
        // The second pop closes worldgen. A push/pop mismatch above would nest saplings,
        // decorations and villages under the wrong parent and shift every later key path.
        builder.pop();

        // Top-level saplings section. Its four keys receive values from the legacySaplings rows of
        // the migration table.
        builder.push("saplings");
        LEGACY_SAPLINGS_ENABLED = builder.comment("Enables RC sapling replacement for bundled/custom sapling generation entries.")
                .define("enabled", DEFAULT_LEGACY_SAPLINGS_ENABLED);
        LEGACY_SAPLING_TRIGGER_CHANCE = builder.comment("Chance that a sapling growth event may be considered for RC replacement. Matches old saplingTriggerChance semantics.")
                .defineInRange("triggerChance", DEFAULT_LEGACY_SAPLING_TRIGGER_CHANCE, 0.0, 1.0);
        // The 0..100_000 weight range is shared by every base weight in this file and by the
        // village budget.
        LEGACY_SAPLING_BASE_WEIGHT = builder.comment("Legacy baseSaplingSpawnWeight. Vanilla tree weight is 1; higher values make RC sapling structures win more often.")
                .defineInRange("baseWeight", DEFAULT_LEGACY_SAPLING_BASE_WEIGHT, 0.0, 100_000.0);
        LEGACY_SAPLING_RECORD_FOOTPRINTS = builder.comment("Records sapling-generated RC structure footprints for /rc whatisthis. Disabled by default because sapling structures can be common.")
                .define("recordFootprints", DEFAULT_LEGACY_SAPLING_RECORD_FOOTPRINTS);
        builder.pop();

        // Top-level decorations section. The five base weights defined here are written through a
        // single string-keyed setter, setLegacyDecorationBaseWeight.
        builder.push("decorations");
        LEGACY_DECORATIONS_ENABLED = builder.comment("Enables RC decoration replacement for old tree, mushroom, cactus, desert well, and fossil decoration entries.")
                .define("enabled", DEFAULT_LEGACY_DECORATIONS_ENABLED);
        LEGACY_DECORATION_TREE_CHUNK_CHANCE = builder.comment("Chance per eligible chunk that RC tree decoration replacement may run. 0 disables RC decoration trees; 1 restores the old base-weight-plus-cap behavior.")
                .defineInRange("treeChunkChance", DEFAULT_LEGACY_DECORATION_TREE_CHUNK_CHANCE, 0.0, 1.0);
        LEGACY_DECORATION_TREE_BASE_WEIGHT = builder.comment("Legacy baseWeight_TREE. Vanilla tree decoration weight is 1; higher values make RC decoration trees win more often.")
                .defineInRange("treeBaseWeight", DEFAULT_LEGACY_DECORATION_TREE_BASE_WEIGHT, 0.0, 100_000.0);
        LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT = builder.comment("Legacy baseWeight_BIG_SHROOM. Vanilla big mushroom decoration weight is 1.")
                .defineInRange("bigMushroomBaseWeight", DEFAULT_LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT, 0.0, 100_000.0);
        LEGACY_DECORATION_CACTUS_BASE_WEIGHT = builder.comment("Legacy baseWeight_CACTUS. Vanilla cactus decoration weight is 1.")
                .defineInRange("cactusBaseWeight", DEFAULT_LEGACY_DECORATION_CACTUS_BASE_WEIGHT, 0.0, 100_000.0);
        LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT = builder.comment("Legacy baseWeight_DESERT_WELL. Vanilla desert well decoration weight is 1.")
                .defineInRange("desertWellBaseWeight", DEFAULT_LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT, 0.0, 100_000.0);
        LEGACY_DECORATION_FOSSIL_BASE_WEIGHT = builder.comment("Legacy baseWeight_FOSSIL. Vanilla fossil decoration weight is 1.")
                .defineInRange("fossilBaseWeight", DEFAULT_LEGACY_DECORATION_FOSSIL_BASE_WEIGHT, 0.0, 100_000.0);
        LEGACY_DECORATION_MAX_PENDING_PLACEMENTS = builder.comment("Maximum live queued deferred RC decoration placements. Accepted root decorations can park in planned storage when this live queue is busy.")
                .defineInRange("maxPendingPlacements", DEFAULT_LEGACY_DECORATION_MAX_PENDING_PLACEMENTS, 0, 4096);
        LEGACY_DECORATION_RECORD_FOOTPRINTS = builder.comment("Records decoration-generated RC structure footprints for /rc whatisthis. Disabled by default because tree/mushroom decorations can be very common.")
                .define("recordFootprints", DEFAULT_LEGACY_DECORATION_RECORD_FOOTPRINTS);
        LEGACY_DECORATION_VERBOSE_LOGGING = builder.comment("Logs every planned and queued RC decoration placement. Keep false for normal testing because tree decoration can be very frequent.")
                .define("verboseLogging", DEFAULT_LEGACY_DECORATION_VERBOSE_LOGGING);
        builder.pop();

        // Key names match the legacyVanilla rows of the migration table, so an old
        // legacyVanilla.budget value lands in villages.budget.
        builder.push("villages");
        LEGACY_VANILLA_ENABLED = builder.comment("Enables the bounded RC village-piece bridge. This does not yet inject real 1.20 jigsaw pool pieces.")
                .define("enabled", DEFAULT_LEGACY_VANILLA_ENABLED);
        LEGACY_VANILLA_ATTEMPT_CHANCE = builder.comment("Chance per eligible village chunk that the RC village-piece bridge attempts a selection. This softly reduces RC village density without changing per-village caps.")
                .defineInRange("attemptChance", DEFAULT_LEGACY_VANILLA_ATTEMPT_CHANCE, 0.0, 1.0);
        LEGACY_VANILLA_BASE_WEIGHT = builder.comment("Legacy baseVillageSpawnWeight. Vanilla average is about 10; higher values make RC village pieces win more often.")
                .defineInRange("baseWeight", DEFAULT_LEGACY_VANILLA_BASE_WEIGHT, 0.0, 100_000.0);
        // Shares the 0..100_000 range with the base weights; 0 is accepted.
        LEGACY_VANILLA_BUDGET = builder.comment("Base per-village RC budget for the bounded village-piece bridge. Each RC village piece costs at least 1.0; larger pieces cost more. Raise for denser legacy/RLCraft-style villages.")
                .defineInRange("budget", DEFAULT_LEGACY_VANILLA_BUDGET, 0.0, 100_000.0);
        LEGACY_VANILLA_VERBOSE_LOGGING = builder.comment("Logs planned and skipped RC village-piece bridge placements.")
                .define("verboseLogging", DEFAULT_LEGACY_VANILLA_VERBOSE_LOGGING);
        builder.pop();

        // Freezes the collected definitions. The handles give file values only after the platform
        // loads this spec, which is why every getter checks SPEC.isLoaded().
        SPEC = builder.build();
    }

    /**
     * No instances: every member is static.
     */
    private RCConfig() {
    }

    /**
     * A pure path join that does not check whether the file exists.
     */
    public static Path commonConfigPath(Path configDir) {
        return configDir.resolve(COMMON_CONFIG_FILE);
    }

    /**
     * File-level entry point. It loads the TOML, applies the in-memory migration, and writes back
     * only on change.
     */
    public static ConfigMigrationResult migratePublicConfigNames(Path configFile) {
        // A null path, a missing file or a directory yields the empty result without opening
        // anything.
        if (configFile == null || !Files.isRegularFile(configFile)) {
            return ConfigMigrationResult.empty();
        }
        // sync() makes save write immediately on the calling thread, and preserveInsertionOrder
        // keeps keys in the order they were read and added. No exception is caught here: a failure
        // in load or save reaches the caller, and try-with-resources still closes the file config.
        try (CommentedFileConfig config = CommentedFileConfig.builder(configFile)
                .sync()
                .preserveInsertionOrder()
                .build()) {
            // Must run before migrating; otherwise the config is empty and no old key is found.
            config.load();
            ConfigMigrationResult result = migratePublicConfigNames(config);
            // Saving only on change leaves an already current file untouched.
            if (result.changed()) {
                config.save();
            }
            return result;
        }
    }

    /**
     * Works on a config that is already in memory and never saves; persisting is left to the
     * caller. A null config gives the empty result.
     */
    static ConfigMigrationResult migratePublicConfigNames(CommentedConfig config) {
        if (config == null) {
            return ConfigMigrationResult.empty();
        }
        boolean changed = false;
        // Both lists are collected while walking and snapshotted when the result is built.
        List<String> migrated = new ArrayList<>();
        List<String> removedSections = new ArrayList<>();
        // Example: with legacyWorldgen.rarity = 5 and no worldgen.rarity, the loop sets
        // worldgen.rarity = 5 and records "legacyWorldgen.rarity -> worldgen.rarity". If
        // worldgen.rarity already held 3, it keeps 3, nothing is recorded, and the old key is
        // still removed.
        for (ConfigMigration migration : PUBLIC_CONFIG_MIGRATIONS) {
            List<String> oldPath = path(migration.oldPath());
            // Only mapped keys actually present are touched. A second run on the same config finds
            // no old keys or sections and reports no change.
            if (!config.contains(oldPath)) {
                continue;
            }
            List<String> newPath = path(migration.newPath());
            // An existing new key wins; the old value is copied only when the new path is absent.
            // Setting by path creates any missing parent tables.
            if (!config.contains(newPath)) {
                // getRaw moves the stored value as it is, with no type conversion, so a number or
                // list keeps the form the old file gave it.
                config.set(newPath, config.getRaw(oldPath));
                migrated.add(migration.oldPath() + " -> " + migration.newPath());
            }
            // The old key and its comment are dropped whether or not the value was copied. That is
            // why changed is set here rather than only when a copy happens.
            config.remove(oldPath);
            config.removeComment(oldPath);
            changed = true;
        }
        // Runs after the key loop so mapped values are moved out before their parent table is
        // deleted. Reversing the two loops would lose every old value.
        for (String oldSection : OLD_PUBLIC_CONFIG_SECTIONS) {
            List<String> sectionPath = path(oldSection);
            if (!config.contains(sectionPath)) {
                continue;
            }
            // Removes the whole table, including any shell the key loop left behind and any keys
            // the mapping does not cover.
            config.remove(sectionPath);
            config.removeComment(sectionPath);
            // Only sections that were actually present are reported.
            removedSections.add(oldSection);
            changed = true;
        }
        // List.copyOf hands out unmodifiable snapshots, so the result cannot be altered through
        // the working lists.
        return new ConfigMigrationResult(changed, List.copyOf(migrated), List.copyOf(removedSections));
    }

    /**
     * Pattern shared by every getter below. Before SPEC is loaded, the DEFAULT_ constant is
     * returned without touching the handle; afterwards the handle's current value is returned,
     * held to its declared range by the spec.
     */
    public static boolean legacyWorldgenEnabled() {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_ENABLED.get() : DEFAULT_LEGACY_WORLDGEN_ENABLED;
    }

    public static boolean legacyWorldgenNativeNaturalStructure() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_NATIVE_NATURAL_STRUCTURE.get()
                : DEFAULT_LEGACY_WORLDGEN_NATIVE_NATURAL_STRUCTURE;
    }

    public static boolean legacyWorldgenIncludeBundledStructures() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES.get()
                : DEFAULT_LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES;
    }

    /**
     * Reads allowedStructureIds, trims each entry, drops blank ones, and removes duplicates while
     * keeping the first occurrence. For example, [" a:b ", "a:b", "c:d"] gives ["a:b", "c:d"]. The
     * returned list is unmodifiable.
     */
    public static List<String> legacyWorldgenCanaryStructures() {
        return (SPEC.isLoaded()
                ? LEGACY_WORLDGEN_CANARY_STRUCTURES.get()
                : DEFAULT_LEGACY_WORLDGEN_CANARY_STRUCTURES)
                .stream()
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Trimmed and without duplicates, like the allowed structure ids.
     */
    public static List<String> dimensionBlacklist() {
        // Unlike the allowed ids, there is no blank filter, and the validator accepts blank
        // strings, so a blank entry survives as an empty string in the unmodifiable result.
        return (SPEC.isLoaded() ? DIMENSION_BLACKLIST.get() : DEFAULT_DIMENSION_BLACKLIST)
                .stream()
                .map(String::trim)
                .distinct()
                .toList();
    }

    /**
     * Never below 1, whether or not SPEC is loaded.
     */
    public static int legacyWorldgenRarity() {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_RARITY.get() : DEFAULT_LEGACY_WORLDGEN_RARITY;
    }

    /**
     * In 0..100_000; default 96.
     */
    public static int legacyWorldgenMinSpawnDistance() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE.get()
                : DEFAULT_LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE;
    }

    /**
     * In 0..384; default 7.
     */
    public static int legacyWorldgenMaxSurfaceDelta() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_SURFACE_DELTA.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_SURFACE_DELTA;
    }

    public static boolean legacyWorldgenCompatSurfaceFootprint() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_COMPAT_SURFACE_FOOTPRINT.get()
                : DEFAULT_LEGACY_WORLDGEN_COMPAT_SURFACE_FOOTPRINT;
    }

    /**
     * At least 1 in either state, unlike legacyDecorationMaxPendingPlacements, which may return 0.
     */
    public static int legacyWorldgenMaxPendingPlacements() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS;
    }

    /**
     * In 0..16_384, and 0 is a legal value.
     */
    public static int legacyWorldgenMaxStoredPlacements() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS;
    }

    /**
     * In 0..4096.
     */
    public static int legacyWorldgenMaxStoredActivePlacements() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS;
    }

    public static boolean legacyWorldgenActiveFastLaneEnabled() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_ACTIVE_FAST_LANE_ENABLED.get()
                : DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_ENABLED;
    }

    /**
     * In 128..65_536; default 1024, the same default as the chunk-complement lane.
     */
    public static int legacyWorldgenActiveFastLaneMaxBlockOperationsPerTick() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_ACTIVE_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK.get()
                : DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK;
    }

    /**
     * Milliseconds in 1..1000.
     */
    public static int legacyWorldgenActiveFastLaneTickBudgetMs() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_ACTIVE_FAST_LANE_TICK_BUDGET_MS.get()
                : DEFAULT_LEGACY_WORLDGEN_ACTIVE_FAST_LANE_TICK_BUDGET_MS;
    }

    /**
     * In 0..16_384.
     */
    public static int legacyWorldgenMaxGenerationLedgerEntries() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES;
    }

    /**
     * In 0..65_536; default 4096.
     */
    public static int legacyWorldgenMaxStructureFootprintEntries() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_STRUCTURE_FOOTPRINT_ENTRIES.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_STRUCTURE_FOOTPRINT_ENTRIES;
    }

    public static boolean legacyWorldgenChunkComplementsEnabled() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED.get()
                : DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED;
    }

    /**
     * This getter and the two after it may return 0, a value the spec accepts for all three.
     */
    public static int legacyWorldgenMaxPendingLedgerAdmissions() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS;
    }

    public static int legacyWorldgenMaxLedgerAdmissionsPerTick() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK;
    }

    public static int legacyWorldgenMaxLedgerComplementScanChunksPerTick() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK;
    }

    public static boolean legacyWorldgenChunkComplementFastLaneEnabled() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_ENABLED.get()
                : DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_ENABLED;
    }

    /**
     * Reads the chunkComplements key, not the activePlacement key of the same name.
     */
    public static int legacyWorldgenChunkComplementFastLaneMaxBlockOperationsPerTick() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK.get()
                : DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_MAX_BLOCK_OPERATIONS_PER_TICK;
    }

    public static int legacyWorldgenChunkComplementFastLaneTickBudgetMs() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_TICK_BUDGET_MS.get()
                : DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENT_FAST_LANE_TICK_BUDGET_MS;
    }

    /**
     * In 1..32, so at least one concurrent planning callback is permitted.
     */
    public static int legacyWorldgenMaxConcurrentPlanning() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING;
    }

    public static boolean legacyWorldgenFreezeDiagnosticsEnabled() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED.get()
                : DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED;
    }

    /**
     * Milliseconds in 1_000..60_000.
     */
    public static int legacyWorldgenFreezeDiagnosticsThresholdMs() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS.get()
                : DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS;
    }

    /**
     * In 0..MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER; default 1.0.
     */
    public static double legacyWorldgenNaturalFrequencyMultiplier() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_NATURAL_FREQUENCY_MULTIPLIER.get()
                : DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER;
    }

    /**
     * Lenient lookup. The category is trimmed and lowercased, and four names select their own
     * multiplier. Anything else, including null, empty or an unknown name, falls to the decoration
     * multiplier. Example: " Rare" reads the rare handle, while "village" reads decoration.
     */
    public static double legacyWorldgenCategoryMultiplier(String category) {
        return switch (normalizeCategory(category)) {
            case "frequent" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_BALANCE_FREQUENT_MULTIPLIER.get() : DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER;
            case "adventure" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_BALANCE_ADVENTURE_MULTIPLIER.get() : DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER;
            case "rare" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_BALANCE_RARE_MULTIPLIER.get() : DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER;
            case "ultrarare" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_BALANCE_ULTRARARE_MULTIPLIER.get() : DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER;
            // The default branch doubles as the explicit decoration case.
            default -> SPEC.isLoaded() ? LEGACY_WORLDGEN_BALANCE_DECORATION_MULTIPLIER.get() : DEFAULT_LEGACY_WORLDGEN_BALANCE_MULTIPLIER;
        };
    }

    public static boolean legacyWorldgenSpacingEnabled() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_SPACING_ENABLED.get()
                : DEFAULT_LEGACY_WORLDGEN_SPACING_ENABLED;
    }

    /**
     * In 0..4096 and never -1, so it can serve as the fallback for the effective distance.
     */
    public static int legacyWorldgenSpacingMinDistanceChunks() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS.get()
                : DEFAULT_LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS;
    }

    /**
     * Uses the same lenient routing as the multiplier getter. It returns the raw override, which
     * may be -1.
     */
    public static int legacyWorldgenSpacingCategoryDistanceChunks(String category) {
        return switch (normalizeCategory(category)) {
            case "frequent" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_SPACING_FREQUENT_DISTANCE_CHUNKS.get() : DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS;
            case "adventure" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_SPACING_ADVENTURE_DISTANCE_CHUNKS.get() : DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS;
            case "rare" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_SPACING_RARE_DISTANCE_CHUNKS.get() : DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS;
            case "ultrarare" -> SPEC.isLoaded() ? LEGACY_WORLDGEN_SPACING_ULTRARARE_DISTANCE_CHUNKS.get() : DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS;
            default -> SPEC.isLoaded() ? LEGACY_WORLDGEN_SPACING_DECORATION_DISTANCE_CHUNKS.get() : DEFAULT_LEGACY_WORLDGEN_SPACING_CATEGORY_DISTANCE_CHUNKS;
        };
    }

    /**
     * Resolves the inherit marker. With minDistanceChunks at 8, a rare override of -1 gives 8, 0
     * gives 0, and 12 gives 12.
     */
    public static int legacyWorldgenSpacingEffectiveDistanceChunks(String category) {
        int categoryDistance = legacyWorldgenSpacingCategoryDistanceChunks(category);
        // Any value of 0 or more is taken as it is; only negative values inherit.
        return categoryDistance >= 0
                ? categoryDistance
                : legacyWorldgenSpacingMinDistanceChunks();
    }

    public static boolean legacyWorldgenSpacingIncludeDecoration() {
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION.get()
                : DEFAULT_LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION;
    }

    public static boolean legacySaplingsEnabled() {
        return SPEC.isLoaded() ? LEGACY_SAPLINGS_ENABLED.get() : DEFAULT_LEGACY_SAPLINGS_ENABLED;
    }

    /**
     * Probability in 0..1.
     */
    public static double legacySaplingTriggerChance() {
        return SPEC.isLoaded() ? LEGACY_SAPLING_TRIGGER_CHANCE.get() : DEFAULT_LEGACY_SAPLING_TRIGGER_CHANCE;
    }

    /**
     * In 0..100_000; 0 is accepted.
     */
    public static double legacySaplingBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_SAPLING_BASE_WEIGHT.get() : DEFAULT_LEGACY_SAPLING_BASE_WEIGHT;
    }

    /**
     * Off by default, both in the file and before loading.
     */
    public static boolean legacySaplingRecordFootprints() {
        return SPEC.isLoaded() ? LEGACY_SAPLING_RECORD_FOOTPRINTS.get() : DEFAULT_LEGACY_SAPLING_RECORD_FOOTPRINTS;
    }

    public static boolean legacyDecorationsEnabled() {
        return SPEC.isLoaded() ? LEGACY_DECORATIONS_ENABLED.get() : DEFAULT_LEGACY_DECORATIONS_ENABLED;
    }

    /**
     * The tree weight default of 0.03 is lower than the 0.2 used by the other decoration weights.
     */
    public static double legacyDecorationTreeBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_TREE_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_TREE_BASE_WEIGHT;
    }

    /**
     * Probability in 0..1; default 0.10.
     */
    public static double legacyDecorationTreeChunkChance() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_TREE_CHUNK_CHANCE.get() : DEFAULT_LEGACY_DECORATION_TREE_CHUNK_CHANCE;
    }

    public static double legacyDecorationBigMushroomBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT;
    }

    public static double legacyDecorationCactusBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_CACTUS_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_CACTUS_BASE_WEIGHT;
    }

    public static double legacyDecorationDesertWellBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT;
    }

    public static double legacyDecorationFossilBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_FOSSIL_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_FOSSIL_BASE_WEIGHT;
    }

    /**
     * In 0..4096, so unlike the worldgen queue this may return 0.
     */
    public static int legacyDecorationMaxPendingPlacements() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_MAX_PENDING_PLACEMENTS.get() : DEFAULT_LEGACY_DECORATION_MAX_PENDING_PLACEMENTS;
    }

    public static boolean legacyDecorationRecordFootprints() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_RECORD_FOOTPRINTS.get() : DEFAULT_LEGACY_DECORATION_RECORD_FOOTPRINTS;
    }

    public static boolean legacyDecorationVerboseLogging() {
        return SPEC.isLoaded() ? LEGACY_DECORATION_VERBOSE_LOGGING.get() : DEFAULT_LEGACY_DECORATION_VERBOSE_LOGGING;
    }

    public static boolean legacyVanillaEnabled() {
        return SPEC.isLoaded() ? LEGACY_VANILLA_ENABLED.get() : DEFAULT_LEGACY_VANILLA_ENABLED;
    }

    /**
     * In 0..100_000; default 10.0.
     */
    public static double legacyVanillaBaseWeight() {
        return SPEC.isLoaded() ? LEGACY_VANILLA_BASE_WEIGHT.get() : DEFAULT_LEGACY_VANILLA_BASE_WEIGHT;
    }

    /**
     * Probability in 0..1; default 0.35.
     */
    public static double legacyVanillaAttemptChance() {
        return SPEC.isLoaded() ? LEGACY_VANILLA_ATTEMPT_CHANCE.get() : DEFAULT_LEGACY_VANILLA_ATTEMPT_CHANCE;
    }

    /**
     * In 0..100_000; default 8.0.
     */
    public static double legacyVanillaBudget() {
        return SPEC.isLoaded() ? LEGACY_VANILLA_BUDGET.get() : DEFAULT_LEGACY_VANILLA_BUDGET;
    }

    public static boolean legacyVanillaVerboseLogging() {
        return SPEC.isLoaded() ? LEGACY_VANILLA_VERBOSE_LOGGING.get() : DEFAULT_LEGACY_VANILLA_VERBOSE_LOGGING;
    }

    /**
     * Setter pattern: boolean setters store and save directly. Numeric setters first check the
     * same bounds as the spec definition and throw IllegalArgumentException before writing
     * anything.
     */
    public static void setLegacyWorldgenEnabled(boolean value) {
        setAndSave(LEGACY_WORLDGEN_ENABLED, value);
    }

    public static void setLegacyWorldgenIncludeBundledStructures(boolean value) {
        setAndSave(LEGACY_WORLDGEN_INCLUDE_BUNDLED_STRUCTURES, value);
    }

    /**
     * The bounds copy the defineInRange call for rarity, so both places must change together to
     * stay in step.
     */
    public static void setLegacyWorldgenRarity(int value) {
        requireRange(value, 1, 4096, "Natural rarity");
        setAndSave(LEGACY_WORLDGEN_RARITY, value);
    }

    /**
     * Rejects NaN as well as values outside 0..16.
     */
    public static void setLegacyWorldgenNaturalFrequencyMultiplier(double value) {
        requireRange(value, 0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER, "Natural multiplier");
        setAndSave(LEGACY_WORLDGEN_NATURAL_FREQUENCY_MULTIPLIER, value);
    }

    /**
     * Strict counterpart to the getter. The range is checked first; then the trimmed, lowercased
     * category picks a handle, and an unknown name throws instead of falling back to decoration.
     * Example: ("ULTRARARE", 2.0) writes ultrarare, while ("village", 2.0) throws.
     */
    public static void setLegacyWorldgenCategoryMultiplier(String category, double value) {
        requireRange(value, 0.0, MAX_LEGACY_WORLDGEN_BALANCE_MULTIPLIER, "Natural category multiplier");
        switch (normalizeCategory(category)) {
            case "frequent" -> setAndSave(LEGACY_WORLDGEN_BALANCE_FREQUENT_MULTIPLIER, value);
            case "adventure" -> setAndSave(LEGACY_WORLDGEN_BALANCE_ADVENTURE_MULTIPLIER, value);
            case "rare" -> setAndSave(LEGACY_WORLDGEN_BALANCE_RARE_MULTIPLIER, value);
            case "ultrarare" -> setAndSave(LEGACY_WORLDGEN_BALANCE_ULTRARARE_MULTIPLIER, value);
            // The empty case also covers a null category, which normalizeCategory turns into an
            // empty string.
            case "decoration", "" -> setAndSave(LEGACY_WORLDGEN_BALANCE_DECORATION_MULTIPLIER, value);
            default -> throw new IllegalArgumentException("Unknown natural category '" + category + "'");
        }
    }

    public static void setLegacyWorldgenSpacingEnabled(boolean value) {
        setAndSave(LEGACY_WORLDGEN_SPACING_ENABLED, value);
    }

    /**
     * No marker value here: -1 fails the 0..4096 check.
     */
    public static void setLegacyWorldgenSpacingMinDistanceChunks(int value) {
        requireRange(value, 0, 4096, "Spacing distance");
        setAndSave(LEGACY_WORLDGEN_SPACING_MIN_DISTANCE_CHUNKS, value);
    }

    /**
     * Accepts -1 so a category can be reset to inherit minDistanceChunks. Category routing and
     * errors match setLegacyWorldgenCategoryMultiplier.
     */
    public static void setLegacyWorldgenSpacingCategoryDistanceChunks(String category, int value) {
        requireRange(value, -1, 4096, "Spacing category distance");
        switch (normalizeCategory(category)) {
            case "frequent" -> setAndSave(LEGACY_WORLDGEN_SPACING_FREQUENT_DISTANCE_CHUNKS, value);
            case "adventure" -> setAndSave(LEGACY_WORLDGEN_SPACING_ADVENTURE_DISTANCE_CHUNKS, value);
            case "rare" -> setAndSave(LEGACY_WORLDGEN_SPACING_RARE_DISTANCE_CHUNKS, value);
            case "ultrarare" -> setAndSave(LEGACY_WORLDGEN_SPACING_ULTRARARE_DISTANCE_CHUNKS, value);
            case "decoration", "" -> setAndSave(LEGACY_WORLDGEN_SPACING_DECORATION_DISTANCE_CHUNKS, value);
            default -> throw new IllegalArgumentException("Unknown natural category '" + category + "'");
        }
    }

    public static void setLegacyWorldgenSpacingIncludeDecoration(boolean value) {
        setAndSave(LEGACY_WORLDGEN_SPACING_INCLUDE_DECORATION, value);
    }

    public static void setLegacySaplingsEnabled(boolean value) {
        setAndSave(LEGACY_SAPLINGS_ENABLED, value);
    }

    /**
     * Rejects NaN as well as values outside 0..1.
     */
    public static void setLegacySaplingTriggerChance(double value) {
        requireRange(value, 0.0, 1.0, "Sapling trigger chance");
        setAndSave(LEGACY_SAPLING_TRIGGER_CHANCE, value);
    }

    public static void setLegacySaplingBaseWeight(double value) {
        requireRange(value, 0.0, 100_000.0, "Sapling base weight");
        setAndSave(LEGACY_SAPLING_BASE_WEIGHT, value);
    }

    public static void setLegacyDecorationsEnabled(boolean value) {
        setAndSave(LEGACY_DECORATIONS_ENABLED, value);
    }

    /**
     * Same 0..1 check as the spec range for treeChunkChance.
     */
    public static void setLegacyDecorationTreeChunkChance(double value) {
        requireRange(value, 0.0, 1.0, "Tree chunk chance");
        setAndSave(LEGACY_DECORATION_TREE_CHUNK_CHANCE, value);
    }

    /**
     * Routes by decoration type rather than natural category, reusing normalizeCategory for
     * trimming and lowercasing. Two-word types accept both underscore and joined spellings, but
     * not a space inside the name.
     */
    public static void setLegacyDecorationBaseWeight(String type, double value) {
        requireRange(value, 0.0, 100_000.0, "Decoration base weight");
        switch (normalizeCategory(type)) {
            case "tree" -> setAndSave(LEGACY_DECORATION_TREE_BASE_WEIGHT, value);
            case "big_mushroom", "bigmushroom" -> setAndSave(LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT, value);
            case "cactus" -> setAndSave(LEGACY_DECORATION_CACTUS_BASE_WEIGHT, value);
            case "desert_well", "desertwell" -> setAndSave(LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT, value);
            case "fossil" -> setAndSave(LEGACY_DECORATION_FOSSIL_BASE_WEIGHT, value);
            // A null or empty type lands here, since no case matches an empty string.
            default -> throw new IllegalArgumentException("Unknown decoration type '" + type + "'");
        }
    }

    public static void setLegacyVanillaEnabled(boolean value) {
        setAndSave(LEGACY_VANILLA_ENABLED, value);
    }

    /**
     * Bounds 0..100_000 match the spec range for villages.baseWeight.
     */
    public static void setLegacyVanillaBaseWeight(double value) {
        requireRange(value, 0.0, 100_000.0, "Village base weight");
        setAndSave(LEGACY_VANILLA_BASE_WEIGHT, value);
    }

    public static void setLegacyVanillaAttemptChance(double value) {
        requireRange(value, 0.0, 1.0, "Village attempt chance");
        setAndSave(LEGACY_VANILLA_ATTEMPT_CHANCE, value);
    }

    /**
     * Bounds 0..100_000 match the spec range for villages.budget.
     */
    public static void setLegacyVanillaBudget(double value) {
        requireRange(value, 0.0, 100_000.0, "Village budget");
        setAndSave(LEGACY_VANILLA_BUDGET, value);
    }

    /**
     * Three overloads, one per handle type. Each writes the value and then asks saveSpec to
     * persist it.
     */
    private static void setAndSave(ModConfigSpec.BooleanValue configValue, boolean value) {
        configValue.set(value);
        saveSpec();
    }

    private static void setAndSave(ModConfigSpec.IntValue configValue, int value) {
        configValue.set(value);
        saveSpec();
    }

    private static void setAndSave(ModConfigSpec.DoubleValue configValue, double value) {
        configValue.set(value);
        saveSpec();
    }

    /**
     * Saves only a loaded spec, so a setter called before loading does not write the file.
     */
    private static void saveSpec() {
        if (SPEC.isLoaded()) {
            SPEC.save();
        }
    }

    /**
     * Double.isFinite rejects NaN, which would otherwise pass both comparisons because every
     * comparison with NaN is false. Message example: "Village attempt chance must be between 0.0
     * and 1.0".
     */
    private static void requireRange(double value, double min, double max, String label) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(label + " must be between " + min + " and " + max);
        }
    }

    /**
     * Integer variant; the message prints bounds as whole numbers, for example "Natural rarity
     * must be between 1 and 4096".
     */
    private static void requireRange(int value, int min, int max, String label) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(label + " must be between " + min + " and " + max);
        }
    }

    /**
     * Null becomes the empty string so the switches never see null. Locale.ROOT keeps lowercasing
     * independent of the default locale.
     */
    private static String normalizeCategory(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Splits a dotted key into the segment list NightConfig uses as a path; for example,
     * "worldgen.balance.rare" gives [worldgen, balance, rare]. Dots always separate segments here,
     * so a key name containing a dot cannot be addressed this way.
     */
    private static List<String> path(String path) {
        return List.of(path.split("\\."));
    }

    /**
     * One row of the rename table; path() splits each side into segments.
     */
    private record ConfigMigration(String oldPath, String newPath) {
    }

    /**
     * Outcome of a migration run. changed is true if any key or section was removed. migratedPaths
     * lists "old -> new" only for values actually copied, and removedSections names the deleted
     * old tables.
     */
    public record ConfigMigrationResult(boolean changed, List<String> migratedPaths, List<String> removedSections) {
        /**
         * Shared result for a null config or a missing file.
         */
        static ConfigMigrationResult empty() {
            return new ConfigMigrationResult(false, List.of(), List.of());
        }
    }
}
