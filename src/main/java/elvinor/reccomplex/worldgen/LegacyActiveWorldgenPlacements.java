/*
 * Keeps a per-level saved record of structure placements that are in progress, keyed by the
 * deferred-placement Key, so they can resume after the world is saved and reloaded. Callers fetch
 * the instance with get or getIfPresent, then change the map through add, remove or removeIf, each
 * of which marks the data dirty only when something changed. resumeCandidates and stats only read
 * the map, using the chunk-loading check in LegacyDeferredWorldgenPlacements to decide which
 * placements can continue. Each StoredActivePlacement is written to and read from a compound by
 * the private save/load helpers for keys, snapshots, ruins, positions and report entries. The map
 * keeps insertion order, and every scan follows that order.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySavedDataCompat;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class LegacyActiveWorldgenPlacements extends SavedData {
    private static final String DATA_NAME = "reccomplex_active_worldgen";
    private static final int DATA_VERSION = 1;
    /**
     * Binds the storage name to three functions: the no-arg constructor for a fresh empty
     * instance, load for reading saved NBT, and the one-argument save for writing, which starts
     * from a new empty compound.
     */
    private static final SavedDataType<LegacyActiveWorldgenPlacements> TYPE = LegacySavedDataCompat.type(DATA_NAME,
            LegacyActiveWorldgenPlacements::new, LegacyActiveWorldgenPlacements::load, data -> data.save(new CompoundTag()));
    /**
     * One entry per Key, so adding a placement under an existing key replaces the stored value.
     * Because this is a LinkedHashMap, a replaced value keeps its original position, and removeIf,
     * resumeCandidates and stats all scan in first-insertion order.
     */
    private final Map<LegacyDeferredWorldgenPlacements.Key, StoredActivePlacement> placements = new LinkedHashMap<>();

    /**
     * computeIfAbsent creates and registers an empty instance when the level has none, so callers
     * that intend to add placements use this method.
     */
    static LegacyActiveWorldgenPlacements get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Reads storage without creating anything, for read-only callers; the result may be null when
     * nothing has been stored for the level.
     */
    static LegacyActiveWorldgenPlacements getIfPresent(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    /**
     * The stored "version" is written by save but not read here. An entry that
     * StoredActivePlacement.load rejects is dropped. If two saved entries share a key, the later
     * one overwrites the earlier one in the map.
     */
    static LegacyActiveWorldgenPlacements load(CompoundTag tag) {
        LegacyActiveWorldgenPlacements data = new LegacyActiveWorldgenPlacements();
        ListTag list = tag.getListOrEmpty("placements");
        for (int i = 0; i < list.size(); i++) {
            StoredActivePlacement.load(list.getCompoundOrEmpty(i))
                    .ifPresent(placement -> data.placements.put(placement.key(), placement));
        }
        return data;
    }

    /**
     * Writes the entries in map order. The registry provider is never consulted, which is why the
     * one-argument overload can pass an empty registry access.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", DATA_VERSION);
        ListTag list = new ListTag();
        for (StoredActivePlacement placement : placements.values()) {
            list.add(placement.save());
        }
        tag.put("placements", list);
        return tag;
    }

    CompoundTag save(CompoundTag tag) {
        return save(tag, net.minecraft.core.RegistryAccess.EMPTY);
    }

    /**
     * Enforces a size cap on new keys only. For example, with cap 2 and two keys stored, a third
     * key is rejected and false is returned, while re-adding one of the two stored keys still
     * replaces it. A null placement, or a cap of zero or less, always fails, and nothing is marked
     * dirty.
     */
    boolean add(StoredActivePlacement placement, int cap) {
        if (placement == null || cap <= 0) return false;
        if (!placements.containsKey(placement.key()) && placements.size() >= cap) return false;
        placements.put(placement.key(), placement);
        setDirty();
        return true;
    }

    /**
     * Returns whether an entry existed; the data is marked dirty only when a removal actually
     * happened.
     */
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
     * Returns an immutable copy, so callers can iterate it while the live map is being changed.
     */
    List<StoredActivePlacement> snapshot() {
        return List.copyOf(placements.values());
    }

    /**
     * Removes at most limit matching entries, taking them in insertion order. Removal goes through
     * the entry iterator, so the map is never modified behind an active loop. For example, with
     * limit 2 and five matching entries, the first two are removed and returned and the other
     * three stay.
     */
    List<StoredActivePlacement> removeIf(Predicate<StoredActivePlacement> predicate, int limit) {
        if (predicate == null || limit <= 0 || placements.isEmpty()) return List.of();
        List<StoredActivePlacement> removed = new ArrayList<>();
        Iterator<Map.Entry<LegacyDeferredWorldgenPlacements.Key, StoredActivePlacement>> iterator = placements.entrySet().iterator();
        while (iterator.hasNext() && removed.size() < limit) {
            StoredActivePlacement placement = iterator.next().getValue();
            if (!predicate.test(placement)) continue;
            removed.add(placement);
            iterator.remove();
        }
        // Marks the data dirty only when at least one entry was removed, so a call that matches
        // nothing does not trigger a save.
        if (!removed.isEmpty()) setDirty();
        return List.copyOf(removed);
    }

    /**
     * Collects placements that can continue now. An entry qualifies when it has chunk bounds, its
     * bounds contain touchedChunk (when that is given), and every chunk in its bounds is loaded in
     * its dimension. The scan stops once limit entries are collected, so the chosen set is the
     * first qualifying entries in insertion order. Only that set is then sorted by
     * estimatedBlocks, smallest first.
     */
    List<StoredActivePlacement> resumeCandidates(net.minecraft.server.MinecraftServer server,
                                                 ServerLevel level,
                                                 int limit,
                                                 ChunkPos touchedChunk) {
        if (limit <= 0 || placements.isEmpty()) return List.of();
        List<StoredActivePlacement> ready = new ArrayList<>();
        for (StoredActivePlacement placement : placements.values()) {
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            // Placements without bounds cannot be checked for loaded chunks, so they are never
            // offered for resumption here.
            if (bounds == null) continue;
            // A null touchedChunk disables the filter. Otherwise the test is inclusive: bounds X
            // 0..2 and Z 0..2 accept chunk (2,2) but skip chunk (3,1).
            if (touchedChunk != null && !contains(bounds, touchedChunk.x(), touchedChunk.z())) continue;
            if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds)) {
                ready.add(placement);
            }
            // The check runs after each addition, so the list never grows beyond limit.
            if (ready.size() >= limit) {
                break;
            }
        }
        ready.sort(Comparator.comparingInt(StoredActivePlacement::estimatedBlocks));
        return ready.size() <= limit ? ready : ready.subList(0, limit);
    }

    /**
     * Puts each placement in exactly one state: unknown when it has no bounds, ready when all
     * chunks in its bounds are loaded, waiting otherwise. In the same pass it tracks the largest
     * ageTicks (0 when the map is empty) and counts placements per generation-type display name.
     * Detailed samples are taken from the first sampleLimit entries in map order; a sampleLimit of
     * zero or less yields none.
     */
    Stats stats(net.minecraft.server.MinecraftServer server, int sampleLimit) {
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new LinkedHashMap<>();
        List<LegacyDeferredWorldgenPlacements.QueueSample> samples = new ArrayList<>();
        for (StoredActivePlacement placement : placements.values()) {
            oldestAge = Math.max(oldestAge, placement.ageTicks());
            // Types whose display names match are counted under one shared key.
            byType.merge(LegacyGenerationTypes.displayName(placement.key().generationType()), 1, Integer::sum);
            String state;
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            if (bounds == null) {
                unknown++;
                state = "active-stored-unknown";
            } else if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds)) {
                ready++;
                state = "active-stored-ready";
            } else {
                waiting++;
                state = "active-stored-waiting";
            }
            if (samples.size() < sampleLimit) {
                // The last sample field is derived from the waiting and last-progress ages by
                // LegacyDeferredWorldgenPlacements, so the sample shows the same stale age the
                // deferred queue would use.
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
                        placement.activeSteps(),
                        placement.activeLastProgressAgeTicks(),
                        placement.activeWaitingAgeTicks(),
                        LegacyDeferredWorldgenPlacements.effectiveActiveStaleAgeTicks(
                                placement.activeWaitingAgeTicks(), placement.activeLastProgressAgeTicks())));
            }
        }
        return new Stats(placements.size(), ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Inclusive on all four edges, using chunk coordinates rather than block coordinates.
     */
    private static boolean contains(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int chunkX, int chunkZ) {
        return chunkX >= bounds.minChunkX()
                && chunkX <= bounds.maxChunkX()
                && chunkZ >= bounds.minChunkZ()
                && chunkZ <= bounds.maxChunkZ();
    }

    /**
     * One persisted in-progress placement: its identity key, an estimated block count that orders
     * resumption, optional chunk bounds for the load check, several age and step counters, and the
     * phased-placement snapshot it resumes from.
     */
    record StoredActivePlacement(LegacyDeferredWorldgenPlacements.Key key,
                                 int estimatedBlocks,
                                 LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                                 int ageTicks,
                                 boolean activeScriptExpansion,
                                 int activeAgeTicks,
                                 int activeLastProgressAgeTicks,
                                 int activeWaitingAgeTicks,
                                 int activeSteps,
                                 PhasedLegacyStructurePlacement.Snapshot snapshot) {
        /**
         * Normalizes inputs from every source, including load. Negative counters and ages become
         * 0, while any negative last-progress age becomes -1, so -7 is stored as -1 and 0 stays 0.
         * A missing field in saved data loads as 0, not -1.
         */
        StoredActivePlacement {
            estimatedBlocks = Math.max(0, estimatedBlocks);
            ageTicks = Math.max(0, ageTicks);
            activeAgeTicks = Math.max(0, activeAgeTicks);
            activeLastProgressAgeTicks = activeLastProgressAgeTicks < 0 ? -1 : activeLastProgressAgeTicks;
            activeWaitingAgeTicks = Math.max(0, activeWaitingAgeTicks);
            activeSteps = Math.max(0, activeSteps);
        }

        /**
         * Goes through the canonical constructor, so the same clamping applies.
         */
        static StoredActivePlacement from(LegacyDeferredWorldgenPlacements.Key key,
                                          int estimatedBlocks,
                                          LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                                          int ageTicks,
                                          boolean activeScriptExpansion,
                                          int activeAgeTicks,
                                          int activeLastProgressAgeTicks,
                                          int activeWaitingAgeTicks,
                                          int activeSteps,
                                          PhasedLegacyStructurePlacement.Snapshot snapshot) {
            return new StoredActivePlacement(key, estimatedBlocks, chunkBounds, ageTicks, activeScriptExpansion,
                    activeAgeTicks, activeLastProgressAgeTicks, activeWaitingAgeTicks, activeSteps, snapshot);
        }

        /**
         * Leaves out chunkBounds when it is null, and load turns that absence back into null. The
         * snapshot compound is always written, empty when the snapshot is null, so load's snapshot
         * check passes. Such an entry then comes back with a snapshot of default values rather
         * than null.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            saveKey(tag, key);
            tag.putInt("estimatedBlocks", estimatedBlocks);
            tag.putInt("ageTicks", ageTicks);
            tag.putBoolean("activeScriptExpansion", activeScriptExpansion);
            tag.putInt("activeAgeTicks", activeAgeTicks);
            tag.putInt("activeLastProgressAgeTicks", activeLastProgressAgeTicks);
            tag.putInt("activeWaitingAgeTicks", activeWaitingAgeTicks);
            tag.putInt("activeSteps", activeSteps);
            if (chunkBounds != null) saveChunkBounds(tag, chunkBounds);
            tag.put("snapshot", saveSnapshot(snapshot));
            return tag;
        }

        /**
         * Returns empty when the key cannot be rebuilt or the snapshot compound is missing; any
         * other missing field falls back to its default.
         */
        static java.util.Optional<StoredActivePlacement> load(CompoundTag tag) {
            java.util.Optional<LegacyDeferredWorldgenPlacements.Key> key = loadKey(tag);
            // A placement without a snapshot compound is not restored.
            if (key.isEmpty() || !LegacyNbtCompat.contains(tag, "snapshot", Tag.TAG_COMPOUND)) {
                return java.util.Optional.empty();
            }
            // Bounds are restored only when a "chunkBounds" compound is present. Without it,
            // resumeCandidates skips the entry and stats counts it as unknown.
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = LegacyNbtCompat.contains(tag, "chunkBounds", Tag.TAG_COMPOUND)
                    ? loadChunkBounds(tag.getCompoundOrEmpty("chunkBounds"))
                    : null;
            return java.util.Optional.of(new StoredActivePlacement(
                    key.get(),
                    tag.getIntOr("estimatedBlocks", 0),
                    bounds,
                    tag.getIntOr("ageTicks", 0),
                    tag.getBooleanOr("activeScriptExpansion", false),
                    tag.getIntOr("activeAgeTicks", 0),
                    tag.getIntOr("activeLastProgressAgeTicks", 0),
                    tag.getIntOr("activeWaitingAgeTicks", 0),
                    tag.getIntOr("activeSteps", 0),
                    loadSnapshot(tag.getCompoundOrEmpty("snapshot"))));
        }
    }

    /**
     * A null snapshot produces an empty compound. On load, every field of that compound then falls
     * back to its default value.
     */
    private static CompoundTag saveSnapshot(PhasedLegacyStructurePlacement.Snapshot snapshot) {
        CompoundTag tag = new CompoundTag();
        if (snapshot == null) return tag;
        tag.putString("stage", snapshot.stage());
        tag.putInt("operationIndex", snapshot.operationIndex());
        tag.putInt("steps", snapshot.steps());
        tag.putInt("blocksPlaced", snapshot.blocksPlaced());
        tag.putInt("airBlocksPlaced", snapshot.airBlocksPlaced());
        tag.putInt("missingBlocksReplaced", snapshot.missingBlocksReplaced());
        tag.putInt("blocksSkipped", snapshot.blocksSkipped());
        tag.putInt("placeholdersPreserved", snapshot.placeholdersPreserved());
        tag.putInt("airCleared", snapshot.airCleared());
        tag.putInt("naturalBlocksFilled", snapshot.naturalBlocksFilled());
        tag.putInt("internalMarkersSkipped", snapshot.internalMarkersSkipped());
        // Ruins are optional. loadSnapshot turns a missing "ruins" compound back into null.
        if (snapshot.ruins() != null) tag.put("ruins", saveRuins(snapshot.ruins()));
        tag.putInt("blockEntitiesApplied", snapshot.blockEntitiesApplied());
        tag.putInt("blockEntitiesSkipped", snapshot.blockEntitiesSkipped());
        tag.putInt("entitiesPlaced", snapshot.entitiesPlaced());
        tag.putInt("entitiesMissingSkipped", snapshot.entitiesMissingSkipped());
        tag.putInt("entitiesCorruptedSkipped", snapshot.entitiesCorruptedSkipped());
        // Position sets are written sorted by compareBlockPos, so the same set always produces the
        // same list.
        tag.put("skippedBlockEntities", savePositions(snapshot.skippedBlockEntities()));
        tag.put("createHandledBlockEntities", savePositions(snapshot.createHandledBlockEntities()));
        tag.put("reportEntries", saveReportEntries(snapshot.reportEntries()));
        return tag;
    }

    /**
     * Every field defaults when missing: the stage to an empty string, counters to 0, position
     * sets to empty. A partly written compound therefore still loads.
     */
    private static PhasedLegacyStructurePlacement.Snapshot loadSnapshot(CompoundTag tag) {
        PhasedLegacyStructurePlacement.RuinsSnapshot ruins = LegacyNbtCompat.contains(tag, "ruins", Tag.TAG_COMPOUND)
                ? loadRuins(tag.getCompoundOrEmpty("ruins"))
                : null;
        return new PhasedLegacyStructurePlacement.Snapshot(
                tag.getStringOr("stage", ""),
                tag.getIntOr("operationIndex", 0),
                tag.getIntOr("steps", 0),
                tag.getIntOr("blocksPlaced", 0),
                tag.getIntOr("airBlocksPlaced", 0),
                tag.getIntOr("missingBlocksReplaced", 0),
                tag.getIntOr("blocksSkipped", 0),
                tag.getIntOr("placeholdersPreserved", 0),
                tag.getIntOr("airCleared", 0),
                tag.getIntOr("naturalBlocksFilled", 0),
                tag.getIntOr("internalMarkersSkipped", 0),
                ruins,
                tag.getIntOr("blockEntitiesApplied", 0),
                tag.getIntOr("blockEntitiesSkipped", 0),
                tag.getIntOr("entitiesPlaced", 0),
                tag.getIntOr("entitiesMissingSkipped", 0),
                tag.getIntOr("entitiesCorruptedSkipped", 0),
                loadPositions(tag.getListOrEmpty("skippedBlockEntities")),
                loadPositions(tag.getListOrEmpty("createHandledBlockEntities")),
                loadReportEntries(tag.getListOrEmpty("reportEntries")));
    }

    /**
     * Relocation pairs are written sorted by their source position, each as a compound with "from"
     * and "to" positions, so the output does not depend on the map's own iteration order.
     */
    private static CompoundTag saveRuins(PhasedLegacyStructurePlacement.RuinsSnapshot ruins) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("skippedBlocks", ruins.skippedBlocks());
        tag.putInt("fallingBlocks", ruins.fallingBlocks());
        tag.putInt("fallenBlocks", ruins.fallenBlocks());
        tag.putInt("fallSkipped", ruins.fallSkipped());
        tag.putInt("erodedBlocks", ruins.erodedBlocks());
        tag.putInt("decorationsPlaced", ruins.decorationsPlaced());
        tag.putInt("unsupportedAttachmentsRemoved", ruins.unsupportedAttachmentsRemoved());
        tag.put("unsupportedAttachmentBlocks", savePositions(ruins.unsupportedAttachmentBlocks()));
        ListTag relocated = new ListTag();
        ruins.relocatedBlockEntityTargets().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(LegacyActiveWorldgenPlacements::compareBlockPos))
                .forEach(entry -> {
                    CompoundTag relocation = new CompoundTag();
                    relocation.put("from", saveBlockPos(entry.getKey()));
                    relocation.put("to", saveBlockPos(entry.getValue()));
                    relocated.add(relocation);
                });
        tag.put("relocatedBlockEntityTargets", relocated);
        return tag;
    }

    /**
     * Skips pairs that are missing either position. The LinkedHashMap keeps the sorted order in
     * which pairs were saved; if two pairs share a source, the later one wins.
     */
    private static PhasedLegacyStructurePlacement.RuinsSnapshot loadRuins(CompoundTag tag) {
        Map<BlockPos, BlockPos> relocated = new java.util.LinkedHashMap<>();
        ListTag relocatedTag = tag.getListOrEmpty("relocatedBlockEntityTargets");
        for (int i = 0; i < relocatedTag.size(); i++) {
            CompoundTag entry = relocatedTag.getCompoundOrEmpty(i);
            if (!LegacyNbtCompat.contains(entry, "from", Tag.TAG_COMPOUND) || !LegacyNbtCompat.contains(entry, "to", Tag.TAG_COMPOUND)) continue;
            relocated.put(loadBlockPos(entry.getCompoundOrEmpty("from")), loadBlockPos(entry.getCompoundOrEmpty("to")));
        }
        return new PhasedLegacyStructurePlacement.RuinsSnapshot(
                tag.getIntOr("skippedBlocks", 0),
                tag.getIntOr("fallingBlocks", 0),
                tag.getIntOr("fallenBlocks", 0),
                tag.getIntOr("fallSkipped", 0),
                tag.getIntOr("erodedBlocks", 0),
                tag.getIntOr("decorationsPlaced", 0),
                tag.getIntOr("unsupportedAttachmentsRemoved", 0),
                loadPositions(tag.getListOrEmpty("unsupportedAttachmentBlocks")),
                relocated);
    }

    /**
     * Stores the kind by its enum constant name, which is exactly the form valueOf expects when
     * loading. A null list is written as an empty list.
     */
    private static ListTag saveReportEntries(List<LegacyConversionReport.Entry> entries) {
        ListTag list = new ListTag();
        if (entries == null) return list;
        for (LegacyConversionReport.Entry entry : entries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("kind", entry.kind().name());
            tag.putString("id", entry.id());
            tag.putString("details", entry.details());
            list.add(tag);
        }
        return list;
    }

    /**
     * A kind that is missing or does not match any constant makes valueOf throw
     * IllegalArgumentException. The entry is then dropped, and the other entries still load.
     */
    private static List<LegacyConversionReport.Entry> loadReportEntries(ListTag list) {
        List<LegacyConversionReport.Entry> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            try {
                entries.add(new LegacyConversionReport.Entry(
                        LegacyConversionReport.Kind.valueOf(tag.getStringOr("kind", "")),
                        tag.getStringOr("id", ""),
                        tag.getStringOr("details", "")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(entries);
    }

    /**
     * Sorted by y, then x, then z, so saved output stays stable across runs.
     */
    private static ListTag savePositions(Set<BlockPos> positions) {
        ListTag list = new ListTag();
        if (positions == null) return list;
        positions.stream()
                .sorted(LegacyActiveWorldgenPlacements::compareBlockPos)
                .forEach(pos -> list.add(saveBlockPos(pos)));
        return list;
    }

    /**
     * Duplicate positions collapse into one. The result is an immutable set, and Set.copyOf does
     * not guarantee an iteration order.
     */
    private static Set<BlockPos> loadPositions(ListTag list) {
        Set<BlockPos> positions = new java.util.LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            positions.add(loadBlockPos(list.getCompoundOrEmpty(i)));
        }
        return Set.copyOf(positions);
    }

    /**
     * Orders by y first, then x, then z. For example, (5,1,9) comes before (0,2,0) because its y
     * value 1 is lower than 2; the x and z values are not compared.
     */
    private static int compareBlockPos(BlockPos left, BlockPos right) {
        int y = Integer.compare(left.getY(), right.getY());
        if (y != 0) return y;
        int x = Integer.compare(left.getX(), right.getX());
        if (x != 0) return x;
        return Integer.compare(left.getZ(), right.getZ());
    }

    /**
     * Leaves out the dimension when it is null, and loadKey reads that absence as null. Variables
     * are written sorted so the same set always saves identically. Frames keep their list order.
     */
    private static void saveKey(CompoundTag tag, LegacyDeferredWorldgenPlacements.Key key) {
        if (key.dimension() != null) {
            tag.putString("dimension", key.dimension().identifier().toString());
        }
        tag.putString("structureId", key.structureId());
        tag.put("origin", saveBlockPos(key.origin()));
        // Writes the enum constant name. loadTransform also accepts the serialized name.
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
        // Complement chunk coordinates are written only for complement tasks. loadKey treats their
        // presence as the only sign of one and restores null when they are absent.
        if (key.complementTask()) {
            tag.putInt("complementChunkX", key.complementChunkX());
            tag.putInt("complementChunkZ", key.complementChunkZ());
        }
    }

    /**
     * Rebuilds a Key or returns empty. A present dimension that fails to parse, a blank
     * structureId, or a missing origin compound rejects the whole entry. A missing or blank
     * dimension is accepted and becomes null, matching what saveKey writes for a null dimension.
     */
    private static java.util.Optional<LegacyDeferredWorldgenPlacements.Key> loadKey(CompoundTag tag) {
        ResourceKey<Level> dimension = null;
        if (LegacyNbtCompat.contains(tag, "dimension", Tag.TAG_STRING) && !tag.getStringOr("dimension", "").isBlank()) {
            Identifier location = Identifier.tryParse(tag.getStringOr("dimension", ""));
            if (location == null) {
                return java.util.Optional.empty();
            }
            dimension = dimensionKey(location);
        }
        String structureId = tag.getStringOr("structureId", "");
        if (structureId.isBlank()) {
            return java.util.Optional.empty();
        }
        if (!LegacyNbtCompat.contains(tag, "origin", Tag.TAG_COMPOUND)) {
            return java.util.Optional.empty();
        }
        ListTag variablesTag = tag.getListOrEmpty("variables");
        // Each list element is converted with LegacyNbtCompat.stringValue. Blank values are
        // dropped, and duplicates collapse in the unmodifiable set.
        Set<String> variables = variablesTag.stream()
                .map(LegacyNbtCompat::stringValue)
                .filter(value -> !value.isBlank())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        List<LegacyDeferredWorldgenPlacements.TransformFrame> frames = new ArrayList<>();
        ListTag framesTag = tag.getListOrEmpty("targetFrames");
        for (int i = 0; i < framesTag.size(); i++) {
            CompoundTag frameTag = framesTag.getCompoundOrEmpty(i);
            // A frame without an origin compound is skipped on its own, and the key still loads.
            // Missing width and length default to 0.
            if (!LegacyNbtCompat.contains(frameTag, "origin", Tag.TAG_COMPOUND)) continue;
            frames.add(new LegacyDeferredWorldgenPlacements.TransformFrame(
                    loadBlockPos(frameTag.getCompoundOrEmpty("origin")),
                    frameTag.getIntOr("width", 0),
                    frameTag.getIntOr("length", 0),
                    loadTransform(frameTag.getStringOr("transform", ""))));
        }
        // Complement coordinates become null unless a numeric value is stored, so a key saved
        // without them loads as not being a complement task.
        return java.util.Optional.of(new LegacyDeferredWorldgenPlacements.Key(
                dimension,
                structureId,
                loadBlockPos(tag.getCompoundOrEmpty("origin")),
                loadTransform(tag.getStringOr("transform", "")),
                tag.getStringOr("generationType", ""),
                tag.getIntOr("scriptDepth", 0),
                tag.getLongOr("scriptSeed", 0L),
                variables,
                frames,
                LegacyNbtCompat.contains(tag, "complementChunkX", Tag.TAG_ANY_NUMERIC)
                        ? tag.getIntOr("complementChunkX", 0)
                        : null,
                LegacyNbtCompat.contains(tag, "complementChunkZ", Tag.TAG_ANY_NUMERIC)
                        ? tag.getIntOr("complementChunkZ", 0)
                        : null));
    }

    /**
     * Stores block coordinates as three separate ints, x, y and z.
     */
    private static CompoundTag saveBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    /**
     * Any missing coordinate defaults to 0, so an empty compound loads as position (0,0,0).
     */
    private static BlockPos loadBlockPos(CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
    }

    /**
     * Written as a nested "chunkBounds" compound, because load checks for that compound to decide
     * whether bounds exist.
     */
    private static void saveChunkBounds(CompoundTag tag, LegacyDeferredWorldgenPlacements.ChunkBounds bounds) {
        CompoundTag boundsTag = new CompoundTag();
        boundsTag.putInt("minChunkX", bounds.minChunkX());
        boundsTag.putInt("minChunkZ", bounds.minChunkZ());
        boundsTag.putInt("maxChunkX", bounds.maxChunkX());
        boundsTag.putInt("maxChunkZ", bounds.maxChunkZ());
        tag.put("chunkBounds", boundsTag);
    }

    /**
     * Missing fields default to 0, so an empty compound gives the single-chunk bounds at chunk
     * (0,0).
     */
    private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag) {
        return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                tag.getIntOr("minChunkX", 0),
                tag.getIntOr("minChunkZ", 0),
                tag.getIntOr("maxChunkX", 0),
                tag.getIntOr("maxChunkZ", 0));
    }

    /**
     * Accepts either the enum constant name, as saveKey writes it, or the serialized name. Input
     * that is blank, null or unrecognized falls back to NONE instead of failing the load.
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
     * Builds the key within the "minecraft:dimension" registry, the same registry that level
     * dimension keys use, so a loaded key can match the level's own dimension key.
     */
    private static ResourceKey<Level> dimensionKey(Identifier location) {
        ResourceKey<Registry<Level>> registry = ResourceKey.createRegistryKey(Identifier.parse("minecraft:dimension"));
        return ResourceKey.create(registry, location);
    }

    /**
     * Summary returned by stats. total equals ready plus waiting plus unknown, since each
     * placement is counted in exactly one state. byType and samples are immutable copies.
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
