/*
 * Rewrites an exported, editable legacy structure so that every position whose block mapping
 * matches a missing-block rule key points at one newly appended replacement mapping entry. The
 * rewritten structure is then written back to disk. `apply` does the file work: it finds the
 * export path, parses the key and the replacement, loads the structure and calls `rewrite`. It
 * writes and invalidates the library indexes only when at least one position changed. `rewrite`
 * edits cloned index and metadata arrays and a copied mapping list, and returns a new world-data
 * tag whose "blockCollection" is rebuilt from them.
 */
package elvinor.reccomplex.legacy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyMissingBlockApplier
{
    private final ZipLegacyStructureLoader loader;
    private final LegacyStructureWriter writer;

    public LegacyMissingBlockApplier()
    {
        this(new ZipLegacyStructureLoader(), new LegacyStructureWriter());
    }

    public LegacyMissingBlockApplier(ZipLegacyStructureLoader loader, LegacyStructureWriter writer)
    {
        this.loader = loader;
        this.writer = writer;
    }

    public Result apply(Path structureRoot, String structureId, String missingKey, String replacement) throws IOException, LegacyStructureLoadException
    {
        // The normalized id, not the caller's text, is what `Result` reports back.
        String normalizedId = LegacyStructureExporter.normalizeExportId(structureId);
        // Only structures that already have an export path can be edited; an empty Optional
        // becomes an IllegalArgumentException before anything is read.
        Path path = LegacyStructureExporter.existingExportPath(structureRoot, normalizedId)
                .orElseThrow(() -> new IllegalArgumentException("Structure '" + structureId + "' is read-only or is not an editable config structure; make an editable copy first"));
        // Both inputs are parsed before the structure is loaded, so a malformed key or an unknown
        // modern block fails without touching the structure.
        LegacyMissingBlockReplacements.RuleKey key = LegacyMissingBlockReplacements.parseRuleKey(missingKey);
        LegacyMissingBlockReplacements.ParsedReplacement replacementState = LegacyMissingBlockReplacements.parseReplacementState(replacement);

        LegacyStructure structure = loader.load(path, new LegacyConversionReport());
        Rewrite rewrite = rewrite(structure.worldData(), key, replacementState.state());
        // Zero matches is treated as an error, so the file is not rewritten and the indexes are
        // not invalidated when the key does not occur.
        if (rewrite.replacedCount() <= 0)
            throw new IllegalArgumentException("Structure '" + structureId + "' does not contain missing block state '" + key.asString() + "'");

        // Only the world data is swapped; source, id and structure JSON are carried over
        // unchanged.
        LegacyStructure updated = new LegacyStructure(structure.source(), structure.id(), structure.structureJson(), rewrite.worldData());
        writer.write(updated, path);
        // Runs after the write succeeds, so later index lookups see the rewritten file.
        LegacyStructureLibrary.invalidateAllIndexes();
        return new Result(normalizedId, key.asString(), replacementState.canonical(), rewrite.replacedCount(), path);
    }

    /**
     * Converts the replacement state into a mapping-entry tag and delegates to the tag-based
     * overload.
     */
    static Rewrite rewrite(CompoundTag worldData, LegacyMissingBlockReplacements.RuleKey key, BlockState replacement)
            throws LegacyStructureLoadException
    {
        return rewrite(worldData, key, LegacyBlockCollectionWriter.mappingEntry(replacement));
    }

    static Rewrite rewrite(CompoundTag worldData, LegacyMissingBlockReplacements.RuleKey key, CompoundTag replacementEntry)
            throws LegacyStructureLoadException
    {
        LegacyBlockCollection collection = LegacyBlockCollectionReader.read(worldData);
        List<LegacyBlockCollection.LegacyBlockMappingEntry> mapping = new ArrayList<>(collection.mapping());
        int[] indices = collection.blockMappingIndices().clone();
        byte[] metadata = collection.metadata().clone();
        // A missing "id" reads as "", which the blank check below rejects.
        String replacementId = replacementEntry.getStringOr("id", "");
        if (replacementId.isBlank())
            throw new IllegalArgumentException("replacement mapping entry must include an id");

        // The replacement is appended, so its index is the old mapping size; for example, a
        // mapping of 3 entries gets the replacement at index 3. It is appended even when nothing
        // matches, and `apply` then discards the result.
        int replacementIndex = mapping.size();
        mapping.add(new LegacyBlockCollection.LegacyBlockMappingEntry(
                replacementId,
                Optional.of(replacementEntry)
        ));

        int replaced = 0;
        // Matches are tested against the original `collection.mapping()`, not the growing copy, so
        // the appended replacement entry is never itself a candidate.
        for (int index = 0; index < collection.size(); index++)
        {
            int mappingIndex = indices[index];
            // Positions with an index outside the original mapping are left as they are.
            if (mappingIndex < 0 || mappingIndex >= collection.mapping().size())
                continue;
            LegacyBlockCollection.LegacyBlockMappingEntry entry = collection.mapping().get(mappingIndex);
            // The stored byte is read unsigned, so a byte of -1 becomes 255 and can never equal a
            // rule metadata in 0–15.
            int legacyMetadata = Byte.toUnsignedInt(metadata[index]);
            if (!matches(entry, legacyMetadata, key))
                continue;
            indices[index] = replacementIndex;
            // Metadata is reset to 0 because the replacement entry carries the full modern state.
            metadata[index] = 0;
            replaced++;
        }

        // The tag is copied before "blockCollection" is overwritten, so the caller's world-data
        // tag is not altered.
        CompoundTag updatedWorldData = worldData.copy();
        updatedWorldData.put("blockCollection", blockCollectionTag(
                collection.width(), collection.height(), collection.length(),
                mapping,
                indices,
                metadata
        ));
        return new Rewrite(updatedWorldData, replaced);
    }

    /**
     * The entry's id is normalized the same way rule keys are; for example, "Bed" becomes
     * "minecraft:bed". Ids that fail to parse never match. A key metadata of -1 matches every
     * metadata value.
     */
    private static boolean matches(LegacyBlockCollection.LegacyBlockMappingEntry entry, int metadata, LegacyMissingBlockReplacements.RuleKey key)
    {
        String blockId;
        try
        {
            blockId = LegacyMissingBlockReplacements.parseRuleKey(entry.blockId()).id();
        }
        catch (IllegalArgumentException ignored)
        {
            return false;
        }
        return blockId.equals(key.id())
                && (key.metadata() < 0 || key.metadata() == metadata);
    }

    /**
     * Builds the collection in the layout used here: the three dimensions, "mapping", "blocks"
     * holding an int array "blockInts", and a "metadata" byte array.
     */
    private static CompoundTag blockCollectionTag(
            int width,
            int height,
            int length,
            List<LegacyBlockCollection.LegacyBlockMappingEntry> mapping,
            int[] indices,
            byte[] metadata
    )
    {
        CompoundTag blockCollection = new CompoundTag();
        blockCollection.putInt("width", width);
        blockCollection.putInt("height", height);
        blockCollection.putInt("length", length);
        blockCollection.put("mapping", mappingTag(mapping));
        CompoundTag blocks = new CompoundTag();
        blocks.put("blockInts", new IntArrayTag(indices));
        blockCollection.put("blocks", blocks);
        blockCollection.putByteArray("metadata", metadata);
        return blockCollection;
    }

    /**
     * Mapping entries are keyed by their decimal list position ("0", "1", …), which is the value
     * stored in "blockInts".
     */
    private static CompoundTag mappingTag(List<LegacyBlockCollection.LegacyBlockMappingEntry> mapping)
    {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < mapping.size(); i++)
        {
            LegacyBlockCollection.LegacyBlockMappingEntry entry = mapping.get(i);
            // A stored state is kept only if it has a string "id" or "block" tag.
            // Otherwise an empty tag is used.
            CompoundTag mapped = entry.state()
                    .filter(state -> LegacyNbtCompat.contains(state, "id", Tag.TAG_STRING)
                            || LegacyNbtCompat.contains(state, "block", Tag.TAG_STRING))
                    .map(CompoundTag::copy)
                    .orElseGet(CompoundTag::new);
            // An entry that was kept only for its "block" tag, or that had no usable state, gets
            // "id" filled from the entry's block id.
            if (!LegacyNbtCompat.contains(mapped, "id", Tag.TAG_STRING))
                mapped.putString("id", entry.blockId());
            tag.put(Integer.toString(i), mapped);
        }
        return tag;
    }

    /**
     * `missingKey` and `replacement` hold the canonical strings, not the caller's raw input.
     */
    public record Result(String structureId, String missingKey, String replacement, int replacedCount, Path path)
    {
    }

    record Rewrite(CompoundTag worldData, int replacedCount)
    {
    }
}
