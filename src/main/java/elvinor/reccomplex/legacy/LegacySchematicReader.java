/*
 * Converts a gzip-compressed NBT schematic file into a LegacyStructure holding a default JSON
 * descriptor and one common world-data layout. The file suffix picks the reader: Sponge `.schem`
 * (string palette plus varint block data), `.schematic` with Alpha materials (numeric ids plus
 * metadata, with optional AddBlocks and SchematicaMapping), or structure-template `.nbt` (palette
 * list plus a sparse block list). Each reader fills a BlockMapping array and a metadata array,
 * both ordered by rcIndex. worldData and blockCollection then turn the BlockMapping array into a
 * numbered mapping plus an int array. Recoverable problems go to the LegacyConversionReport and
 * the affected cell falls back to air or is skipped; structural problems throw
 * LegacyStructureLoadException.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Holds no instance state; the two static fields are built once when the class loads and are
 * shared by every read call.
 */
public final class LegacySchematicReader
{
    /**
     * HTML escaping is disabled so the single quotes around the source label in the metadata
     * comment are written literally rather than as escape sequences.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Immutable fallback table for readLegacy, consulted only when the file's own
     * SchematicaMapping has no entry for a numeric id.
     */
    private static final Map<Integer, String> NUMERIC_LEGACY_BLOCK_IDS = numericLegacyBlockIds();

    /**
     * Parses the whole file before looking at the suffix, so a file with an unsupported suffix
     * that is not valid NBT fails with an IOException rather than the suffix exception. The suffix
     * check ignores case, so "House.SCHEM" goes to the Sponge reader.
     */
    public LegacyStructure read(Path path, String requestedName, LegacyConversionReport report)
            throws IOException, LegacyStructureLoadException
    {
        final CompoundTag root;
        try (InputStream in = Files.newInputStream(path))
        {
            // The unlimited accounter places no byte quota on the NBT read, so a large file is
            // fully loaded into memory.
            root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }

        // Locale.ROOT keeps lowercasing independent of the default locale, so suffix matching
        // behaves the same on every system.
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".schem"))
            return readSponge(root, requestedName, path, report);
        if (fileName.endsWith(".schematic"))
            return readLegacy(root, requestedName, path, report);
        if (fileName.endsWith(".nbt"))
            return readStructureTemplate(root, requestedName, path, report);
        throw new LegacyStructureLoadException("Unsupported schematic suffix for " + path.getFileName());
    }

    /**
     * Builds the descriptor shared by all three readers, which pass the requested name as exportId
     * and the file name as sourceLabel. The generationInfos array is left empty, and both
     * arguments are recorded again under customData so the import source can be read back.
     */
    public static String defaultStructureJson(String exportId, String sourceLabel)
    {
        JsonObject root = new JsonObject();
        root.addProperty("version", 3);
        root.add("generationInfos", new JsonArray());
        root.addProperty("rotatable", true);
        root.addProperty("mirrorable", true);
        root.addProperty("blocking", true);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("authors", "Recurrent Complex Volts");
        metadata.addProperty("comment", "Imported from schematic '" + sourceLabel + "' by the Recurrent Complex 1.20.1 command bridge.");
        root.add("metadata", metadata);

        JsonObject customData = new JsonObject();
        customData.addProperty("modernSchematicImport", sourceLabel);
        customData.addProperty("modernExportId", exportId);
        root.add("customData", customData);

        return GSON.toJson(root);
    }

    /**
     * Sponge palettes map a block-state string to an index, so the map is inverted into
     * paletteByIndex. Indices in the data that no palette entry claims become air. Every metadata
     * byte is zero because properties travel inside the state string.
     */
    private LegacyStructure readSponge(CompoundTag root, String requestedName, Path path, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        int width = positiveDimension(root, "Width");
        int height = positiveDimension(root, "Height");
        int length = positiveDimension(root, "Length");
        CompoundTag palette = spongePalette(root);
        byte[] blockData = spongeBlockData(root);
        if (palette.isEmpty())
            throw new LegacyStructureLoadException("Sponge schematic does not contain a Palette");
        if (blockData.length == 0)
            throw new LegacyStructureLoadException("Sponge schematic does not contain BlockData/Data");

        Map<Integer, BlockMapping> paletteByIndex = new HashMap<>();
        // A palette value that is not numeric reads as index 0. If two state strings share an
        // index, the one iterated last wins.
        for (String state : palette.keySet())
            paletteByIndex.put(palette.getIntOr(state, 0), parseBlockStateString(state, report));

        int volume = volume(width, height, length);
        // every palette value takes at least one varint byte
        if (blockData.length < volume)
            throw new LegacyStructureLoadException("Sponge BlockData length " + blockData.length + " is smaller than " + volume + " palette values");
        // Exactly volume values are decoded; any bytes left after the last value are ignored.
        int[] spongeIndices = decodeVarInts(blockData, volume);
        BlockMapping[] blocks = new BlockMapping[volume];
        byte[] metadata = new byte[volume];

        for (int y = 0; y < height; y++)
        {
            for (int z = 0; z < length; z++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Sponge order runs x fastest, then z, then y, while rcIndex runs x, then y,
                    // then z. With width 4, height 5, length 3, the cell x=1, y=1, z=2 reads
                    // Sponge index 1+8+12=21 and writes rc index ((2*5)+1)*4+1=45.
                    int spongeIndex = x + (z * width) + (y * width * length);
                    int rcIndex = rcIndex(x, y, z, width, height);
                    blocks[rcIndex] = paletteByIndex.getOrDefault(spongeIndices[spongeIndex], BlockMapping.AIR);
                    metadata[rcIndex] = 0;
                }
            }
        }

        CompoundTag worldData = worldData(width, height, length, blocks, metadata, spongeBlockEntities(root), copyCompoundList(root, "Entities"));
        // The data version is passed on only when DataVersion is numeric; otherwise the marker
        // receives an empty value rather than 0.
        LegacyModernStructureNbt.markStructureTemplate(worldData, LegacyNbtCompat.contains(root, "DataVersion", Tag.TAG_ANY_NUMERIC)
                ? OptionalInt.of(root.getIntOr("DataVersion", 0))
                : OptionalInt.empty());
        // The source key uses the absolute, normalized path, so the same file reached through
        // different relative paths yields the same key.
        return new LegacyStructure("schematic:" + path.toAbsolutePath().normalize(), displayId(requestedName),
                defaultStructureJson(requestedName, path.getFileName().toString()), worldData);
    }

    /**
     * Only Alpha material files are accepted; a missing Materials tag reads as an empty string and
     * is rejected too. Blocks and Data must each hold exactly one byte per cell, while AddBlocks
     * is optional.
     */
    private LegacyStructure readLegacy(CompoundTag root, String requestedName, Path path, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        String materials = root.getStringOr("Materials", "");
        if (!"Alpha".equals(materials))
            throw new LegacyStructureLoadException("Unsupported legacy schematic Materials='" + materials + "'; expected Alpha");

        int width = positiveDimension(root, "Width");
        int height = positiveDimension(root, "Height");
        int length = positiveDimension(root, "Length");
        int volume = volume(width, height, length);
        // Missing arrays default to empty, so an absent Blocks or Data tag fails the length checks
        // below unless volume were zero, which positiveDimension rules out.
        byte[] blockBytes = root.getByteArray("Blocks").orElse(new byte[0]);
        byte[] dataBytes = root.getByteArray("Data").orElse(new byte[0]);
        byte[] addBlocks = root.getByteArray("AddBlocks").orElse(new byte[0]);
        if (blockBytes.length != volume)
            throw new LegacyStructureLoadException("Legacy schematic Blocks length " + blockBytes.length + " does not match " + volume);
        if (dataBytes.length != volume)
            throw new LegacyStructureLoadException("Legacy schematic Data length " + dataBytes.length + " does not match " + volume);

        // Ids named in the file override the built-in table, including the air mappings that
        // schematicaMapping substitutes for invalid names.
        Map<Integer, String> schematicaMapping = schematicaMapping(root, report);
        BlockMapping[] blocks = new BlockMapping[volume];
        byte[] metadata = new byte[volume];

        for (int y = 0; y < height; y++)
        {
            for (int z = 0; z < length; z++)
            {
                for (int x = 0; x < width; x++)
                {
                    int schematicIndex = x + (z * width) + (y * width * length);
                    int rcIndex = rcIndex(x, y, z, width, height);
                    // The Blocks byte supplies the low 8 bits of the id, read unsigned so byte
                    // values above 127 stay positive.
                    int numericId = Byte.toUnsignedInt(blockBytes[schematicIndex]);
                    // AddBlocks packs the upper 4 id bits of two blocks into one byte
                    if (addBlocks.length >= (volume + 1) / 2)
                    {
                        // Even indices take the low nibble and odd indices the high nibble, both
                        // moved to bits 8 to 11. With an add byte of 0x3A, index 4 gains 0xA00
                        // (2560) and index 5 gains 0x300 (768). AddBlocks shorter than
                        // (volume+1)/2 bytes, such as fewer than 3 for 5 cells, is ignored
                        // entirely.
                        boolean lowerNibble = (schematicIndex & 1) == 0;
                        int add = Byte.toUnsignedInt(addBlocks[schematicIndex >> 1]);
                        numericId |= lowerNibble ? ((add & 0x0F) << 8) : ((add & 0xF0) << 4);
                    }

                    // The built-in lookup runs for every cell even when the file mapping has an
                    // entry; the file entry still wins. A null from both sources means the id is
                    // unknown.
                    String mappedId = schematicaMapping.getOrDefault(numericId, NUMERIC_LEGACY_BLOCK_IDS.get(numericId));
                    int meta = Byte.toUnsignedInt(dataBytes[schematicIndex]);
                    if (mappedId == null)
                    {
                        mappedId = "minecraft:air";
                        // The original metadata value is still stored for the air replacement and
                        // is included in the report entry.
                        report.recordMissingBlock("legacy_numeric:" + numericId, meta, "unknown legacy schematic numeric id; using minecraft:air");
                    }
                    // Legacy blocks carry no properties; their variant lives only in the metadata
                    // byte stored beside them.
                    blocks[rcIndex] = new BlockMapping(mappedId, Map.of());
                    metadata[rcIndex] = (byte) meta;
                }
            }
        }

        // Block and entity lists are copied without changes. Unlike the other two readers, no
        // data-version marker is set here.
        CompoundTag worldData = worldData(width, height, length, blocks, metadata, copyCompoundList(root, "TileEntities"), copyCompoundList(root, "Entities"));
        return new LegacyStructure("schematic:" + path.toAbsolutePath().normalize(), displayId(requestedName),
                defaultStructureJson(requestedName, path.getFileName().toString()), worldData);
    }

    /**
     * Template blocks are sparse, so the array starts as all air and only listed positions are
     * written. A missing blocks list therefore yields an all-air structure of the declared size.
     * Metadata stays zero because template states carry properties.
     */
    private LegacyStructure readStructureTemplate(CompoundTag root, String requestedName, Path path, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        int[] size = structureTemplateSize(root);
        int width = size[0];
        int height = size[1];
        int length = size[2];
        int volume = volume(width, height, length);
        List<BlockMapping> palette = structureTemplatePalette(root, report);
        if (palette.isEmpty())
            throw new LegacyStructureLoadException("Structure template schematic does not contain a palette");

        BlockMapping[] blocks = new BlockMapping[volume];
        Arrays.fill(blocks, BlockMapping.AIR);
        byte[] metadata = new byte[volume];
        ListTag blockEntities = new ListTag();

        ListTag sourceBlocks = root.getListOrEmpty("blocks");
        for (int i = 0; i < sourceBlocks.size(); i++)
        {
            CompoundTag block = sourceBlocks.getCompoundOrEmpty(i);
            Optional<int[]> pos = intList(block, "pos", 3);
            if (pos.isEmpty())
            {
                report.recordUnresolvedNbt(path.getFileName().toString(), "structure template block " + i + " has no valid local pos; skipping");
                continue;
            }

            int x = pos.get()[0];
            int y = pos.get()[1];
            int z = pos.get()[2];
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length)
            {
                report.recordUnresolvedNbt(path.getFileName().toString(), "structure template block " + i + " local pos " + x + " " + y + " " + z + " is outside size " + width + "x" + height + "x" + length + "; skipping");
                continue;
            }

            // A missing or non-numeric state becomes -1 so it falls into the out-of-range branch
            // and is reported.
            int state = LegacyNbtCompat.contains(block, "state", Tag.TAG_ANY_NUMERIC) ? block.getIntOr("state", 0) : -1;
            if (state < 0 || state >= palette.size())
            {
                report.recordUnresolvedNbt(path.getFileName().toString(), "structure template block " + i + " references palette state " + state + " outside palette size " + palette.size() + "; using minecraft:air");
                // The cell is set to air explicitly, which overwrites any block placed earlier at
                // the same position. The block's nbt below is still kept.
                blocks[rcIndex(x, y, z, width, height)] = BlockMapping.AIR;
            }
            else
            {
                // When several entries share a position, the last one in the list decides the
                // block.
                blocks[rcIndex(x, y, z, width, height)] = palette.get(state);
            }

            // Block entities are appended rather than keyed by position, so duplicate positions
            // can leave more than one entry for the same cell.
            if (LegacyNbtCompat.contains(block, "nbt", Tag.TAG_COMPOUND))
                blockEntities.add(structureTemplateBlockEntity(block.getCompoundOrEmpty("nbt"), x, y, z));
        }

        CompoundTag worldData = worldData(width, height, length, blocks, metadata, blockEntities, structureTemplateEntities(root));
        LegacyModernStructureNbt.markStructureTemplate(worldData, LegacyNbtCompat.contains(root, "DataVersion", Tag.TAG_ANY_NUMERIC)
                ? OptionalInt.of(root.getIntOr("DataVersion", 0))
                : OptionalInt.empty());
        return new LegacyStructure("schematic:" + path.toAbsolutePath().normalize(), displayId(requestedName),
                defaultStructureJson(requestedName, path.getFileName().toString()), worldData);
    }

    /**
     * Assembles the three parts every reader produces; the lists are stored as given, without
     * copying.
     */
    private static CompoundTag worldData(int width, int height, int length, BlockMapping[] blocks, byte[] metadata, ListTag blockEntities, ListTag entities)
    {
        CompoundTag worldData = new CompoundTag();
        worldData.put("blockCollection", blockCollection(width, height, length, blocks, metadata));
        worldData.put("tileEntities", blockEntities);
        worldData.put("entities", entities);
        return worldData;
    }

    /**
     * Deduplicates blocks by record equality on id and properties, in first-seen order.
     * computeIfAbsent reads the size before inserting, so new entries get 0, 1, 2 and so on. For
     * example, [stone, air, stone] gives the mapping stone=0, air=1 and blockInts [0,1,0].
     * Metadata is not part of the key, so two stone cells with different metadata share an index
     * and differ only in the metadata array.
     */
    private static CompoundTag blockCollection(int width, int height, int length, BlockMapping[] blocks, byte[] metadata)
    {
        Map<BlockMapping, Integer> mapping = new LinkedHashMap<>();
        int[] blockIndices = new int[blocks.length];
        for (int i = 0; i < blocks.length; i++)
        {
            // Null cells, which the readers do not normally leave, are treated as air so every
            // index resolves to a mapping entry.
            BlockMapping block = blocks[i] == null ? BlockMapping.AIR : blocks[i];
            blockIndices[i] = mapping.computeIfAbsent(block, ignored -> mapping.size());
        }

        CompoundTag collection = new CompoundTag();
        collection.putInt("width", width);
        collection.putInt("height", height);
        collection.putInt("length", length);
        collection.put("mapping", mappingTag(mapping));

        CompoundTag blockTag = new CompoundTag();
        blockTag.put("blockInts", new IntArrayTag(blockIndices));
        collection.put("blocks", blockTag);
        collection.putByteArray("metadata", metadata);
        return collection;
    }

    /**
     * Keys are the decimal index strings, such as "0" and "1". The properties compound is written
     * only when a block has properties; its order follows the record's immutable map, which does
     * not keep insertion order.
     */
    private static CompoundTag mappingTag(Map<BlockMapping, Integer> mapping)
    {
        CompoundTag tag = new CompoundTag();
        mapping.forEach((block, index) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", block.id());
            if (!block.properties().isEmpty())
            {
                CompoundTag properties = new CompoundTag();
                block.properties().forEach((key, value) -> properties.put(key, StringTag.valueOf(value)));
                entry.put("properties", properties);
            }
            tag.put(Integer.toString(index), entry);
        });
        return tag;
    }

    /**
     * Checks for a top-level Palette first and then one nested under a Blocks compound. readSponge
     * separately rejects a palette that is present but empty.
     */
    private static CompoundTag spongePalette(CompoundTag root) throws LegacyStructureLoadException
    {
        if (LegacyNbtCompat.contains(root, "Palette", Tag.TAG_COMPOUND))
            return root.getCompoundOrEmpty("Palette");
        if (LegacyNbtCompat.contains(root, "Blocks", Tag.TAG_COMPOUND) && LegacyNbtCompat.contains(root.getCompoundOrEmpty("Blocks"), "Palette", Tag.TAG_COMPOUND))
            return root.getCompoundOrEmpty("Blocks").getCompoundOrEmpty("Palette");
        throw new LegacyStructureLoadException("Sponge schematic does not contain Palette");
    }

    /**
     * Uses the same two layouts as spongePalette: a top-level BlockData array, or Data inside a
     * Blocks compound.
     */
    private static byte[] spongeBlockData(CompoundTag root) throws LegacyStructureLoadException
    {
        if (LegacyNbtCompat.contains(root, "BlockData", Tag.TAG_BYTE_ARRAY))
            return root.getByteArray("BlockData").orElse(new byte[0]);
        if (LegacyNbtCompat.contains(root, "Blocks", Tag.TAG_COMPOUND) && LegacyNbtCompat.contains(root.getCompoundOrEmpty("Blocks"), "Data", Tag.TAG_BYTE_ARRAY))
            return root.getCompoundOrEmpty("Blocks").getByteArray("Data").orElse(new byte[0]);
        throw new LegacyStructureLoadException("Sponge schematic does not contain BlockData/Data");
    }

    /**
     * The block-entity list is taken from top-level BlockEntities, then Blocks.BlockEntities, then
     * TileEntities, which may be empty. Each entry is copied, any nested Data compound is merged
     * over it (its keys overwrite existing ones), Id becomes id when no lowercase id exists, and
     * an int-array Pos is spread into x, y and z. The original Data, Id and Pos keys stay in
     * place.
     */
    private static ListTag spongeBlockEntities(CompoundTag root)
    {
        ListTag source = LegacyNbtCompat.contains(root, "BlockEntities", Tag.TAG_LIST)
                ? root.getListOrEmpty("BlockEntities")
                : LegacyNbtCompat.contains(root, "Blocks", Tag.TAG_COMPOUND) && LegacyNbtCompat.contains(root.getCompoundOrEmpty("Blocks"), "BlockEntities", Tag.TAG_LIST)
                ? root.getCompoundOrEmpty("Blocks").getListOrEmpty("BlockEntities")
                : root.getListOrEmpty("TileEntities");
        ListTag target = new ListTag();
        for (int i = 0; i < source.size(); i++)
        {
            CompoundTag copy = source.getCompoundOrEmpty(i).copy();
            if (LegacyNbtCompat.contains(copy, "Data", Tag.TAG_COMPOUND))
                copy.merge(copy.getCompoundOrEmpty("Data").copy());
            if (LegacyNbtCompat.contains(copy, "Id", Tag.TAG_STRING) && !LegacyNbtCompat.contains(copy, "id", Tag.TAG_STRING))
                copy.putString("id", copy.getStringOr("Id", ""));
            if (LegacyNbtCompat.contains(copy, "Pos", Tag.TAG_INT_ARRAY))
            {
                int[] pos = copy.getIntArray("Pos").orElse(new int[0]);
                if (pos.length >= 3)
                {
                    copy.putInt("x", pos[0]);
                    copy.putInt("y", pos[1]);
                    copy.putInt("z", pos[2]);
                }
            }
            target.add(copy);
        }
        return target;
    }

    /**
     * Deep-copies each element so the returned list shares no tags with root; a missing key gives
     * an empty list.
     */
    private static ListTag copyCompoundList(CompoundTag root, String key)
    {
        ListTag source = root.getListOrEmpty(key);
        ListTag copy = new ListTag();
        for (int i = 0; i < source.size(); i++)
            copy.add(source.getCompoundOrEmpty(i).copy());
        return copy;
    }

    /**
     * Elements beyond the third are ignored. A non-integer element reads as 0 and is then rejected
     * as a non-positive size.
     */
    private static int[] structureTemplateSize(CompoundTag root) throws LegacyStructureLoadException
    {
        Optional<int[]> size = intList(root, "size", 3);
        if (size.isEmpty())
            throw new LegacyStructureLoadException("Structure template schematic does not contain size [x, y, z]");

        int width = size.get()[0];
        int height = size.get()[1];
        int length = size.get()[2];
        if (width <= 0 || height <= 0 || length <= 0)
            throw new LegacyStructureLoadException("Invalid structure template schematic size " + width + "x" + height + "x" + length);
        return new int[]{width, height, length};
    }

    /**
     * Invalid entries become air rather than being dropped, so the list keeps the file's length
     * and each block's state index still points at the right entry.
     */
    private static List<BlockMapping> structureTemplatePalette(CompoundTag root, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        if (!LegacyNbtCompat.contains(root, "palette", Tag.TAG_LIST))
            throw new LegacyStructureLoadException("Structure template schematic does not contain palette");

        ListTag palette = root.getListOrEmpty("palette");
        List<BlockMapping> mappings = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++)
            mappings.add(structureTemplatePaletteEntry(palette.getCompoundOrEmpty(i), report));
        return mappings;
    }

    private static BlockMapping structureTemplatePaletteEntry(CompoundTag entry, LegacyConversionReport report)
    {
        // A Name without a namespace is given "minecraft:", so "stone" becomes "minecraft:stone".
        String id = entry.getStringOr("Name", "").trim();
        if (!id.contains(":"))
            id = "minecraft:" + id;

        if (!validIdentifier(id))
        {
            report.recordMissingBlock(String.valueOf(entry.getStringOr("Name", "")), 0, "invalid structure template block id; using minecraft:air");
            return BlockMapping.AIR;
        }

        Map<String, String> properties = new LinkedHashMap<>();
        if (LegacyNbtCompat.contains(entry, "Properties", Tag.TAG_COMPOUND))
        {
            CompoundTag propertyTag = entry.getCompoundOrEmpty("Properties");
            // Property values are read as strings; a value stored under another tag type reads as
            // an empty string.
            for (String key : propertyTag.keySet())
                properties.put(key, propertyTag.getStringOr(key, ""));
        }
        return new BlockMapping(id, properties);
    }

    /**
     * The local position from the block list replaces any x, y and z already present in the copied
     * nbt.
     */
    private static CompoundTag structureTemplateBlockEntity(CompoundTag source, int x, int y, int z)
    {
        CompoundTag copy = source.copy();
        if (LegacyNbtCompat.contains(copy, "Id", Tag.TAG_STRING) && !LegacyNbtCompat.contains(copy, "id", Tag.TAG_STRING))
            copy.putString("id", copy.getStringOr("Id", ""));
        copy.putInt("x", x);
        copy.putInt("y", y);
        copy.putInt("z", z);
        return copy;
    }

    /**
     * Uses the nested nbt compound when there is one, otherwise the whole entry. An exact "pos"
     * list always replaces Pos. Without it, blockPos is used only if the entity has no Pos of its
     * own, and it is centred horizontally, so blockPos [2,1,3] gives Pos [2.5, 1.0, 3.5].
     */
    private static ListTag structureTemplateEntities(CompoundTag root)
    {
        ListTag source = root.getListOrEmpty("entities");
        ListTag target = new ListTag();
        for (int i = 0; i < source.size(); i++)
        {
            CompoundTag entry = source.getCompoundOrEmpty(i);
            CompoundTag entity = LegacyNbtCompat.contains(entry, "nbt", Tag.TAG_COMPOUND)
                    ? entry.getCompoundOrEmpty("nbt").copy()
                    : entry.copy();
            Optional<double[]> localPos = doubleList(entry, "pos", 3);
            if (localPos.isPresent())
            {
                entity.put("Pos", doubleListTag(localPos.get()[0], localPos.get()[1], localPos.get()[2]));
            }
            else if (!LegacyNbtCompat.contains(entity, "Pos", Tag.TAG_LIST))
            {
                intList(entry, "blockPos", 3).ifPresent(pos ->
                        entity.put("Pos", doubleListTag(pos[0] + 0.5D, pos[1], pos[2] + 0.5D)));
            }
            target.add(entity);
        }
        return target;
    }

    /**
     * Returns the first expectedSize elements and ignores any extras. A missing key, a non-list
     * tag or a shorter list gives empty, and non-integer elements read as 0.
     */
    private static Optional<int[]> intList(CompoundTag root, String key, int expectedSize)
    {
        if (!LegacyNbtCompat.contains(root, key, Tag.TAG_LIST))
            return Optional.empty();
        ListTag list = root.getListOrEmpty(key);
        if (list.size() < expectedSize)
            return Optional.empty();
        int[] values = new int[expectedSize];
        for (int i = 0; i < expectedSize; i++)
            values[i] = list.getIntOr(i, 0);
        return Optional.of(values);
    }

    /**
     * Uses the same rules as intList, but reads doubles with 0.0 as the default.
     */
    private static Optional<double[]> doubleList(CompoundTag root, String key, int expectedSize)
    {
        if (!LegacyNbtCompat.contains(root, key, Tag.TAG_LIST))
            return Optional.empty();
        ListTag list = root.getListOrEmpty(key);
        if (list.size() < expectedSize)
            return Optional.empty();
        double[] values = new double[expectedSize];
        for (int i = 0; i < expectedSize; i++)
            values[i] = list.getDoubleOr(i, 0.0D);
        return Optional.of(values);
    }

    private static ListTag doubleListTag(double x, double y, double z)
    {
        ListTag tag = new ListTag();
        tag.add(DoubleTag.valueOf(x));
        tag.add(DoubleTag.valueOf(y));
        tag.add(DoubleTag.valueOf(z));
        return tag;
    }

    /**
     * Splits "oak_stairs[facing=north,half=top]" into the id minecraft:oak_stairs and properties
     * facing=north and half=top. A missing closing bracket is tolerated by taking the rest of the
     * string. The report records the original text, not the normalized id.
     */
    private static BlockMapping parseBlockStateString(String state, LegacyConversionReport report)
    {
        String id = state == null ? "" : state.trim();
        Map<String, String> properties = Map.of();
        int bracket = id.indexOf('[');
        if (bracket >= 0)
        {
            String propertyText = id.endsWith("]") ? id.substring(bracket + 1, id.length() - 1) : id.substring(bracket + 1);
            id = id.substring(0, bracket);
            properties = parseProperties(propertyText);
        }

        if (!id.contains(":"))
            id = "minecraft:" + id;
        if (!validIdentifier(id))
        {
            report.recordMissingBlock(String.valueOf(state), 0, "invalid schematic block id; using minecraft:air");
            return BlockMapping.AIR;
        }
        return new BlockMapping(id, properties);
    }

    /**
     * Parts without an '=' or with a blank side are skipped, so "a=,b=c" gives just b=c. Only the
     * first '=' splits, so later ones stay in the value, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseProperties(String propertyText)
    {
        if (propertyText == null || propertyText.isBlank())
            return Map.of();

        Map<String, String> properties = new LinkedHashMap<>();
        for (String part : propertyText.split(","))
        {
            String[] keyValue = part.split("=", 2);
            if (keyValue.length != 2 || keyValue[0].isBlank() || keyValue[1].isBlank())
                continue;
            properties.put(keyValue[0].trim(), keyValue[1].trim());
        }
        return Map.copyOf(properties);
    }

    /**
     * Each value is stored low bits first in 7-bit groups, with the high bit meaning another byte
     * follows. The bytes 0xAC 0x02 decode as 0x2C + (0x02 << 7) = 44 + 256 = 300. Running out of
     * bytes throws, and a value whose continuation bit is still set on its sixth byte pushes the
     * shift past 35 and is rejected.
     */
    private static int[] decodeVarInts(byte[] bytes, int expectedValues) throws LegacyStructureLoadException
    {
        int[] values = new int[expectedValues];
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        for (int i = 0; i < expectedValues; i++)
        {
            int value = 0;
            int shift = 0;
            while (true)
            {
                int current = input.read();
                if (current < 0)
                    throw new LegacyStructureLoadException("Sponge BlockData ended before " + expectedValues + " palette values");
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0)
                    break;
                shift += 7;
                if (shift > 35)
                    throw new LegacyStructureLoadException("Sponge BlockData contains an invalid varint");
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * The compound maps block names to short numeric ids, and this inverts it to numeric id to
     * name. If two names share a number, the one iterated last wins.
     */
    private static Map<Integer, String> schematicaMapping(CompoundTag root, LegacyConversionReport report)
    {
        if (!LegacyNbtCompat.contains(root, "SchematicaMapping", Tag.TAG_COMPOUND))
            return Map.of();

        Map<Integer, String> mapping = new HashMap<>();
        CompoundTag compound = root.getCompoundOrEmpty("SchematicaMapping");
        for (String id : compound.keySet())
        {
            // A value that is not numeric reads as 0, which then claims the slot for id 0.
            int numeric = compound.getShortOr(id, (short) 0);
            String normalized = id.contains(":") ? id : "minecraft:" + id;
            if (!validIdentifier(normalized))
            {
                report.recordMissingBlock(normalized, 0, "schematic mapping id is invalid; mapped numeric " + numeric + " to air");
                // Invalid names still claim their numeric slot, as air, so the built-in table is
                // not consulted for that number.
                mapping.put(numeric, "minecraft:air");
                continue;
            }
            mapping.put(numeric, normalized);
        }
        return mapping;
    }

    /**
     * Any RuntimeException from parsing counts as invalid, so callers can fall back to air instead
     * of failing the whole import.
     */
    private static boolean validIdentifier(String id)
    {
        try
        {
            Identifier.parse(id);
            return true;
        }
        catch (RuntimeException ex)
        {
            return false;
        }
    }

    private static int positiveDimension(CompoundTag root, String key) throws LegacyStructureLoadException
    {
        // A missing or non-numeric tag reads as 0 and is rejected like a negative size.
        int value = root.getIntOr(key, 0);
        if (value <= 0)
            throw new LegacyStructureLoadException("Invalid schematic dimension " + key + "=" + value);
        return value;
    }

    private static int volume(int width, int height, int length) throws LegacyStructureLoadException
    {
        try
        {
            // Exact multiplication turns int overflow into a load error; for example,
            // 2000x2000x1000 is about 4e9, which exceeds the int range.
            return Math.multiplyExact(Math.multiplyExact(width, height), length);
        }
        catch (ArithmeticException ex)
        {
            throw new LegacyStructureLoadException("Schematic size " + width + "x" + height + "x" + length + " is too large");
        }
    }

    // Block order used by the structure format: x fastest, then y, then z
    private static int rcIndex(int x, int y, int z, int width, int height)
    {
        // Each z slice holds width*height cells; with width 4 and height 5, (3,4,0) maps to 19 and
        // (0,0,1) maps to 20.
        return (((z * height) + y) * width) + x;
    }

    /**
     * Keeps only the last path segment, so "village/house" becomes "house" and a name without '/'
     * is returned unchanged.
     */
    private static String displayId(String name)
    {
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /**
     * Covers only the numeric ids listed here; any other id without a file mapping is reported and
     * replaced by air in readLegacy.
     */
    private static Map<Integer, String> numericLegacyBlockIds()
    {
        Map<Integer, String> ids = new HashMap<>();
        ids.put(0, "minecraft:air");
        ids.put(1, "minecraft:stone");
        ids.put(2, "minecraft:grass");
        ids.put(3, "minecraft:dirt");
        ids.put(4, "minecraft:cobblestone");
        ids.put(5, "minecraft:planks");
        ids.put(6, "minecraft:sapling");
        ids.put(12, "minecraft:sand");
        ids.put(17, "minecraft:log");
        ids.put(18, "minecraft:leaves");
        ids.put(20, "minecraft:glass");
        ids.put(24, "minecraft:sandstone");
        ids.put(35, "minecraft:wool");
        ids.put(43, "minecraft:double_stone_slab");
        ids.put(44, "minecraft:stone_slab");
        ids.put(45, "minecraft:brick_block");
        ids.put(48, "minecraft:mossy_cobblestone");
        ids.put(49, "minecraft:obsidian");
        ids.put(50, "minecraft:torch");
        ids.put(53, "minecraft:oak_stairs");
        ids.put(54, "minecraft:chest");
        ids.put(58, "minecraft:crafting_table");
        ids.put(61, "minecraft:furnace");
        ids.put(62, "minecraft:lit_furnace");
        ids.put(64, "minecraft:wooden_door");
        ids.put(65, "minecraft:ladder");
        ids.put(67, "minecraft:stone_stairs");
        ids.put(85, "minecraft:fence");
        ids.put(89, "minecraft:glowstone");
        ids.put(95, "minecraft:stained_glass");
        ids.put(98, "minecraft:stonebrick");
        ids.put(101, "minecraft:iron_bars");
        ids.put(102, "minecraft:glass_pane");
        ids.put(107, "minecraft:fence_gate");
        ids.put(126, "minecraft:wooden_slab");
        ids.put(134, "minecraft:spruce_stairs");
        ids.put(135, "minecraft:birch_stairs");
        ids.put(136, "minecraft:jungle_stairs");
        ids.put(155, "minecraft:quartz_block");
        ids.put(156, "minecraft:quartz_stairs");
        ids.put(159, "minecraft:stained_hardened_clay");
        ids.put(160, "minecraft:stained_glass_pane");
        ids.put(162, "minecraft:log2");
        ids.put(163, "minecraft:acacia_stairs");
        ids.put(164, "minecraft:dark_oak_stairs");
        ids.put(171, "minecraft:carpet");
        ids.put(172, "minecraft:hardened_clay");
        ids.put(173, "minecraft:coal_block");
        ids.put(174, "minecraft:packed_ice");
        ids.put(179, "minecraft:red_sandstone");
        ids.put(180, "minecraft:red_sandstone_stairs");
        ids.put(198, "minecraft:end_rod");
        ids.put(251, "minecraft:concrete");
        ids.put(252, "minecraft:concrete_powder");
        return Map.copyOf(ids);
    }

    /**
     * Record equality on id and properties makes this the deduplication key in blockCollection, so
     * the order of properties never affects matching.
     */
    private record BlockMapping(String id, Map<String, String> properties)
    {
        /**
         * Shared air value used as the default for missing, invalid or unresolved cells.
         */
        private static final BlockMapping AIR = new BlockMapping("minecraft:air", Map.of());

        private BlockMapping
        {
            // Map.copyOf makes the properties immutable and rejects null maps, keys and values.
            properties = Map.copyOf(properties);
        }
    }
}
