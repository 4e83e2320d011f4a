package elvinor.reccomplex.legacy;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A legacy block volume as LegacyBlockCollectionReader validated it. Index order is x fastest,
 * then y, then z, as LegacyBlockCollectionWriter writes it: index = (z * height + y) * width + x.
 * The arrays are not copied, so callers that change them clone them first.
 */
public record LegacyBlockCollection(
        int width,
        int height,
        int length,
        List<LegacyBlockCollection.LegacyBlockMappingEntry> mapping,
        int[] blockMappingIndices,
        byte[] metadata
) {
    public LegacyBlockCollection {
        mapping = List.copyOf(mapping);
    }

    public int size() {
        return width * height * length;
    }

    /**
     * For example, with width 4 and height 3, (1, 2, 1) is index 21.
     */
    public int index(int x, int y, int z) {
        return (z * height + y) * width + x;
    }

    public int x(int index) {
        return index % width;
    }

    public int y(int index) {
        return (index / width) % height;
    }

    public int z(int index) {
        return index / (width * height);
    }

    public LegacyBlockMappingEntry mappingAt(int index) {
        return mapping.get(blockMappingIndices[index]);
    }

    /**
     * Read unsigned, so a stored 0xFF is 255, matching the reader's block bytes.
     */
    public int metadataAt(int index) {
        return Byte.toUnsignedInt(metadata[index]);
    }

    /**
     * One palette entry: the legacy block id and, for compound mapping entries, the whole entry
     * compound (which may carry "properties").
     */
    public record LegacyBlockMappingEntry(String blockId, Optional<CompoundTag> state) {
    }
}
