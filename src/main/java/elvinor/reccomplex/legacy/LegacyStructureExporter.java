/*
 * Captures a box-shaped selection of a server level and writes it to disk as an .rcst structure.
 * export checks the volume limit and normalizes the id. It then records blocks, block entities and
 * non-player entities with coordinates made relative to the selection's lower corner, passes the
 * result to the writer and reports counts. Three static helpers map a validated id to the active,
 * active/structures and loose file layouts, and existingExportPath probes them in that order. Each
 * path helper first sends the id through normalizeExportId, which rejects '.', '..' and blank
 * segments.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public final class LegacyStructureExporter {
    /**
     * Cap callers can pass as maxVolume, counted in blocks; 262,144 equals 64 × 64 × 64.
     */
    public static final int DEFAULT_MAX_VOLUME = 262_144;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final LegacyStructureWriter writer;

    public LegacyStructureExporter() {
        this(new LegacyStructureWriter());
    }

    public LegacyStructureExporter(LegacyStructureWriter writer) {
        this.writer = writer;
    }

    /**
     * The volume check runs before any capture, so an oversized selection costs nothing. A bad id
     * throws IllegalArgumentException from normalizeExportId, and write failures surface as
     * IOException.
     */
    public Result export(ServerLevel level, LegacySelection selection, String requestedId, Path structureRoot, int maxVolume) throws IOException {
        if (!selection.withinVolumeLimit(maxVolume)) {
            throw new IllegalArgumentException("Selection volume " + selection.volume() + " exceeds the export limit of " + maxVolume + " blocks");
        }

        String exportId = normalizeExportId(requestedId);
        LegacyStructure structure = capture(level, selection, exportId);
        Path path = exportPath(structureRoot, exportId);
        writer.write(structure, path);

        // Counts are read back from the captured NBT lists; a missing list counts as 0.
        int blockEntities = structure.worldData().getListOrEmpty("tileEntities").size();
        int entities = structure.worldData().getListOrEmpty("entities").size();
        return new Result(path, exportId, structure, selection.volume(), blockEntities, entities);
    }

    /**
     * Does not normalize exportId itself; export passes the already-normalized form. Blocks are
     * read through a callback that maps each local offset to the world position lower + local.
     */
    public static LegacyStructure capture(ServerLevel level, LegacySelection selection, String exportId) {
        BlockPos lower = selection.lower();
        CompoundTag worldData = new CompoundTag();
        worldData.put("blockCollection", LegacyBlockCollectionWriter.write(selection.width(), selection.height(), selection.length(), local ->
                level.getBlockState(lower.offset(local))
        ));
        worldData.put("tileEntities", captureBlockEntities(level, selection));
        worldData.put("entities", captureEntities(level, selection));
        LegacyModernStructureNbt.markModernCapture(worldData);

        return new LegacyStructure("export:" + exportId, displayId(exportId), defaultStructureJson(exportId), worldData);
    }

    /**
     * For example, root with "trees/oak" gives root/active/trees/oak.rcst.
     */
    public static Path exportPath(Path structureRoot, String requestedId) {
        String exportId = normalizeExportId(requestedId);
        return pathUnder(structureRoot.resolve("active"), exportId);
    }

    /**
     * For example, root with "trees/oak" gives root/active/structures/trees/oak.rcst.
     */
    public static Path legacyExportPath(Path structureRoot, String requestedId) {
        String exportId = normalizeExportId(requestedId);
        return pathUnder(structureRoot.resolve("active").resolve("structures"), exportId);
    }

    /**
     * For example, root with "trees/oak" gives root/trees/oak.rcst.
     */
    public static Path looseExportPath(Path structureRoot, String requestedId) {
        String exportId = normalizeExportId(requestedId);
        return pathUnder(structureRoot, exportId);
    }

    /**
     * The first candidate that is a regular file wins, and a directory with the same name does not
     * count. An invalid id throws instead of returning empty.
     */
    public static Optional<Path> existingExportPath(Path structureRoot, String requestedId) {
        Path path = exportPath(structureRoot, requestedId);
        if (Files.isRegularFile(path)) {
            return Optional.of(path);
        }
        Path legacyPath = legacyExportPath(structureRoot, requestedId);
        if (Files.isRegularFile(legacyPath)) {
            return Optional.of(legacyPath);
        }
        Path loosePath = looseExportPath(structureRoot, requestedId);
        if (Files.isRegularFile(loosePath)) {
            return Optional.of(loosePath);
        }
        return Optional.empty();
    }

    /**
     * Only the last segment gets the .rcst suffix: "a/b" becomes path/a/b.rcst. The final
     * normalize only affects dots already present in the supplied root, because validated ids
     * contain no '.' or '..' segments.
     */
    private static Path pathUnder(Path path, String exportId) {
        String[] segments = exportId.split("/");
        for (int i = 0; i < segments.length; i++) {
            path = path.resolve(i == segments.length - 1 ? segments[i] + ".rcst" : segments[i]);
        }
        return path.normalize();
    }

    /**
     * Trace for " \Trees\Oak.RCST ": trimming and replacing backslashes gives "/Trees/Oak.RCST".
     * Stripping the extension case-insensitively gives "/Trees/Oak", and removing leading slashes
     * gives "Trees/Oak", with case preserved. A null id becomes "" and fails the blank check.
     */
    public static String normalizeExportId(String requestedId) {
        String id = requestedId == null ? "" : requestedId.trim().replace('\\', '/');
        String extension = ".rcst";
        if (id.toLowerCase(java.util.Locale.ROOT).endsWith(extension)) {
            id = id.substring(0, id.length() - extension.length());
        }
        while (id.startsWith("/")) {
            id = id.substring(1);
        }
        if (id.isBlank()) {
            throw new IllegalArgumentException("Export id must not be blank");
        }

        // split drops trailing empty strings, so "trees/" yields just "trees", while "a//b" yields
        // an empty middle segment and is rejected.
        String[] segments = id.split("/");
        for (String segment : segments) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("Export id must not contain blank, '.', or '..' path segments");
            }
            if (!segment.matches("[A-Za-z0-9._-]+")) {
                throw new IllegalArgumentException("Export id segment '" + segment + "' contains unsupported characters");
            }
        }
        return String.join("/", segments);
    }

    /**
     * Visits every position in the inclusive box, so cost grows with the selection volume, not
     * with the number of block entities. Each saved tag gains x/y/z offsets from the lower corner.
     */
    private static net.minecraft.nbt.ListTag captureBlockEntities(ServerLevel level, LegacySelection selection) {
        net.minecraft.nbt.ListTag blockEntities = new net.minecraft.nbt.ListTag();
        BlockPos lower = selection.lower();
        // betweenClosed yields a reused mutable position, so pos is only read inside each
        // iteration and never stored.
        for (BlockPos pos : BlockPos.betweenClosed(lower, selection.upper())) {
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null) {
                continue;
            }
            CompoundTag tag = blockEntity.saveWithFullMetadata(level.registryAccess());
            tag.putInt("x", pos.getX() - lower.getX());
            tag.putInt("y", pos.getY() - lower.getY());
            tag.putInt("z", pos.getZ() - lower.getZ());
            blockEntities.add(tag);
        }
        return blockEntities;
    }

    private static net.minecraft.nbt.ListTag captureEntities(ServerLevel level, LegacySelection selection) {
        net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        // Block positions are corner coordinates, so the maximum is pushed out by 1 to cover the
        // last block. Lower (0,64,0) and upper (2,66,2) give a box from 0,64,0 to 3,67,3.
        AABB bounds = new AABB(
                lower.getX(),
                lower.getY(),
                lower.getZ(),
                upper.getX() + 1.0D,
                upper.getY() + 1.0D,
                upper.getZ() + 1.0D
        );

        // A null source entity means nothing is excluded as "self"; the predicate alone filters
        // out players.
        for (Entity entity : level.getEntities((Entity) null, bounds, candidate -> !(candidate instanceof Player))) {
            var saved = LegacyNbtCompat.saveEntity(entity, level.registryAccess());
            // Entities that LegacyNbtCompat cannot save are left out instead of failing the
            // export.
            if (saved.isEmpty()) {
                continue;
            }
            CompoundTag tag = saved.get();
            localizeEntity(tag, lower);
            entities.add(tag);
        }
        return entities;
    }

    /**
     * Shifts saved coordinates into selection-local space. Pos (105.5, 70, -3.2) with lower (100,
     * 64, -10) becomes (5.5, 6, 6.8). A Pos list shorter than 3 is left untouched, and extra
     * elements beyond 3 are dropped. TileX/Y/Z are shifted only when present as numbers.
     */
    private static void localizeEntity(CompoundTag tag, BlockPos lower) {
        if (LegacyNbtCompat.contains(tag, "Pos", Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag pos = tag.getListOrEmpty("Pos");
            if (pos.size() >= 3) {
                net.minecraft.nbt.ListTag localPos = new net.minecraft.nbt.ListTag();
                localPos.add(DoubleTag.valueOf(pos.getDoubleOr(0, 0.0D) - lower.getX()));
                localPos.add(DoubleTag.valueOf(pos.getDoubleOr(1, 0.0D) - lower.getY()));
                localPos.add(DoubleTag.valueOf(pos.getDoubleOr(2, 0.0D) - lower.getZ()));
                tag.put("Pos", localPos);
            }
        }

        if (LegacyNbtCompat.contains(tag, "TileX", Tag.TAG_ANY_NUMERIC)) {
            tag.putInt("TileX", tag.getIntOr("TileX", 0) - lower.getX());
        }
        if (LegacyNbtCompat.contains(tag, "TileY", Tag.TAG_ANY_NUMERIC)) {
            tag.putInt("TileY", tag.getIntOr("TileY", 0) - lower.getY());
        }
        if (LegacyNbtCompat.contains(tag, "TileZ", Tag.TAG_ANY_NUMERIC)) {
            tag.putInt("TileZ", tag.getIntOr("TileZ", 0) - lower.getZ());
        }
    }

    /**
     * Builds the structure JSON every export gets: version 3, an empty generationInfos array, all
     * three flags true, fixed metadata, and the export id recorded under customData.
     */
    private static String defaultStructureJson(String exportId) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 3);
        root.add("generationInfos", new JsonArray());
        root.addProperty("rotatable", true);
        root.addProperty("mirrorable", true);
        root.addProperty("blocking", true);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("authors", "Recurrent Complex Volts");
        metadata.addProperty("comment", "Exported by the Recurrent Complex 1.20.1 command bridge as a modern compatibility .rcst.");
        root.add("metadata", metadata);

        JsonObject customData = new JsonObject();
        customData.addProperty("modernExportId", exportId);
        root.add("customData", customData);

        return GSON.toJson(root);
    }

    /**
     * "trees/oak" gives "oak"; an id without a slash is returned whole.
     */
    private static String displayId(String exportId) {
        int slash = exportId.lastIndexOf('/');
        return slash >= 0 ? exportId.substring(slash + 1) : exportId;
    }

    /**
     * volume comes from the selection; blockEntities and entities are the sizes of the captured
     * lists.
     */
    public record Result(
            Path path,
            String exportId,
            LegacyStructure structure,
            long volume,
            int blockEntities,
            int entities
    ) {
    }
}
