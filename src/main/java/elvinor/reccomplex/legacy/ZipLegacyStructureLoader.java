package elvinor.reccomplex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reads the .rcst zip that LegacyStructureWriter writes: structure.json as UTF-8 JSON and
 * worldData.nbt as compressed NBT. Other entries are ignored.
 */
public final class ZipLegacyStructureLoader {
    private static final String STRUCTURE_ENTRY = "structure.json";
    private static final String WORLD_DATA_ENTRY = "worldData.nbt";
    private static final String EXTENSION = ".rcst";

    /**
     * The source is the file path, so RCDimensionPolicy can test it against the user root. The id
     * is the file name without ".rcst", for example "tower" for "active/tower.rcst".
     */
    public LegacyStructure load(Path path, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
        try (InputStream stream = Files.newInputStream(path)) {
            return load(path.toString(), fileId(path), stream);
        }
    }

    /**
     * The stream is read to its end but not closed. The zip holds no id of its own, so fallbackId
     * becomes the structure id.
     */
    public LegacyStructure load(String source, String fallbackId, InputStream stream) throws IOException, LegacyStructureLoadException {
        byte[] structureBytes = null;
        byte[] worldDataBytes = null;
        ZipInputStream zip = new ZipInputStream(stream);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // The first entry of each name wins.
            if (STRUCTURE_ENTRY.equals(entry.getName()) && structureBytes == null) {
                structureBytes = zip.readAllBytes();
            } else if (WORLD_DATA_ENTRY.equals(entry.getName()) && worldDataBytes == null) {
                worldDataBytes = zip.readAllBytes();
            }
            zip.closeEntry();
        }
        if (structureBytes == null) {
            throw new LegacyStructureLoadException(source + " does not contain " + STRUCTURE_ENTRY);
        }
        if (worldDataBytes == null) {
            throw new LegacyStructureLoadException(source + " does not contain " + WORLD_DATA_ENTRY);
        }

        String structureJson = new String(structureBytes, StandardCharsets.UTF_8);
        // The text is kept as written; it is parsed here only to reject a file whose root is not
        // a JSON object.
        try {
            JsonElement root = JsonParser.parseString(structureJson);
            if (!root.isJsonObject()) {
                throw new LegacyStructureLoadException(source + " " + STRUCTURE_ENTRY + " root is not a JSON object");
            }
        } catch (JsonParseException e) {
            throw new LegacyStructureLoadException(source + " has an invalid " + STRUCTURE_ENTRY + ": " + e.getMessage(), e);
        }

        CompoundTag worldData;
        try {
            worldData = NbtIo.readCompressed(new ByteArrayInputStream(worldDataBytes), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new LegacyStructureLoadException(source + " has an invalid " + WORLD_DATA_ENTRY + ": " + e.getMessage(), e);
        }
        return new LegacyStructure(source, fallbackId, structureJson, worldData);
    }

    private static String fileId(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.toLowerCase(java.util.Locale.ROOT).endsWith(EXTENSION)
                ? fileName.substring(0, fileName.length() - EXTENSION.length())
                : fileName;
    }
}
