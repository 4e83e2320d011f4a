/*
 * Picks, per chunk, legacy decoration structures to stand in for vanilla trees, big mushrooms,
 * cacti, desert wells and fossils. A catalog of eligible structures is loaded from the library for
 * each include-bundled setting and cached until the shared epoch changes. The catalog is then
 * filtered and weighted per biome into a cached prep. Each selection seeds a random source from
 * the world seed and chunk position, estimates how many attempts vanilla would make in the biome,
 * rolls how many of them are replaced, and draws weighted candidates for each replaced attempt.
 * invalidateAllCatalogs bumps the epoch, which makes both catalogs and every biome prep stale, and
 * probe reports the same quantities as expectations rather than rolls.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class LegacyDecorationStructureSelector
{
    /**
     * Number of weighted draws made for each replaced attempt; the drawn structures become the
     * ordered candidate list of one SelectedDecorationAttempt.
     */
    static final int STRUCTURE_TRIES = 5;
    /**
     * Caps the tree attempts a chunk keeps at one, even when more are rolled; the extra rolled
     * attempts still draw from the random source.
     */
    static final int MAX_TREE_DECORATION_ATTEMPTS_PER_CHUNK = 1;

    /**
     * XOR'd into the world seed so that decoration selection runs on a random stream separate from
     * the tree chunk chance roll.
     */
    private static final long SEED_DECORATION_SELECTION = 0x52435f4445434f52L;
    private static final long SEED_TREE_CHUNK_CHANCE = 0x52435f545245454cL;

    private final LegacyStructureLibrary library;
    /**
     * Guards catalogLoading and the catalog cache fields, and serves as the monitor for
     * wait/notifyAll so callers of catalog can block until an in-flight load ends.
     */
    private final Object catalogLock = new Object();
    /**
     * A cached catalog is returned only while its stored epoch equals catalogEpoch; the initial -1
     * differs from the starting epoch of 0, so nothing counts as cached before the first load.
     */
    private volatile Catalog cachedCatalogWithBundled;
    private volatile long cachedCatalogWithBundledEpoch = -1L;
    private volatile Catalog cachedCatalogWithoutBundled;
    private volatile long cachedCatalogWithoutBundledEpoch = -1L;
    /**
     * True while a thread runs loadCatalog; one flag covers both include-bundled variants, so only
     * one load is in flight at a time.
     */
    private volatile boolean catalogLoading;
    /**
     * Keyed by catalog identity, epoch and full biome id, so a prep is reused only for the same
     * catalog object in the same epoch.
     */
    private final ConcurrentMap<BiomePrepKey, BiomeDecorationPrep> biomePrepCache = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE matches no real epoch, so the first biomePrep call records the current epoch.
     */
    private volatile long biomePrepCacheEpoch = Long.MIN_VALUE;
    /**
     * Static, so invalidation reaches every selector instance and both catalog variants at once.
     */
    private static volatile long catalogEpoch;

    public LegacyDecorationStructureSelector(LegacyStructureLibrary library)
    {
        this.library = library;
    }

    /**
     * May load the catalog on the calling thread, or block while another thread loads it.
     */
    public List<SelectedDecorationAttempt> select(WorldGenLevel level, int chunkX, int chunkZ)
    {
        if (!RCConfig.legacyDecorationsEnabled())
            return List.of();

        return selectFromCatalog(catalog(), level, chunkX, chunkZ);
    }

    /**
     * Never waits: empty means another thread is loading. A disabled feature yields a present
     * empty list, so callers can tell "nothing to place" apart from "not ready yet".
     */
    public Optional<List<SelectedDecorationAttempt>> selectIfReady(WorldGenLevel level, int chunkX, int chunkZ)
    {
        if (!RCConfig.legacyDecorationsEnabled())
            return Optional.of(List.of());

        return catalogIfReady().map(catalog -> selectFromCatalog(catalog, level, chunkX, chunkZ));
    }

    private List<SelectedDecorationAttempt> selectFromCatalog(Catalog catalog, WorldGenLevel level, int chunkX, int chunkZ)
    {
        if (catalog.entries().isEmpty())
            return List.of();

        // The biome is sampled once per chunk at the centre column and surface height, so every
        // decoration type in the chunk uses the same biome.
        Holder<Biome> biome = level.getBiome(decorationBiomeSamplePos(level, chunkX, chunkZ));
        // Seeding from the world seed and chunk coordinates makes selection repeatable per chunk.
        // Draws are taken in a fixed order: the desert well and fossil rolls in attempts, then
        // each type in enum order. Reordering these steps changes the results for existing seeds.
        RandomSource random = RandomSource.create(LegacyNaturalGenerationSelector.chunkSeed(level.getSeed() ^ SEED_DECORATION_SELECTION, chunkX, chunkZ));
        // The tree gate uses its own seeded random, so accepting or rejecting trees does not shift
        // the decoration stream.
        boolean treeChunkAccepted = treeChunkAccepted(level.getSeed(), chunkX, chunkZ, RCConfig.legacyDecorationTreeChunkChance());
        List<SelectedDecorationAttempt> selected = new ArrayList<>();

        BiomeDecorationPrep prep = biomePrep(catalog, biome);
        VanillaDecorationAttempts attempts = prep.attempts(biome, random);

        for (LegacyDecorationGenerationInfo.DecorationType type : LegacyDecorationGenerationInfo.DecorationType.values())
        {
            if (type.supported())
            {
                // A rejected tree chunk still runs selectType with acceptance off, so trees
                // consume the same draws and later types see an unchanged random stream.
                boolean acceptAttempts = type != LegacyDecorationGenerationInfo.DecorationType.TREE || treeChunkAccepted;
                selectType(prep, type, random, attempts.attempts(type), baseWeight(type), acceptAttempts, selected);
            }
        }

        return selected;
    }

    /**
     * Reports, per supported type, the biome's attempt count, weights and expected replacements.
     * Desert well and fossil counts come from a fixed seed-zero roll, so each probe of a biome
     * gives the same value for them rather than an average.
     */
    public Probe probe(Holder<Biome> biome)
    {
        Catalog catalog = catalog();
        BiomeDecorationPrep prep = biomePrep(catalog, biome);
        VanillaDecorationAttempts attempts = prep.attempts(biome, RandomSource.create(0L));
        List<TypeProbe> types = new ArrayList<>();

        for (LegacyDecorationGenerationInfo.DecorationType type : LegacyDecorationGenerationInfo.DecorationType.values())
        {
            if (type.supported())
            {
                List<WeightedEntry> entries = prep.weightedEntries(type);
                double totalWeight = prep.totalWeight(type);
                int vanillaAttempts = attempts.attempts(type);
                double baseWeight = baseWeight(type);
                // Only trees are gated per chunk; every other type counts as always accepted.
                double chunkChance = type == LegacyDecorationGenerationInfo.DecorationType.TREE ? RCConfig.legacyDecorationTreeChunkChance() : 1;
                types.add(new TypeProbe(
                    type,
                    vanillaAttempts,
                    baseWeight,
                    chunkChance,
                    entries.size(),
                    totalWeight,
                    expectedAcceptedReplacementAmount(type, totalWeight, baseWeight, vanillaAttempts, chunkChance),
                    topEntries(entries)
                ));
            }
        }

        // The label is the biome path, or "unknown" when the holder has no key.
        return new Probe(biomePath(biome).orElse("unknown"), featureHints(biome), types);
    }

    public Catalog catalog()
    {
        return catalog(RCConfig.legacyWorldgenIncludeBundledStructures());
    }

    /**
     * Checks the cache without the lock first. It then waits out any running load, checks again,
     * claims the loading flag and loads outside the lock so waiters are not blocked on I/O. The
     * epoch is captured at claim time: a catalog loaded across an invalidation is still returned
     * but not cached, so the next call reloads.
     */
    Catalog catalog(boolean includeBundled)
    {
        long loadEpoch;
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog != null)
            return catalog;

        synchronized (catalogLock)
        {
            // Wait for a concurrent load to finish before checking the cache again
            while (catalogLoading)
            {
                try
                {
                    catalogLock.wait();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt status and stops waiting, then falls through to the
                    // cache recheck.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            catalog = cachedCatalog(includeBundled);
            if (catalog != null)
                return catalog;
            catalogLoading = true;
            loadEpoch = catalogEpoch;
        }

        try
        {
            Catalog loaded = loadCatalog(includeBundled);
            synchronized (catalogLock)
            {
                // A load that overlapped invalidateAllCatalogs is treated as stale and is not
                // stored.
                if (loadEpoch == catalogEpoch)
                    cacheCatalog(includeBundled, loaded);
                catalogLoading = false;
                // Wakes threads waiting in catalog so they recheck the cache.
                catalogLock.notifyAll();
            }
            return loaded;
        }
        catch (RuntimeException e)
        {
            // Clears the flag on failure so waiters are not stuck; they recheck and start their
            // own load, and the exception still reaches this caller.
            synchronized (catalogLock)
            {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw e;
        }
    }

    /**
     * Follows the same load and caching rules as catalog, except that it returns empty instead of
     * waiting when a load is already running.
     */
    public Optional<Catalog> catalogIfReady()
    {
        boolean includeBundled = RCConfig.legacyWorldgenIncludeBundledStructures();
        long loadEpoch;
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog != null)
            return Optional.of(catalog);

        synchronized (catalogLock)
        {
            if (catalogLoading)
                return Optional.empty();
            catalogLoading = true;
            loadEpoch = catalogEpoch;
        }

        try
        {
            Catalog loaded = loadCatalog(includeBundled);
            synchronized (catalogLock)
            {
                if (loadEpoch == catalogEpoch)
                    cacheCatalog(includeBundled, loaded);
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return Optional.of(loaded);
        }
        catch (RuntimeException e)
        {
            synchronized (catalogLock)
            {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw e;
        }
    }

    public boolean catalogWarming()
    {
        // Read without the lock, so the value may change right after it is returned.
        return catalogLoading;
    }

    int biomePrepCacheSizeForTests()
    {
        return biomePrepCache.size();
    }

    /**
     * Installs the given prep under the same epoch and key rules that biomePrep uses; an existing
     * entry for the key wins over the supplied prep.
     */
    BiomeDecorationPrep cachedBiomePrepForTests(Catalog catalog, String biomeId, BiomeDecorationPrep prep)
    {
        long epoch = catalogEpoch;
        clearBiomePrepCacheIfEpochChanged(epoch);
        return biomePrepCache.computeIfAbsent(new BiomePrepKey(catalog, epoch, biomeId), ignored -> prep);
    }

    List<SelectedDecorationAttempt> selectFromPrepForTests(BiomeDecorationPrep prep,
                                                           LegacyDecorationGenerationInfo.DecorationType type,
                                                           long seed,
                                                           int vanillaAttempts,
                                                           double baseWeight,
                                                           boolean acceptAttempts)
    {
        List<SelectedDecorationAttempt> selected = new ArrayList<>();
        selectType(prep, type, RandomSource.create(seed), vanillaAttempts, baseWeight, acceptAttempts, selected);
        return selected;
    }

    /**
     * Invalidates the library indexes before bumping the epoch, so a reload triggered by the new
     * epoch reads fresh indexes.
     */
    public static void invalidateAllCatalogs()
    {
        LegacyStructureLibrary.invalidateAllIndexes();
        catalogEpoch++;
    }

    // Each pick succeeds with probability totalWeight / (totalWeight + 1)
    public static int legacyAmount(RandomSource random, double totalWeight, int picks)
    {
        int amount = 0;
        for (int i = 0; i < picks; i++)
        {
            // With totalWeight 3 the product ranges over [0, 4) and exceeds 1 three quarters of
            // the time; with totalWeight 0 it stays below 1, so no pick succeeds.
            if (random.nextDouble() * (totalWeight + 1D) > 1D)
                amount++;
        }
        return amount;
    }

    /**
     * Rolls how many of the vanilla attempts are replaced and builds that many attempts, each with
     * up to STRUCTURE_TRIES candidates carrying their own seed and transform. Only the first
     * acceptedAmount attempts are kept, but every attempt draws from the random source, so
     * acceptAttempts never changes the draws seen afterwards.
     */
    private void selectType(BiomeDecorationPrep prep,
                            LegacyDecorationGenerationInfo.DecorationType type,
                            RandomSource random,
                            int vanillaAttempts,
                            double baseWeight,
                            boolean acceptAttempts,
                            List<SelectedDecorationAttempt> selected)
    {
        // Returns before any draw, so a type with no attempts or a disabled base weight consumes
        // nothing from the stream.
        if (vanillaAttempts <= 0 || baseWeight <= 0D)
            return;

        List<WeightedEntry> entries = prep.weightedEntries(type);

        double totalWeight = prep.totalWeight(type);
        // The configured base weight scales the biome's summed weight. For example, totalWeight 2
        // and baseWeight 0.5 give 1, so each vanilla attempt is replaced with probability 1/2.
        int amount = legacyAmount(random, totalWeight * baseWeight, vanillaAttempts);
        int acceptedAmount = acceptAttempts ? acceptedDecorationAttempts(type, amount) : 0;
        for (int i = 0; i < amount; i++)
        {
            List<SelectedDecoration> candidates = new ArrayList<>(STRUCTURE_TRIES);
            for (int attempt = 0; attempt < STRUCTURE_TRIES; attempt++)
            {
                // A null result ends the tries for this attempt; an attempt with no candidates is
                // never added.
                WeightedEntry picked = selectWeighted(entries, totalWeight, random);
                if (picked == null)
                    break;

                // The transform and seed are drawn per candidate, so each candidate takes a
                // different number of draws depending on its traits.
                LegacyPlacementTransform transform = picked.entry().traits().randomTransform(random);
                candidates.add(new SelectedDecoration(picked.entry().structure(), picked.entry().generationInfo(), random.nextLong(), transform));
            }

            // Attempts past acceptedAmount are discarded here after their draws, which keeps the
            // random stream aligned.
            if (i < acceptedAmount && !candidates.isEmpty())
                selected.add(new SelectedDecorationAttempt(type, candidates));
        }
    }

    /**
     * An entry's weight is its generation weight times its overworld dimension weight times its
     * biome weight, for example 2 × 1 × 0.5 = 1. Entries whose product is zero or negative are
     * dropped, so totals and draws see only positive weights.
     */
    private static List<WeightedEntry> weightedEntries(Catalog catalog, LegacyDecorationGenerationInfo.DecorationType type, Holder<Biome> biome)
    {
        return catalog.entries().stream()
                .filter(entry -> entry.generationInfo().type() == type)
                .map(entry -> new WeightedEntry(entry, entry.generationInfo().generationWeight()
                    * entry.generationInfo().overworldDimensionWeight()
                    * entry.generationInfo().biomeWeight(biome)))
                .filter(entry -> entry.weight() > 0D)
                .toList();
    }

    /**
     * Reads the epoch once and clears stale preps before building the key, so a prep never
     * outlives the epoch it was built in.
     */
    private BiomeDecorationPrep biomePrep(Catalog catalog, Holder<Biome> biome)
    {
        long epoch = catalogEpoch;
        clearBiomePrepCacheIfEpochChanged(epoch);

        BiomePrepKey key = new BiomePrepKey(catalog, epoch, biomeId(biome));
        return biomePrepCache.computeIfAbsent(key, ignored -> buildBiomePrep(catalog, biome));
    }

    /**
     * Checks without the lock first; the second check under the lock lets only one thread clear
     * the cache and record the new epoch.
     */
    private void clearBiomePrepCacheIfEpochChanged(long epoch)
    {
        if (biomePrepCacheEpoch == epoch)
            return;

        synchronized (biomePrepCache)
        {
            if (biomePrepCacheEpoch != epoch)
            {
                biomePrepCache.clear();
                biomePrepCacheEpoch = epoch;
            }
        }
    }

    /**
     * Stores only the parts that depend on the biome and not on the chunk. Desert well and fossil
     * counts are rolled per chunk in BiomeDecorationPrep.attempts instead.
     */
    private static BiomeDecorationPrep buildBiomePrep(Catalog catalog, Holder<Biome> biome)
    {
        EnumMap<LegacyDecorationGenerationInfo.DecorationType, List<WeightedEntry>> entriesByType = new EnumMap<>(LegacyDecorationGenerationInfo.DecorationType.class);
        EnumMap<LegacyDecorationGenerationInfo.DecorationType, Double> totalWeightsByType = new EnumMap<>(LegacyDecorationGenerationInfo.DecorationType.class);
        for (LegacyDecorationGenerationInfo.DecorationType type : LegacyDecorationGenerationInfo.DecorationType.values())
        {
            if (type.supported())
            {
                List<WeightedEntry> entries = weightedEntries(catalog, type, biome);
                entriesByType.put(type, entries);
                totalWeightsByType.put(type, entries.stream().mapToDouble(WeightedEntry::weight).sum());
            }
        }

        return new BiomeDecorationPrep(
            vanillaTreeAttempts(biome),
            vanillaBigMushroomAttempts(biome),
            vanillaCactusAttempts(biome),
            entriesByType,
            totalWeightsByType
        );
    }

    private Catalog cachedCatalog(boolean includeBundled)
    {
        // Reads the epoch once so the null check and the epoch comparison test the same value.
        long epoch = catalogEpoch;
        if (includeBundled)
            return cachedCatalogWithBundled != null && cachedCatalogWithBundledEpoch == epoch ? cachedCatalogWithBundled : null;
        return cachedCatalogWithoutBundled != null && cachedCatalogWithoutBundledEpoch == epoch ? cachedCatalogWithoutBundled : null;
    }

    /**
     * Runs under catalogLock. It clears the prep cache because existing preps are keyed to
     * catalogs from an older load.
     */
    private void cacheCatalog(boolean includeBundled, Catalog catalog)
    {
        biomePrepCache.clear();
        biomePrepCacheEpoch = catalogEpoch;
        if (includeBundled)
        {
            cachedCatalogWithBundled = catalog;
            cachedCatalogWithBundledEpoch = catalogEpoch;
        }
        else
        {
            cachedCatalogWithoutBundled = catalog;
            cachedCatalogWithoutBundledEpoch = catalogEpoch;
        }
    }

    /**
     * Skips ids that fail to resolve, have unmet dependencies or carry no decoration generation,
     * without counting them. Unsupported metadata is counted and its warnings logged, and I/O or
     * load errors are counted and logged. Entries are sorted case-insensitively by id, which fixes
     * the order the weighted draw walks through.
     */
    private Catalog loadCatalog(boolean includeBundled)
    {
        Map<String, Entry> entries = new LinkedHashMap<>();
        int unsupported = 0;
        int failed = 0;

        for (String id : library.availableWorldgenIds(includeBundled))
        {
            LegacyConversionReport report = new LegacyConversionReport();
            try
            {
                LegacyStructure structure = library.loadWorldgenDefault(id, report, includeBundled).orElse(null);
                if (structure == null)
                    continue;

                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches())
                {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC decoration structure '{}' because dependency expression is not satisfied: {}", structure.id(), dependency.summary());
                    continue;
                }

                LegacyDecorationGenerationInfo generationInfo = LegacyDecorationGenerationInfo.parse(structure);
                if (!generationInfo.decorationGenerationPresent())
                    continue;

                if (!generationInfo.supported())
                {
                    unsupported++;
                    generationInfo.warnings().forEach(warning -> RecurrentComplex.LOGGER.warn("Legacy RC decoration structure '{}' metadata: {}", structure.id(), warning));
                    continue;
                }

                // When two structures normalize to the same id, the first one listed by the
                // library is kept.
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo, LegacyStructureTraits.parse(structure)));
            }
            catch (IOException | LegacyStructureLoadException e)
            {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC decoration structure '{}'", id, e);
            }
        }

        // Uses a stable sort, so ids equal apart from case keep their insertion order.
        List<Entry> sortedEntries = entries.values().stream()
            .sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
            .toList();
        return new Catalog(sortedEntries, unsupported, failed);
    }

    /**
     * Walks cumulative weights from a uniform cursor. With weights 1 and 3 (total 4), a cursor of
     * 0.5 hits the first entry; a cursor of 2.0 leaves 1 after the first and reaches -2 at the
     * second, which is returned.
     */
    private static WeightedEntry selectWeighted(List<WeightedEntry> entries, double totalWeight, RandomSource random)
    {
        if (entries.isEmpty() || totalWeight <= 0D)
            return null;

        double cursor = random.nextDouble() * totalWeight;
        for (WeightedEntry entry : entries)
        {
            cursor -= entry.weight();
            if (cursor <= 0D)
                return entry;
        }
        // Guards against floating point rounding leaving the cursor slightly above zero
        return entries.get(entries.size() - 1);
    }

    /**
     * Unlike BiomeDecorationPrep.attempts, this recomputes the tree, mushroom and cactus counts
     * instead of reading cached ones.
     */
    static VanillaDecorationAttempts vanillaAttempts(Holder<Biome> biome, RandomSource random)
    {
        return new VanillaDecorationAttempts(
            vanillaTreeAttempts(biome),
            vanillaBigMushroomAttempts(biome),
            vanillaCactusAttempts(biome),
            vanillaDesertWellAttempts(biome, random),
            vanillaFossilAttempts(biome, random)
        );
    }

    /**
     * Applies a floor for known biome kinds and takes the maximum with the feature-based estimate.
     * Checks run in order, so a biome tagged both jungle and forest gets the jungle floor of 10. A
     * forest whose path contains "flower" gets a floor of 2, other forests 5.
     */
    private static int vanillaTreeAttempts(Holder<Biome> biome)
    {
        Optional<String> path = biomePath(biome);
        int featureEstimate = treeFeatureEstimate(biome);

        if (biome.is(BiomeTags.IS_JUNGLE))
            return Math.max(10, featureEstimate);
        if (path.map(value -> value.contains("dark_forest")).orElse(false))
            return Math.max(10, featureEstimate);
        if (biome.is(BiomeTags.IS_TAIGA))
            return Math.max(10, featureEstimate);
        if (biome.is(BiomeTags.IS_FOREST))
            return Math.max((path.map(value -> value.contains("flower")).orElse(false)) ? 2 : 5, featureEstimate);
        if (biome.is(BiomeTags.IS_SAVANNA))
            return Math.max(1, featureEstimate);
        if (path.map(value -> value.contains("meadow") || value.contains("swamp")).orElse(false))
            return Math.max(1, featureEstimate);

        return featureEstimate;
    }

    private static int vanillaBigMushroomAttempts(Holder<Biome> biome)
    {
        // One attempt for any biome whose path contains "mushroom", otherwise none.
        if (isLegacyBigMushroomBiome(biomePath(biome)))
            return 1;
        return 0;
    }

    static boolean isLegacyBigMushroomBiome(Optional<String> biomePath)
    {
        return biomePath.map(value -> value.contains("mushroom")).orElse(false);
    }

    private static int vanillaCactusAttempts(Holder<Biome> biome)
    {
        Optional<String> path = biomePath(biome);
        // Desert paths take 10 attempts before the badlands and cactus-feature checks, which only
        // yield 1.
        if (path.map(value -> value.contains("desert")).orElse(false))
            return 10;

        if (biome.is(BiomeTags.IS_BADLANDS) || featureCount(biome, "cactus") > 0)
            return 1;

        return 0;
    }

    private static int vanillaDesertWellAttempts(Holder<Biome> biome, RandomSource random)
    {
        Optional<String> path = biomePath(biome);
        // The path is checked first, so the random draw happens only in desert biomes, with a 1 in
        // 100 chance.
        return path.map(value -> value.contains("desert")).orElse(false) && random.nextInt(100) == 0 ? 1 : 0;
    }

    private static int vanillaFossilAttempts(Holder<Biome> biome, RandomSource random)
    {
        Optional<String> path = biomePath(biome);
        // Draws only for eligible biomes, so other biomes consume no random value here; eligible
        // ones succeed 1 time in 64.
        boolean eligible = path.map(value -> value.contains("desert") || value.contains("swamp")).orElse(false)
            || biome.is(BiomeTags.IS_BADLANDS);
        return eligible && random.nextInt(64) == 0 ? 1 : 0;
    }

    /**
     * Buckets the matching feature count: 8 or more gives 10, 4 to 7 gives 5, 2 or 3 gives 2, and
     * 0 or 1 are returned as is.
     */
    private static int treeFeatureEstimate(Holder<Biome> biome)
    {
        int count = featureCount(
            biome,
            "tree", "trees", "birch", "oak", "spruce", "pine", "jungle", "acacia", "dark_oak", "cherry", "azalea", "mangrove"
        );
        if (count >= 8)
            return 10;
        if (count >= 4)
            return 5;
        if (count >= 2)
            return 2;
        return count;
    }

    /**
     * Counts each feature at most once even when several terms match its path, but a feature
     * listed in several generation steps is counted once per step.
     */
    private static int featureCount(Holder<Biome> biome, String... terms)
    {
        int count = 0;
        for (HolderSet<PlacedFeature> step : biome.value().getGenerationSettings().features())
        {
            for (Holder<PlacedFeature> feature : step)
            {
                String id = feature.unwrapKey().map(ResourceKey::identifier).map(location -> location.getPath().toLowerCase(Locale.ROOT)).orElse("");
                for (String term : terms)
                {
                    if (id.contains(term))
                    {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Deduplicates and sorts the matching feature paths and keeps at most 12, so the probe output
     * stays short and repeatable.
     */
    private static List<String> featureHints(Holder<Biome> biome)
    {
        List<String> hints = new ArrayList<>();
        for (HolderSet<PlacedFeature> step : biome.value().getGenerationSettings().features())
        {
            for (Holder<PlacedFeature> feature : step)
            {
                String id = feature.unwrapKey().map(ResourceKey::identifier)
                    .map(location -> location.getPath().toLowerCase(Locale.ROOT))
                    .orElse("");
                if (id.contains("tree")
                    || id.contains("mushroom")
                    || id.contains("cactus")
                    || id.contains("fossil")
                    || id.contains("desert_well"))
                {
                    hints.add(id);
                }
            }
        }
        return hints.stream().distinct().sorted().limit(12).toList();
    }

    /**
     * Expected replacements with no per-chunk cap: attempts × w/(w+1). For example, w = 1 and 4
     * attempts give 2.
     */
    static double expectedReplacementAmount(double totalWeight, double baseWeight, int vanillaAttempts)
    {
        double weighted = totalWeight * baseWeight;
        if (weighted <= 0D || vanillaAttempts <= 0)
            return 0D;

        return vanillaAttempts * (weighted / (weighted + 1D));
    }

    static int acceptedDecorationAttempts(LegacyDecorationGenerationInfo.DecorationType type, int amount)
    {
        // Negative amounts count as zero accepted attempts.
        int safeAmount = Math.max(0, amount);
        if (type == LegacyDecorationGenerationInfo.DecorationType.TREE)
            return Math.min(safeAmount, MAX_TREE_DECORATION_ATTEMPTS_PER_CHUNK);
        return safeAmount;
    }

    static boolean treeChunkAccepted(long worldSeed, int chunkX, int chunkZ, double chance)
    {
        // The chance is clamped to [0, 1]; the two ends return without seeding. In between, the
        // result is fixed per world seed and chunk, so a chance of 0.25 accepts roughly a quarter
        // of chunks.
        double safeChance = Math.max(0D, Math.min(1D, chance));
        if (safeChance <= 0D)
            return false;
        if (safeChance >= 1D)
            return true;

        long seed = LegacyNaturalGenerationSelector.chunkSeed(worldSeed ^ SEED_TREE_CHUNK_CHANCE, chunkX, chunkZ);
        RandomSource random = RandomSource.create(seed);
        return random.nextDouble() < safeChance;
    }

    static double expectedAcceptedReplacementAmount(LegacyDecorationGenerationInfo.DecorationType type, double totalWeight, double baseWeight, int vanillaAttempts)
    {
        return expectedAcceptedReplacementAmount(type, totalWeight, baseWeight, vanillaAttempts, 1);
    }

    static double expectedAcceptedReplacementAmount(LegacyDecorationGenerationInfo.DecorationType type, double totalWeight, double baseWeight, int vanillaAttempts, double treeChunkChance)
    {
        double weighted = totalWeight * baseWeight;
        if (weighted <= 0D || vanillaAttempts <= 0)
            return 0D;

        double successChance = weighted / (weighted + 1D);
        // At most one tree attempt is kept, so the expectation is the chunk chance times the
        // probability that at least one attempt succeeds. With successChance 0.5, 2 attempts and
        // chance 1, that is 1 − 0.25 = 0.75.
        if (type == LegacyDecorationGenerationInfo.DecorationType.TREE)
            return Math.max(0D, Math.min(1D, treeChunkChance)) * (1D - Math.pow(1D - successChance, vanillaAttempts));

        return vanillaAttempts * successChance;
    }

    /**
     * Keeps the six heaviest entries, breaking ties case-insensitively by structure id.
     */
    private static List<EntryWeight> topEntries(List<WeightedEntry> entries)
    {
        return entries.stream()
            .sorted(Comparator.comparingDouble(WeightedEntry::weight).reversed()
                .thenComparing(entry -> entry.entry().structure().id(), String.CASE_INSENSITIVE_ORDER))
            .limit(6)
            .map(entry -> new EntryWeight(entry.entry().structure().id(), entry.weight()))
            .toList();
    }

    public static double baseWeight(LegacyDecorationGenerationInfo.DecorationType type)
    {
        return switch (type)
        {
            case TREE -> RCConfig.legacyDecorationTreeBaseWeight();
            case BIG_MUSHROOM -> RCConfig.legacyDecorationBigMushroomBaseWeight();
            case CACTUS -> RCConfig.legacyDecorationCactusBaseWeight();
            case DESERT_WELL -> RCConfig.legacyDecorationDesertWellBaseWeight();
            case FOSSIL -> RCConfig.legacyDecorationFossilBaseWeight();
            case UNSUPPORTED -> 0D;
        };
    }

    private static String normalizeId(String id)
    {
        // Trims the id, turns backslashes into slashes and lowercases it, so "Foo\Bar " and
        // "foo/bar" become the same key.
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static Optional<String> biomePath(Holder<Biome> biome)
    {
        return biome.unwrapKey().map(ResourceKey::identifier).map(location -> location.getPath().toLowerCase(Locale.ROOT));
    }

    private static BlockPos decorationBiomeSamplePos(WorldGenLevel level, int chunkX, int chunkZ)
    {
        // The centre block of the chunk column, for example chunk 2 gives x = 40.
        int x = chunkX * 16 + 8;
        int z = chunkZ * 16 + 8;
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        return decorationBiomeSamplePos(chunkX, chunkZ, surfaceY, level.getMinY(), level.getMinY() + level.getHeight());
    }

    /**
     * Clamps y into [minBuildHeight, maxBuildHeight − 1]. For example, a min of −64 with a max of
     * 320 allows −64 through 319, so a surface reading of 400 becomes 319.
     */
    static BlockPos decorationBiomeSamplePos(int chunkX, int chunkZ, int surfaceY, int minBuildHeight, int maxBuildHeight)
    {
        int maxY = Math.max(minBuildHeight, maxBuildHeight - 1);
        int y = Math.max(minBuildHeight, Math.min(maxY, surfaceY));
        return new BlockPos(chunkX * 16 + 8, y, chunkZ * 16 + 8);
    }

    private static String biomeId(Holder<Biome> biome)
    {
        // Uses the full namespaced id, unlike biomePath, so biomes sharing a path under different
        // namespaces get separate prep cache keys.
        return biome.unwrapKey().map(ResourceKey::identifier)
            .map(location -> location.toString().toLowerCase(Locale.ROOT))
            .orElse("unknown");
    }

    /**
     * unsupported and failed count the structures that loadCatalog skipped for those reasons;
     * List.copyOf makes the entry list unmodifiable.
     */
    public record Catalog(List<Entry> entries, int unsupported, int failed)
    {
        public Catalog
        {
            entries = List.copyOf(entries);
        }
    }

    public record Entry(LegacyStructure structure, LegacyDecorationGenerationInfo generationInfo, LegacyStructureTraits traits)
    {
    }

    public record SelectedDecoration(LegacyStructure structure, LegacyDecorationGenerationInfo generationInfo, long seed, LegacyPlacementTransform transform)
    {
    }

    public record SelectedDecorationAttempt(LegacyDecorationGenerationInfo.DecorationType type, List<SelectedDecoration> candidates)
    {
        public SelectedDecorationAttempt
        {
            candidates = List.copyOf(candidates);
        }
    }

    public record Probe(String biome, List<String> featureHints, List<TypeProbe> types)
    {
        public Probe
        {
            featureHints = List.copyOf(featureHints);
            types = List.copyOf(types);
        }
    }

    public record TypeProbe(LegacyDecorationGenerationInfo.DecorationType type,
                            int vanillaAttempts,
                            double baseWeight,
                            double chunkChance,
                            int eligibleEntries,
                            double totalWeight,
                            double expectedReplacementAmount,
                            List<EntryWeight> topEntries)
    {
        public TypeProbe
        {
            topEntries = List.copyOf(topEntries);
        }
    }

    public record EntryWeight(String structureId, double weight)
    {
    }

    /**
     * Per-type attempt counts for one chunk; UNSUPPORTED always maps to zero.
     */
    record VanillaDecorationAttempts(int tree, int bigMushroom, int cactus, int desertWell, int fossil)
    {
        int attempts(LegacyDecorationGenerationInfo.DecorationType type)
        {
            return switch (type)
            {
                case TREE -> tree;
                case BIG_MUSHROOM -> bigMushroom;
                case CACTUS -> cactus;
                case DESERT_WELL -> desertWell;
                case FOSSIL -> fossil;
                case UNSUPPORTED -> 0;
            };
        }
    }

    record WeightedEntry(Entry entry, double weight)
    {
    }

    /**
     * Holds each supported type's filtered entries and their summed weight, together with the
     * chunk-independent attempt counts, so repeated chunks in a biome skip re-filtering the
     * catalog.
     */
    record BiomeDecorationPrep(int treeAttempts,
                               int bigMushroomAttempts,
                               int cactusAttempts,
                               Map<LegacyDecorationGenerationInfo.DecorationType, List<WeightedEntry>> entriesByType,
                               Map<LegacyDecorationGenerationInfo.DecorationType, Double> totalWeightsByType)
    {
        BiomeDecorationPrep
        {
            entriesByType = Map.copyOf(entriesByType);
            totalWeightsByType = Map.copyOf(totalWeightsByType);
        }

        private VanillaDecorationAttempts attempts(Holder<Biome> biome, RandomSource random)
        {
            return new VanillaDecorationAttempts(
                treeAttempts,
                bigMushroomAttempts,
                cactusAttempts,
                vanillaDesertWellAttempts(biome, random),
                vanillaFossilAttempts(biome, random)
            );
        }

        private List<WeightedEntry> weightedEntries(LegacyDecorationGenerationInfo.DecorationType type)
        {
            return entriesByType.getOrDefault(type, List.of());
        }

        private double totalWeight(LegacyDecorationGenerationInfo.DecorationType type)
        {
            return totalWeightsByType.getOrDefault(type, 0D);
        }
    }

    /**
     * Compares the catalog by reference rather than by value, so a reloaded catalog with equal
     * contents still gets fresh preps.
     */
    private static final class BiomePrepKey
    {
        private final Catalog catalog;
        private final long epoch;
        private final String biomeId;

        private BiomePrepKey(Catalog catalog, long epoch, String biomeId)
        {
            this.catalog = catalog;
            this.epoch = epoch;
            this.biomeId = biomeId;
        }

        @Override
        public boolean equals(Object object)
        {
            if (this == object)
                return true;
            if (object instanceof BiomePrepKey other)
                return catalog == other.catalog
                    && epoch == other.epoch
                    && biomeId.equals(other.biomeId);
            return false;
        }

        @Override
        public int hashCode()
        {
            // The identity hash matches the reference comparison in equals, keeping equal keys in
            // the same bucket.
            int result = System.identityHashCode(catalog);
            result = 31 * result + Long.hashCode(epoch);
            result = 31 * result + biomeId.hashCode();
            return result;
        }
    }
}
