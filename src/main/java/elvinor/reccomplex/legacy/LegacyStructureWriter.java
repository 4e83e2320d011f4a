/*
 * Writes a structure as a zip file with two entries: the metadata as UTF-8 "structure.json", and
 * the world data as compressed NBT "worldData.nbt".
 */
package elvinor.reccomplex.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.nbt.NbtIo;

public final class LegacyStructureWriter {

    public void write(LegacyStructure structure, Path path) throws IOException {
        Path parent = path.getParent();
        // A bare file name has no parent, so directory creation is skipped.
        if (parent != null) Files.createDirectories(parent);
        // Files.newOutputStream with default options truncates an existing file at this path.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            zip.putNextEntry(new ZipEntry("structure.json"));
            zip.write(structure.structureJson().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            ByteArrayOutputStream worldData = new ByteArrayOutputStream();
            // The NBT is compressed into memory first and then copied into the open zip entry as
            // one byte array.
            NbtIo.writeCompressed(structure.worldData(), worldData);
            zip.putNextEntry(new ZipEntry("worldData.nbt"));
            zip.write(worldData.toByteArray());
            zip.closeEntry();
        }
    }
}
