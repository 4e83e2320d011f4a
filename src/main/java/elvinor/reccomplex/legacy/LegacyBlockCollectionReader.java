/*
 * Parses the blockCollection compound of a legacy worldData tag into a LegacyBlockCollection. read
 * validates the dimensions, then reads the palette through readMapping and the per-block palette
 * indices through readBlockMappingIndices, which accepts packed, byte or int array encodings. Any
 * mismatch between the dimensions and the array lengths, or any index outside the palette, throws
 * LegacyStructureLoadException, so no partial collection is returned.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class LegacyBlockCollectionReader {
    private LegacyBlockCollectionReader() {
    }

    public static LegacyBlockCollection read(CompoundTag worldData) throws LegacyStructureLoadException {
        if (!LegacyNbtCompat.contains(worldData, "blockCollection", Tag.TAG_COMPOUND)) {
            throw new LegacyStructureLoadException("worldData.nbt does not contain blockCollection");
        }

        CompoundTag blockCollection = worldData.getCompoundOrEmpty("blockCollection");
        int width = blockCollection.getIntOr("width", 0);
        int height = blockCollection.getIntOr("height", 0);
        int length = blockCollection.getIntOr("length", 0);
        int expectedSize = width * height * length;
        // Missing dimensions default to 0 and are rejected here, so a valid collection always
        // holds at least one block. For example, 4x3x5 requires 60 entries in both arrays.
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new LegacyStructureLoadException("Invalid legacy block collection size " + width + "x" + height + "x" + length);
        }

        List<LegacyBlockCollection.LegacyBlockMappingEntry> mapping = readMapping(blockCollection);
        int[] blockMappingIndices = readBlockMappingIndices(blockCollection.getCompoundOrEmpty("blocks"));
        // A missing metadata array becomes empty and then fails the length check below, since
        // expectedSize is at least 1.
        byte[] metadata = blockCollection.getByteArray("metadata").orElse(new byte[0]);
        if (blockMappingIndices.length != expectedSize) {
            throw new LegacyStructureLoadException("Legacy block array length " + blockMappingIndices.length + " does not match " + expectedSize);
        }
        if (metadata.length != expectedSize) {
            throw new LegacyStructureLoadException("Legacy metadata array length " + metadata.length + " does not match " + expectedSize);
        }
        // Checking every index up front means each stored index is a valid position in the mapping
        // list returned with it.
        for (int i = 0; i < blockMappingIndices.length; i++) {
            int mappingIndex = blockMappingIndices[i];
            if (mappingIndex < 0 || mappingIndex >= mapping.size()) {
                throw new LegacyStructureLoadException("Legacy block mapping index " + mappingIndex
                        + " at block " + i + " is outside mapping size " + mapping.size());
            }
        }

        return new LegacyBlockCollection(width, height, length, mapping, blockMappingIndices, metadata);
    }

    /**
     * A list mapping gives positions directly by list order and carries no extra data. A compound
     * mapping is keyed by position, and its compound-valued entries keep a copy of their full tag
     * alongside the block id.
     */
    private static List<LegacyBlockCollection.LegacyBlockMappingEntry> readMapping(CompoundTag blockCollection) throws LegacyStructureLoadException {
        if (LegacyNbtCompat.contains(blockCollection, "mapping", Tag.TAG_LIST)) {
            ListTag list = blockCollection.getListOrEmpty("mapping");
            List<LegacyBlockCollection.LegacyBlockMappingEntry> entries = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                entries.add(new LegacyBlockCollection.LegacyBlockMappingEntry(list.getStringOr(i, ""), Optional.empty()));
            }
            return entries;
        }

        if (LegacyNbtCompat.contains(blockCollection, "mapping", Tag.TAG_COMPOUND)) {
            CompoundTag compound = blockCollection.getCompoundOrEmpty("mapping");
            List<String> keys = new ArrayList<>(compound.keySet());
            // Numeric keys in ascending order; non-numeric keys go last
            keys.sort(Comparator.comparingInt(LegacyBlockCollectionReader::numericKey));
            List<LegacyBlockCollection.LegacyBlockMappingEntry> entries = new ArrayList<>(keys.size());
            // Positions come from the sorted order, not from the key values: keys "0" and "5"
            // become positions 0 and 1. Entries that are neither strings nor compounds are
            // skipped, which shifts later entries down.
            for (String key : keys) {
                byte tagType = LegacyNbtCompat.tagType(compound, key);
                if (tagType == Tag.TAG_STRING) {
                    entries.add(new LegacyBlockCollection.LegacyBlockMappingEntry(compound.getStringOr(key, ""), Optional.empty()));
                } else if (tagType == Tag.TAG_COMPOUND) {
                    CompoundTag entry = compound.getCompoundOrEmpty(key);
                    // Compound entries name their block under "block" when that is a string,
                    // otherwise under "id", defaulting to the empty id.
                    String blockId = LegacyNbtCompat.contains(entry, "block", Tag.TAG_STRING)
                            ? entry.getStringOr("block", "")
                            : entry.getStringOr("id", "");
                    entries.add(new LegacyBlockCollection.LegacyBlockMappingEntry(blockId, Optional.of(entry.copy())));
                }
            }
            return entries;
        }

        throw new LegacyStructureLoadException("Legacy block collection does not contain a recognized mapping");
    }

    /**
     * Returning Integer.MAX_VALUE puts all non-numeric keys after numeric ones. List.sort is
     * stable, so those keys keep their keySet order among themselves.
     */
    private static int numericKey(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Encodings are tried in a fixed order, so a compound holding several uses blocksCompressed
     * first, then blockBytes, then blockInts. A missing blocks compound arrives empty and reaches
     * the final throw.
     */
    private static int[] readBlockMappingIndices(CompoundTag blocks) throws LegacyStructureLoadException {
        if (LegacyNbtCompat.contains(blocks, "blocksCompressed", Tag.TAG_COMPOUND)) {
            CompoundTag compressed = blocks.getCompoundOrEmpty("blocksCompressed");
            byte[] bytes = compressed.getByteArray("data_bytes").orElse(new byte[0]);
            byte bitLength = compressed.getByteOr("data_bitLength", (byte) 0);
            int length = compressed.getIntOr("data_length", 0);
            // Missing fields default to empty bytes and a zero bit length and length. read's
            // length check rejects the result if its count differs from the block count.
            return LegacyPackedIntegerArray.unpackValues(bytes, bitLength, length);
        }
        if (LegacyNbtCompat.contains(blocks, "blockBytes", Tag.TAG_BYTE_ARRAY)) {
            byte[] bytes = blocks.getByteArray("blockBytes").orElse(new byte[0]);
            int[] values = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Bytes are read unsigned, so a stored -1 becomes index 255, and byte storage can
                // address up to 256 mapping entries.
                values[i] = Byte.toUnsignedInt(bytes[i]);
            }
            return values;
        }
        if (LegacyNbtCompat.contains(blocks, "blockInts", Tag.TAG_INT_ARRAY)) {
            return blocks.getIntArray("blockInts").orElse(new int[0]);
        }
        throw new LegacyStructureLoadException("Legacy block collection does not contain blocksCompressed, blockBytes, or blockInts");
    }
}
