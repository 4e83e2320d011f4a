/*
 * Picks which legacy structures generate naturally in a given chunk. A catalog is built by loading
 * each candidate structure and keeping those whose dependencies, natural-generation info and
 * placement are usable. Default catalogs are cached, one per include-bundled setting, and tagged
 * with a global epoch so that invalidation drops them. Selection groups catalog entries by
 * category and rolls one attempt per category with a chunk-seeded random, then picks a weighted
 * entry for each category that passes. One loading flag under a shared lock lets blocking callers
 * wait for a load in progress, while non-blocking callers return empty instead.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureTraits;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

public final class LegacyNaturalStructureSelector {
    private final LegacyStructureLibrary library;
    private final Object catalogLock = new Object();
    /**
     * Each cached catalog is stored with the epoch it was loaded under; the -1 start never equals
     * an epoch, which starts at 0 and only increases.
     */
    private volatile Catalog cachedCatalogWithBundled;
    private volatile long cachedCatalogWithBundledEpoch = -1;
    private volatile Catalog cachedCatalogWithoutBundled;
    private volatile long cachedCatalogWithoutBundledEpoch = -1;
    /**
     * Shared by the blocking and non-blocking load paths, so at most one of them claims a load
     * through this flag at a time.
     */
    private volatile boolean catalogLoading;
    /**
     * Epoch read when a load starts; a catalog whose load spans an invalidation is stored with the
     * old epoch and is therefore never served.
     */
    private long catalogLoadEpoch;
    /**
     * Static, so one invalidation affects every selector instance.
     */
    private static volatile long catalogEpoch;

    public LegacyNaturalStructureSelector(LegacyStructureLibrary library) {
        this.library = library;
    }

    /**
     * May block while another thread loads the default catalog, and reloads every time when
     * configured ids are given.
     */
    public List<SelectedStructure> select(WorldGenLevel level, int chunkX, int chunkZ, List<String> configuredIds, int rarity) {
        return selectFromCatalog(catalog(configuredIds), level, chunkX, chunkZ, rarity);
    }

    /**
     * Returns empty instead of waiting when another load holds the loading flag.
     */
    public Optional<List<SelectedStructure>> selectIfReady(WorldGenLevel level, int chunkX, int chunkZ, List<String> configuredIds, int rarity) {
        return catalogIfReady(configuredIds).map(catalog -> selectFromCatalog(catalog, level, chunkX, chunkZ, rarity));
    }

    /**
     * Biome comes from the position chosen by naturalBiomeSamplePos; the empty filter leaves every
     * catalog entry eligible.
     */
    private List<SelectedStructure> selectFromCatalog(Catalog catalog, WorldGenLevel level, int chunkX, int chunkZ, int rarity) {
        Holder<Biome> biome = level.getBiome(LegacyNaturalGenerationSelector.naturalBiomeSamplePos(level, chunkX, chunkZ));
        return selectFromCatalog(catalog, level.getSeed(), level.getLevel().dimension(), biome, chunkX, chunkZ, rarity, List.of());
    }

    /**
     * The result depends only on the catalog, seed, chunk, dimension, biome, rarity and config
     * multipliers, so the same chunk always gets the same picks.
     */
    public List<SelectedStructure> selectFromCatalog(Catalog catalog, long worldSeed, ResourceKey<Level> dimension,
                                                     Holder<Biome> biome, int chunkX, int chunkZ, int rarity,
                                                     List<String> structureFilter) {
        List<Entry> entries = filterEntries(catalog.entries(), structureFilter);
        if (entries.isEmpty()) {
            return List.of();
        }

        Map<String, List<WeightedEntry>> byCategory = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (!RCDimensionPolicy.allows(dimension, entry.structure())) {
                continue;
            }
            double biomeWeight = LegacyNaturalGenerationSelector.biomeWeight(biome, entry.generationInfo());
            double dimensionWeight = entry.generationInfo().dimensionWeight(dimension);
            // For example, biome weight 2.0, dimension weight 0.5 and generation weight 3 give
            // 3.0; a product of zero or less drops the entry.
            double weight = biomeWeight * dimensionWeight * entry.generationInfo().generationWeight();
            if (weight <= 0.0) {
                continue;
            }

            // A null or blank category falls into "decoration".
            byCategory.computeIfAbsent(normalizeCategory(entry.generationInfo().generationCategory()), ignored -> new ArrayList<>())
                    .add(new WeightedEntry(entry, weight));
        }
        if (byCategory.isEmpty()) {
            return List.of();
        }

        // Seeded from the world seed and chunk coordinates, so draws repeat for the same chunk.
        RandomSource random = RandomSource.create(LegacyNaturalGenerationSelector.chunkSeed(worldSeed, chunkX, chunkZ));
        List<SelectedStructure> selected = new ArrayList<>();

        // Sorting by category name fixes the order in which categories consume draws from the
        // shared random, which keeps results reproducible.
        byCategory.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(categoryEntry -> {
                    double totalWeight = categoryEntry.getValue().stream().mapToDouble(WeightedEntry::weight).sum();
                    double chance = LegacyNaturalGenerationSelector.categoryAttemptChance(
                            categoryEntry.getKey(),
                            totalWeight,
                            rarity,
                            RCConfig.legacyWorldgenNaturalFrequencyMultiplier(),
                            RCConfig.legacyWorldgenCategoryMultiplier(categoryEntry.getKey())
                    );
                    // The chance is capped at 1; with chance 0.25 the category proceeds when the
                    // draw is below 0.25. A chance of zero or less returns before any draw is
                    // made.
                    if (chance <= 0.0 || random.nextDouble() >= Math.min(1.0, chance)) {
                        return;
                    }

                    WeightedEntry selectedEntry = selectWeighted(categoryEntry.getValue(), totalWeight, random);
                    if (selectedEntry != null) {
                        // The transform draws from the same random before the structure seed is
                        // drawn, so swapping these steps would change every later result.
                        LegacyPlacementTransform transform = LegacyStructureTraits.parse(selectedEntry.entry().structure())
                                .randomTransform(random);
                        selected.add(new SelectedStructure(selectedEntry.entry().structure(),
                                selectedEntry.entry().generationInfo(), random.nextLong(), transform));
                    }
                });

        return selected;
    }

    private static List<Entry> filterEntries(List<Entry> entries, List<String> structureFilter) {
        // Filter ids are normalized, and blank ones are dropped; a filter that is null or all
        // blank means no filtering.
        List<String> normalizedFilter = structureFilter == null ? List.<String>of()
                : structureFilter.stream()
                        .map(LegacyNaturalStructureSelector::normalizeId)
                        .filter(value -> !value.isBlank())
                        .distinct()
                        .toList();
        if (normalizedFilter.isEmpty()) {
            return entries;
        }
        return entries.stream()
                .filter(entry -> normalizedFilter.contains(normalizeId(entry.structure().id())))
                .toList();
    }

    public List<Entry> entries(List<String> configuredIds) {
        return catalog(configuredIds).entries();
    }

    public Catalog catalog(List<String> configuredIds) {
        // The include-bundled choice comes from the current config on each call.
        return catalog(configuredIds, RCConfig.legacyWorldgenIncludeBundledStructures());
    }

    Catalog catalog(List<String> configuredIds, boolean includeBundled) {
        // Configured ids bypass the cache and are loaded on every call.
        if (!configuredIds.isEmpty()) {
            return loadCatalog(configuredIds);
        }
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog != null) {
            return catalog;
        }
        synchronized (catalogLock) {
            while (catalogLoading) {
                try {
                    // Waits until the loading thread clears the flag and calls notifyAll.
                    catalogLock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt status and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Checked again because the load this thread waited on may have filled the cache.
            catalog = cachedCatalog(includeBundled);
            if (catalog != null) {
                return catalog;
            }
            // Claims the load and records the epoch it starts under.
            catalogLoading = true;
            catalogLoadEpoch = catalogEpoch;
        }
        try {
            // Loading runs outside the lock so other threads can still read cached catalogs.
            Catalog loaded = loadDefaultCatalog(includeBundled);
            synchronized (catalogLock) {
                cacheCatalog(includeBundled, loaded);
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return loaded;
        } catch (RuntimeException e) {
            // On failure nothing is cached, but waiters are still woken so they can try a load
            // themselves.
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw e;
        }
    }

    public Optional<Catalog> catalogIfReady(List<String> configuredIds) {
        if (!configuredIds.isEmpty()) {
            // Even uncached configured-id loads take the loading flag; the include-bundled value
            // passed to endCatalogLoad is unused because null is passed, so nothing is cached.
            if (!tryBeginCatalogLoad()) {
                return Optional.empty();
            }
            try {
                return Optional.of(loadCatalog(configuredIds));
            } finally {
                endCatalogLoad(true, null);
            }
        }
        boolean includeBundled = RCConfig.legacyWorldgenIncludeBundledStructures();
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog != null) {
            return Optional.of(catalog);
        }
        if (!tryBeginCatalogLoad()) {
            return Optional.empty();
        }
        try {
            Catalog loaded = loadDefaultCatalog(includeBundled);
            endCatalogLoad(includeBundled, loaded);
            return Optional.of(loaded);
        } catch (RuntimeException e) {
            endCatalogLoad(includeBundled, null);
            throw e;
        }
    }

    private Catalog cachedCatalog(boolean includeBundled) {
        // A cached catalog counts only if its stored epoch equals the current global epoch.
        long epoch = catalogEpoch;
        if (includeBundled) {
            return cachedCatalogWithBundled != null && cachedCatalogWithBundledEpoch == epoch
                    ? cachedCatalogWithBundled : null;
        }
        return cachedCatalogWithoutBundled != null && cachedCatalogWithoutBundledEpoch == epoch
                ? cachedCatalogWithoutBundled : null;
    }

    private void cacheCatalog(boolean includeBundled, Catalog catalog) {
        if (includeBundled) {
            cachedCatalogWithBundled = catalog;
            // Uses the epoch read at load start, not the current one.
            cachedCatalogWithBundledEpoch = catalogLoadEpoch;
        } else {
            cachedCatalogWithoutBundled = catalog;
            cachedCatalogWithoutBundledEpoch = catalogLoadEpoch;
        }
    }

    private boolean tryBeginCatalogLoad() {
        synchronized (catalogLock) {
            if (catalogLoading) {
                return false;
            }
            catalogLoading = true;
            catalogLoadEpoch = catalogEpoch;
            return true;
        }
    }

    private void endCatalogLoad(boolean includeBundled, Catalog loaded) {
        synchronized (catalogLock) {
            if (loaded != null) {
                cacheCatalog(includeBundled, loaded);
            }
            catalogLoading = false;
            catalogLock.notifyAll();
        }
    }

    public boolean catalogWarming() {
        // Read without the lock, so the answer can be stale by the time the caller acts on it.
        return catalogLoading;
    }

    public static long catalogEpoch() {
        return catalogEpoch;
    }

    public static void invalidateAllCatalogs() {
        // Library indexes are cleared before the epoch changes, so the next catalog load reads
        // fresh indexes.
        LegacyStructureLibrary.invalidateAllIndexes();
        catalogEpoch++;
    }

    private Catalog loadCatalog(List<String> ids) {
        // The include-bundled argument only matters on the default path; library.load does not
        // receive it.
        return loadCatalog(ids, false, true);
    }

    private Catalog loadDefaultCatalog(boolean includeBundled) {
        return loadCatalog(library.availableWorldgenIds(includeBundled), true, includeBundled);
    }

    /**
     * Each id gets its own conversion report. Missing structures and unmet dependencies are
     * skipped without being counted; unsupported placement and load errors are counted.
     * Script-driven structures are kept and only tallied.
     */
    private Catalog loadCatalog(List<String> ids, boolean defaultCatalog, boolean includeBundled) {
        Map<String, Entry> entries = new LinkedHashMap<>();
        int scriptDriven = 0;
        int unsupportedPlacement = 0;
        int failed = 0;

        for (String id : ids) {
            LegacyConversionReport report = new LegacyConversionReport();
            try {
                LegacyStructure structure = (defaultCatalog ? library.loadWorldgenDefault(id, report, includeBundled) : library.load(id, report)).orElse(null);
                if (structure == null) {
                    continue;
                }
                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches()) {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC natural structure '{}' because dependency expression is not satisfied: {}",
                            structure.id(), dependency.summary());
                    continue;
                }

                LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
                if (!generationInfo.naturalGenerationPresent()) {
                    continue;
                }
                if (!generationInfo.placementSupported()) {
                    unsupportedPlacement++;
                    continue;
                }

                LegacyWorldScriptAnalyzer.Summary scriptSummary = LegacyWorldScriptAnalyzer.analyze(structure);
                if (scriptSummary.requiresLegacyGenerator()) {
                    scriptDriven++;
                    RecurrentComplex.LOGGER.debug("Enabled legacy RC natural structure '{}' with script expansion: {}",
                            structure.id(), scriptSummary.summaryText());
                }

                // putIfAbsent keys on the normalized id, so "Ruins\\Tower" and "ruins/tower"
                // collapse and the first one loaded wins.
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo));
            } catch (IOException | LegacyStructureLoadException e) {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC natural structure '{}'", id, e);
            }
        }

        // A case-insensitive id sort gives categories a stable entry order for selectWeighted.
        List<Entry> sortedEntries = entries.values().stream()
                .sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        return new Catalog(sortedEntries, scriptDriven, unsupportedPlacement, failed);
    }

    private static WeightedEntry selectWeighted(List<WeightedEntry> entries, double totalWeight, RandomSource random) {
        if (entries.isEmpty() || totalWeight <= 0.0) {
            return null;
        }
        // For weights 1 and 3 (total 4) and a draw of 0.5, the cursor is 2.0; after the first
        // entry it is 1.0, and after the second it is -2.0, so the second entry is chosen.
        double cursor = random.nextDouble() * totalWeight;
        for (WeightedEntry entry : entries) {
            cursor -= entry.weight();
            if (cursor <= 0.0) {
                return entry;
            }
        }
        // Reached only when floating-point rounding leaves the cursor slightly above zero.
        return entries.get(entries.size() - 1);
    }

    private static String normalizeId(String id) {
        // For example, " Ruins\\Tower " becomes "ruins/tower".
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static String normalizeCategory(String category) {
        return category == null || category.isBlank() ? "decoration" : category.trim().toLowerCase(Locale.ROOT);
    }

    public record Entry(LegacyStructure structure, LegacyNaturalGenerationInfo generationInfo) {
    }

    public record Catalog(List<Entry> entries, int scriptDriven, int unsupportedPlacement, int failed) {
        public Catalog {
            // Copying makes the entry list unmodifiable, and List.copyOf rejects null elements.
            entries = List.copyOf(entries);
        }
    }

    /**
     * The seed is drawn from the chunk random after the transform, one per selected structure.
     */
    public record SelectedStructure(LegacyStructure structure,
                                    LegacyNaturalGenerationInfo generationInfo,
                                    long seed,
                                    LegacyPlacementTransform transform) {
    }

    private record WeightedEntry(Entry entry, double weight) {
    }
}
