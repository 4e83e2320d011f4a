/*
 * Keeps in-memory counters of natural-generation outcomes, keyed both by structure id and by
 * category, for a later snapshot. Each record call normalizes its keys, then increments the
 * matching counter in both maps under one lock, and trims each map back to 64 keys by dropping the
 * lowest totals. recordAccepted and recordPlaced take no category, so they resolve it through a
 * catalog lookup whose result is cached. snapshot copies the counts into immutable records sorted
 * by total, highest first, then by key ignoring case.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RCNaturalStructureStats
{
    /**
     * Caps both counter maps and is also the size beyond which the category cache is cleared.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * The single lock guards all three maps; every read and write of them happens inside it.
     */
    private static final Object LOCK = new Object();
    private static final LegacyNaturalStructureSelector SELECTOR = new LegacyNaturalStructureSelector(new LegacyStructureLibrary(new ZipLegacyStructureLoader()));
    private static final Map<String, MutableCounters> BY_STRUCTURE = new LinkedHashMap<>();
    private static final Map<String, MutableCounters> BY_CATEGORY = new LinkedHashMap<>();
    /**
     * Normalized structure id to normalized category; a failed or missing lookup is cached as
     * "unknown".
     */
    private static final Map<String, String> CATEGORY_CACHE = new LinkedHashMap<>();

    private RCNaturalStructureStats()
    {
    }

    public static void recordAggregateSelected(String structureId, String category)
    {
        record(structureId, category, CounterKind.AGGREGATE_SELECTED);
    }

    public static void recordTerrainRejected(String structureId, String category)
    {
        record(structureId, category, CounterKind.TERRAIN_REJECTED);
    }

    /**
     * The category lookup runs before the counters are touched and may read the catalog outside
     * the lock.
     */
    public static void recordAccepted(String structureId)
    {
        record(structureId, categoryFor(structureId), CounterKind.ACCEPTED);
    }

    public static void recordPlaced(String structureId)
    {
        record(structureId, categoryFor(structureId), CounterKind.PLACED);
    }

    public static void recordSpacingSkipped(String structureId, String category)
    {
        record(structureId, category, CounterKind.SPACING_SKIPPED);
    }

    public static Snapshot snapshot()
    {
        synchronized (LOCK)
        {
            return new Snapshot(entries(BY_STRUCTURE), entries(BY_CATEGORY));
        }
    }

    static void clearForTests()
    {
        synchronized (LOCK)
        {
            BY_STRUCTURE.clear();
            BY_CATEGORY.clear();
            CATEGORY_CACHE.clear();
        }
    }

    /**
     * A blank id is counted under "<unknown>" and a blank category under "unknown". Trimming runs
     * after the increment, so a new key with a total of 1 can be evicted at once when every other
     * key has a higher total.
     */
    private static void record(String structureId, String category, CounterKind kind)
    {
        String normalizedStructure = normalizeStructureKey(structureId);
        if (normalizedStructure.isBlank())
            normalizedStructure = "<unknown>";
        String normalizedCategory = normalizeCategory(category);

        synchronized (LOCK)
        {
            kind.increment(BY_STRUCTURE.computeIfAbsent(normalizedStructure, ignored -> new MutableCounters()));
            kind.increment(BY_CATEGORY.computeIfAbsent(normalizedCategory, ignored -> new MutableCounters()));
            trim(BY_STRUCTURE);
            trim(BY_CATEGORY);
        }
    }

    /**
     * Each counter is copied by snapshot(); ties in total are ordered by key without regard to
     * case.
     */
    private static List<Entry> entries(Map<String, MutableCounters> source)
    {
        return source.entrySet().stream()
                .map(entry -> new Entry(entry.getKey(), entry.getValue().snapshot()))
                .sorted(Comparator.comparingLong((Entry entry) -> entry.counters().total()).reversed()
                        .thenComparing(Entry::key, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    // Evicts the entries with the lowest total count until the map fits
    private static void trim(Map<String, MutableCounters> map)
    {
        // Removes one lowest-total key per pass; with one new key per record call, at most one
        // pass is needed.
        while (map.size() > MAX_ENTRIES)
        {
            String remove = map.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().snapshot().total()))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (remove == null)
                return;
            map.remove(remove);
        }
    }

    /**
     * The cache is checked under the lock, but the catalog is searched outside it, so two threads
     * can both compute and store the same entry. A RuntimeException from the lookup yields
     * "unknown", which is cached like any other result.
     */
    private static String categoryFor(String structureId)
    {
        String normalized = normalizeStructureKey(structureId);
        if (normalized.isBlank())
            return "unknown";
        synchronized (LOCK)
        {
            String cached = CATEGORY_CACHE.get(normalized);
            if (cached != null)
                return cached;
        }

        String category = "unknown";
        try
        {
            category = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures()).entries().stream()
                    .filter(entry -> normalizeStructureKey(entry.structure().id()).equals(normalized))
                    .map(entry -> normalizeCategory(entry.generationInfo().generationCategory()))
                    .findFirst()
                    .orElse("unknown");
        }
        catch (RuntimeException ignored)
        {
            category = "unknown";
        }
        synchronized (LOCK)
        {
            // The whole cache is cleared only once it already holds more than 64 keys, so it can
            // reach 65 before a clear.
            if (CATEGORY_CACHE.size() > MAX_ENTRIES)
                CATEGORY_CACHE.clear();
            CATEGORY_CACHE.put(normalized, category);
        }
        return category;
    }

    /**
     * Same normalization as the rates report, so ids recorded here line up with ids there.
     */
    private static String normalizeStructureKey(String id)
    {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".rcst"))
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        return normalized;
    }

    /**
     * Never returns blank, so every record lands under some category key.
     */
    private static String normalizeCategory(String category)
    {
        String normalized = LegacyWorldgenSpacing.normalizeCategory(category);
        return normalized.isBlank() ? "unknown" : normalized;
    }

    public record Snapshot(List<Entry> structures, List<Entry> categories)
    {
        /**
         * Copies both lists, so a snapshot does not change as counting goes on.
         */
        public Snapshot
        {
            structures = List.copyOf(structures);
            categories = List.copyOf(categories);
        }

        public boolean empty()
        {
            return structures.isEmpty() && categories.isEmpty();
        }
    }

    public record Entry(String key, Counters counters)
    {
    }

    public record Counters(long aggregateSelected,
                           long terrainRejected,
                           long accepted,
                           long placed,
                           long spacingSkipped)
    {
        /**
         * Sum of all five counts; sorting and eviction both rank keys by it.
         */
        public long total()
        {
            return aggregateSelected + terrainRejected + accepted + placed + spacingSkipped;
        }
    }

    /**
     * Each constant increments exactly one field, so record can choose the counter without a
     * switch.
     */
    private enum CounterKind
    {
        AGGREGATE_SELECTED
        {
            @Override
            void increment(MutableCounters counters)
            {
                counters.aggregateSelected++;
            }
        },
        TERRAIN_REJECTED
        {
            @Override
            void increment(MutableCounters counters)
            {
                counters.terrainRejected++;
            }
        },
        ACCEPTED
        {
            @Override
            void increment(MutableCounters counters)
            {
                counters.accepted++;
            }
        },
        PLACED
        {
            @Override
            void increment(MutableCounters counters)
            {
                counters.placed++;
            }
        },
        SPACING_SKIPPED
        {
            @Override
            void increment(MutableCounters counters)
            {
                counters.spacingSkipped++;
            }
        };

        abstract void increment(MutableCounters counters);
    }

    /**
     * Fields are read and written only while LOCK is held, through CounterKind and snapshot.
     */
    private static final class MutableCounters
    {
        private long aggregateSelected;
        private long terrainRejected;
        private long accepted;
        private long placed;
        private long spacingSkipped;

        private Counters snapshot()
        {
            return new Counters(aggregateSelected, terrainRejected, accepted, placed, spacingSkipped);
        }
    }
}
