/*
 * Exports a box-shaped region of a server level to a gzip-compressed NBT file laid out as a Sponge
 * schematic, version 2. export enforces the volume limit, normalizes the name and resolves the
 * target path through LegacySchematicLibrary, then hands off to writeSponge. writeSponge walks
 * every block into an insertion-ordered palette plus a var-int index array, then adds block entity
 * and entity lists whose coordinates are made relative to the selection's lower corner. The root
 * tag it writes is returned so export can count the stored lists.
 */
package elvinor.reccomplex.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class LegacySchematicWriter
{
    public Result export(ServerLevel level, LegacySelection selection, String requestedName, Path schematicRoot, int maxVolume) throws IOException
    {
        // The limit is checked before any directory or file is touched, so an oversized selection
        // fails with IllegalArgumentException and leaves the disk unchanged.
        if (!selection.withinVolumeLimit(maxVolume))
        {
            throw new IllegalArgumentException("Selection volume " + selection.volume()
                    + " exceeds the schematic export limit of " + maxVolume + " blocks");
        }

        String exportName = LegacySchematicLibrary.normalizeName(requestedName);
        Path path = new LegacySchematicLibrary(schematicRoot).exportPath(exportName);
        CompoundTag written = writeSponge(level, selection, path);
        // Counts are those of the lists written to the file.
        return new Result(path, exportName, selection.volume(), written.getListOrEmpty("BlockEntities").size(), written.getListOrEmpty("Entities").size());
    }

    private static CompoundTag writeSponge(ServerLevel level, LegacySelection selection, Path path) throws IOException
    {
        Path parent = path.getParent();
        if (parent != null)
        {
            // Missing parent directories are created; a path with no parent is written relative to
            // the working directory.
            Files.createDirectories(parent);
        }

        CompoundTag root = new CompoundTag();
        root.putInt("Version", 2);
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        // Each dimension is cast to short, so only its low 16 bits are stored; axes above 32767 do
        // not round-trip.
        root.putShort("Width", (short) selection.width());
        root.putShort("Height", (short) selection.height());
        root.putShort("Length", (short) selection.length());
        root.putIntArray("Offset", new int[]{0, 0, 0});

        // LinkedHashMap keeps first-seen order and computeIfAbsent hands each new string the
        // current size. For example, stone, air, stone yields stone=0 and air=1, so indices are
        // dense from 0.
        Map<String, Integer> palette = new LinkedHashMap<>();
        int volume = selection.width() * selection.height() * selection.length();
        int[] blockIndices = new int[volume];
        BlockPos lower = selection.lower();
        // Sponge block data is ordered with x varying fastest, then z, then y
        for (int y = 0; y < selection.height(); y++)
        {
            for (int z = 0; z < selection.length(); z++)
            {
                for (int x = 0; x < selection.width(); x++)
                {
                    BlockState state = level.getBlockState(lower.offset(x, y, z));
                    String serialized = blockStateString(state);
                    int paletteIndex = palette.computeIfAbsent(serialized, ignored -> palette.size()).intValue();
                    // Flattened index is x + z*width + y*width*length. For example, width 4 and
                    // length 3 with x=1, z=2, y=1 gives 1 + 8 + 12 = 21.
                    blockIndices[x + z * selection.width() + y * selection.width() * selection.length()] = paletteIndex;
                }
            }
        }

        CompoundTag paletteTag = new CompoundTag();
        palette.forEach(paletteTag::putInt);
        root.put("Palette", paletteTag);
        // PaletteMax is the number of distinct states, one more than the highest index used in
        // BlockData.
        root.putInt("PaletteMax", palette.size());
        root.putByteArray("BlockData", encodeVarInts(blockIndices));
        root.put("BlockEntities", captureBlockEntities(level, selection));
        root.put("Entities", captureEntities(level, selection));

        // Default open options create the file or truncate an existing one, so a previous export
        // with the same path is replaced.
        try (OutputStream output = Files.newOutputStream(path))
        {
            NbtIo.writeCompressed(root, output);
        }
        return root;
    }

    private static String blockStateString(BlockState state)
    {
        // A block with no registry key is written as air so every palette entry still has an id.
        Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String id = key == null ? "minecraft:air" : key.toString();
        if (state.getProperties().isEmpty())
        {
            return id;
        }

        // Produces id[name=value,...] in the order getProperties returns the properties, for
        // example a stair becomes id[facing=north,half=bottom,...].
        StringBuilder builder = new StringBuilder(id).append('[');
        boolean first = true;
        for (Property<?> property : state.getProperties())
        {
            if (!first)
            {
                builder.append(',');
            }
            first = false;
            appendProperty(builder, state, property);
        }
        return builder.append(']').toString();
    }

    private static void appendProperty(StringBuilder builder, BlockState state, Property<?> property)
    {
        // The wildcard property is passed to a generic method so its value type is captured as T,
        // letting getValue and getName(T) type-check together.
        appendTypedProperty(builder, state, property);
    }

    private static <T extends Comparable<T>> void appendTypedProperty(StringBuilder builder, BlockState state, Property<T> property)
    {
        builder.append(property.getName()).append('=').append(property.getName(state.getValue(property)));
    }

    // Encodes each value as a variable-length integer, 7 bits per byte with the high bit as continuation flag
    private static byte[] encodeVarInts(int[] values)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values)
        {
            int remaining;

            // Each pass emits the low 7 bits with 0x80 set while higher bits remain. For example,
            // 300 writes 0xAC, then 2 is left and written as the last byte. Values below 128 take
            // one byte, and the unsigned shift stops a negative value after five bytes.
            for (remaining = value; (remaining & ~0x7F) != 0; remaining >>>= 7)
            {
                out.write((remaining & 0x7F) | 0x80);
            }
            out.write(remaining);
        }
        return out.toByteArray();
    }

    private static ListTag captureBlockEntities(ServerLevel level, LegacySelection selection)
    {
        ListTag blockEntities = new ListTag();
        BlockPos lower = selection.lower();
        // Both corners are included, matching the block loop above; pos is only read inside this
        // iteration.
        for (BlockPos pos : BlockPos.betweenClosed(lower, selection.upper()))
        {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null)
            {
                continue;
            }

            // Pos carries the Sponge offset, and x, y and z overwrite the absolute coordinates the
            // saved tag holds with the same relative values.
            CompoundTag tag = blockEntity.saveWithFullMetadata(level.registryAccess());
            tag.putIntArray("Pos", new int[]{pos.getX() - lower.getX(), pos.getY() - lower.getY(), pos.getZ() - lower.getZ()});
            tag.putInt("x", pos.getX() - lower.getX());
            tag.putInt("y", pos.getY() - lower.getY());
            tag.putInt("z", pos.getZ() - lower.getZ());
            blockEntities.add(tag);
        }
        return blockEntities;
    }

    private static ListTag captureEntities(ServerLevel level, LegacySelection selection)
    {
        ListTag entities = new ListTag();
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        // The far faces are pushed out by 1.0 so entities intersecting any part of the upper row
        // of blocks are included, not just those below its lower edge.
        AABB bounds = new AABB(lower.getX(), lower.getY(), lower.getZ(), upper.getX() + 1.0D, upper.getY() + 1.0D, upper.getZ() + 1.0D);
        // Players are never exported.
        for (Entity entity : level.getEntities((Entity) null, bounds, candidate -> !(candidate instanceof Player)))
        {
            // Entities that cannot be saved give an empty Optional and are left out of the list
            // and therefore out of the returned count.
            Optional<CompoundTag> saved = LegacyNbtCompat.saveEntity(entity, level.registryAccess());
            if (saved.isEmpty())
            {
                continue;
            }

            CompoundTag tag = saved.get();
            localizeEntity(tag, lower);
            entities.add(tag);
        }
        return entities;
    }

    // Shifts absolute entity coordinates so they are relative to the selection's lower corner
    private static void localizeEntity(CompoundTag tag, BlockPos lower)
    {
        // A Pos list with fewer than three entries is left unchanged.
        if (LegacyNbtCompat.contains(tag, "Pos", Tag.TAG_LIST))
        {
            ListTag pos = tag.getListOrEmpty("Pos");
            if (pos.size() >= 3)
            {
                ListTag localPos = new ListTag();
                // Example: an entity at (105.5, 64, -19.25) with lower corner (100, 60, -20) is
                // stored at (5.5, 4, 0.75). A missing element reads as 0 before subtraction.
                localPos.add(DoubleTag.valueOf(pos.getDoubleOr(0, 0.0D) - lower.getX()));
                localPos.add(DoubleTag.valueOf(pos.getDoubleOr(1, 0.0D) - lower.getY()));
                localPos.add(DoubleTag.valueOf(pos.getDoubleOr(2, 0.0D) - lower.getZ()));
                tag.put("Pos", localPos);
            }
        }
        // TileX, TileY and TileZ are shifted by the same corner and rewritten as ints, and each
        // key is only added if it was already present.
        if (LegacyNbtCompat.contains(tag, "TileX", Tag.TAG_ANY_NUMERIC))
        {
            tag.putInt("TileX", tag.getIntOr("TileX", 0) - lower.getX());
        }
        if (LegacyNbtCompat.contains(tag, "TileY", Tag.TAG_ANY_NUMERIC))
        {
            tag.putInt("TileY", tag.getIntOr("TileY", 0) - lower.getY());
        }
        if (LegacyNbtCompat.contains(tag, "TileZ", Tag.TAG_ANY_NUMERIC))
        {
            tag.putInt("TileZ", tag.getIntOr("TileZ", 0) - lower.getZ());
        }
    }

    /**
     * volume comes from the selection, while blockEntities and entities are the sizes of the lists
     * actually written.
     */
    public record Result(Path path, String exportName, long volume, int blockEntities, int entities)
    {
    }
}
