/*
 * Keeps a per-level saved ledger of deferred structure placements, with one entry per root key
 * recording the entry's chunk bounds and which chunks in those bounds have finished their
 * complement task. Callers add entries under a size cap and ask for ready candidates, meaning
 * unfinished chunks that are loaded. They report each finished chunk through markCompleted, which
 * drops the entry once its completed count reaches the bounds' chunk count. Entries round-trip
 * through NBT: key fields, bounds and completed chunk coordinates. The round-robin scan position
 * is never written, so a freshly loaded ledger scans from its first entry. The stats method
 * summarises the ledger for reporting.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySavedDataCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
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

/**
 * Saved data that holds the entry map and the scan cursor used across calls to
 * readyComplementCandidates.
 */
final class LegacyGenerationLedger extends SavedData
{
    private static final String DATA_NAME = "reccomplex_generation_ledger";
    private static final int DATA_VERSION = 1;
    /**
     * Binds the data name to the empty constructor, the tag loader and the provider-less save
     * overload below.
     */
    private static final SavedDataType<LegacyGenerationLedger> TYPE = LegacySavedDataCompat.type(
            DATA_NAME,
            LegacyGenerationLedger::new,
            LegacyGenerationLedger::load,
            data -> data.save(new CompoundTag())
    );

    /**
     * Every key stored here is a root key, because add stores under rootKey and the Entry
     * constructor normalises its own key. Insertion order drives save output, stats order and scan
     * order.
     */
    private final Map<LegacyDeferredWorldgenPlacements.Key, Entry> entries = new LinkedHashMap<>();

    // Round-robin scan position, kept across calls so each scan resumes where the last one stopped
    private transient int scanEntryCursor;
    private transient int scanChunkOffset;

    /**
     * Creates and registers an empty ledger the first time a level asks for one.
     */
    static LegacyGenerationLedger get(ServerLevel level)
    {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Unlike get, this does not create a ledger, so callers must handle a level that has none yet.
     */
    static LegacyGenerationLedger getIfPresent(ServerLevel level)
    {
        return level.getDataStorage().get(TYPE);
    }

    /**
     * Entries that fail to load are skipped silently, and the stored version number is not read.
     * If two stored entries share a root key, the later one replaces the earlier one.
     */
    static LegacyGenerationLedger load(CompoundTag tag)
    {
        LegacyGenerationLedger ledger = new LegacyGenerationLedger();
        ListTag entries = tag.getListOrEmpty("entries");
        for (int i = 0; i < entries.size(); i++)
        {
            Entry.load(entries.getCompoundOrEmpty(i)).ifPresent(entry -> ledger.entries.put(entry.key(), entry));
        }

        return ledger;
    }

    /**
     * The provider argument is not used, so the two save overloads write identical tags.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider)
    {
        tag.putInt("version", DATA_VERSION);
        ListTag entries = new ListTag();
        for (Entry entry : this.entries.values())
        {
            entries.add(entry.save());
        }
        tag.put("entries", entries);

        return tag;
    }

    /**
     * Lets TYPE's saver work without a registry provider.
     */
    CompoundTag save(CompoundTag tag)
    {
        return save(tag, RegistryAccess.EMPTY);
    }

    /**
     * Normalising to the root key means any complement key derived from a stored entry also
     * reports as contained.
     */
    boolean contains(LegacyDeferredWorldgenPlacements.Key key)
    {
        return this.entries.containsKey(key.rootKey());
    }

    /**
     * Returns false, and changes nothing, for a null entry, a cap of zero or less, a root key
     * already present, or a full ledger. The cap is compared with the current size, so with a cap
     * of 3 the fourth distinct entry is refused. The dirty flag is set only when an entry is
     * actually stored.
     */
    boolean add(Entry entry, int cap)
    {
        if (entry == null || cap <= 0)
        {
            return false;
        }

        LegacyDeferredWorldgenPlacements.Key key = entry.key().rootKey();
        if (this.entries.containsKey(key))
        {
            return false;
        }

        if (this.entries.size() >= cap)
        {
            return false;
        }

        this.entries.put(key, entry.withKey(key));
        setDirty();
        return true;
    }

    /**
     * Only complement-task keys are accepted, and their root key must still be in the ledger.
     * Recording the same chunk twice leaves the set unchanged and skips setDirty.
     */
    Completion markCompleted(LegacyDeferredWorldgenPlacements.Key complementKey)
    {
        if (complementKey == null || !complementKey.complementTask())
        {
            return Completion.missing();
        }

        LegacyDeferredWorldgenPlacements.Key rootKey = complementKey.rootKey();
        Entry entry = this.entries.get(rootKey);
        if (entry == null)
        {
            return Completion.missing();
        }

        long chunk = ChunkPos.pack(complementKey.complementChunkX(), complementKey.complementChunkZ());
        if (!entry.completedChunks().contains(chunk))
        {
            // This mutates the stored entry's set in place. That works because the Entry
            // constructor always copies completedChunks into a mutable LinkedHashSet.
            entry.completedChunks().add(chunk);
            setDirty();
        }

        // With a chunk count of 4, the fourth distinct completed chunk removes the entry. The
        // returned Completion still carries the removed entry.
        if (entry.completedChunks().size() >= entry.chunkBounds().chunkCount())
        {
            this.entries.remove(rootKey);
            setDirty();
            return Completion.completedAll(entry);
        }

        return Completion.completedChunk(entry);
    }

    /**
     * Runs in one of two modes. With a touched chunk, it checks that single chunk against each
     * entry in map order and returns without touching the round-robin cursor. Without one, it
     * walks chunks across all entries from the saved cursor. In both modes, each inspection counts
     * against scanBudget, and a candidate must be uncompleted and loaded. An empty ledger, a limit
     * of zero or a budget of zero returns no candidates with zero inspected.
     */
    ComplementCandidates readyComplementCandidates(MinecraftServer server, ServerLevel level, int limit, ChunkPos touchedChunk, int scanBudget)
    {
        if (limit <= 0 || scanBudget <= 0 || this.entries.isEmpty())
        {
            return new ComplementCandidates(List.of(), 0);
        }

        List<ComplementCandidate> candidates = new ArrayList<>();
        int inspected = 0;
        for (Entry entry : this.entries.values())
        {
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = entry.chunkBounds();
            // With no touched chunk, this breaks before counting anything, so inspected stays 0
            // and control falls through to the round-robin walk.
            if (touchedChunk == null)
            {
                break;
            }

            // Entries whose bounds do not cover the touched chunk still consume budget, so a small
            // budget may stop the loop before a later matching entry is reached.
            inspected++;
            if (!contains(bounds, touchedChunk.x(), touchedChunk.z()))
            {
                if (inspected >= scanBudget)
                {
                    break;
                }
                continue;
            }

            if (!entry.completed(touchedChunk.x(), touchedChunk.z())
                    && LegacyDeferredWorldgenPlacements.chunkLoaded(level, touchedChunk.x(), touchedChunk.z()))
            {
                candidates.add(new ComplementCandidate(entry, touchedChunk.x(), touchedChunk.z()));
                if (candidates.size() >= limit || inspected >= scanBudget)
                {
                    break;
                }
            }
            else if (inspected >= scanBudget)
            {
                break;
            }
        }

        if (touchedChunk != null)
        {
            return new ComplementCandidates(List.copyOf(candidates), inspected);
        }

        // Takes a snapshot of the entries so the cursor indexes a stable list for the whole walk.
        // Capping visits at totalChunks stops a single call from wrapping around and inspecting
        // the same chunk twice.
        List<Entry> entryList = new ArrayList<>(this.entries.values());
        int entryCount = entryList.size();
        int totalChunks = entryList.stream().mapToInt(entry -> entry.chunkBounds().chunkCount()).sum();
        int visited = 0;
        while (visited < totalChunks && inspected < scanBudget && candidates.size() < limit && entryCount > 0)
        {
            // The cursor survives between calls while the entry count can shrink, so an
            // out-of-range cursor restarts at the first entry.
            if (this.scanEntryCursor >= entryCount)
            {
                this.scanEntryCursor = 0;
            }

            Entry entry = entryList.get(this.scanEntryCursor);
            int chunkCount = entry.chunkBounds().chunkCount();
            // An offset left over from a larger entry is reset here without counting a visit. The
            // walk then moves to the next entry.
            if (this.scanChunkOffset >= chunkCount)
            {
                this.scanChunkOffset = 0;
                this.scanEntryCursor = (this.scanEntryCursor + 1) % entryCount;
                continue;
            }

            int chunkX = chunkXAt(entry.chunkBounds(), this.scanChunkOffset);
            int chunkZ = chunkZAt(entry.chunkBounds(), this.scanChunkOffset);
            // The cursor advances before the chunk is tested, so the next call resumes after it.
            // Take chunk counts of 4 and 2, a cursor of 0 and an offset of 3, with a budget of 3.
            // The walk visits entry 0 at offset 3, then entry 1 at offsets 0 and 1, and leaves the
            // cursor back at 0 with offset 0.
            this.scanChunkOffset++;
            if (this.scanChunkOffset >= chunkCount)
            {
                this.scanChunkOffset = 0;
                this.scanEntryCursor = (this.scanEntryCursor + 1) % entryCount;
            }

            inspected++;
            visited++;
            if (!entry.completed(chunkX, chunkZ) && LegacyDeferredWorldgenPlacements.chunkLoaded(level, chunkX, chunkZ))
            {
                candidates.add(new ComplementCandidate(entry, chunkX, chunkZ));
            }
        }

        return new ComplementCandidates(List.copyOf(candidates), inspected);
    }

    /**
     * Maps a linear offset to chunks in row-major order within the bounds. With minChunkX 10 and
     * maxChunkX 12, the width is 3, so offset 4 gives x = 10 + 1 = 11.
     */
    private static int chunkXAt(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int offset)
    {
        int width = bounds.maxChunkX() - bounds.minChunkX() + 1;
        return bounds.minChunkX() + Math.floorMod(offset, width);
    }

    /**
     * Uses the same X-based width as chunkXAt, so offset 4 with width 3 lands on row minChunkZ +
     * 1.
     */
    private static int chunkZAt(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int offset)
    {
        int width = bounds.maxChunkX() - bounds.minChunkX() + 1;
        return bounds.minChunkZ() + Math.floorDiv(offset, width);
    }

    /**
     * Sums completed and pending chunks per entry, with pending clamped at zero. It also tracks
     * the largest age, counts entries by display name and counts ready chunks. Each entry's full
     * bounds are scanned for readiness, so the cost grows with the total area. A sample is added
     * only while fewer than sampleLimit have been collected. An entry's sample reads ledger-ready
     * when at least one of its chunks is ready.
     */
    Stats stats(MinecraftServer server, int sampleLimit)
    {
        int completedChunks = 0;
        int pendingChunks = 0;
        int readyChunks = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new LinkedHashMap<>();
        List<LegacyDeferredWorldgenPlacements.QueueSample> samples = new ArrayList<>();

        for (Entry entry : this.entries.values())
        {
            completedChunks += entry.completedChunks().size();
            int entryPending = entry.chunkBounds().chunkCount() - entry.completedChunks().size();
            pendingChunks += Math.max(0, entryPending);
            oldestAge = Math.max(oldestAge, entry.ageTicks());
            byType.merge(LegacyGenerationTypes.displayName(entry.key().generationType()), 1, Integer::sum);

            int entryReady = readyChunks(server, entry);
            readyChunks += entryReady;
            String state = entryReady > 0 ? "ledger-ready" : "ledger-waiting";
            if (samples.size() < sampleLimit)
            {
                samples.add(new LegacyDeferredWorldgenPlacements.QueueSample(
                        entry.key().structureId(),
                        entry.key().dimension(),
                        entry.key().origin(),
                        entry.key().transform().serializedName(),
                        LegacyGenerationTypes.displayName(entry.key().generationType()),
                        entry.ageTicks(),
                        entry.estimatedBlocks(),
                        entry.chunkBounds(),
                        state,
                        0,
                        -1,
                        0,
                        0
                ));
            }
        }

        // Map.copyOf and List.copyOf give the caller unmodifiable views that later ledger changes
        // cannot alter.
        return new Stats(this.entries.size(), completedChunks, pendingChunks, readyChunks, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Resolves the entry's own level from its dimension. It returns 0 when there is no server, no
     * dimension, or no loaded level for that dimension. Otherwise it counts uncompleted, loaded
     * chunks across the bounds, row by row.
     */
    private int readyChunks(MinecraftServer server, Entry entry)
    {
        if (server == null || entry.key().dimension() == null)
        {
            return 0;
        }

        ServerLevel level = server.getLevel(entry.key().dimension());
        if (level == null)
        {
            return 0;
        }

        int ready = 0;
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = entry.chunkBounds();
        for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++)
        {
            for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++)
            {
                if (!entry.completed(chunkX, chunkZ)
                        && LegacyDeferredWorldgenPlacements.chunkLoaded(level, chunkX, chunkZ))
                {
                    ready++;
                }
            }
        }

        return ready;
    }

    /**
     * Both ends of each range are inclusive.
     */
    private static boolean contains(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int chunkX, int chunkZ)
    {
        return chunkX >= bounds.minChunkX()
                && chunkX <= bounds.maxChunkX()
                && chunkZ >= bounds.minChunkZ()
                && chunkZ <= bounds.maxChunkZ();
    }

    /**
     * One pending placement, its chunk area and the chunks already completed inside that area.
     */
    record Entry(
            LegacyDeferredWorldgenPlacements.Key key,
            int estimatedBlocks,
            LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
            int ageTicks,
            Set<Long> completedChunks
    )
    {
        /**
         * Normalises the key to its root form and clamps negative counts to zero. It copies
         * completedChunks into a fresh mutable set, so a null or immutable argument still gives a
         * set markCompleted can add to.
         */
        Entry
        {
            key = key.rootKey();
            estimatedBlocks = Math.max(0, estimatedBlocks);
            ageTicks = Math.max(0, ageTicks);
            completedChunks = completedChunks == null ? new LinkedHashSet<>() : new LinkedHashSet<>(completedChunks);
        }

        /**
         * Starts a new entry with age 0 and no completed chunks.
         */
        static Entry from(LegacyDeferredWorldgenPlacements.Key key, int estimatedBlocks, LegacyDeferredWorldgenPlacements.ChunkBounds bounds)
        {
            return new Entry(key, estimatedBlocks, bounds, 0, Set.of());
        }

        /**
         * Because the constructor copies the set, the returned entry does not share
         * completedChunks with this one.
         */
        Entry withKey(LegacyDeferredWorldgenPlacements.Key key)
        {
            return new Entry(key, this.estimatedBlocks, this.chunkBounds, this.ageTicks, this.completedChunks);
        }

        boolean completed(int chunkX, int chunkZ)
        {
            return this.completedChunks.contains(ChunkPos.pack(chunkX, chunkZ));
        }

        /**
         * Completed chunks are written sorted, as explicit x and z pairs, so the output is the
         * same whatever order they finished in.
         */
        CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            saveKey(tag, this.key);
            tag.putInt("estimatedBlocks", this.estimatedBlocks);
            tag.putInt("ageTicks", this.ageTicks);
            saveChunkBounds(tag, this.chunkBounds);

            ListTag completed = new ListTag();
            this.completedChunks.stream().sorted().forEach(packed -> {
                CompoundTag chunk = new CompoundTag();
                chunk.putInt("x", ChunkPos.getX(packed));
                chunk.putInt("z", ChunkPos.getZ(packed));
                completed.add(chunk);
            });
            tag.put("completedChunks", completed);
            return tag;
        }

        /**
         * Completed chunks that lack x or z load with 0 for that coordinate.
         */
        static Optional<Entry> load(CompoundTag tag)
        {
            Optional<LegacyDeferredWorldgenPlacements.Key> key = loadKey(tag);
            // Without chunkBounds the entry cannot be scanned, so it is
            // discarded.
            if (key.isEmpty() || !LegacyNbtCompat.contains(tag, "chunkBounds", Tag.TAG_COMPOUND))
            {
                return Optional.empty();
            }

            Set<Long> completed = new LinkedHashSet<>();
            ListTag completedTag = tag.getListOrEmpty("completedChunks");
            for (int i = 0; i < completedTag.size(); i++)
            {
                CompoundTag chunk = completedTag.getCompoundOrEmpty(i);
                completed.add(ChunkPos.pack(chunk.getIntOr("x", 0), chunk.getIntOr("z", 0)));
            }

            return Optional.of(new Entry(
                    key.get(),
                    tag.getIntOr("estimatedBlocks", 0),
                    loadChunkBounds(tag.getCompoundOrEmpty("chunkBounds")),
                    tag.getIntOr("ageTicks", 0),
                    completed
            ));
        }
    }

    /**
     * The dimension tag is omitted when the key has none, which loadKey reads back as null.
     * Variables are sorted for stable output. Transforms are stored by enum name so loadTransform
     * can resolve them with valueOf.
     */
    private static void saveKey(CompoundTag tag, LegacyDeferredWorldgenPlacements.Key key)
    {
        if (key.dimension() != null)
        {
            tag.putString("dimension", key.dimension().identifier().toString());
        }
        tag.putString("structureId", key.structureId());
        tag.put("origin", saveBlockPos(key.origin()));
        tag.putString("transform", key.transform().name());
        tag.putString("generationType", key.generationType());
        tag.putInt("scriptDepth", key.scriptDepth());
        tag.putLong("scriptSeed", key.scriptSeed());

        ListTag variables = new ListTag();
        key.variables().stream().sorted().forEach(variable -> variables.add(StringTag.valueOf(variable)));
        tag.put("variables", variables);

        ListTag frames = new ListTag();
        for (LegacyDeferredWorldgenPlacements.TransformFrame frame : key.targetFrames())
        {
            CompoundTag frameTag = new CompoundTag();
            frameTag.put("origin", saveBlockPos(frame.origin()));
            frameTag.putInt("width", frame.width());
            frameTag.putInt("length", frame.length());
            frameTag.putString("transform", frame.transform().name());
            frames.add(frameTag);
        }
        tag.put("targetFrames", frames);
    }

    /**
     * A key needs a non-blank structureId and an origin compound, or the whole entry is dropped.
     * Fields that are merely missing fall back to defaults: an empty generation type, depth 0 and
     * seed 0.
     */
    private static Optional<LegacyDeferredWorldgenPlacements.Key> loadKey(CompoundTag tag)
    {
        ResourceKey<Level> dimension = null;
        // A missing or blank dimension loads as a null dimension. A
        // dimension that is present but fails to parse discards the whole entry.
        if (LegacyNbtCompat.contains(tag, "dimension", Tag.TAG_STRING) && !tag.getStringOr("dimension", "").isBlank())
        {
            Identifier location = Identifier.tryParse(tag.getStringOr("dimension", ""));
            if (location == null)
            {
                return Optional.empty();
            }
            dimension = ResourceKey.create(Registries.DIMENSION, location);
        }

        String structureId = tag.getStringOr("structureId", "");
        if (structureId.isBlank() || !LegacyNbtCompat.contains(tag, "origin", Tag.TAG_COMPOUND))
        {
            return Optional.empty();
        }

        ListTag variablesTag = tag.getListOrEmpty("variables");
        // Blank variable names are dropped, and duplicates collapse into one element of the
        // unmodifiable set.
        Set<String> variables = variablesTag.stream().map(LegacyNbtCompat::stringValue).filter(value -> !value.isBlank()).collect(Collectors.toUnmodifiableSet());
        List<LegacyDeferredWorldgenPlacements.TransformFrame> frames = new ArrayList<>();
        ListTag framesTag = tag.getListOrEmpty("targetFrames");
        for (int i = 0; i < framesTag.size(); i++)
        {
            CompoundTag frameTag = framesTag.getCompoundOrEmpty(i);
            // Frames without an origin compound are skipped rather than failing the key. Their
            // width and length default to 0.
            if (LegacyNbtCompat.contains(frameTag, "origin", Tag.TAG_COMPOUND))
            {
                frames.add(new LegacyDeferredWorldgenPlacements.TransformFrame(
                        loadBlockPos(frameTag.getCompoundOrEmpty("origin")),
                        frameTag.getIntOr("width", 0),
                        frameTag.getIntOr("length", 0),
                        loadTransform(frameTag.getStringOr("transform", ""))
                ));
            }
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
                frames
        ));
    }

    private static CompoundTag saveBlockPos(BlockPos pos)
    {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    /**
     * Missing axes load as 0.
     */
    private static BlockPos loadBlockPos(CompoundTag tag)
    {
        return new BlockPos(
                tag.getIntOr("x", 0),
                tag.getIntOr("y", 0),
                tag.getIntOr("z", 0)
        );
    }

    private static void saveChunkBounds(CompoundTag tag, LegacyDeferredWorldgenPlacements.ChunkBounds bounds)
    {
        CompoundTag boundsTag = new CompoundTag();
        boundsTag.putInt("minChunkX", bounds.minChunkX());
        boundsTag.putInt("minChunkZ", bounds.minChunkZ());
        boundsTag.putInt("maxChunkX", bounds.maxChunkX());
        boundsTag.putInt("maxChunkZ", bounds.maxChunkZ());
        tag.put("chunkBounds", boundsTag);
    }

    /**
     * An empty compound yields bounds from chunk 0,0 to chunk 0,0.
     */
    private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag)
    {
        return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                tag.getIntOr("minChunkX", 0),
                tag.getIntOr("minChunkZ", 0),
                tag.getIntOr("maxChunkX", 0),
                tag.getIntOr("maxChunkZ", 0)
        );
    }

    /**
     * A blank or unrecognised name falls back to NONE instead of throwing. Matching is exact
     * against the enum names written by saveKey.
     */
    private static LegacyPlacementTransform loadTransform(String value)
    {
        if (value == null || value.isBlank())
        {
            return LegacyPlacementTransform.NONE;
        }

        try
        {
            return LegacyPlacementTransform.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            return LegacyPlacementTransform.NONE;
        }
    }

    /**
     * Found is false only when the key was not a complement task or its root had no entry.
     * AllComplete means the entry has just been removed from the ledger.
     */
    record Completion(boolean found, boolean allComplete, Entry entry)
    {
        static Completion missing()
        {
            return new Completion(false, false, null);
        }

        static Completion completedChunk(Entry entry)
        {
            return new Completion(true, false, entry);
        }

        static Completion completedAll(Entry entry)
        {
            return new Completion(true, true, entry);
        }
    }

    record ComplementCandidate(Entry entry, int chunkX, int chunkZ)
    {
        /**
         * Derives the per-chunk complement key from the entry's root key for this candidate's
         * coordinates.
         */
        LegacyDeferredWorldgenPlacements.Key complementKey()
        {
            return this.entry.key().complementChunk(this.chunkX, this.chunkZ);
        }
    }

    /**
     * InspectedChunks counts every inspection charged against the scan budget, including entries
     * checked against a touched chunk.
     */
    record ComplementCandidates(List<ComplementCandidate> candidates, int inspectedChunks)
    {
    }

    /**
     * The byType map and the samples list are unmodifiable copies taken when stats was called.
     */
    record Stats(
            int entries,
            int completedChunks,
            int pendingChunks,
            int readyChunks,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<LegacyDeferredWorldgenPlacements.QueueSample> samples
    )
    {
    }
}
