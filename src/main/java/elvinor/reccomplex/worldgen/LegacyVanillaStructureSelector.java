/*
 * Decides which legacy structures may be placed inside vanilla villages during world generation,
 * and keeps a per-village account of those placements. A catalog of eligible legacy structures is
 * loaded lazily from the library, cached separately for each bundled-structure setting, and
 * invalidated by a global epoch counter. For a chunk, selection checks the biome, finds a vanilla
 * village start and restores persisted placements into an in-memory ledger. It then rolls weighted
 * picks, and each pick reserves a spawn slot. Each selected piece must then go to
 * confirmPlacement, which checks budget and footprint overlap, or to release, which returns the
 * slot. persistAcceptedPlacement writes accepted pieces to saved level data, and one static lock
 * guards the ledger map and every ledger in it.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureTraits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class LegacyVanillaStructureSelector {
    private static final long SELECTION_SEED = 5927686358751267905L;
    /**
     * Stands in for the weight of the vanilla pieces competing with legacy ones: the selection
     * chance is total / (total + 10), so a total legacy weight of 10 gives 0.5.
     */
    private static final double LEGACY_AVERAGE_VANILLA_PIECE_WEIGHT = 10.0;
    private static final int DEFAULT_LEGACY_VILLAGE_SIZE = 0;
    /**
     * Budget added per unit of legacy village size on top of the configured base budget.
     */
    private static final double LEGACY_VILLAGE_SIZE_BUDGET_STEP = 0.75;
    /**
     * Used twice: as padding in the placement search radius, and as the clearance that confirm
     * demands between confirmed footprints.
     */
    private static final int VILLAGE_FOOTPRINT_MARGIN = 6;
    /**
     * Upper bound on picks per selection, so one chunk can yield at most four pieces, each from a
     * different entry.
     */
    private static final int MAX_VILLAGE_PLACEMENT_ATTEMPTS = 4;
    /**
     * The first five sample positions are the chunk center and four inset corners; any later index
     * is one of the 4x4 grid points and is logged as a widened sample.
     */
    private static final int LEGACY_VILLAGE_SAMPLE_COUNT = 5;
    private static final int VILLAGE_PLACEMENT_RING_COUNT = 3;
    private static final int VILLAGE_PLACEMENT_RING_STEP = 8;
    /**
     * Four cardinal offsets followed by four diagonal ones. The length must stay a power of two,
     * because candidate generation wraps indices with a bit mask of length - 1.
     */
    private static final int[][] VILLAGE_PLACEMENT_DIRECTIONS = new int[][] {
            {1, 0},
            {0, 1},
            {-1, 0},
            {0, -1},
            {1, 1},
            {-1, 1},
            {-1, -1},
            {1, -1},
    };
    /**
     * Gives a total order over bounding boxes so that, when a chunk references several village
     * starts, the same one is chosen whatever order the structure manager returns them in.
     */
    private static final Comparator<BoundingBox> VILLAGE_START_ORDER = Comparator
            .comparingInt(BoundingBox::minX)
            .thenComparingInt(BoundingBox::minZ)
            .thenComparingInt(BoundingBox::minY)
            .thenComparingInt(BoundingBox::maxX)
            .thenComparingInt(BoundingBox::maxZ)
            .thenComparingInt(BoundingBox::maxY);
    /**
     * Guards VILLAGE_LEDGERS and all the mutable maps inside every VillageLedger; any read or
     * write of ledger state happens while holding it.
     */
    private static final Object VILLAGE_LEDGER_LOCK = new Object();
    private static final int MAX_TRACKED_VILLAGES = 512;
    /**
     * Kept in insertion order, so the eviction in ledger() drops the village whose ledger was
     * created first, not the one used least recently.
     */
    private static final Map<VillageKey, VillageLedger> VILLAGE_LEDGERS = new LinkedHashMap<>();
    private final LegacyStructureLibrary library;
    private final Object catalogLock = new Object();
    /**
     * One cached catalog per bundled-structure setting; each is valid only while its stamped epoch
     * equals the current catalogEpoch.
     */
    private volatile Catalog cachedCatalogWithBundled;
    private volatile long cachedCatalogWithBundledEpoch = -1L;
    private volatile Catalog cachedCatalogWithoutBundled;
    private volatile long cachedCatalogWithoutBundledEpoch = -1L;
    /**
     * True while one thread runs loadCatalog; other callers wait on catalogLock or, in
     * catalogIfReady, return empty instead of loading a second time.
     */
    private volatile boolean catalogLoading;
    /**
     * The epoch read when the current load began; written and read only under catalogLock.
     */
    private long catalogLoadEpoch;
    /**
     * Incremented by invalidateAllCatalogs; any cached catalog stamped with an older value is
     * treated as missing.
     */
    private static volatile long catalogEpoch;

    public LegacyVanillaStructureSelector(LegacyStructureLibrary library) {
        this.library = library;
    }

    public Catalog catalog() {
        return catalog(RCConfig.legacyWorldgenIncludeBundledStructures());
    }

    /**
     * Blocking lookup. A cache hit returns at once. Otherwise the caller waits for any load in
     * progress, checks the cache again, then becomes the loader itself. The load runs outside the
     * lock, and the loading flag is cleared and waiters are woken whether the load succeeds or
     * throws.
     */
    Catalog catalog(boolean includeBundled) {
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog != null) {
            return catalog;
        }

        synchronized (catalogLock) {
            while (catalogLoading) {
                try {
                    // wait() releases catalogLock, so the loading thread can enter the lock again
                    // to store its result and call notifyAll.
                    catalogLock.wait();
                } catch (InterruptedException exception) {
                    // The interrupt flag is restored and waiting stops; the cache is still checked
                    // again below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // The load that finished while this thread waited may already have filled the cache
            // for this setting.
            catalog = cachedCatalog(includeBundled);
            if (catalog != null) {
                return catalog;
            }

            catalogLoading = true;
            // The epoch is captured before loading, so an invalidation that happens mid-load
            // leaves the new catalog stamped stale and it is reloaded on the next call.
            catalogLoadEpoch = catalogEpoch;
        }

        try {
            Catalog loaded = loadCatalog(includeBundled);
            synchronized (catalogLock) {
                cacheCatalog(includeBundled, loaded);
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return loaded;
        } catch (RuntimeException exception) {
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw exception;
        }
    }

    /**
     * Non-waiting variant: returns the cached catalog, returns empty when another thread is
     * already loading, and otherwise loads on the calling thread.
     */
    public Optional<Catalog> catalogIfReady() {
        boolean includeBundled = RCConfig.legacyWorldgenIncludeBundledStructures();
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog != null) {
            return Optional.of(catalog);
        }

        synchronized (catalogLock) {
            if (catalogLoading) {
                return Optional.empty();
            }
            catalogLoading = true;
            catalogLoadEpoch = catalogEpoch;
        }

        try {
            Catalog loaded = loadCatalog(includeBundled);
            synchronized (catalogLock) {
                cacheCatalog(includeBundled, loaded);
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return Optional.of(loaded);
        } catch (RuntimeException exception) {
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw exception;
        }
    }

    /**
     * Goes through the blocking catalog(), so the first call on a thread may load the whole
     * library.
     */
    public List<SelectedVillagePiece> select(WorldGenLevel level, int chunkX, int chunkZ, double baseWeight) {
        return selectFromCatalog(catalog(), level, chunkX, chunkZ, baseWeight, RCConfig.legacyVanillaAttemptChance());
    }

    public Optional<List<SelectedVillagePiece>> selectIfReady(WorldGenLevel level, int chunkX, int chunkZ, double baseWeight) {
        return catalogIfReady().map(catalog -> selectFromCatalog(catalog, level, chunkX, chunkZ, baseWeight, RCConfig.legacyVanillaAttemptChance()));
    }

    /**
     * Cheap checks run first: a non-positive base weight, a biome without a village tag, or no
     * vanilla village nearby each give an empty list before any ledger work. The ledger is
     * hydrated from saved data before selection, so placements from earlier sessions count against
     * caps and budget.
     */
    private List<SelectedVillagePiece> selectFromCatalog(Catalog catalog, WorldGenLevel level, int chunkX, int chunkZ, double baseWeight, double attemptChance) {
        if (baseWeight <= 0.0D) {
            return List.of();
        }

        // The biome is sampled at the chunk center on the generation surface height, clamped into
        // the build range.
        BlockPos center = generationVillageBiomeSamplePos(level, chunkX, chunkZ);
        Holder<Biome> biome = level.getBiome(center);
        if (!isVillageBiome(biome)) {
            return List.of();
        }

        Optional<VillageContext> village = villageContext(level, chunkX, chunkZ);
        if (village.isEmpty()) {
            return List.of();
        }
        hydrateVillageLedger(level.getLevel(), level.getSeed(), village.get());

        List<Entry> eligible = catalog.entries().stream()
                .filter(entry -> entry.generationInfo().biomeAllowed(biome))
                .toList();
        // The seed comes only from the world seed, a fixed salt and the chunk coordinates, so
        // re-running selection for the same chunk starts from the same random state.
        RandomSource random = RandomSource.create(LegacyNaturalGenerationSelector.chunkSeed(level.getSeed() ^ 0x52435f56494c4c41L, chunkX, chunkZ));
        // The attempt-chance gate draws a random number only when the chance lies strictly between
        // 0 and 1, so moving the setting from or to 0 or 1 shifts every later roll from this
        // source.
        if (!shouldAttemptSelection(attemptChance, random)) {
            return List.of();
        }
        return selectFromVillage(level.getSeed(), village.get(), eligible, baseWeight, random);
    }

    public boolean catalogWarming() {
        // Reads the volatile flag without the lock, so the answer may already be out of date when
        // the caller uses it.
        return catalogLoading;
    }

    /**
     * Biome-only diagnostic: lists the catalog entries allowed in the biome and sums their raw
     * generation weights, with no village data.
     */
    public Probe probe(Holder<Biome> biome) {
        List<Entry> eligible = catalog().entries().stream()
                .filter(entry -> entry.generationInfo().biomeAllowed(biome))
                .toList();
        double totalWeight = eligible.stream()
                .mapToDouble(entry -> entry.generationInfo().generationWeight())
                .sum();
        return new Probe(
                biomePath(biome).orElse("unknown"),
                eligible,
                totalWeight,
                Optional.empty()
        );
    }

    /**
     * Like the biome probe but also looks for a vanilla village around pos. It hydrates and reads
     * that village's ledger, which creates a ledger if none exists yet.
     */
    public Probe probe(ServerLevel level, BlockPos pos, double baseWeight) {
        Holder<Biome> biome = level.getBiome(pos);
        List<Entry> eligible = catalog().entries().stream()
                .filter(entry -> entry.generationInfo().biomeAllowed(biome))
                .toList();
        double totalWeight = eligible.stream()
                .mapToDouble(entry -> entry.generationInfo().generationWeight())
                .sum();
        Optional<VillageProbe> village = villageContext(level, pos)
                .map(context -> {
                    hydrateVillageLedger(level, level.getSeed(), context);
                    return villageProbe(level.getSeed(), context, eligible, baseWeight);
                });

        return new Probe(
                biomePath(biome).orElse("unknown"),
                eligible,
                totalWeight,
                village
        );
    }

    /**
     * Converts a raw summed weight to an integer legacy weight first. For example, total 2.0 with
     * base 5.0 gives weight 10, chance 10/20 = 0.5, then multiplied by the clamped attempt chance.
     */
    public static double replacementChance(double totalWeight, double baseWeight) {
        return selectionChance(legacyWeight(totalWeight, baseWeight), RCConfig.legacyVanillaAttemptChance());
    }

    public static double selectionChance(int totalLegacyWeight, double attemptChance) {
        return legacySelectionChance(totalLegacyWeight) * clampedAttemptChance(attemptChance);
    }

    /**
     * Scales and rounds half up. For example, generation weight 0.5 times base 5.0 gives 2.5, plus
     * 0.5 gives 3.0, which floors to 3. Non-positive inputs give 0.
     */
    public static int legacyWeight(double generationWeight, double baseWeight) {
        if (generationWeight <= 0.0D || baseWeight <= 0.0D) {
            return 0;
        }
        return Math.max(0, (int) Math.floor(generationWeight * baseWeight + 0.5D));
    }

    public static double legacySelectionChance(int totalLegacyWeight) {
        // Zero or negative totals give 0. A total of 30 gives 30 / 40 = 0.75, which approaches but
        // never reaches 1.
        return totalLegacyWeight <= 0 ? 0.0D : totalLegacyWeight / (totalLegacyWeight + LEGACY_AVERAGE_VANILLA_PIECE_WEIGHT);
    }

    static boolean shouldAttemptSelection(double attemptChance, RandomSource random) {
        double clamped = clampedAttemptChance(attemptChance);
        if (clamped <= 0.0D) {
            return false;
        }
        if (clamped >= 1.0D) {
            return true;
        }
        return random.nextDouble() < clamped;
    }

    private static double clampedAttemptChance(double attemptChance) {
        // NaN and infinities count as 0, so a bad configured value disables selection instead of
        // forcing it.
        if (!Double.isFinite(attemptChance)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, attemptChance));
    }

    public static int legacyVillageSizeFromModernPieceCount(int modernPieceCount) {
        // Returns the default size 0 for every count, so budget limits and spawn limits use only
        // their base terms.
        return DEFAULT_LEGACY_VILLAGE_SIZE;
    }

    public static double villageBudgetLimit(int legacyVillageSize) {
        return villageBudgetLimit(legacyVillageSize, RCConfig.legacyVanillaBudget());
    }

    /**
     * For example, base budget 4.0 and size 2 give 4.0 + 2 * 0.75 = 5.5. A negative base or size
     * counts as 0.
     */
    public static double villageBudgetLimit(int legacyVillageSize, double baseBudget) {
        return Math.max(0.0D, baseBudget)
                + Math.max(0, legacyVillageSize) * LEGACY_VILLAGE_SIZE_BUDGET_STEP;
    }

    /**
     * The cost is the larger of the footprint area over 192 and the block count over 1400, with a
     * floor of 1. A 16x12 output footprint costs 192/192 = 1.0, while 2800 blocks would cost 2.0,
     * so the result is 2.0. The floor is why a ledger needs at least 1.0 of remaining budget to
     * accept another piece.
     */
    public static double villageBudgetCost(int width, int length, int blocks, LegacyPlacementTransform transform) {
        int outputWidth = transform.outputWidth(width, length);
        int outputLength = transform.outputLength(width, length);
        double footprintCost = ((double) outputWidth * outputLength) / 192.0D;
        double blockCost = Math.max(0, blocks) / 1400.0D;
        return Math.max(1.0D, Math.max(footprintCost, blockCost));
    }

    /**
     * Linear min and max limits in village size; if they come out reversed they are swapped. A
     * value is drawn uniformly in [min, max) and rounded half up. For example, min 1, max 3 and a
     * draw of 0.6 give 2.2, which rounds to 2. Equal bounds draw nothing and return min, and
     * negative results become 0.
     */
    public static int villageSpawnLimit(LegacyVanillaGenerationInfo generationInfo, int villageSize, RandomSource random) {
        double min = generationInfo.minBaseLimit() + villageSize * generationInfo.minScaledLimit();
        double max = generationInfo.maxBaseLimit() + villageSize * generationInfo.maxScaledLimit();
        if (max < min) {
            double swap = min;
            min = max;
            max = swap;
        }

        double value = max <= min ? min : random.nextDouble() * (max - min) + min;
        return Math.max(0, (int) Math.floor(value + 0.5D));
    }

    /**
     * Undoes a reservation: drops any confirmation stored for it and decrements the entry's used
     * count. A village whose ledger has since been evicted is left alone.
     */
    public void release(SelectedVillagePiece selected) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = VILLAGE_LEDGERS.get(selected.villageKey());
            if (ledger != null) {
                ledger.release(selected.entry(), selected.reservationId());
            }
        }
    }

    /**
     * Returns false when the ledger has been evicted, when the placement's cost exceeds the
     * remaining budget, or when its footprint comes within the margin of an already confirmed
     * piece. A reservation that is already confirmed returns true again without being counted
     * twice.
     */
    public boolean confirmPlacement(SelectedVillagePiece selected, BlockPos origin, LegacyBlockCollection blockCollection) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = VILLAGE_LEDGERS.get(selected.villageKey());
            return ledger != null && ledger.confirm(
                    selected.entry(),
                    selected.reservationId(),
                    VillageFootprint.from(origin, blockCollection.width(), blockCollection.length(), selected.transform()),
                    villageBudgetCost(blockCollection.width(), blockCollection.length(), blockCollection.size(), selected.transform())
            );
        }
    }

    /**
     * Computes the footprint and cost exactly as confirmPlacement does, so hydrated entries match
     * in-memory confirmations. The stored entry is marked as hydrated in the ledger that confirmed
     * the piece, so that ledger counts it once. Any null input gives empty.
     */
    Optional<LegacyVillagePlacementLedger.Entry> persistAcceptedPlacement(ServerLevel level, SelectedVillagePiece selected, String structureId, BlockPos origin, LegacyBlockCollection blockCollection) {
        if (level == null || selected == null || origin == null || blockCollection == null) {
            return Optional.empty();
        }

        VillageFootprint footprint = VillageFootprint.from(origin, blockCollection.width(), blockCollection.length(), selected.transform());
        double budgetCost = villageBudgetCost(blockCollection.width(), blockCollection.length(), blockCollection.size(), selected.transform());
        LegacyVillagePlacementLedger.Entry entry = LegacyVillagePlacementLedger.Entry.create(
                selected.villageKey(),
                entryKey(selected.entry()),
                structureId,
                origin,
                selected.transform(),
                footprint,
                budgetCost
        );
        // The persistent ledger's add returns empty when it does not store the entry; in that case
        // the in-memory ledger is not marked and nothing is logged.
        Optional<LegacyVillagePlacementLedger.Entry> stored = LegacyVillagePlacementLedger.get(level).add(entry);
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = VILLAGE_LEDGERS.get(selected.villageKey());
            // Only a piece confirmed under this reservation is marked. Without the mark, a later
            // hydration would load the saved copy as a second used slot and a second confirmed
            // footprint.
            if (stored.isPresent() && ledger != null && ledger.confirmed.containsKey(VillageLedger.reservationKey(selected.reservationId()))) {
                ledger.hydratedPersistedKeys.add(stored.get().identityKey());
            }
        }
        if (stored.isPresent() && RCConfig.legacyVanillaVerboseLogging()) {
            RecurrentComplex.LOGGER.debug("Persisted legacy RC village placement '{}' for village {} at {} (entryKey={}, budgetCost={})",
                    structureId,
                    selected.villageKey(),
                    origin.toShortString(),
                    entry.entryKey(),
                    budgetCost);
        }
        return stored;
    }

    /**
     * Collects every candidate transform that turns the legacy front into the requested front and
     * picks one uniformly with the given random. It returns empty when no candidate maps the front
     * that way, and selection then skips the pick.
     */
    public static Optional<LegacyPlacementTransform> frontTransform(Direction legacyFront, Direction targetFront, LegacyStructureTraits traits, RandomSource random) {
        List<LegacyPlacementTransform> matches = new ArrayList<>();
        for (LegacyPlacementTransform transform : LegacyPlacementTransform.candidates(traits.rotatable(), traits.mirrorable())) {
            if (transform.direction(legacyFront) == targetFront) {
                matches.add(transform);
            }
        }
        return matches.isEmpty() ? Optional.empty() : Optional.of(matches.get(random.nextInt(matches.size())));
    }

    /**
     * Bumps the epoch after clearing library indexes, so every selector instance reloads its
     * catalogs the next time they are needed.
     */
    public static void invalidateAllCatalogs() {
        LegacyStructureLibrary.invalidateAllIndexes();
        catalogEpoch++;
    }

    /**
     * The epoch is read once, so both comparisons in a call use the same value.
     */
    private Catalog cachedCatalog(boolean includeBundled) {
        long epoch = catalogEpoch;
        if (includeBundled) {
            return cachedCatalogWithBundled != null && cachedCatalogWithBundledEpoch == epoch ? cachedCatalogWithBundled : null;
        }
        return cachedCatalogWithoutBundled != null && cachedCatalogWithoutBundledEpoch == epoch ? cachedCatalogWithoutBundled : null;
    }

    /**
     * Called only under catalogLock. The stamp is the epoch from when the load began, not the
     * current one.
     */
    private void cacheCatalog(boolean includeBundled, Catalog catalog) {
        if (includeBundled) {
            cachedCatalogWithBundled = catalog;
            cachedCatalogWithBundledEpoch = catalogLoadEpoch;
        } else {
            cachedCatalogWithoutBundled = catalog;
            cachedCatalogWithoutBundledEpoch = catalogLoadEpoch;
        }
    }

    /**
     * Each library id is skipped when it loads to nothing, when its dependency expression fails,
     * or when it has no vanilla-generation data. Unsupported metadata is counted and its warnings
     * are logged. IO and load errors are counted as failed instead of aborting the whole catalog.
     */
    private Catalog loadCatalog(boolean includeBundled) {
        Map<String, Entry> entries = new LinkedHashMap<>();
        int unsupported = 0;
        int failed = 0;

        for (String id : library.availableWorldgenIds(includeBundled)) {
            LegacyConversionReport report = new LegacyConversionReport();
            try {
                LegacyStructure structure = library.loadWorldgenDefault(id, report, includeBundled).orElse(null);
                if (structure == null) {
                    continue;
                }

                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches()) {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC village structure '{}' because dependency expression is not satisfied: {}",
                            structure.id(),
                            dependency.summary());
                    continue;
                }

                LegacyVanillaGenerationInfo generationInfo = LegacyVanillaGenerationInfo.parse(structure);
                if (!generationInfo.vanillaGenerationPresent()) {
                    continue;
                }

                if (!generationInfo.supported()) {
                    unsupported++;
                    generationInfo.warnings().forEach(warning ->
                            RecurrentComplex.LOGGER.warn("Legacy RC vanilla structure '{}' metadata: {}", structure.id(), warning));
                    continue;
                }

                // putIfAbsent keyed on the normalized id keeps the first structure found when two
                // ids differ only in case, whitespace or slash style.
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo, LegacyStructureTraits.parse(structure)));
            } catch (IOException | LegacyStructureLoadException exception) {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC vanilla structure '{}'", id, exception);
            }
        }

        // The final order is case-insensitive by structure id, independent of the order the
        // library lists ids in.
        List<Entry> sortedEntries = entries.values().stream()
                .sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        return new Catalog(sortedEntries, unsupported, failed);
    }

    private static String normalizeId(String id) {
        // Example: " Foo\Bar " becomes "foo/bar".
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Walks a cursor drawn in [0, total) down through the weights. With weights [3, 2] and a
     * cursor of 4.0, the first step leaves 1.0 and the second leaves -1.0, so the second entry is
     * chosen. The last entry is returned when rounding leaves the cursor slightly positive.
     */
    private static WeightedEntry selectWeighted(List<WeightedEntry> entries, double totalWeight, RandomSource random) {
        if (entries.isEmpty() || totalWeight <= 0.0D) {
            return null;
        }

        double cursor = random.nextDouble() * totalWeight;
        for (WeightedEntry entry : entries) {
            cursor -= entry.weight();
            if (cursor <= 0.0D) {
                return entry;
            }
        }

        return entries.get(entries.size() - 1);
    }

    /**
     * The whole selection holds the ledger lock, so concurrent chunks in the same village cannot
     * both take that village's last slot. One roll over the full available weight decides whether
     * any piece is chosen at all. After that, up to four picks follow, each excluding entries
     * already tried.
     */
    static List<SelectedVillagePiece> selectFromVillage(long worldSeed, VillageContext village, List<Entry> eligible, double baseWeight, RandomSource random) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = ledger(worldSeed, village);
            List<WeightedEntry> entries = availableWeightedEntries(eligible, ledger, baseWeight);
            int totalWeight = entries.stream().mapToInt(entry -> (int) entry.weight()).sum();
            double chance = legacySelectionChance(totalWeight);
            // This roll uses the same chance formula that probes report, so probe output reflects
            // the real odds of a selection happening.
            if (chance <= 0.0D || random.nextDouble() >= chance) {
                return List.of();
            }

            List<SelectedVillagePiece> selected = new ArrayList<>();
            Set<String> attemptedEntries = new HashSet<>();
            for (int attempt = 0; attempt < MAX_VILLAGE_PLACEMENT_ATTEMPTS; attempt++) {
                List<WeightedEntry> remaining = availableWeightedEntries(eligible, ledger, baseWeight, attemptedEntries);
                int remainingWeight = remaining.stream().mapToInt(entry -> (int) entry.weight()).sum();
                WeightedEntry picked = selectWeighted(remaining, remainingWeight, random);
                if (picked == null) {
                    break;
                }

                // An entry is marked as tried before the transform and reservation checks, so a
                // pick that fails either check still uses up that entry and one of the four
                // attempts.
                attemptedEntries.add(entryKey(picked.entry()));
                Direction targetFront = randomHorizontalDirection(random);
                LegacyPlacementTransform transform = frontTransform(picked.entry().generationInfo().front(), targetFront, picked.entry().traits(), random).orElse(null);
                if (transform == null) {
                    continue;
                }

                // The random reservation id also serves as the piece's seed and as the key under
                // which confirm and release find it.
                long reservationId = random.nextLong();
                // Reserving increments the used count right away, so later picks in this loop see
                // the reduced remaining count.
                if (!ledger.reserve(picked.entry(), reservationId)) {
                    continue;
                }

                selected.add(new SelectedVillagePiece(
                        picked.entry(),
                        reservationId,
                        transform,
                        targetFront,
                        village.key(),
                        village.placementAnchor(),
                        village.vanillaPieceFootprints(),
                        village.modernPieceCount(),
                        village.legacyVillageSize(),
                        ledger.cap(picked.entry()),
                        ledger.used(picked.entry())
                ));
            }

            return List.copyOf(selected);
        }
    }

    /**
     * Runs the same hydration as world generation but takes the persisted entries directly instead
     * of reading them from level data.
     */
    static int hydrateVillageLedgerForTests(long worldSeed, VillageContext village, List<LegacyVillagePlacementLedger.Entry> persistedEntries) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            return hydrateVillageLedgerLocked(worldSeed, village, persistedEntries);
        }
    }

    private static List<WeightedEntry> availableWeightedEntries(List<Entry> eligible, VillageLedger ledger, double baseWeight) {
        return availableWeightedEntries(eligible, ledger, baseWeight, Set.of());
    }

    /**
     * An entry survives only with a positive legacy weight, a remaining cap and no exclusion. The
     * budget filter does not depend on the entry, so one exhausted budget empties the whole list.
     */
    private static List<WeightedEntry> availableWeightedEntries(List<Entry> eligible, VillageLedger ledger, double baseWeight, Set<String> excludedEntryKeys) {
        return eligible.stream()
                .map(entry -> new WeightedEntry(entry, legacyWeight(entry.generationInfo().generationWeight(), baseWeight)))
                .filter(entry -> entry.weight() > 0.0D)
                .filter(entry -> ledger.remaining(entry.entry()) > 0)
                .filter(entry -> ledger.hasBudgetForAnotherPiece())
                .filter(entry -> !excludedEntryKeys.contains(entryKey(entry.entry())))
                .toList();
    }

    /**
     * Reports one limit per eligible entry that has weight or a cap, with most remaining first and
     * then structure id. The total weight and the count of available entries include only entries
     * with remaining slots.
     */
    private static VillageProbe villageProbe(long worldSeed, VillageContext village, List<Entry> eligible, double baseWeight) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = ledger(worldSeed, village);
            List<EntryLimit> limits = eligible.stream()
                    .map(entry -> new EntryLimit(
                            entry.structure().id(),
                            legacyWeight(entry.generationInfo().generationWeight(), baseWeight),
                            ledger.cap(entry),
                            ledger.used(entry),
                            ledger.remaining(entry)
                    ))
                    .filter(limit -> limit.legacyWeight() > 0 || limit.cap() > 0)
                    .sorted(Comparator.comparingInt(EntryLimit::remaining).reversed()
                            .thenComparing(EntryLimit::structureId, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            int totalLegacyWeight = limits.stream()
                    .filter(limit -> limit.remaining() > 0)
                    .mapToInt(EntryLimit::legacyWeight)
                    .sum();
            int availableEntries = (int) limits.stream()
                    .filter(limit -> limit.remaining() > 0 && limit.legacyWeight() > 0)
                    .count();
            return new VillageProbe(
                    village.modernPieceCount(),
                    village.legacyVillageSize(),
                    availableEntries,
                    totalLegacyWeight,
                    selectionChance(totalLegacyWeight, RCConfig.legacyVanillaAttemptChance()),
                    ledger.budgetLimit(),
                    ledger.usedBudget(),
                    ledger.remainingBudget(),
                    ledger.confirmedPieces(),
                    limits
            );
        }
    }

    /**
     * Must be called under VILLAGE_LEDGER_LOCK. Creating the 513th ledger evicts the first-created
     * one, losing its in-memory reservations and confirmations. Saved placements are loaded again
     * by hydration if that village comes up later.
     */
    private static VillageLedger ledger(long worldSeed, VillageContext village) {
        VillageLedger ledger = VILLAGE_LEDGERS.computeIfAbsent(village.key(), key -> new VillageLedger(key, village.legacyVillageSize(), worldSeed));
        if (VILLAGE_LEDGERS.size() > MAX_TRACKED_VILLAGES) {
            // Evict the oldest tracked village
            VILLAGE_LEDGERS.remove(VILLAGE_LEDGERS.keySet().iterator().next());
        }
        return ledger;
    }

    /**
     * Returns how many saved placements were newly added to the in-memory ledger. No saved data
     * for the level, or no entries for this village, gives 0 without taking the lock.
     */
    private static int hydrateVillageLedger(ServerLevel level, long worldSeed, VillageContext village) {
        if (level == null || village == null) {
            return 0;
        }

        LegacyVillagePlacementLedger saved = LegacyVillagePlacementLedger.getIfPresent(level);
        if (saved == null) {
            return 0;
        }

        List<LegacyVillagePlacementLedger.Entry> entries = saved.entriesFor(village.key());
        if (entries.isEmpty()) {
            return 0;
        }

        synchronized (VILLAGE_LEDGER_LOCK) {
            int hydrated = hydrateVillageLedgerLocked(worldSeed, village, entries);
            if (hydrated > 0 && RCConfig.legacyVanillaVerboseLogging()) {
                RecurrentComplex.LOGGER.debug("Hydrated {} persisted legacy RC village placement(s) for detected village {}",
                        hydrated,
                        village.key());
            }
            return hydrated;
        }
    }

    private static int hydrateVillageLedgerLocked(long worldSeed, VillageContext village, List<LegacyVillagePlacementLedger.Entry> persistedEntries) {
        VillageLedger ledger = ledger(worldSeed, village);
        return ledger.hydratePersisted(persistedEntries);
    }

    /**
     * Returns only the path of the biome key, lower-cased; a biome without a registry key gives
     * empty.
     */
    private static Optional<String> biomePath(Holder<Biome> biome) {
        return biome
                .unwrapKey()
                .map(ResourceKey::identifier)
                .map(location -> location.getPath().toLowerCase(Locale.ROOT));
    }

    /**
     * A biome qualifies when it carries any one of the five vanilla village biome tags.
     */
    private static boolean isVillageBiome(Holder<Biome> biome) {
        return biome.is(BiomeTags.HAS_VILLAGE_DESERT)
                || biome.is(BiomeTags.HAS_VILLAGE_PLAINS)
                || biome.is(BiomeTags.HAS_VILLAGE_SAVANNA)
                || biome.is(BiomeTags.HAS_VILLAGE_SNOWY)
                || biome.is(BiomeTags.HAS_VILLAGE_TAIGA);
    }

    /**
     * The main path asks the structure manager which village starts reference this chunk. Empty
     * references mean no village, with no fallback. Only an exception from that query falls back
     * to the per-point piece lookups.
     */
    private static Optional<VillageContext> villageContext(WorldGenLevel level, int chunkX, int chunkZ) {
        try {
            Optional<StructureStart> start = referencedVillageStart(level, chunkX, chunkZ);
            if (start.isPresent()) {
                Optional<VillageAnchor> anchor = villageAnchorFromReferencedStart(level, chunkX, chunkZ, start.get());
                // A chunk can be referenced by a village whose pieces lie elsewhere; without a
                // sample point inside a piece, the chunk is rejected.
                if (anchor.isEmpty()) {
                    if (RCConfig.legacyVanillaVerboseLogging()) {
                        RecurrentComplex.LOGGER.debug("Skipped legacy RC village context in chunk {}, {}: referenced village bounds {} but no sampled vanilla piece inside the chunk",
                                chunkX,
                                chunkZ,
                                start.get().getBoundingBox());
                    }
                    return Optional.empty();
                }

                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug("Detected legacy RC village context in chunk {}, {} through structure-start chunk references, bounds {}, anchor {}",
                            chunkX,
                            chunkZ,
                            anchor.get().start().getBoundingBox(),
                            anchor.get().placementAnchor().toShortString());
                }
                return Optional.of(villageContext(level.getLevel().dimension(), anchor.get().start(), anchor.get().placementAnchor()));
            }
        } catch (RuntimeException exception) {
            RecurrentComplex.LOGGER.debug("Could not query vanilla village structure references for chunk {}, {}; falling back to point samples",
                    chunkX,
                    chunkZ,
                    exception);
            return villageContextFromPointSamples(level, chunkX, chunkZ);
        }
        return Optional.empty();
    }

    private static Optional<StructureStart> referencedVillageStart(WorldGenLevel level, int chunkX, int chunkZ) {
        // Every structure tagged as a village in the registry is collected, so any village
        // variant, vanilla or otherwise, counts.
        Optional<Registry<Structure>> structureRegistry = level.getLevel().registryAccess().lookup(Registries.STRUCTURE);
        if (structureRegistry.isEmpty()) {
            return Optional.empty();
        }

        List<Structure> villageStructures = structureRegistry.get().listElements()
                .filter(holder -> holder.is(StructureTags.VILLAGE))
                .map(Holder.Reference::value)
                .toList();
        if (villageStructures.isEmpty()) {
            return Optional.empty();
        }

        List<StructureStart> starts = level.getLevel().structureManager().startsForStructure(new ChunkPos(chunkX, chunkZ), villageStructures::contains);
        return firstValidVillageStart(starts);
    }

    /**
     * Tries the 21 chunk samples in order and anchors at the first one whose XZ lies inside any
     * piece footprint of the start. The anchor height is the generation surface, raised to the
     * world's minimum Y if lower.
     */
    private static Optional<VillageAnchor> villageAnchorFromReferencedStart(WorldGenLevel level, int chunkX, int chunkZ, StructureStart start) {
        List<BlockPos> samples = generationVillageSamplePositions(chunkX, chunkZ);
        List<VillageFootprint> pieceFootprints = villagePieceFootprints(start);
        for (int i = 0; i < samples.size(); i++) {
            BlockPos sample = samples.get(i);
            if (pieceFootprints.stream().noneMatch(footprint -> footprint.contains(sample.getX(), sample.getZ()))) {
                continue;
            }

            int y = Math.max(level.getMinY(), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, sample.getX(), sample.getZ()));
            if (i >= LEGACY_VILLAGE_SAMPLE_COUNT && RCConfig.legacyVanillaVerboseLogging()) {
                RecurrentComplex.LOGGER.debug("Detected legacy RC village context in chunk {}, {} through widened referenced-start sample {}, {}",
                        chunkX,
                        chunkZ,
                        sample.getX(),
                        sample.getZ());
            }
            return Optional.of(new VillageAnchor(start, new BlockPos(sample.getX(), y, sample.getZ())));
        }

        return Optional.empty();
    }

    private static Optional<VillageContext> villageContextFromPointSamples(WorldGenLevel level, int chunkX, int chunkZ) {
        return villageAnchorFromPointSamples(level, chunkX, chunkZ)
                .map(anchor -> villageContext(level.getLevel().dimension(), anchor.start(), anchor.placementAnchor()));
    }

    /**
     * Asks the structure manager, sample by sample, for a valid village piece at the surface
     * point, and stops at the first hit. An exception ends the search with empty instead of
     * propagating.
     */
    private static Optional<VillageAnchor> villageAnchorFromPointSamples(WorldGenLevel level, int chunkX, int chunkZ) {
        List<BlockPos> samples = generationVillageSamplePositions(chunkX, chunkZ);
        try {
            for (int i = 0; i < samples.size(); i++) {
                BlockPos sample = samples.get(i);
                int y = Math.max(level.getMinY(), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, sample.getX(), sample.getZ()));
                StructureStart start = level.getLevel().structureManager().getStructureWithPieceAt(new BlockPos(sample.getX(), y, sample.getZ()), StructureTags.VILLAGE);
                if (start == null || start == StructureStart.INVALID_START || !start.isValid()) {
                    continue;
                }

                if (i >= LEGACY_VILLAGE_SAMPLE_COUNT && RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug("Detected legacy RC village context in chunk {}, {} through fallback widened sample {}, {}",
                            chunkX,
                            chunkZ,
                            sample.getX(),
                            sample.getZ());
                }
                return Optional.of(new VillageAnchor(start, new BlockPos(sample.getX(), y, sample.getZ())));
            }
        } catch (RuntimeException exception) {
            RecurrentComplex.LOGGER.debug("Could not query fallback vanilla village structure pieces for chunk {}, {}", chunkX, chunkZ, exception);
        }
        return Optional.empty();
    }

    /**
     * Invalid boxes are dropped first, so empty means no valid box at all.
     */
    static Optional<BoundingBox> firstValidVillageStartBounds(List<BoundingBox> bounds) {
        return bounds.stream()
                .filter(LegacyVanillaStructureSelector::validBoundingBox)
                .sorted(VILLAGE_START_ORDER)
                .findFirst();
    }

    private static Optional<StructureStart> firstValidVillageStart(List<StructureStart> starts) {
        return starts.stream()
                .filter(start -> start != null && start != StructureStart.INVALID_START && start.isValid())
                .sorted(Comparator.comparing(StructureStart::getBoundingBox, VILLAGE_START_ORDER))
                .findFirst();
    }

    private static boolean validBoundingBox(BoundingBox bounds) {
        return bounds != null
                && bounds.maxX() >= bounds.minX()
                && bounds.maxY() >= bounds.minY()
                && bounds.maxZ() >= bounds.minZ();
    }

    /**
     * Five points first (chunk center plus corners inset by 1), then a 4x4 grid at offsets 3, 6, 9
     * and 12. None of these coincide, so the list always holds 21 positions at y 0.
     */
    static List<BlockPos> generationVillageSamplePositions(int chunkX, int chunkZ) {
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        List<BlockPos> samples = new ArrayList<>(LEGACY_VILLAGE_SAMPLE_COUNT + 16);
        addUniqueSample(samples, minX + 8, minZ + 8);
        addUniqueSample(samples, minX + 1, minZ + 1);
        addUniqueSample(samples, minX + 14, minZ + 1);
        addUniqueSample(samples, minX + 1, minZ + 14);
        addUniqueSample(samples, minX + 14, minZ + 14);

        int[] gridOffsets = new int[] {3, 6, 9, 12};
        for (int xOffset : gridOffsets) {
            for (int zOffset : gridOffsets) {
                addUniqueSample(samples, minX + xOffset, minZ + zOffset);
            }
        }

        return List.copyOf(samples);
    }

    /**
     * Half the larger output side plus the margin, but never below 10. A 30x12 footprint gives 30
     * / 2 + 6 = 21, while 5x5 gives 2 + 6 = 8, which is raised to 10.
     */
    static int villagePlacementBaseRadius(int outputWidth, int outputLength) {
        return Math.max(10, Math.max(Math.max(1, outputWidth), Math.max(1, outputLength)) / 2 + VILLAGE_FOOTPRINT_MARGIN);
    }

    /**
     * Builds 3 rings of 8 positions, at radii base, base + 8 and base + 16, around the anchor,
     * which is the origin when null. The anchor's Y is kept. Diagonal positions shift both axes by
     * the full radius.
     */
    static List<BlockPos> villagePlacementCandidatePositions(BlockPos anchor, int outputWidth, int outputLength, long seed) {
        BlockPos safeAnchor = anchor == null ? BlockPos.ZERO : anchor;
        int baseRadius = villagePlacementBaseRadius(outputWidth, outputLength);
        int start = Math.floorMod((int) mix64(seed), VILLAGE_PLACEMENT_DIRECTIONS.length);
        // Only odd steps are possible. An odd step shares no factor with 8, so each ring visits
        // every direction exactly once. For example, start 2 and step 3 give the order 2, 5, 0, 3,
        // 6, 1, 4, 7.
        int step = switch (Math.floorMod((int) (mix64(seed ^ 0x52435f56494c504cL) >>> 3), 4)) {
            case 1 -> 3;
            case 2 -> 5;
            case 3 -> 7;
            default -> 1;
        };

        List<BlockPos> candidates = new ArrayList<>(VILLAGE_PLACEMENT_RING_COUNT * VILLAGE_PLACEMENT_DIRECTIONS.length);
        for (int ring = 0; ring < VILLAGE_PLACEMENT_RING_COUNT; ring++) {
            int radius = baseRadius + ring * VILLAGE_PLACEMENT_RING_STEP;
            for (int i = 0; i < VILLAGE_PLACEMENT_DIRECTIONS.length; i++) {
                // The mask equals modulo 8 only because the direction table has a power-of-two
                // length.
                int[] direction = VILLAGE_PLACEMENT_DIRECTIONS[(start + i * step) & VILLAGE_PLACEMENT_DIRECTIONS.length - 1];
                candidates.add(new BlockPos(
                        safeAnchor.getX() + direction[0] * radius,
                        safeAnchor.getY(),
                        safeAnchor.getZ() + direction[1] * radius
                ));
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Samples up to 13 points over the transformed footprint: center, corners, edge midpoints and
     * four interior third-points. Output sizes are clamped to at least 1, and duplicates collapse,
     * so a 1x1 footprint yields a single point.
     */
    static List<BlockPos> villageFootprintSamplePositions(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        int outputWidth = Math.max(1, transform.outputWidth(width, length));
        int outputLength = Math.max(1, transform.outputLength(width, length));
        int minX = origin.getX();
        int minZ = origin.getZ();
        int maxX = minX + outputWidth - 1;
        int maxZ = minZ + outputLength - 1;
        int midX = (minX + maxX) / 2;
        int midZ = (minZ + maxZ) / 2;
        List<BlockPos> samples = new ArrayList<>(13);
        addUniqueSample(samples, midX, midZ);
        addUniqueSample(samples, minX, minZ);
        addUniqueSample(samples, maxX, minZ);
        addUniqueSample(samples, minX, maxZ);
        addUniqueSample(samples, maxX, maxZ);
        addUniqueSample(samples, midX, minZ);
        addUniqueSample(samples, midX, maxZ);
        addUniqueSample(samples, minX, midZ);
        addUniqueSample(samples, maxX, midZ);

        int firstInteriorX = minX + outputWidth / 3;
        int secondInteriorX = minX + outputWidth * 2 / 3;
        int firstInteriorZ = minZ + outputLength / 3;
        int secondInteriorZ = minZ + outputLength * 2 / 3;
        addUniqueSample(samples, firstInteriorX, firstInteriorZ);
        addUniqueSample(samples, secondInteriorX, firstInteriorZ);
        addUniqueSample(samples, firstInteriorX, secondInteriorZ);
        addUniqueSample(samples, secondInteriorX, secondInteriorZ);
        return List.copyOf(samples);
    }

    /**
     * Y is fixed at 0 so that equality, and thus de-duplication, depends only on X and Z. The
     * linear contains check is cheap at these list sizes.
     */
    private static void addUniqueSample(List<BlockPos> samples, int x, int z) {
        BlockPos sample = new BlockPos(x, 0, z);
        if (!samples.contains(sample)) {
            samples.add(sample);
        }
    }

    /**
     * Probe-time lookup on a live level. It tries the exact position first, keeping its Y as the
     * anchor, then the chunk center and four inset corners at WORLD_SURFACE height. The first
     * valid village piece found wins.
     */
    private static Optional<VillageContext> villageContext(ServerLevel level, BlockPos pos) {
        int chunkX = Math.floorDiv(pos.getX(), 16);
        int chunkZ = Math.floorDiv(pos.getZ(), 16);
        int[][] samples = new int[][] {
                {pos.getX(), pos.getZ()},
                {chunkX * 16 + 8, chunkZ * 16 + 8},
                {chunkX * 16 + 1, chunkZ * 16 + 1},
                {chunkX * 16 + 14, chunkZ * 16 + 1},
                {chunkX * 16 + 1, chunkZ * 16 + 14},
                {chunkX * 16 + 14, chunkZ * 16 + 14}
        };

        try {
            StructureStart exactStart = level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE);
            if (exactStart != null && exactStart != StructureStart.INVALID_START && exactStart.isValid()) {
                return Optional.of(villageContext(level.dimension(), exactStart, pos));
            }

            for (int[] sample : samples) {
                    int y = Math.max(level.getMinY(), level.getHeight(Heightmap.Types.WORLD_SURFACE, sample[0], sample[1]));
                    StructureStart start = level.structureManager().getStructureWithPieceAt(new BlockPos(sample[0], y, sample[1]), StructureTags.VILLAGE);
                    if (start != null && start != StructureStart.INVALID_START && start.isValid()) {
                        return Optional.of(villageContext(level.dimension(), start, new BlockPos(sample[0], y, sample[1])));
                    }
            }
        } catch (RuntimeException exception) {
            RecurrentComplex.LOGGER.debug("Could not query vanilla village structure pieces near {}", pos.toShortString(), exception);
        }

        return Optional.empty();
    }

    /**
     * The key combines the dimension with the start's full bounding box, so every chunk of one
     * village maps to the same ledger. The piece count is at least 1 even for a start without
     * pieces.
     */
    private static VillageContext villageContext(ResourceKey<Level> dimension, StructureStart start, BlockPos placementAnchor) {
        BoundingBox bounds = start.getBoundingBox();
        VillageKey key = new VillageKey(
                dimension.identifier().toString(),
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ()
        );

        int modernPieceCount = Math.max(1, start.getPieces().size());
        return new VillageContext(
                key,
                placementAnchor,
                villagePieceFootprints(start),
                modernPieceCount,
                legacyVillageSizeFromModernPieceCount(modernPieceCount)
        );
    }

    /**
     * Only XZ extents are kept; invalid piece boxes are dropped.
     */
    private static List<VillageFootprint> villagePieceFootprints(StructureStart start) {
        return start.getPieces().stream()
                .map(piece -> VillageFootprint.from(piece.getBoundingBox()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    /**
     * Picks uniformly among the four horizontal directions with one nextInt(4) draw.
     */
    private static Direction randomHorizontalDirection(RandomSource random) {
        return switch (random.nextInt(4)) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    private static BlockPos generationVillageBiomeSamplePos(WorldGenLevel level, int chunkX, int chunkZ) {
        int x = chunkX * 16 + 8;
        int z = chunkZ * 16 + 8;
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        return generationVillageBiomeSamplePos(chunkX, chunkZ, surfaceY, level.getMinY(), level.getMinY() + level.getHeight());
    }

    /**
     * Clamps the surface height into [min, max - 1]. With min -64 and max 320, a surface of 330
     * becomes 319. If max is not above min, Y is min.
     */
    static BlockPos generationVillageBiomeSamplePos(int chunkX, int chunkZ, int surfaceY, int minBuildHeight, int maxBuildHeight) {
        int maxY = Math.max(minBuildHeight, maxBuildHeight - 1);
        int y = Math.max(minBuildHeight, Math.min(maxY, surfaceY));
        return new BlockPos(chunkX * 16 + 8, y, chunkZ * 16 + 8);
    }

    public record Catalog(List<Entry> entries, int unsupported, int failed) {
        public Catalog {
            // Copies the list so that later changes to the caller's list do not reach the cached
            // catalog.
            entries = List.copyOf(entries);
        }
    }

    public record Entry(LegacyStructure structure, LegacyVanillaGenerationInfo generationInfo, LegacyStructureTraits traits) {
    }

    /**
     * Carries everything a placer needs, plus the reservation id and village key that
     * confirmPlacement, release and persistAcceptedPlacement use to find the ledger entry.
     */
    public record SelectedVillagePiece(
            Entry entry,
            long reservationId,
            LegacyPlacementTransform transform,
            Direction targetFront,
            VillageKey villageKey,
            BlockPos placementAnchor,
            List<VillageFootprint> vanillaPieceFootprints,
            int modernPieceCount,
            int legacyVillageSize,
            int cap,
            int usedAfterSelection) {
        public SelectedVillagePiece {
            placementAnchor = placementAnchor == null ? BlockPos.ZERO : placementAnchor.immutable();
            vanillaPieceFootprints = vanillaPieceFootprints == null ? List.of() : List.copyOf(vanillaPieceFootprints);
        }

        /**
         * The reservation id doubles as this piece's random seed.
         */
        public long seed() {
            return reservationId;
        }
    }

    public record Probe(String biome, List<Entry> eligibleEntries, double totalWeight, Optional<VillageProbe> village) {
        public Probe {
            eligibleEntries = List.copyOf(eligibleEntries);
            // A null village is turned into empty so callers can always call methods on it.
            village = village == null ? Optional.empty() : village;
        }
    }

    /**
     * Record equality over the dimension and all six bounds makes this the ledger map key; its
     * hashCode also feeds the seed for spawn caps.
     */
    record VillageKey(String dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    record VillageContext(VillageKey key, BlockPos placementAnchor, List<VillageFootprint> vanillaPieceFootprints, int modernPieceCount, int legacyVillageSize) {
        VillageContext {
            placementAnchor = placementAnchor == null ? BlockPos.ZERO : placementAnchor.immutable();
            vanillaPieceFootprints = vanillaPieceFootprints == null ? List.of() : List.copyOf(vanillaPieceFootprints);
        }
    }

    private record VillageAnchor(StructureStart start, BlockPos placementAnchor) {
        private VillageAnchor {
            placementAnchor = placementAnchor == null ? BlockPos.ZERO : placementAnchor.immutable();
        }
    }

    public record VillageProbe(
            int modernPieceCount,
            int legacyVillageSize,
            int availableEntries,
            int totalLegacyWeight,
            double selectionChance,
            double budgetLimit,
            double usedBudget,
            double remainingBudget,
            int confirmedPieces,
            List<EntryLimit> limits
    ) {
        public VillageProbe {
            limits = List.copyOf(limits);
        }
    }

    public record EntryLimit(String structureId, int legacyWeight, int cap, int used, int remaining) {
    }

    /**
     * Per-village accounting. used counts reservations plus hydrated saved placements per entry.
     * confirmed holds footprints and costs, keyed by reservation or by persisted identity. Every
     * method expects the caller to hold VILLAGE_LEDGER_LOCK.
     */
    static final class VillageLedger {
        private final VillageKey key;
        private final int legacyVillageSize;
        private final long worldSeed;
        /**
         * Caps are computed on first request and then cached, so the random draw happens at most
         * once per entry per ledger.
         */
        private final Map<String, Integer> caps = new HashMap<>();
        private final Map<String, Integer> used = new HashMap<>();
        /**
         * Keys are "reservation:<id>" for pieces confirmed in this session and
         * "persisted:<identity>" for hydrated pieces, so the two kinds cannot collide.
         */
        private final Map<String, ConfirmedPiece> confirmed = new HashMap<>();
        /**
         * Identity keys already counted in this ledger, from hydration or from
         * persistAcceptedPlacement, so each saved placement is counted once.
         */
        private final Set<String> hydratedPersistedKeys = new HashSet<>();

        VillageLedger(VillageKey key, int legacyVillageSize, long worldSeed) {
            this.key = key;
            // A negative size is treated as 0 for both caps and budget.
            this.legacyVillageSize = Math.max(0, legacyVillageSize);
            this.worldSeed = worldSeed;
        }

        /**
         * The cap seed mixes the world seed, the village key hash and the entry key hash, so a
         * village gets the same cap for an entry even after its ledger is evicted and rebuilt.
         */
        int cap(Entry entry) {
            return caps.computeIfAbsent(entryKey(entry), ignored ->
                    villageSpawnLimit(entry.generationInfo(), legacyVillageSize, RandomSource.create(mix64(worldSeed ^ key.hashCode() * 0x9e3779b97f4a7c15L ^ entryKey(entry).hashCode() * 0xc3a5c85c97cb3127L)))
            );
        }

        int used(Entry entry) {
            return used.getOrDefault(entryKey(entry), 0);
        }

        int remaining(Entry entry) {
            // Clamped at 0, so hydration beyond the cap never reports a negative remaining count.
            return Math.max(0, cap(entry) - used(entry));
        }

        double budgetLimit() {
            return villageBudgetLimit(legacyVillageSize);
        }

        double usedBudget() {
            return confirmed.values().stream().mapToDouble(ConfirmedPiece::budgetCost).sum();
        }

        double remainingBudget() {
            return Math.max(0.0D, budgetLimit() - usedBudget());
        }

        int confirmedPieces() {
            return confirmed.size();
        }

        boolean hasBudgetForAnotherPiece() {
            // Every piece costs at least 1.0, so less than that left can never fit another piece.
            return remainingBudget() >= 1.0D;
        }

        /**
         * Checks the cap and the budget, then takes a slot; the budget itself is charged only on
         * confirmation.
         */
        boolean reserve(Entry entry, long reservationId) {
            if (remaining(entry) <= 0) {
                return false;
            }
            if (!hasBudgetForAnotherPiece()) {
                return false;
            }
            used.merge(entryKey(entry), 1, Integer::sum);
            return true;
        }

        boolean confirm(Entry entry, long reservationId, VillageFootprint footprint, double budgetCost) {
            String reservationKey = reservationKey(reservationId);
            // A repeated confirmation of the same reservation succeeds without rechecking budget
            // or overlap.
            if (confirmed.containsKey(reservationKey)) {
                return true;
            }
            if (budgetCost > remainingBudget()) {
                return false;
            }
            for (ConfirmedPiece piece : confirmed.values()) {
                // Only the new footprint is grown by the margin. For example, an existing piece at
                // X 0..9 and a new piece at X 16..20 expand to 10..26 and do not meet, but a new
                // piece starting at X 15 expands to 9 and overlaps.
                if (piece.footprint().intersects(footprint.expand(VILLAGE_FOOTPRINT_MARGIN))) {
                    return false;
                }
            }
            confirmed.put(reservationKey, new ConfirmedPiece(entryKey(entry), footprint, budgetCost));
            return true;
        }

        void release(Entry entry, long reservationId) {
            confirmed.remove(reservationKey(reservationId));
            String key = entryKey(entry);
            int count = used.getOrDefault(key, 0);
            // A count of 1 or less removes the key, so released entries do not leave zero counts
            // behind.
            if (count <= 1) {
                used.remove(key);
            } else {
                used.put(key, count - 1);
            }
        }

        int hydratePersisted(List<LegacyVillagePlacementLedger.Entry> persistedEntries) {
            int hydrated = 0;
            for (LegacyVillagePlacementLedger.Entry entry : persistedEntries) {
                // Entries that are null, that belong to another village, or that have a blank
                // entry key are ignored.
                if (entry == null || !key.equals(entry.villageKey()) || entry.entryKey().isBlank()) {
                    continue;
                }
                if (!hydratedPersistedKeys.add(entry.identityKey())) {
                    continue;
                }

                used.merge(entry.entryKey(), 1, Integer::sum);
                // A hydrated piece both takes a slot and holds its footprint and cost, so it
                // limits new placements exactly like a piece confirmed in this session.
                confirmed.put("persisted:" + entry.identityKey(), new ConfirmedPiece(entry.entryKey(), entry.footprint(), entry.budgetCost()));
                hydrated++;
            }
            return hydrated;
        }

        private static String reservationKey(long reservationId) {
            return "reservation:" + reservationId;
        }
    }

    record VillageFootprint(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Max corners are inclusive: an origin at X 10 with output width 5 covers X 10 through 14.
         */
        static VillageFootprint from(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
            int outputWidth = transform.outputWidth(width, length);
            int outputLength = transform.outputLength(width, length);
            return new VillageFootprint(origin.getX(), origin.getZ(), origin.getX() + outputWidth - 1, origin.getZ() + outputLength - 1);
        }

        static Optional<VillageFootprint> from(BoundingBox bounds) {
            if (!validBoundingBox(bounds)) {
                return Optional.empty();
            }
            return Optional.of(new VillageFootprint(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ()));
        }

        VillageFootprint expand(int margin) {
            return new VillageFootprint(minX - margin, minZ - margin, maxX + margin, maxZ + margin);
        }

        boolean intersects(VillageFootprint other) {
            // Inclusive on all edges, so footprints that share only a border column still count as
            // intersecting.
            return minX <= other.maxX && maxX >= other.minX && minZ <= other.maxZ && maxZ >= other.minZ;
        }

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    private record ConfirmedPiece(String entryKey, VillageFootprint footprint, double budgetCost) {
    }

    private record WeightedEntry(Entry entry, double weight) {
    }

    /**
     * Combines the normalized structure id and the normalized generation-info id with "#", for
     * example "house#village"; this string keys caps, counts and persisted entries.
     */
    static String entryKey(Entry entry) {
        return normalizeId(entry.structure().id()) + "#" + normalizeId(entry.generationInfo().id());
    }

    /**
     * A 64-bit finalizer of xor-shift and multiply rounds that spreads each input bit across the
     * whole result; it is used for cap seeds and candidate ordering.
     */
    private static long mix64(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
