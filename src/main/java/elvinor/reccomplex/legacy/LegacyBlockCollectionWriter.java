/*
 * Serializes a width by height by length region of block states into a compound tag, reading each
 * position through the supplied callback. Each distinct state gets a palette index in first-seen
 * order, and each position stores that index plus one metadata byte in flat arrays. The palette is
 * written under "mapping", keyed by the index as a decimal string, and each entry holds the
 * block's registry id and its property values as strings. The metadata byte is nonzero only for
 * reccomplex generic_space or generic_solid states that carry their TYPE property.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class LegacyBlockCollectionWriter {
    private LegacyBlockCollectionWriter() {
    }

    /**
     * Every dimension must be at least 1, and the callback must return a non-null state for every
     * position in range, or the method throws.
     */
    public static CompoundTag write(int width, int height, int length, Function<BlockPos, BlockState> blockStateAt) {
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IllegalArgumentException("Invalid block collection size " + width + "x" + height + "x" + length);
        }

        int blockCount = width * height * length;

        Map<BlockState, Integer> mapping = new LinkedHashMap<>();
        int[] blockIndices = new int[blockCount];
        byte[] metadata = new byte[blockCount];
        for (int z = 0; z < length; ++z)
            for (int y = 0; y < height; ++y)
                for (int x = 0; x < width; ++x) {
                    // X varies fastest, then y, then z, so the loop order fills the arrays
                    // sequentially; for width 4 and height 3, position (1,2,1) gives (1*3+2)*4+1 =
                    // 21.
                    int index = (z * height + y) * width + x;
                    BlockState blockState = Objects.requireNonNull(blockStateAt.apply(new BlockPos(x, y, z)), "blockStateAt returned null");
                    // The size is read before the new key is inserted, so new states get 0, 1, 2
                    // and so on, and a repeated state reuses its index; LinkedHashMap keeps that
                    // insertion order for mappingTag.
                    int mappingIndex = mapping.computeIfAbsent(blockState, key -> mapping.size());
                    blockIndices[index] = mappingIndex;
                    metadata[index] = legacyMetadata(blockState);
                }

        CompoundTag blockCollection = new CompoundTag();
        blockCollection.putInt("width", width);
        blockCollection.putInt("height", height);
        blockCollection.putInt("length", length);
        blockCollection.put("mapping", mappingTag(mapping));

        CompoundTag blocks = new CompoundTag();
        blocks.put("blockInts", new IntArrayTag(blockIndices));
        blockCollection.put("blocks", blocks);
        blockCollection.putByteArray("metadata", metadata);
        return blockCollection;
    }

    private static CompoundTag mappingTag(Map<BlockState, Integer> mapping) {
        CompoundTag tag = new CompoundTag();
        // Keys come out as "0", "1", … in index order, so a reader can look up a palette entry
        // from any blockInts value.
        mapping.forEach((blockState, index) -> tag.put(Integer.toString(index), mappingEntry(blockState)));
        return tag;
    }

    /**
     * A block without a registry key is written as "minecraft:air"; each property is stored as
     * name to value string, for example "facing" to "north".
     */
    public static CompoundTag mappingEntry(BlockState blockState) {
        CompoundTag entry = new CompoundTag();
        var key = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        entry.putString("id", key != null ? key.toString() : "minecraft:air");

        CompoundTag properties = new CompoundTag();
        for (var property : blockState.getProperties()) {
            writeProperty(properties, blockState, property);
        }
        entry.put("properties", properties);
        return entry;
    }

    /**
     * Only states in the reccomplex namespace whose path is generic_space or generic_solid and
     * that have the matching TYPE property yield a value; everything else writes 0.
     */
    private static byte legacyMetadata(BlockState blockState) {
        var blockKey = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        if (blockKey == null || !"reccomplex".equals(blockKey.getNamespace())) {
            return 0;
        }

        if ("generic_space".equals(blockKey.getPath()) && blockState.hasProperty(LegacyGenericSpaceBlock.TYPE)) {
            return blockState.getValue(LegacyGenericSpaceBlock.TYPE).byteValue();
        }
        if ("generic_solid".equals(blockKey.getPath()) && blockState.hasProperty(LegacyGenericSolidBlock.TYPE)) {
            return blockState.getValue(LegacyGenericSolidBlock.TYPE).byteValue();
        }

        return 0;
    }

    /**
     * Captures the wildcard into T so that getValue and getName in writeTypedProperty agree on the
     * value type.
     */
    private static void writeProperty(CompoundTag properties, BlockState blockState, Property<?> property) {
        writeTypedProperty(properties, blockState, property);
    }

    private static <T extends Comparable<T>> void writeTypedProperty(CompoundTag properties, BlockState blockState, Property<T> property) {
        properties.put(property.getName(), StringTag.valueOf(property.getName(blockState.getValue(property))));
    }
}
