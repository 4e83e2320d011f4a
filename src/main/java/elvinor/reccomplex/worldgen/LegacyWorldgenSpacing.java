/*
 * Enforces a minimum chunk distance between accepted worldgen placements of the same category
 * within a dimension. shouldSkip checks a candidate origin against a static per-dimension cache.
 * recordAccepted appends the accepted placement both to that cache and to a pending list.
 * onServerTick merges each dimension's saved records into the cache once, then on every tick moves
 * pending records into the level's saved data. The three static collections are read and changed
 * only while holding LOCK; the saved data itself is written outside it.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacySavedDataCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class LegacyWorldgenSpacing
{
    private static final Object LOCK = new Object();
    /**
     * The same cap applies to the cache, the pending lists and the saved list; append drops the
     * oldest records beyond it.
     */
    private static final int MAX_RECORDS_PER_DIMENSION = 4096;
    /**
     * The records shouldSkip reads, keyed by dimension id. After the first tick that sees a
     * dimension, it holds this session's records plus the saved ones.
     */
    private static final Map<String, List<Record>> CACHE = new HashMap<>();
    /**
     * Records accepted since the last flush, waiting for onServerTick to copy them into saved
     * data.
     */
    private static final Map<String, List<Record>> PENDING_PERSIST = new LinkedHashMap<>();
    /**
     * Dimensions whose saved records are already merged into CACHE, so that the merge runs only
     * once.
     */
    private static final Set<String> LOADED_DIMENSIONS = new HashSet<>();

    private LegacyWorldgenSpacing()
    {
    }

    static boolean shouldSkip(ResourceKey<Level> dimension, String category, BlockPos origin)
    {
        // When spacing is disabled or an input is missing, a placement is never blocked.
        if (!RCConfig.legacyWorldgenSpacingEnabled() || dimension == null || origin == null)
        {
            return false;
        }

        String normalizedCategory = normalizeCategory(category);
        // Null or blank categories normalize to decoration, so this switch governs them too.
        if ("decoration".equals(normalizedCategory) && !RCConfig.legacyWorldgenSpacingIncludeDecoration())
        {
            return false;
        }

        // A zero or negative distance turns spacing off for this category.
        int minDistance = RCConfig.legacyWorldgenSpacingEffectiveDistanceChunks(normalizedCategory);
        if (minDistance <= 0)
        {
            return false;
        }

        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
        // plain division would give 0.
        int chunkX = Math.floorDiv(origin.getX(), 16);
        int chunkZ = Math.floorDiv(origin.getZ(), 16);
        synchronized (LOCK)
        {
            // Only CACHE is consulted, so a dimension's saved records count only after
            // onServerTick has merged them.
            return tooClose(CACHE.getOrDefault(dimensionId(dimension), List.of()), normalizedCategory, chunkX, chunkZ, minDistance, RCConfig.legacyWorldgenSpacingIncludeDecoration());
        }
    }

    static void recordAccepted(ResourceKey<Level> dimension, String structureId, String category, BlockPos origin)
    {
        if (!RCConfig.legacyWorldgenSpacingEnabled() || dimension == null || origin == null)
        {
            return;
        }

        String normalizedCategory = normalizeCategory(category);
        // Uses the same filters as shouldSkip, so categories that are never checked are also never
        // recorded.
        if ("decoration".equals(normalizedCategory) && !RCConfig.legacyWorldgenSpacingIncludeDecoration())
        {
            return;
        }

        Record record = new Record(
                structureId == null ? "" : structureId,
                normalizedCategory,
                Math.floorDiv(origin.getX(), 16),
                Math.floorDiv(origin.getZ(), 16)
        );
        String dimensionId = dimensionId(dimension);
        synchronized (LOCK)
        {
            // The same record goes to both lists, so it is checked from now on and persisted on
            // the next tick.
            append(CACHE.computeIfAbsent(dimensionId, ignored -> new ArrayList<>()), record, MAX_RECORDS_PER_DIMENSION);
            append(PENDING_PERSIST.computeIfAbsent(dimensionId, ignored -> new ArrayList<>()), record, MAX_RECORDS_PER_DIMENSION);
        }
    }

    static void onServerTick(MinecraftServer server)
    {
        if (server == null)
        {
            return;
        }

        for (ServerLevel level : server.getAllLevels())
        {
            String dimensionId = dimensionId(level.dimension());
            // Fetched outside LOCK. When it is null, the dimension is still marked loaded and
            // nothing is merged.
            LegacyWorldgenSpacingData existing = LegacyWorldgenSpacingData.getIfPresent(level);
            synchronized (LOCK)
            {
                if (!LOADED_DIMENSIONS.contains(dimensionId))
                {
                    if (existing != null)
                    {
                        List<Record> records = CACHE.computeIfAbsent(dimensionId, ignored -> new ArrayList<>());
                        // Saved records are appended after any recorded earlier this session, so
                        // when the cap trims the front, those earlier records go first.
                        existing.records().forEach(record -> append(records, record, MAX_RECORDS_PER_DIMENSION));
                    }
                    LOADED_DIMENSIONS.add(dimensionId);
                }
            }

            List<Record> pending;
            synchronized (LOCK)
            {
                // Removing the list under the lock hands it over whole; records added afterwards
                // start a new pending list for the next tick.
                pending = PENDING_PERSIST.remove(dimensionId);
            }
            if (pending != null && !pending.isEmpty())
            {
                // get creates the saved data if it is absent, and each add marks it dirty.
                LegacyWorldgenSpacingData store = LegacyWorldgenSpacingData.get(level);
                pending.forEach(record -> store.add(record, MAX_RECORDS_PER_DIMENSION));
            }
        }
    }

    static void clearForTests()
    {
        synchronized (LOCK)
        {
            CACHE.clear();
            PENDING_PERSIST.clear();
            LOADED_DIMENSIONS.clear();
        }
    }

    static boolean tooCloseForTests(List<Record> records, String category, int chunkX, int chunkZ, int minDistance)
    {
        // Always counts decoration records, whatever the configuration says.
        return tooClose(records, normalizeCategory(category), chunkX, chunkZ, minDistance, true);
    }

    static String normalizeCategory(String category)
    {
        // Example: " Village " becomes village, and null or whitespace becomes decoration.
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? "decoration" : normalized;
    }

    private static boolean tooClose(List<Record> records, String category, int chunkX, int chunkZ, int minDistance, boolean includeDecoration)
    {
        if (records == null || records.isEmpty() || minDistance <= 0)
        {
            return false;
        }
        if ("decoration".equals(category) && !includeDecoration)
        {
            return false;
        }
        // Compares the squared Euclidean chunk distance with a strict less-than, in long so large
        // coordinates cannot overflow. With minDistance 4, an offset of 3,2 gives 13 < 16 and is
        // too close, while 4,0 gives 16 and is allowed.
        long minDistanceSquared = (long) minDistance * minDistance;
        for (Record record : records)
        {
            // Only records of the same category constrain each other.
            if (!category.equals(record.category()))
            {
                continue;
            }
            long dx = (long) record.chunkX() - chunkX;
            long dz = (long) record.chunkZ() - chunkZ;
            if (dx * dx + dz * dz < minDistanceSquared)
            {
                return true;
            }
        }
        return false;
    }

    private static void append(List<Record> records, Record record, int cap)
    {
        if (record == null || records == null || cap <= 0)
        {
            return;
        }
        records.add(record);
        // Drops from the front, the oldest records, until the size is back at cap; a cap of zero
        // or less adds nothing.
        while (records.size() > cap)
        {
            records.remove(0);
        }
    }

    private static String dimensionId(ResourceKey<Level> dimension)
    {
        // The dimension's identifier string keys all three collections; null maps to an empty
        // string.
        return dimension == null ? "" : dimension.identifier().toString();
    }

    record Record(String structureId, String category, int chunkX, int chunkZ)
    {
        Record
        {
            structureId = structureId == null ? "" : structureId;
            // The category is normalized again so that loaded and newly built records match the
            // form tooClose compares against.
            category = normalizeCategory(category);
        }
    }

    /**
     * The per-level saved copy of the spacing records: read once into CACHE and appended to from
     * PENDING_PERSIST.
     */
    static final class LegacyWorldgenSpacingData extends SavedData
    {
        private static final String DATA_NAME = "reccomplex_worldgen_spacing";
        private static final int DATA_VERSION = 1;
        /**
         * save never reads its provider, so null is passed.
         */
        private static final SavedDataType<LegacyWorldgenSpacingData> TYPE = LegacySavedDataCompat.type(
                DATA_NAME,
                LegacyWorldgenSpacingData::new,
                LegacyWorldgenSpacingData::load,
                data -> data.save(new CompoundTag(), null)
        );

        private final List<Record> records = new ArrayList<>();

        static LegacyWorldgenSpacingData get(ServerLevel level)
        {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        static LegacyWorldgenSpacingData getIfPresent(ServerLevel level)
        {
            return level.getDataStorage().get(TYPE);
        }

        /**
         * Reads every entry and fills missing fields with defaults. No cap is applied here; it
         * applies when records are merged into CACHE and on later adds.
         */
        static LegacyWorldgenSpacingData load(CompoundTag tag)
        {
            LegacyWorldgenSpacingData data = new LegacyWorldgenSpacingData();
            ListTag entries = tag.getListOrEmpty("entries");
            for (int i = 0; i < entries.size(); i++)
            {
                CompoundTag entry = entries.getCompoundOrEmpty(i);
                String structureId = entry.getStringOr("structureId", "");
                String category = entry.getStringOr("category", "");
                int chunkX = entry.getIntOr("chunkX", 0);
                int chunkZ = entry.getIntOr("chunkZ", 0);
                data.records.add(new Record(structureId, category, chunkX, chunkZ));
            }
            return data;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider)
        {
            tag.putInt("version", DATA_VERSION);
            ListTag entries = new ListTag();
            for (Record record : records)
            {
                CompoundTag entry = new CompoundTag();
                entry.putString("structureId", record.structureId());
                entry.putString("category", record.category());
                entry.putInt("chunkX", record.chunkX());
                entry.putInt("chunkZ", record.chunkZ());
                entries.add(entry);
            }
            tag.put("entries", entries);
            return tag;
        }

        List<Record> records()
        {
            // Returns an immutable copy so the caller iterates a snapshot rather than this list.
            return List.copyOf(records);
        }

        /**
         * Appends under the same cap as the cache and marks the data dirty so that storage writes
         * it.
         */
        void add(Record record, int cap)
        {
            append(records, record, cap);
            setDirty();
        }
    }
}
