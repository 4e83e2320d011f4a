/*
 * Keeps a per-level queue of planned structure placements as saved world data, keyed by placement
 * key in insertion order. Entries come in through add or addWithPriorityEviction, which both
 * enforce a size cap, and go out through remove or removeIf. resumeCandidates picks entries whose
 * chunk area is loaded, and stats summarizes the queue for display. Every change calls setDirty so
 * the data storage writes the map back through save. load rebuilds it from the "placements" list
 * and drops entries whose key cannot be read, and StoredPlacement holds the NBT encoding of each
 * key, its chunk bounds and its counters.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySavedDataCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class LegacyPlannedWorldgenPlacements extends SavedData {
    private static final String DATA_NAME = "reccomplex_planned_worldgen";
    private static final int DATA_VERSION = 1;
    /**
     * Wires the no-arg constructor, load and the provider-less save overload into one saved-data
     * type under DATA_NAME, and both get and getIfPresent look the data up through it.
     */
    private static final SavedDataType<LegacyPlannedWorldgenPlacements> TYPE = LegacySavedDataCompat.type(
            DATA_NAME,
            LegacyPlannedWorldgenPlacements::new,
            LegacyPlannedWorldgenPlacements::load,
            data -> data.save(new CompoundTag())
    );

    /**
     * Order matters here: eviction removes the earliest matching entry, and resumeCandidates and
     * stats walk entries in this order. Putting an existing key again replaces the value but keeps
     * the entry's original position in the LinkedHashMap.
     */
    private final Map<LegacyDeferredWorldgenPlacements.Key, StoredPlacement> placements = new LinkedHashMap<>();

    /**
     * Creates and registers an empty instance on first use, so callers that only read should
     * prefer getIfPresent, which may give null when nothing exists yet.
     */
    static LegacyPlannedWorldgenPlacements get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    static LegacyPlannedWorldgenPlacements getIfPresent(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    /**
     * An entry whose key cannot be parsed is skipped rather than failing the whole load, and a
     * later entry with an equal key overwrites an earlier one. The stored "version" is not read
     * back here.
     */
    static LegacyPlannedWorldgenPlacements load(CompoundTag tag) {
        LegacyPlannedWorldgenPlacements data = new LegacyPlannedWorldgenPlacements();
        ListTag list = tag.getListOrEmpty("placements");
        for (int i = 0; i < list.size(); i++) {
            StoredPlacement.load(list.getCompoundOrEmpty(i))
                    .ifPresent(placement -> data.placements.put(placement.key(), placement));
        }
        return data;
    }

    /**
     * Writes the version and every placement in map order, so a reload restores the same queue
     * order; the registry provider is not used.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("version", DATA_VERSION);
        ListTag list = new ListTag();
        for (StoredPlacement placement : placements.values()) {
            list.add(placement.save());
        }
        tag.put("placements", list);
        return tag;
    }

    /**
     * Used by TYPE's save function, which has no provider to hand over, so an empty registry
     * access is passed.
     */
    CompoundTag save(CompoundTag tag) {
        return save(tag, RegistryAccess.EMPTY);
    }

    /**
     * Replacing a key that is already stored is allowed even when full, because it does not grow
     * the map. With cap 2 and keys A and B stored, adding A again gives true, while adding a new
     * key C gives false and changes nothing. A null placement or a cap of zero or less is
     * rejected.
     */
    boolean add(StoredPlacement placement, int cap) {
        if (placement == null || cap <= 0) {
            return false;
        }
        if (!placements.containsKey(placement.key()) && placements.size() >= cap) {
            return false;
        }
        placements.put(placement.key(), placement);
        setDirty();
        return true;
    }

    /**
     * Same cap rule as add, but when full a new entry may push out one queued decoration. It can
     * only do so if the new key is neither a script child nor a complement task and has generation
     * type "vanilla" or "natural". The evicted entry is returned in the AddResult so the caller
     * can deal with it.
     */
    AddResult addWithPriorityEviction(StoredPlacement placement, int cap) {
        if (placement == null || cap <= 0) {
            return AddResult.rejected();
        }
        if (!placements.containsKey(placement.key()) && placements.size() >= cap) {
            // Checked before anything is removed, so a rejected placement leaves the map
            // untouched.
            if (!canEvictDecorationFor(placement.key())) {
                return AddResult.rejected();
            }
            // Null means no stored entry qualified as an evictable decoration; the map is then
            // unchanged and the new entry is rejected.
            StoredPlacement evicted = removeFirstEvictableDecoration();
            if (evicted == null) {
                return AddResult.rejected();
            }
            placements.put(placement.key(), placement);
            setDirty();
            return new AddResult(true, evicted);
        }
        placements.put(placement.key(), placement);
        setDirty();
        return new AddResult(true, null);
    }

    boolean remove(LegacyDeferredWorldgenPlacements.Key key) {
        if (placements.remove(key) != null) {
            setDirty();
            return true;
        }
        return false;
    }

    int count() {
        return placements.size();
    }

    /**
     * Immutable copy, so later changes to the queue do not show up in it and callers cannot change
     * the map through it.
     */
    List<StoredPlacement> snapshot() {
        return List.copyOf(placements.values());
    }

    /**
     * Removes through the iterator so the map is not changed under a running loop, and marks dirty
     * once, only if something went. The result lists removed entries in map order; a null
     * predicate removes nothing.
     */
    List<StoredPlacement> removeIf(Predicate<StoredPlacement> predicate) {
        if (predicate == null || placements.isEmpty()) {
            return List.of();
        }
        List<StoredPlacement> removed = new ArrayList<>();
        Iterator<Map.Entry<LegacyDeferredWorldgenPlacements.Key, StoredPlacement>> iterator = placements.entrySet().iterator();
        while (iterator.hasNext()) {
            StoredPlacement placement = iterator.next().getValue();
            if (!predicate.test(placement)) {
                continue;
            }
            removed.add(placement);
            iterator.remove();
        }
        if (!removed.isEmpty()) {
            setDirty();
        }
        return List.copyOf(removed);
    }

    /**
     * Entries without bounds are taken only when includeUnknown is set, and without regard to
     * touchedChunk. Bounded entries must contain touchedChunk when it is given and have all their
     * chunks loaded. The scan stops once limit entries are found, and only those are sorted by
     * estimatedBlocks. With limit 2 and ready entries of 500, 100 and 50 blocks in that order, the
     * result is [100, 500], and the 50 entry is never seen.
     */
    List<StoredPlacement> resumeCandidates(MinecraftServer server,
                                           ServerLevel level,
                                           int limit,
                                           ChunkPos touchedChunk,
                                           boolean includeUnknown) {
        if (limit <= 0 || placements.isEmpty()) {
            return List.of();
        }
        List<StoredPlacement> ready = new ArrayList<>();
        for (StoredPlacement placement : placements.values()) {
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            if (bounds == null) {
                // The continue skips the limit check below, so this guard keeps unknown entries
                // from pushing the list past the limit.
                if (includeUnknown && ready.size() < limit) {
                    ready.add(placement);
                }
                continue;
            }
            if (touchedChunk != null && !contains(bounds, touchedChunk.x(), touchedChunk.z())) {
                continue;
            }
            if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds)) {
                ready.add(placement);
            }
            if (ready.size() >= limit) {
                break;
            }
        }
        // Sorting smallest first means cheaper placements are resumed before larger ones within
        // this batch.
        ready.sort(Comparator.comparingInt(StoredPlacement::estimatedBlocks));
        return ready.size() > limit ? ready.subList(0, limit) : ready;
    }

    /**
     * Sorts every entry into exactly one of unknown (no bounds), ready (all chunks loaded) or
     * waiting, and tracks the largest age and a count per display type name. Only the first
     * sampleLimit entries become samples, none when sampleLimit is zero or less. The last four
     * sample fields are filled with fixed values here.
     */
    Stats stats(MinecraftServer server, int sampleLimit) {
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new LinkedHashMap<>();
        List<LegacyDeferredWorldgenPlacements.QueueSample> samples = new ArrayList<>();
        for (StoredPlacement placement : placements.values()) {
            oldestAge = Math.max(oldestAge, placement.ageTicks());
            byType.merge(LegacyGenerationTypes.displayName(placement.key().generationType()), 1, Integer::sum);
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            String state;
            if (bounds == null) {
                unknown++;
                state = "unknown";
            } else if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds)) {
                ready++;
                state = "ready";
            } else {
                waiting++;
                state = "waiting";
            }
            if (samples.size() < sampleLimit) {
                samples.add(new LegacyDeferredWorldgenPlacements.QueueSample(
                        placement.key().structureId(),
                        placement.key().dimension(),
                        placement.key().origin(),
                        placement.key().transform().serializedName(),
                        LegacyGenerationTypes.displayName(placement.key().generationType()),
                        placement.ageTicks(),
                        placement.estimatedBlocks(),
                        bounds,
                        state,
                        0,
                        -1,
                        0,
                        0
                ));
            }
        }
        return new Stats(placements.size(), ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Both ends are inclusive: with chunk X bounds 2 to 4, chunk X 4 is inside and 5 is outside.
     */
    private static boolean contains(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int chunkX, int chunkZ) {
        return chunkX >= bounds.minChunkX()
                && chunkX <= bounds.maxChunkX()
                && chunkZ >= bounds.minChunkZ()
                && chunkZ <= bounds.maxChunkZ();
    }

    /**
     * Takes the earliest inserted decoration that qualifies and removes it through the iterator;
     * gives null if none does.
     */
    private StoredPlacement removeFirstEvictableDecoration() {
        Iterator<Map.Entry<LegacyDeferredWorldgenPlacements.Key, StoredPlacement>> iterator = placements.entrySet().iterator();
        while (iterator.hasNext()) {
            StoredPlacement placement = iterator.next().getValue();
            if (isEvictableDecoration(placement.key())) {
                iterator.remove();
                return placement;
            }
        }
        return null;
    }

    /**
     * Only plain "vanilla" or "natural" placements may displace a queued decoration; script
     * children and complement tasks never may.
     */
    private static boolean canEvictDecorationFor(LegacyDeferredWorldgenPlacements.Key key) {
        return key != null
                && !key.scriptChild()
                && !key.complementTask()
                && ("vanilla".equals(key.generationType())
                || "natural".equals(key.generationType()));
    }

    /**
     * Script children and complement tasks are never evicted, even when flagged as decoration.
     */
    private static boolean isEvictableDecoration(LegacyDeferredWorldgenPlacements.Key key) {
        return key != null && key.decoration() && !key.scriptChild() && !key.complementTask();
    }

    /**
     * evicted is non-null only when addWithPriorityEviction pushed out an entry to make room.
     */
    record AddResult(boolean added, StoredPlacement evicted) {
        static AddResult rejected() {
            return new AddResult(false, null);
        }
    }

    record StoredPlacement(LegacyDeferredWorldgenPlacements.Key key,
                           int estimatedBlocks,
                           LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                           int ageTicks) {
        /**
         * Clamps negative counters to zero for every construction path, including load and from:
         * an estimate of -5 is stored as 0.
         */
        StoredPlacement {
            estimatedBlocks = Math.max(0, estimatedBlocks);
            ageTicks = Math.max(0, ageTicks);
        }

        static StoredPlacement from(LegacyDeferredWorldgenPlacements.Key key,
                                    int estimatedBlocks,
                                    LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                                    int ageTicks) {
            return new StoredPlacement(key, estimatedBlocks, chunkBounds, ageTicks);
        }

        /**
         * chunkBounds is written only when present, so load gives null bounds back for entries
         * saved without them.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            saveKey(tag, key);
            tag.putInt("estimatedBlocks", estimatedBlocks);
            tag.putInt("ageTicks", ageTicks);
            if (chunkBounds != null) {
                saveChunkBounds(tag, chunkBounds);
            }
            return tag;
        }

        /**
         * Gives empty only when the key is unreadable; missing counters default to 0 and missing
         * bounds to null.
         */
        static Optional<StoredPlacement> load(CompoundTag tag) {
            Optional<LegacyDeferredWorldgenPlacements.Key> key = loadKey(tag);
            if (key.isEmpty()) {
                return Optional.empty();
            }
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = LegacyNbtCompat.contains(tag, "chunkBounds", Tag.TAG_COMPOUND)
                    ? loadChunkBounds(tag.getCompoundOrEmpty("chunkBounds"))
                    : null;
            return Optional.of(new StoredPlacement(key.get(), tag.getIntOr("estimatedBlocks", 0), bounds, tag.getIntOr("ageTicks", 0)));
        }

        /**
         * A null dimension is not written, and loadKey then gives a null dimension back. Variables
         * are sorted so the same set always produces the same list.
         */
        private static void saveKey(CompoundTag tag, LegacyDeferredWorldgenPlacements.Key key) {
            if (key.dimension() != null) {
                tag.putString("dimension", key.dimension().identifier().toString());
            }
            tag.putString("structureId", key.structureId());
            tag.put("origin", saveBlockPos(key.origin()));
            // Saved by enum constant name; loadTransform accepts either that name or the
            // serialized name.
            tag.putString("transform", key.transform().name());
            tag.putString("generationType", key.generationType());
            tag.putInt("scriptDepth", key.scriptDepth());
            tag.putLong("scriptSeed", key.scriptSeed());
            ListTag variables = new ListTag();
            key.variables().stream().sorted().forEach(variable -> variables.add(StringTag.valueOf(variable)));
            tag.put("variables", variables);
            ListTag frames = new ListTag();
            for (LegacyDeferredWorldgenPlacements.TransformFrame frame : key.targetFrames()) {
                CompoundTag frameTag = new CompoundTag();
                frameTag.put("origin", saveBlockPos(frame.origin()));
                frameTag.putInt("width", frame.width());
                frameTag.putInt("length", frame.length());
                frameTag.putString("transform", frame.transform().name());
                frames.add(frameTag);
            }
            tag.put("targetFrames", frames);
            // Complement chunk coordinates are written only for complement tasks; loadKey passes
            // null for each one that is missing.
            if (key.complementTask()) {
                tag.putInt("complementChunkX", key.complementChunkX());
                tag.putInt("complementChunkZ", key.complementChunkZ());
            }
        }

        /**
         * A present but unparsable dimension rejects the whole entry, while a missing or blank one
         * gives a null dimension. A blank structureId or a missing origin also rejects it. Blank
         * variables are dropped, frames without an origin are skipped, and missing frame sizes
         * default to 0.
         */
        private static Optional<LegacyDeferredWorldgenPlacements.Key> loadKey(CompoundTag tag) {
            ResourceKey<Level> dimension = null;
            if (LegacyNbtCompat.contains(tag, "dimension", Tag.TAG_STRING) && !tag.getStringOr("dimension", "").isBlank()) {
                Identifier location = Identifier.tryParse(tag.getStringOr("dimension", ""));
                if (location == null) {
                    return Optional.empty();
                }
                dimension = dimensionKey(location);
            }
            String structureId = tag.getStringOr("structureId", "");
            if (structureId.isBlank() || !LegacyNbtCompat.contains(tag, "origin", Tag.TAG_COMPOUND)) {
                return Optional.empty();
            }
            ListTag variablesTag = tag.getListOrEmpty("variables");
            Set<String> variables = variablesTag.stream()
                    .map(LegacyNbtCompat::stringValue)
                    .filter(value -> !value.isBlank())
                    .collect(Collectors.toUnmodifiableSet());
            List<LegacyDeferredWorldgenPlacements.TransformFrame> frames = new ArrayList<>();
            ListTag framesTag = tag.getListOrEmpty("targetFrames");
            for (int i = 0; i < framesTag.size(); i++) {
                CompoundTag frameTag = framesTag.getCompoundOrEmpty(i);
                if (!LegacyNbtCompat.contains(frameTag, "origin", Tag.TAG_COMPOUND)) {
                    continue;
                }
                frames.add(new LegacyDeferredWorldgenPlacements.TransformFrame(
                        loadBlockPos(frameTag.getCompoundOrEmpty("origin")),
                        frameTag.getIntOr("width", 0),
                        frameTag.getIntOr("length", 0),
                        loadTransform(frameTag.getStringOr("transform", ""))
                ));
            }
            return Optional.of(new LegacyDeferredWorldgenPlacements.Key(
                    dimension,
                    structureId,
                    loadBlockPos(tag.getCompoundOrEmpty("origin")),
                    loadTransform(tag.getStringOr("transform", "")),
                    tag.getStringOr("generationType", ""),
                    tag.getIntOr("scriptDepth", 0),
                    tag.getLongOr("scriptSeed", 0L),
                    variables,
                    frames,
                    LegacyNbtCompat.contains(tag, "complementChunkX", Tag.TAG_ANY_NUMERIC) ? tag.getIntOr("complementChunkX", 0) : null,
                    LegacyNbtCompat.contains(tag, "complementChunkZ", Tag.TAG_ANY_NUMERIC) ? tag.getIntOr("complementChunkZ", 0) : null
            ));
        }

        private static CompoundTag saveBlockPos(BlockPos pos) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            return tag;
        }

        /**
         * Missing coordinates default to 0, so a partial tag loads rather than failing.
         */
        private static BlockPos loadBlockPos(CompoundTag tag) {
            return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
        }

        private static void saveChunkBounds(CompoundTag tag, LegacyDeferredWorldgenPlacements.ChunkBounds bounds) {
            CompoundTag boundsTag = new CompoundTag();
            boundsTag.putInt("minChunkX", bounds.minChunkX());
            boundsTag.putInt("minChunkZ", bounds.minChunkZ());
            boundsTag.putInt("maxChunkX", bounds.maxChunkX());
            boundsTag.putInt("maxChunkZ", bounds.maxChunkZ());
            tag.put("chunkBounds", boundsTag);
        }

        /**
         * Any missing field defaults to 0, giving bounds that cover chunk 0 on that axis.
         */
        private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag) {
            return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                    tag.getIntOr("minChunkX", 0),
                    tag.getIntOr("minChunkZ", 0),
                    tag.getIntOr("maxChunkX", 0),
                    tag.getIntOr("maxChunkZ", 0)
            );
        }

        /**
         * Blank or unrecognized values fall back to NONE, so an unknown name loads as an
         * untransformed placement instead of failing.
         */
        private static LegacyPlacementTransform loadTransform(String value) {
            if (value == null || value.isBlank()) {
                return LegacyPlacementTransform.NONE;
            }
            for (LegacyPlacementTransform transform : LegacyPlacementTransform.values()) {
                if (transform.name().equals(value) || transform.serializedName().equals(value)) {
                    return transform;
                }
            }
            return LegacyPlacementTransform.NONE;
        }

        /**
         * Builds the key inside the "minecraft:dimension" registry, the registry that level keys
         * belong to.
         */
        private static ResourceKey<Level> dimensionKey(Identifier location) {
            ResourceKey<net.minecraft.core.Registry<Level>> registry = ResourceKey.createRegistryKey(Identifier.parse("minecraft:dimension"));
            return ResourceKey.create(registry, location);
        }
    }

    /**
     * total equals ready plus waiting plus unknown, since stats puts each entry into exactly one
     * of those three counts.
     */
    record Stats(int total,
                 int ready,
                 int waiting,
                 int unknown,
                 int oldestAgeTicks,
                 Map<String, Integer> byType,
                 List<LegacyDeferredWorldgenPlacements.QueueSample> samples) {
    }
}
