/*
 * Builds and caches a catalog of loaded structures that carry usable sapling generation data, and
 * matches their sapling patterns against the blocks around a sapling. candidates tries every entry
 * under each rotation and mirror its traits allow, anchors each pattern slot on the sapling in
 * turn, and turns each match into a placement origin. The catalog is loaded lazily and kept
 * separately for the with-bundled and without-bundled settings. A static epoch shared by all
 * instances invalidates both caches at once.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Finds legacy RC sapling structures that match physical vanilla sapling patterns in the world.
 */
public final class LegacySaplingStructureSelector
{
    private final LegacyStructureLibrary library;
    /**
     * Each cached catalog is valid only while its stored epoch equals catalogEpoch; -1 never
     * matches, since the epoch starts at 0 and is only incremented.
     */
    private volatile Catalog cachedCatalogWithBundled;
    private volatile long cachedCatalogWithBundledEpoch = -1;
    private volatile Catalog cachedCatalogWithoutBundled;
    private volatile long cachedCatalogWithoutBundledEpoch = -1;
    private static volatile long catalogEpoch;

    public LegacySaplingStructureSelector(LegacyStructureLibrary library)
    {
        this.library = library;
    }

    /**
     * Returns matches in catalog order; each candidate's origin is where the structure gets
     * placed, not where its pattern starts.
     */
    public List<Candidate> candidates(ServerLevel level, BlockPos saplingPos)
    {
        List<Candidate> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Entry entry : catalog().entries())
        {
            for (LegacyPlacementTransform transform : LegacyPlacementTransform.candidates(
                    entry.traits().rotatable(),
                    entry.traits().mirrorable()))
            {
                LegacySaplingGenerationInfo.Pattern pattern = entry.generationInfo().pattern().transformed(
                        transform,
                        entry.blockCollection().width(),
                        entry.blockCollection().length());
                for (LegacySaplingGenerationInfo.Slot slot : pattern.slots())
                {
                    // Treats the sapling as standing in this slot: with a slot at local (1,0,1)
                    // and the sapling at (10,64,10), the pattern is tested from (9,64,9).
                    BlockPos patternOrigin = saplingPos.subtract(slot.localPos());
                    if (!pattern.matches(level::getBlockState, patternOrigin))
                    {
                        continue;
                    }

                    BlockPos placementOrigin = patternOrigin.offset(entry.generationInfo().transformedSpawnShift(transform));
                    // The key joins the lowercased id, the transform name and the packed origin,
                    // so a repeated placement is listed once and the first one seen is kept.
                    String key = entry.structure().id().toLowerCase(Locale.ROOT)
                            + "|" + transform.serializedName()
                            + "|" + placementOrigin.asLong();
                    if (seen.add(key))
                    {
                        candidates.add(new Candidate(entry, transform, placementOrigin, pattern));
                    }
                }
            }
        }
        return candidates;
    }

    public Catalog catalog()
    {
        return catalog(RCConfig.legacyWorldgenIncludeBundledStructures());
    }

    Catalog catalog(boolean includeBundled)
    {
        // The epoch is read before loading, so a catalog built while an invalidation happens is
        // stored under the old epoch and is reloaded on the next call.
        long epoch = catalogEpoch;
        Catalog catalog = cachedCatalog(includeBundled);
        if (catalog == null)
        {
            catalog = loadCatalog(includeBundled);
            cacheCatalog(includeBundled, catalog, epoch);
        }
        return catalog;
    }

    public static void invalidateAllCatalogs()
    {
        // Bumping the epoch makes every selector's stored catalogs stale; each one reloads on its
        // next request.
        catalogEpoch += 1L;
    }

    private Catalog cachedCatalog(boolean includeBundled)
    {
        long epoch = catalogEpoch;
        if (includeBundled)
        {
            return cachedCatalogWithBundled != null && cachedCatalogWithBundledEpoch == epoch ? cachedCatalogWithBundled : null;
        }
        return cachedCatalogWithoutBundled != null && cachedCatalogWithoutBundledEpoch == epoch ? cachedCatalogWithoutBundled : null;
    }

    private void cacheCatalog(boolean includeBundled, Catalog catalog, long epoch)
    {
        if (includeBundled)
        {
            cachedCatalogWithBundled = catalog;
            cachedCatalogWithBundledEpoch = epoch;
        }
        else
        {
            cachedCatalogWithoutBundled = catalog;
            cachedCatalogWithoutBundledEpoch = epoch;
        }
    }

    /**
     * Ids are skipped silently when nothing loads or there is no sapling entry, and logged at
     * debug when dependencies fail. Otherwise they are counted as unsupported or failed. The first
     * entry per normalized id wins, and the result is sorted by id ignoring case.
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
                {
                    continue;
                }

                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches())
                {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC sapling structure '{}' because dependency expression is not satisfied: {}",
                            structure.id(),
                            dependency.summary());
                    continue;
                }

                LegacySaplingGenerationInfo generationInfo = LegacySaplingGenerationInfo.parse(structure);
                if (!generationInfo.saplingGenerationPresent())
                {
                    continue;
                }
                if (!generationInfo.supported())
                {
                    unsupported++;
                    generationInfo.warnings().forEach(warning -> RecurrentComplex.LOGGER.warn("Legacy RC sapling structure '{}' metadata: {}",
                            structure.id(),
                            warning));
                    continue;
                }

                // Block data is read only for entries that passed every check above.
                LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
                entries.putIfAbsent(normalizeId(structure.id()),
                        new Entry(structure, generationInfo, blockCollection, LegacyStructureTraits.parse(structure)));
            }
            catch (IOException | LegacyStructureLoadException e)
            {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC sapling structure '{}'", id, e);
            }
        }

        List<Entry> sortedEntries = entries.values().stream()
                .sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        return new Catalog(sortedEntries, unsupported, failed);
    }

    private static String normalizeId(String id)
    {
        // Example: ' Trees\Oak ' becomes 'trees/oak', so ids that differ only in case, backslashes
        // or outer spaces count as one.
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    public record Catalog(List<Entry> entries, int unsupported, int failed)
    {
        public Catalog
        {
            // Stores an unmodifiable copy, so later changes to the passed list do not reach the
            // cached catalog.
            entries = List.copyOf(entries);
        }
    }

    public record Entry(
            LegacyStructure structure,
            LegacySaplingGenerationInfo generationInfo,
            LegacyBlockCollection blockCollection,
            LegacyStructureTraits traits)
    {
    }

    public record Candidate(
            Entry entry,
            LegacyPlacementTransform transform,
            BlockPos origin,
            LegacySaplingGenerationInfo.Pattern pattern)
    {
        /**
         * Complexity is the number of pattern slots, so a 2×2 sapling pattern ranks as 4 and is
         * tried before single-slot patterns.
         */
        public int complexity()
        {
            return pattern.slots().size();
        }

        /**
         * Weight comes from the structure's sapling generation data; the generator drops
         * non-positive values before selecting.
         */
        public double weight()
        {
            return entry.generationInfo().generationWeight();
        }
    }
}
