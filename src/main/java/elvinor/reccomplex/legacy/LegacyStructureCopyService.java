/*
 * Copies an existing discoverable structure into the config structure folder under a new id.
 * copyToConfig normalizes the target id and refuses when a file exists at either export path or a
 * library id already matches it. It then loads the source, builds a copy with a "copy:" source
 * tag, a short display id and duplicated world data, and hands it to the writer.
 */
package elvinor.reccomplex.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

public final class LegacyStructureCopyService {
    private final LegacyStructureLibrary library;
    private final LegacyStructureWriter writer;

    public LegacyStructureCopyService(LegacyStructureLibrary library, LegacyStructureWriter writer) {
        this.library = library;
        this.writer = writer;
    }

    /**
     * All collision checks run before the source is loaded, so a taken id fails without reading
     * anything. Collisions and an unknown source both throw IllegalArgumentException.
     */
    public Result copyToConfig(Path structureRoot, String sourceId, String requestedTargetId) throws IOException,
            LegacyStructureLoadException {
        String targetId = LegacyStructureExporter.normalizeExportId(requestedTargetId);
        Path targetPath = LegacyStructureExporter.exportPath(structureRoot, targetId);
        if (Files.exists(targetPath)) {
            throw new IllegalArgumentException("A config structure already exists at "
                    + targetPath.toAbsolutePath().normalize());
        }
        Path legacyTargetPath = LegacyStructureExporter.legacyExportPath(structureRoot, targetId);
        if (Files.exists(legacyTargetPath)) {
            throw new IllegalArgumentException("A legacy config structure already exists at "
                    + legacyTargetPath.toAbsolutePath().normalize());
        }
        // The comparison ignores case, surrounding spaces and slash direction, so "Ruins\Tower "
        // collides with "ruins/tower".
        if (library.availableIds().stream()
                .anyMatch(id -> normalized(id).equals(normalized(targetId)))) {
            throw new IllegalArgumentException("A structure id named '" + targetId
                    + "' is already discoverable; choose a different id");
        }
        LegacyConversionReport report = new LegacyConversionReport();
        Optional<LegacyStructure> loaded = library.load(sourceId, report);
        if (loaded.isEmpty()) {
            throw new IllegalArgumentException("Unknown RC structure '" + sourceId + "'");
        }
        LegacyStructure source = loaded.get();
        // worldData is deep-copied so the copy does not share NBT with the loaded source.
        // structureJson is passed through unchanged.
        LegacyStructure copy = new LegacyStructure("copy:" + source.source(), displayId(targetId),
                source.structureJson(), source.worldData().copy());
        writer.write(copy, targetPath);
        return new Result(source.id(), targetId, targetPath, copy);
    }

    private static String normalized(String id) {
        return id == null ? "" : id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the last path segment, so "ruins/tower2" becomes "tower2", and an id without a slash
     * is returned unchanged.
     */
    private static String displayId(String exportId) {
        int slash = exportId.lastIndexOf('/');
        return slash >= 0 ? exportId.substring(slash + 1) : exportId;
    }

    public record Result(String sourceId, String targetId, Path path, LegacyStructure structure) {
    }
}
