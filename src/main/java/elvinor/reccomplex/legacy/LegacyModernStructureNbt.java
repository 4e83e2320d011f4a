/*
 * Stores and reads two markers in a structure's world data: a source string that decides whether
 * placement uses modern NBT passthrough, and an optional data version. The mark methods write
 * them, while source, usesModernNbtPlacement and dataVersion read them back. summary combines both
 * with the running game's data version into a status string.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Marks world data as modern structure NBT, which enables block-entity/entity
 * NBT passthrough during placement.
 */
public final class LegacyModernStructureNbt {
    /**
     * These are the only two values source accepts; any other string stored under the key counts
     * as unmarked.
     */
    public static final String SOURCE_STRUCTURE_TEMPLATE = "structure_template";
    public static final String SOURCE_MODERN_CAPTURE = "rc_modern_capture";

    private static final String SOURCE_KEY = "modernSchematicFormat";
    private static final String DATA_VERSION_KEY = "modernSchematicDataVersion";

    private LegacyModernStructureNbt() {
    }

    public static void markStructureTemplate(CompoundTag worldData, OptionalInt dataVersion) {
        mark(worldData, SOURCE_STRUCTURE_TEMPLATE, dataVersion);
    }

    public static void markModernCapture(CompoundTag worldData) {
        // A capture always stores the running game's data version.
        mark(worldData, SOURCE_MODERN_CAPTURE, OptionalInt.of(currentDataVersion()));
    }

    public static void mark(CompoundTag worldData, String source, OptionalInt dataVersion) {
        worldData.putString(SOURCE_KEY, source);
        // An empty dataVersion leaves any existing version entry in place rather than removing it.
        dataVersion.ifPresent(version -> worldData.putInt(DATA_VERSION_KEY, version));
    }

    public static boolean usesModernNbtPlacement(LegacyStructure structure) {
        return source(structure.worldData()).isPresent();
    }

    /**
     * True only for marked structures whose block collection holds at least one block id in the
     * "create:" namespace; a null collection gives false.
     */
    public static boolean needsWholeStructureWorldgenPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection) {
        return usesModernNbtPlacement(structure) && containsCreateBlock(blockCollection);
    }

    private static boolean containsCreateBlock(LegacyBlockCollection blockCollection) {
        if (blockCollection == null) {
            return false;
        }
        for (int i = 0; i < blockCollection.size(); i++) {
            String blockId = blockCollection.mappingAt(i).blockId();
            // Ids are trimmed and lowercased before the prefix check, so " Create:belt" still
            // matches.
            if (blockId != null && blockId.trim().toLowerCase(Locale.ROOT).startsWith("create:")) {
                return true;
            }
        }
        return false;
    }

    public static Optional<String> source(CompoundTag worldData) {
        if (!LegacyNbtCompat.contains(worldData, SOURCE_KEY, Tag.TAG_STRING)) {
            return Optional.empty();
        }
        // The stored value is trimmed before comparison, so surrounding whitespace still matches a
        // known source.
        String source = worldData.getStringOr(SOURCE_KEY, "").trim();
        if (!SOURCE_STRUCTURE_TEMPLATE.equals(source) && !SOURCE_MODERN_CAPTURE.equals(source)) {
            return Optional.empty();
        }
        return Optional.of(source);
    }

    public static OptionalInt dataVersion(CompoundTag worldData) {
        // Any numeric tag type counts as present, and the value is read as an int.
        return LegacyNbtCompat.contains(worldData, DATA_VERSION_KEY, Tag.TAG_ANY_NUMERIC)
                ? OptionalInt.of(worldData.getIntOr(DATA_VERSION_KEY, 0))
                : OptionalInt.empty();
    }

    public static String summary(LegacyStructure structure) {
        Optional<String> source = source(structure.worldData());
        if (source.isEmpty()) {
            return "legacy-safe importer";
        }
        OptionalInt dataVersion = dataVersion(structure.worldData());
        int current = currentDataVersion();
        // Example: a structure_template marker with stored version 100, while the game reports
        // 200, yields "..., dataVersion=100, currentDataVersion=200 (version mismatch; attempted
        // without data fixing)".
        return "modern NBT passthrough active, source=" + source.get()
                + (dataVersion.isPresent() ? ", dataVersion=" + dataVersion.getAsInt() : ", dataVersion=unknown")
                + ", currentDataVersion=" + current
                + (dataVersion.isPresent() && dataVersion.getAsInt() != current ? " (version mismatch; attempted without data fixing)" : "");
    }

    public static int currentDataVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }
}
