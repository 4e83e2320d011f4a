/*
 * Keeps a per-level saved index of the boxes that placed structures occupy, so a block position
 * can be mapped back to the structures covering it. Callers record a placement with its origin,
 * transform and size, and the index builds an axis-aligned box, stores it in insertion order and
 * lists its id under every chunk the box touches. Lookups use that chunk map to find candidates
 * quickly, then test each box exactly. A configured cap evicts the earliest-inserted entries, and
 * a repeat of the same footprint replaces the stored entry in place of adding another. Only
 * entries are written to disk; the chunk map is rebuilt on load.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySavedDataCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RCStructureFootprintIndex extends SavedData {
    public static final String SOURCE_MANUAL = "manual";
    public static final String SOURCE_CONFIRMED_PREVIEW = "confirmed-preview";

    private static final String DATA_NAME = "reccomplex_structure_footprints";
    private static final int DATA_VERSION = 1;
    /**
     * Serializes through the package-private save overload, since the saved-data type only
     * supplies a tag.
     */
    private static final SavedDataType<RCStructureFootprintIndex> TYPE = LegacySavedDataCompat.type(DATA_NAME,
            RCStructureFootprintIndex::new,
            RCStructureFootprintIndex::load,
            data -> data.save(new CompoundTag()));

    /**
     * Insertion order doubles as eviction order: the first key is always the next one removed when
     * the cap is reached.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * Derived from entries and never saved; every change to entries must be mirrored here through
     * addToIndex or removeFromIndex.
     */
    private final transient Map<Long, LinkedHashSet<UUID>> entriesByChunk = new HashMap<>();
    /**
     * Monotonic counter used to break ties in entriesAt; load resets it to one past the largest
     * stored order.
     */
    private long nextOrder;

    public static RCStructureFootprintIndex get(ServerLevel level) {
        // Creates and registers an empty index when the level has none yet.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Looks up the index without creating one, so the result is null when nothing has been stored
     * for this level.
     */
    public static RCStructureFootprintIndex getIfPresent(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    public static Optional<Entry> record(ServerLevel level,
                                         String structureId,
                                         BlockPos origin,
                                         LegacyPlacementTransform transform,
                                         String sourceType,
                                         int width,
                                         int height,
                                         int length) {
        // Sapling and decoration sources can be switched off in config; every other source,
        // including a null one, is recorded.
        if (level == null || !shouldRecord(sourceType)) {
            return Optional.empty();
        }

        return get(level).record(
                structureId,
                origin,
                transform,
                sourceType,
                width,
                height,
                length,
                RCConfig.legacyWorldgenMaxStructureFootprintEntries());
    }

    public static RCStructureFootprintIndex load(CompoundTag tag) {
        RCStructureFootprintIndex index = new RCStructureFootprintIndex();
        ListTag list = tag.getListOrEmpty("entries");
        // Starting at -1 makes an empty or unreadable list give nextOrder 0.
        long maxOrder = -1L;
        for (int i = 0; i < list.size(); i++) {
            Optional<Entry> entry = Entry.load(list.getCompoundOrEmpty(i));
            if (entry.isPresent()) {
                // Unreadable entries are dropped silently, and a later entry with the same id
                // replaces an earlier one.
                index.entries.put(entry.get().id(), entry.get());
                maxOrder = Math.max(maxOrder, entry.get().recordedOrder());
            }
        }
        index.nextOrder = maxOrder + 1L;
        // Required because the chunk map is not part of the saved data.
        index.rebuildChunkIndex();
        return index;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("version", DATA_VERSION);
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            list.add(entry.save());
        }
        tag.put("entries", list);
        return tag;
    }

    /**
     * Used by the saved-data type, which has no registry provider to pass.
     */
    CompoundTag save(CompoundTag tag) {
        return save(tag, RegistryAccess.EMPTY);
    }

    public Optional<Entry> record(String structureId,
                                  BlockPos origin,
                                  LegacyPlacementTransform transform,
                                  String sourceType,
                                  int width,
                                  int height,
                                  int length,
                                  int cap) {
        // A non-positive cap disables recording entirely, and empty sizes are rejected before any
        // order number is used.
        if (cap <= 0 || structureId == null || structureId.isBlank() || origin == null || width <= 0 || height <= 0 || length <= 0) {
            return Optional.empty();
        }

        // The order counter advances for every accepted call, including ones that end up replacing
        // a duplicate.
        Entry candidate = Entry.create(
                UUID.randomUUID(),
                structureId,
                origin,
                transform == null ? LegacyPlacementTransform.NONE : transform,
                sourceType,
                Box.fromPlacement(origin, width, height, length, transform),
                nextOrder++);

        // Duplicates match on structure id, origin, transform and box; source type and order are
        // ignored, so one footprint recorded from two sources keeps a single entry.
        Entry duplicate = duplicate(candidate).orElse(null);
        if (duplicate != null) {
            // The replacement keeps the old id but takes the new order and source, and removing
            // then re-putting moves it to the end of insertion order, so it counts as newest for
            // eviction. The size is unchanged, so no eviction is needed.
            Entry updated = candidate.withId(duplicate.id());
            removeFromIndex(duplicate);
            entries.remove(duplicate.id());
            entries.put(updated.id(), updated);
            addToIndex(updated);
            setDirty();
            return Optional.of(updated);
        }

        // Evict the oldest entries until there is room for the new one.
        while (entries.size() >= cap && !entries.isEmpty()) {
            remove(entries.keySet().iterator().next());
        }

        entries.put(candidate.id(), candidate);
        addToIndex(candidate);
        setDirty();
        return Optional.of(candidate);
    }

    public List<Entry> entriesAt(BlockPos pos) {
        if (pos == null) {
            return List.of();
        }

        // Same block-to-chunk conversion as Box.chunkBounds; floorDiv keeps negatives right, e.g.
        // x = -1 falls in chunk -1 rather than 0.
        long chunk = ChunkPos.pack(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        LinkedHashSet<UUID> ids = entriesByChunk.get(chunk);
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }

        List<Entry> matches = new ArrayList<>();
        for (UUID id : ids) {
            Entry entry = entries.get(id);
            // The chunk map only narrows candidates; a box sharing the chunk may still not cover
            // this exact block, so contains is checked here.
            if (entry != null && entry.box().contains(pos)) {
                matches.add(entry);
            }
        }

        // Smallest box first, and among equal volumes the most recently recorded first. For
        // example, a 5x5x5 box (125) and a 10x10x10 box (1000) both containing pos come back with
        // the 125 one first.
        matches.sort(Comparator.comparingLong((Entry entry) -> entry.box().volume())
                .thenComparing(Comparator.comparingLong(Entry::recordedOrder).reversed()));
        return List.copyOf(matches);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Linear scan over all entries, so each record call costs time proportional to the index size.
     */
    private Optional<Entry> duplicate(Entry candidate) {
        return entries.values().stream()
                .filter(entry -> entry.sameFootprint(candidate))
                .findFirst();
    }

    private void remove(UUID id) {
        Entry removed = entries.remove(id);
        if (removed != null) {
            removeFromIndex(removed);
        }
    }

    private void rebuildChunkIndex() {
        entriesByChunk.clear();
        entries.values().forEach(this::addToIndex);
    }

    /**
     * Visits every chunk column in the box's chunk bounds inclusive; a box spanning x 0..31 and z
     * 0..15 is listed under two chunks.
     */
    private void addToIndex(Entry entry) {
        for (int chunkZ = entry.chunkBounds().minChunkZ(); chunkZ <= entry.chunkBounds().maxChunkZ(); chunkZ++) {
            for (int chunkX = entry.chunkBounds().minChunkX(); chunkX <= entry.chunkBounds().maxChunkX(); chunkX++) {
                entriesByChunk.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), ignored -> new LinkedHashSet<>())
                        .add(entry.id());
            }
        }
    }

    /**
     * Empty per-chunk sets are dropped so the map does not keep keys for chunks with no entries
     * left.
     */
    private void removeFromIndex(Entry entry) {
        for (int chunkZ = entry.chunkBounds().minChunkZ(); chunkZ <= entry.chunkBounds().maxChunkZ(); chunkZ++) {
            for (int chunkX = entry.chunkBounds().minChunkX(); chunkX <= entry.chunkBounds().maxChunkX(); chunkX++) {
                long chunk = ChunkPos.pack(chunkX, chunkZ);
                LinkedHashSet<UUID> ids = entriesByChunk.get(chunk);
                if (ids != null) {
                    ids.remove(entry.id());
                    if (ids.isEmpty()) {
                        entriesByChunk.remove(chunk);
                    }
                }
            }
        }
    }

    private static boolean shouldRecord(String sourceType) {
        String normalized = normalizeSource(sourceType);
        if ("sapling".equals(normalized)) {
            return RCConfig.legacySaplingRecordFootprints();
        }
        if ("decoration".equals(normalized)) {
            return RCConfig.legacyDecorationRecordFootprints();
        }
        return true;
    }

    private static String normalizeSource(String sourceType) {
        // Trimmed and lower-cased with the root locale, so " Sapling " matches "sapling" no matter
        // the default locale.
        return sourceType == null ? "" : sourceType.trim().toLowerCase(Locale.ROOT);
    }

    public record Entry(UUID id,
                        String structureId,
                        BlockPos origin,
                        LegacyPlacementTransform transform,
                        String sourceType,
                        Box box,
                        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                        long recordedOrder) {

        /**
         * Normalizes every field so a stored entry never holds nulls: a missing box becomes the
         * single origin block, chunk bounds are derived from the box, and a negative order is
         * clamped to 0.
         */
        public Entry {
            if (id == null) {
                id = UUID.randomUUID();
            }
            structureId = structureId == null ? "" : structureId.trim();
            if (origin == null) {
                origin = BlockPos.ZERO;
            }
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            sourceType = normalizeSource(sourceType);
            if (box == null) {
                box = Box.single(origin);
            }
            if (chunkBounds == null) {
                chunkBounds = box.chunkBounds();
            }
            recordedOrder = Math.max(0L, recordedOrder);
        }

        static Entry create(UUID id,
                            String structureId,
                            BlockPos origin,
                            LegacyPlacementTransform transform,
                            String sourceType,
                            Box box,
                            long recordedOrder) {
            // Copies the origin as an immutable position so a mutable BlockPos passed by the
            // caller cannot change the stored entry later.
            return new Entry(
                    id,
                    structureId,
                    origin.immutable(),
                    transform,
                    sourceType,
                    box,
                    box.chunkBounds(),
                    recordedOrder);
        }

        Entry withId(UUID id) {
            return new Entry(id, structureId, origin, transform, sourceType, box, chunkBounds, recordedOrder);
        }

        boolean sameFootprint(Entry other) {
            return other != null
                    && structureId.equals(other.structureId())
                    && origin.equals(other.origin())
                    && transform == other.transform()
                    && box.equals(other.box());
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id.toString());
            tag.putString("structureId", structureId);
            tag.put("origin", saveBlockPos(origin));
            // Stored by enum constant name, which loadTransform reads back with valueOf.
            tag.putString("transform", transform.name());
            tag.putString("sourceType", sourceType);
            tag.put("box", box.save());
            tag.putLong("recordedOrder", recordedOrder);
            return tag;
        }

        static Optional<Entry> load(CompoundTag tag) {
            // An entry missing any of these is skipped rather than loaded with defaults.
            if (!LegacyNbtCompat.contains(tag, "id", Tag.TAG_STRING)
                    || !LegacyNbtCompat.contains(tag, "structureId", Tag.TAG_STRING)
                    || !LegacyNbtCompat.contains(tag, "origin", Tag.TAG_COMPOUND)
                    || !LegacyNbtCompat.contains(tag, "box", Tag.TAG_COMPOUND)) {
                return Optional.empty();
            }

            try {
                // A malformed id string makes UUID.fromString throw IllegalArgumentException,
                // which the catch below turns into a skipped entry.
                UUID id = UUID.fromString(tag.getStringOr("id", ""));
                String structureId = tag.getStringOr("structureId", "");
                if (structureId.isBlank()) {
                    return Optional.empty();
                }
                Box box = Box.load(tag.getCompoundOrEmpty("box")).orElse(null);
                if (box == null) {
                    return Optional.empty();
                }
                return Optional.of(new Entry(
                        id,
                        structureId,
                        loadBlockPos(tag.getCompoundOrEmpty("origin")),
                        loadTransform(tag.getStringOr("transform", "")),
                        tag.getStringOr("sourceType", ""),
                        box,
                        box.chunkBounds(),
                        tag.getLongOr("recordedOrder", 0L)));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
    }

    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Reorders each axis so min never exceeds max; new Box(5, 0, 0, 2, 0, 0) becomes minX 2,
         * maxX 5. The old min values are held in locals because minX is reassigned before maxX is
         * computed.
         */
        public Box {
            int oldMinX = minX;
            int oldMinY = minY;
            int oldMinZ = minZ;
            minX = Math.min(oldMinX, maxX);
            maxX = Math.max(oldMinX, maxX);
            minY = Math.min(oldMinY, maxY);
            maxY = Math.max(oldMinY, maxY);
            minZ = Math.min(oldMinZ, maxZ);
            maxZ = Math.max(oldMinZ, maxZ);
        }

        static Box fromPlacement(BlockPos origin, int width, int height, int length, LegacyPlacementTransform transform) {
            LegacyPlacementTransform safeTransform = transform == null ? LegacyPlacementTransform.NONE : transform;
            // The transform decides the horizontal extent, which can differ from the raw width and
            // length; height is never transformed.
            int outputWidth = safeTransform.outputWidth(width, length);
            int outputLength = safeTransform.outputLength(width, length);
            // Bounds are inclusive, hence the minus one: origin x 10 with an output width of 3
            // covers x 10..12.
            return new Box(
                    origin.getX(),
                    origin.getY(),
                    origin.getZ(),
                    origin.getX() + outputWidth - 1,
                    origin.getY() + height - 1,
                    origin.getZ() + outputLength - 1);
        }

        static Box single(BlockPos pos) {
            return new Box(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
        }

        public boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }

        public long volume() {
            // Casting the first factor to long makes the whole product long, so large boxes do not
            // overflow int. A box spanning 16 by 4 by 16 blocks gives 1024.
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }

        public LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds() {
            // Chunk columns come from the x and z bounds only; y is ignored. With minX -1 and maxX
            // 15 the bounds run from chunk -1 to chunk 0.
            return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                    Math.floorDiv(minX, 16),
                    Math.floorDiv(minZ, 16),
                    Math.floorDiv(maxX, 16),
                    Math.floorDiv(maxZ, 16));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("minX", minX);
            tag.putInt("minY", minY);
            tag.putInt("minZ", minZ);
            tag.putInt("maxX", maxX);
            tag.putInt("maxY", maxY);
            tag.putInt("maxZ", maxZ);
            return tag;
        }

        static Optional<Box> load(CompoundTag tag) {
            // Any numeric tag is accepted, so coordinates stored as another number type
            // still load.
            if (!LegacyNbtCompat.contains(tag, "minX", Tag.TAG_ANY_NUMERIC)
                    || !LegacyNbtCompat.contains(tag, "minY", Tag.TAG_ANY_NUMERIC)
                    || !LegacyNbtCompat.contains(tag, "minZ", Tag.TAG_ANY_NUMERIC)
                    || !LegacyNbtCompat.contains(tag, "maxX", Tag.TAG_ANY_NUMERIC)
                    || !LegacyNbtCompat.contains(tag, "maxY", Tag.TAG_ANY_NUMERIC)
                    || !LegacyNbtCompat.contains(tag, "maxZ", Tag.TAG_ANY_NUMERIC)) {
                return Optional.empty();
            }
            return Optional.of(new Box(
                    tag.getIntOr("minX", 0),
                    tag.getIntOr("minY", 0),
                    tag.getIntOr("minZ", 0),
                    tag.getIntOr("maxX", 0),
                    tag.getIntOr("maxY", 0),
                    tag.getIntOr("maxZ", 0)));
        }
    }

    private static CompoundTag saveBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    private static BlockPos loadBlockPos(CompoundTag tag) {
        // Missing coordinates default to 0 instead of failing the entry.
        return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
    }

    private static LegacyPlacementTransform loadTransform(String value) {
        if (value == null || value.isBlank()) {
            return LegacyPlacementTransform.NONE;
        }
        try {
            return LegacyPlacementTransform.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return LegacyPlacementTransform.NONE;
        }
    }
}
