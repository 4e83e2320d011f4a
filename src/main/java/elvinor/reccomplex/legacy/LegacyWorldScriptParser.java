/*
 * Turns legacy structure NBT into typed script records that describe maze, structure, command and
 * holder scripts. parse(LegacyStructure) walks the "tileEntities" list and passes each compound to
 * parse(CompoundTag). That method picks a script root and reads the trigger settings once, then
 * recurses through addScripts and addScript. "multi" entries loop back into addScripts and carry
 * the combined environment matcher down the tree. addScript classifies each entry by its
 * normalized id or by characteristic keys, in a fixed order, and calls the matching reader. Absent
 * keys fall back to zeros, empty strings or defaults, and each list the parse methods return is
 * immutable.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Holds only static methods and nested record types; the private constructor below blocks
 * instantiation.
 */
public final class LegacyWorldScriptParser
{
    private LegacyWorldScriptParser()
    {
    }

    /**
     * Flattens the scripts of every block entity in the "tileEntities" list, in list order.
     * Returns an empty immutable list when that key is missing or is not a list.
     */
    public static List<Script> parse(LegacyStructure structure)
    {
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST))
        {
            return List.of();
        }

        List<Script> scripts = new ArrayList<>();
        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        for (int i = 0; i < tileEntities.size(); i++)
        {
            // getCompoundOrEmpty turns a non-compound element into an empty compound. An empty
            // compound has no id and no characteristic keys, so it adds no scripts.
            scripts.addAll(parse(tileEntities.getCompoundOrEmpty(i)));
        }

        return List.copyOf(scripts);
    }

    /**
     * Reads one block entity. Its position comes from the x/y/z ints, each defaulting to 0, and
     * the id defaults to "".
     */
    public static List<Script> parse(CompoundTag blockEntity)
    {
        BlockPos localPos = new BlockPos(blockEntity.getIntOr("x", 0), blockEntity.getIntOr("y", 0), blockEntity.getIntOr("z", 0));
        String blockEntityId = blockEntity.getStringOr("id", "");

        // A nested "script" compound is used as the script root when present. Otherwise
        // the block entity's own keys are read as the script.
        CompoundTag scriptRoot = LegacyNbtCompat.contains(blockEntity, "script", Tag.TAG_COMPOUND) ? blockEntity.getCompoundOrEmpty("script") : blockEntity;
        // Trigger settings come from the outer block entity even when a nested "script" compound
        // is the root, so every script found here shares them.
        TriggerSettings triggerSettings = triggerSettings(blockEntity);

        List<Script> scripts = new ArrayList<>();
        // Recursion starts with an empty inherited matcher, so the root's own "environmentMatcher"
        // is used as written, after trimming.
        addScripts(scripts, blockEntityId, localPos, triggerSettings, scriptRoot, "");

        return List.copyOf(scripts);
    }

    /**
     * A root with a "scripts" list acts as a container: each entry takes its id from "id" and its
     * data from a nested "script" compound, or from the entry itself. Otherwise the root is a
     * single script whose id is inferred from its keys. The root's matcher is combined with the
     * inherited one before descending, so nested "multi" levels build up a conjunction.
     */
    private static void addScripts(
            List<Script> scripts,
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            CompoundTag scriptRoot,
            String inheritedEnvironmentMatcher)
    {
        String environmentMatcher = combinedEnvironmentMatcher(inheritedEnvironmentMatcher, scriptRoot.getStringOr("environmentMatcher", ""));

        if (LegacyNbtCompat.contains(scriptRoot, "scripts", Tag.TAG_LIST))
        {
            ListTag scriptList = scriptRoot.getListOrEmpty("scripts");
            for (int i = 0; i < scriptList.size(); i++)
            {
                CompoundTag entry = scriptList.getCompoundOrEmpty(i);
                String scriptId = entry.getStringOr("id", "");
                CompoundTag scriptData = LegacyNbtCompat.contains(entry, "script", Tag.TAG_COMPOUND) ? entry.getCompoundOrEmpty("script") : entry;
                addScript(scripts, blockEntityId, localPos, triggerSettings, scriptId, scriptData, environmentMatcher);
            }

            // Once the list is present, the root's own keys are not also read as a script, even if
            // it stores a "mazeID".
            return;
        }

        // The inferred id may be "". In that case addScript relies only on its key checks.
        addScript(scripts, blockEntityId, localPos, triggerSettings, inferredScriptId(scriptRoot), scriptRoot, environmentMatcher);
    }

    /**
     * Parses the whole block entity on each call and reports whether any maze or structure script
     * results.
     */
    public static boolean hasSupportedGeneratorScript(CompoundTag blockEntity)
    {
        return parse(blockEntity).stream().anyMatch(script -> script instanceof MazeScript || script instanceof StructureScript);
    }

    /**
     * Script permits exactly these four types, so this is true exactly when parsing yields at
     * least one script.
     */
    public static boolean hasSupportedScript(CompoundTag blockEntity)
    {
        return parse(blockEntity).stream().anyMatch(script ->
                script instanceof MazeScript
                        || script instanceof StructureScript
                        || script instanceof HolderScript
                        || script instanceof CommandScript);
    }

    /**
     * Checks run in a fixed order and the first match wins, so an entry with both "mazeID" and
     * "commands" becomes a maze script. Key checks apply whatever the id says: an id of "command"
     * with a "mazeID" string still yields a maze. An id like " MazeGen " normalizes to "mazegen".
     * Entries that match nothing are dropped without error.
     */
    private static void addScript(
            List<Script> scripts,
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String scriptId,
            CompoundTag scriptData,
            String environmentMatcher)
    {
        String normalizedId = normalize(scriptId);
        if ("multi".equals(normalizedId))
        {
            // The matcher passed here is already combined, so it becomes the inherited value for
            // the nested entries. Maze and structure scripts do not take a matcher.
            addScripts(scripts, blockEntityId, localPos, triggerSettings, scriptData, environmentMatcher);
            return;
        }

        if ("mazegen".equals(normalizedId) || LegacyNbtCompat.contains(scriptData, "mazeID", Tag.TAG_STRING))
        {
            scripts.add(readMazeScript(blockEntityId, localPos, triggerSettings, scriptData));
            return;
        }

        if ("strucgen".equals(normalizedId) || LegacyNbtCompat.contains(scriptData, "structureListID", Tag.TAG_STRING) || LegacyNbtCompat.contains(scriptData, "structures", Tag.TAG_LIST))
        {
            scripts.add(readStructureScript(blockEntityId, localPos, triggerSettings, scriptData));
            return;
        }

        if ("command".equals(normalizedId) || LegacyNbtCompat.contains(scriptData, "commands", Tag.TAG_LIST) || LegacyNbtCompat.contains(scriptData, "Command", Tag.TAG_STRING))
        {
            scripts.add(readCommandScript(blockEntityId, localPos, scriptData, triggerSettings, environmentMatcher));
            return;
        }

        if ("holder".equals(normalizedId) || LegacyNbtCompat.contains(scriptData, "worldData", Tag.TAG_COMPOUND))
        {
            scripts.add(readHolderScript(blockEntityId, localPos, scriptData, triggerSettings, environmentMatcher));
        }
    }

    private static MazeScript readMazeScript(String blockEntityId, BlockPos localPos, TriggerSettings triggerSettings, CompoundTag script)
    {
        // The default {3, 5, 3} applies only when "roomSize" is not an int array. A stored [4] is
        // padded to {4, 0, 0}.
        int[] roomSize = fixedIntArray(script, "roomSize", 3, new int[] {3, 5, 3});
        List<RoomArea> roomAreas = new ArrayList<>();

        // Room sources are tried in priority order: mazeComponent, then the top-level
        // "rooms.areas", then the "roomNumbers" grid. Each later source is read only if the
        // earlier ones produced no areas.
        if (LegacyNbtCompat.contains(script, "mazeComponent", Tag.TAG_COMPOUND))
        {
            readMazeComponentAreas(script.getCompoundOrEmpty("mazeComponent"), roomAreas);
        }

        if (roomAreas.isEmpty() && LegacyNbtCompat.contains(script, "rooms", Tag.TAG_COMPOUND))
        {
            readAreaList(script.getCompoundOrEmpty("rooms").getListOrEmpty("areas"), roomAreas);
        }

        if (roomAreas.isEmpty() && LegacyNbtCompat.contains(script, "roomNumbers", Tag.TAG_INT_ARRAY))
        {
            int[] roomNumbers = fixedIntArray(script, "roomNumbers", 3, new int[] {1, 1, 1});
            // Room counts become inclusive max indices: {2, 1, 3} gives x 0..1, y 0..0, z 0..2. A
            // count of 0 or less clamps to 0, which gives a single room on that axis.
            roomAreas.add(new RoomArea(true, 0, 0, 0, Math.max(0, roomNumbers[0] - 1), Math.max(0, roomNumbers[1] - 1), Math.max(0, roomNumbers[2] - 1)));
        }

        // Blocked areas are appended as non-additive whatever source filled the list. If they are
        // the only areas, the list is non-empty and the single-room default below is skipped.
        if (LegacyNbtCompat.contains(script, "blockedRoomAreas", Tag.TAG_LIST))
        {
            readBlockedLegacyAreas(script.getListOrEmpty("blockedRoomAreas"), roomAreas);
        }

        if (roomAreas.isEmpty())
        {
            // With no area data at all, the maze gets one additive room at the origin.
            roomAreas.add(RoomArea.single(0, 0, 0));
        }

        return new MazeScript(
                blockEntityId,
                localPos,
                triggerSettings,
                script.getStringOr("mazeID", ""),
                blockPos(script, "structureShift"),
                roomSize[0],
                roomSize[1],
                roomSize[2],
                List.copyOf(roomAreas));
    }

    /**
     * "rooms" is read only when "roomArea" added nothing, which includes the case where "roomArea"
     * is present but holds an empty list.
     */
    private static void readMazeComponentAreas(CompoundTag mazeComponent, List<RoomArea> roomAreas)
    {
        readAreaContainer(mazeComponent, "roomArea", roomAreas);
        if (roomAreas.isEmpty())
        {
            readAreaContainer(mazeComponent, "rooms", roomAreas);
        }
    }

    /**
     * The key may hold the area list directly or a compound that wraps it under "areas". Any other
     * tag type adds nothing.
     */
    private static void readAreaContainer(CompoundTag parent, String key, List<RoomArea> roomAreas)
    {
        if (LegacyNbtCompat.contains(parent, key, Tag.TAG_LIST))
        {
            readAreaList(parent.getListOrEmpty(key), roomAreas);
        }
        else if (LegacyNbtCompat.contains(parent, key, Tag.TAG_COMPOUND))
        {
            CompoundTag areaContainer = parent.getCompoundOrEmpty(key);
            if (LegacyNbtCompat.contains(areaContainer, "areas", Tag.TAG_LIST))
            {
                readAreaList(areaContainer.getListOrEmpty("areas"), roomAreas);
            }
        }
    }

    /**
     * Corners come from the "minCoord"/"maxCoord" int arrays, or else from "min"/"max", padded
     * with zeros to three values. An area is additive when "additive" is absent or non-numeric;
     * otherwise its stored flag decides.
     */
    private static void readAreaList(ListTag areas, List<RoomArea> roomAreas)
    {
        for (int i = 0; i < areas.size(); i++)
        {
            CompoundTag area = areas.getCompoundOrEmpty(i);
            int[] min = intArray(area, "minCoord", "min", 3);
            int[] max = intArray(area, "maxCoord", "max", 3);
            roomAreas.add(new RoomArea(
                    !LegacyNbtCompat.contains(area, "additive", Tag.TAG_ANY_NUMERIC) || area.getBooleanOr("additive", false),
                    min[0], min[1], min[2],
                    max[0], max[1], max[2]));
        }
    }

    /**
     * Uses the same corner keys as readAreaList but always marks the area non-additive, ignoring
     * any "additive" key.
     */
    private static void readBlockedLegacyAreas(ListTag areas, List<RoomArea> roomAreas)
    {
        for (int i = 0; i < areas.size(); i++)
        {
            CompoundTag area = areas.getCompoundOrEmpty(i);
            int[] min = intArray(area, "minCoord", "min", 3);
            int[] max = intArray(area, "maxCoord", "max", 3);
            roomAreas.add(new RoomArea(false, min[0], min[1], min[2], max[0], max[1], max[2]));
        }
    }

    private static StructureScript readStructureScript(String blockEntityId, BlockPos localPos, TriggerSettings triggerSettings, CompoundTag script)
    {
        // Only a byte tag counts here. Any other type reads as absent, so simpleMode is true.
        boolean simpleMode = !LegacyNbtCompat.contains(script, "simpleMode", Tag.TAG_BYTE) || script.getBooleanOr("simpleMode", false);
        List<String> structureNames = new ArrayList<>();

        if (LegacyNbtCompat.contains(script, "structures", Tag.TAG_LIST))
        {
            ListTag structures = script.getListOrEmpty("structures");
            for (int i = 0; i < structures.size(); i++)
            {
                // Non-string list elements become "", so list positions are kept.
                structureNames.add(structures.getStringOr(i, ""));
            }
        }

        // Rotation and mirror stay null when absent, which keeps "not stored" apart from 0 or
        // false.
        Integer rotation = LegacyNbtCompat.contains(script, "structureRotation", Tag.TAG_ANY_NUMERIC)
                ? script.getIntOr("structureRotation", 0)
                : null;
        Boolean mirror = LegacyNbtCompat.contains(script, "structureMirror", Tag.TAG_ANY_NUMERIC)
                ? script.getBooleanOr("structureMirror", false)
                : null;

        return new StructureScript(
                blockEntityId,
                localPos,
                triggerSettings,
                simpleMode,
                script.getStringOr("structureListID", ""),
                List.copyOf(structureNames),
                blockPos(script, "structureShift"),
                script.getStringOr("front", ""),
                rotation,
                mirror);
    }

    private static HolderScript readHolderScript(String blockEntityId, BlockPos localPos, CompoundTag script, TriggerSettings triggerSettings, String environmentMatcher)
    {
        // The record constructor copies worldData again, so the script does not keep a reference
        // to the input tag.
        return new HolderScript(
                blockEntityId,
                localPos,
                triggerSettings,
                environmentMatcher,
                LegacyNbtCompat.contains(script, "worldData", Tag.TAG_COMPOUND) ? script.getCompoundOrEmpty("worldData").copy() : new CompoundTag(),
                blockPos(script, "origin"),
                script.getStringOr("selfID", ""),
                LegacyNbtCompat.contains(script, "selfMeta", Tag.TAG_ANY_NUMERIC) ? script.getByteOr("selfMeta", (byte) 0) : 0);
    }

    private static CommandScript readCommandScript(String blockEntityId, BlockPos localPos, CompoundTag script, TriggerSettings triggerSettings, String environmentMatcher)
    {
        List<CommandEntry> entries = new ArrayList<>();
        // A "commands" list takes precedence over a lone "Command" string. The lone command gets a
        // null weight, which effectiveWeight treats as 1.0.
        if (LegacyNbtCompat.contains(script, "commands", Tag.TAG_LIST))
        {
            ListTag commands = script.getListOrEmpty("commands");
            for (int i = 0; i < commands.size(); i++)
            {
                CompoundTag command = commands.getCompoundOrEmpty(i);
                entries.add(new CommandEntry(command.getStringOr("command", ""), commandWeight(command)));
            }
        }
        else if (LegacyNbtCompat.contains(script, "Command", Tag.TAG_STRING))
        {
            entries.add(new CommandEntry(script.getStringOr("Command", ""), null));
        }

        return new CommandScript(blockEntityId, localPos, triggerSettings, environmentMatcher, List.copyOf(entries));
    }

    /**
     * spawnTriggerable defaults to true when absent, while both redstone flags default to false. A
     * non-numeric tag counts as absent.
     */
    public static TriggerSettings triggerSettings(CompoundTag blockEntity)
    {
        boolean spawnTriggerable = !LegacyNbtCompat.contains(blockEntity, "spawnTriggerable", Tag.TAG_ANY_NUMERIC) || blockEntity.getBooleanOr("spawnTriggerable", false);
        boolean redstoneTriggerable = LegacyNbtCompat.contains(blockEntity, "redstoneTriggerable", Tag.TAG_ANY_NUMERIC) && blockEntity.getBooleanOr("redstoneTriggerable", false);
        boolean redstoneTriggered = LegacyNbtCompat.contains(blockEntity, "redstoneTriggered", Tag.TAG_ANY_NUMERIC) && blockEntity.getBooleanOr("redstoneTriggered", false);
        return new TriggerSettings(spawnTriggerable, redstoneTriggerable, redstoneTriggered);
    }

    /**
     * The tag type decides the scale. Double and float weights are used as-is, while an int is
     * multiplied by 0.01, so 50 becomes 0.5. Other numeric types are read as doubles without
     * scaling. With no numeric weight, the method returns null.
     */
    private static Double commandWeight(CompoundTag command)
    {
        if (LegacyNbtCompat.contains(command, "weight", Tag.TAG_DOUBLE))
        {
            return command.getDoubleOr("weight", 0.0);
        }
        if (LegacyNbtCompat.contains(command, "weight", Tag.TAG_FLOAT))
        {
            return (double) command.getFloatOr("weight", 0.0F);
        }
        if (LegacyNbtCompat.contains(command, "weight", Tag.TAG_INT))
        {
            return command.getIntOr("weight", 0) * 0.01D;
        }
        if (LegacyNbtCompat.contains(command, "weight", Tag.TAG_ANY_NUMERIC))
        {
            return command.getDoubleOr("weight", 0.0);
        }
        return null;
    }

    /**
     * Both sides are trimmed and a blank side is dropped. "a" and "b" become "(a) & (b)", and
     * adding "c" one level deeper gives "((a) & (b)) & (c)".
     */
    private static String combinedEnvironmentMatcher(String parent, String child)
    {
        String normalizedParent = parent == null ? "" : parent.trim();
        String normalizedChild = child == null ? "" : child.trim();
        if (normalizedParent.isBlank())
        {
            return normalizedChild;
        }
        if (normalizedChild.isBlank())
        {
            return normalizedParent;
        }
        return "(" + normalizedParent + ") & (" + normalizedChild + ")";
    }

    /**
     * Each of prefix_x, prefix_y and prefix_z defaults to 0 on its own, so a partly stored
     * position keeps the axes it has.
     */
    private static BlockPos blockPos(CompoundTag tag, String prefix)
    {
        return new BlockPos(tag.getIntOr(prefix + "_x", 0), tag.getIntOr(prefix + "_y", 0), tag.getIntOr(prefix + "_z", 0));
    }

    private static int[] intArray(CompoundTag tag, String preferredKey, String fallbackKey, int length)
    {
        // Read the preferred key if it holds an int array, otherwise read the fallback key.
        if (LegacyNbtCompat.contains(tag, preferredKey, Tag.TAG_INT_ARRAY))
        {
            return fixedIntArray(tag, preferredKey, length, new int[length]);
        }

        // If neither key holds an int array, the result is all zeros of the requested length.
        return fixedIntArray(tag, fallbackKey, length, new int[length]);
    }

    /**
     * The result always has exactly `length` entries: longer arrays are truncated and shorter ones
     * zero-padded. The fallback is used only when the key is not an int array.
     */
    private static int[] fixedIntArray(CompoundTag tag, String key, int length, int[] fallback)
    {
        int[] values = LegacyNbtCompat.contains(tag, key, Tag.TAG_INT_ARRAY) ? tag.getIntArray(key).orElse(new int[0]) : fallback;
        int[] fixed = new int[length];
        System.arraycopy(values, 0, fixed, 0, Math.min(values.length, fixed.length));
        return fixed;
    }

    private static String inferredScriptId(CompoundTag scriptRoot)
    {
        // Infer the script type from characteristic keys when no explicit id is stored.
        if (LegacyNbtCompat.contains(scriptRoot, "mazeID", Tag.TAG_STRING))
        {
            return "mazeGen";
        }
        if (LegacyNbtCompat.contains(scriptRoot, "structureListID", Tag.TAG_STRING) || LegacyNbtCompat.contains(scriptRoot, "structures", Tag.TAG_LIST))
        {
            return "strucGen";
        }
        if (LegacyNbtCompat.contains(scriptRoot, "commands", Tag.TAG_LIST) || LegacyNbtCompat.contains(scriptRoot, "Command", Tag.TAG_STRING))
        {
            return "command";
        }

        // With no characteristic key, addScript can still match only a holder, through
        // "worldData". The inferred id is never "holder" or "multi".
        return "";
    }

    private static String normalize(String value)
    {
        // Lowercasing with Locale.ROOT keeps id matching case-insensitive and independent of the
        // default locale. A null id becomes "".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The default accessors delegate to triggerSettings. redstoneTriggered has no shortcut and is
     * read through triggerSettings().
     */
    public sealed interface Script permits MazeScript, StructureScript, HolderScript, CommandScript
    {
        String blockEntityId();

        BlockPos localPos();

        TriggerSettings triggerSettings();

        default boolean spawnTriggerable()
        {
            return triggerSettings().spawnTriggerable();
        }

        default boolean redstoneTriggerable()
        {
            return triggerSettings().redstoneTriggerable();
        }
    }

    public record TriggerSettings(boolean spawnTriggerable, boolean redstoneTriggerable, boolean redstoneTriggered)
    {
    }

    public record MazeScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String mazeId,
            BlockPos structureShift,
            int roomSizeX,
            int roomSizeY,
            int roomSizeZ,
            List<RoomArea> roomAreas) implements Script
    {
        public MazeScript
        {
            // List.copyOf makes the list immutable and throws on a null list or null elements.
            roomAreas = List.copyOf(roomAreas);
        }
    }

    public record StructureScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            boolean simpleMode,
            String structureListId,
            List<String> structureNames,
            BlockPos structureShift,
            String front,
            Integer structureRotation,
            Boolean structureMirror) implements Script
    {
        public StructureScript
        {
            // The parser never passes null names, since non-string elements were already turned
            // into "".
            structureNames = List.copyOf(structureNames);
        }
    }

    public record HolderScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String environmentMatcher,
            CompoundTag worldData,
            BlockPos origin,
            String selfBlockId,
            int selfMetadata) implements Script
    {
        public HolderScript
        {
            // The tag is copied so later changes to the caller's tag do not reach the record. A
            // null matcher is stored as "".
            worldData = worldData.copy();
            environmentMatcher = environmentMatcher == null ? "" : environmentMatcher;
        }
    }

    public record CommandScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String environmentMatcher,
            List<CommandEntry> entries) implements Script
    {
        public CommandScript
        {
            // A null matcher becomes "" and the entries become an immutable copy.
            environmentMatcher = environmentMatcher == null ? "" : environmentMatcher;
            entries = List.copyOf(entries);
        }
    }

    public record CommandEntry(String command, Double weight)
    {
        /**
         * A null weight, as for a single "Command" string, counts as 1.0.
         */
        public double effectiveWeight()
        {
            return weight != null ? weight : 1.0D;
        }
    }

    public record RoomArea(boolean additive, int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
    {
        /**
         * Corners are sorted per axis, so the stored order does not matter. A min of (5, 0, 2)
         * with a max of (1, 3, 2) becomes min (1, 0, 2) and max (5, 3, 2).
         */
        public RoomArea
        {
            int normalizedMinX = Math.min(minX, maxX);
            int normalizedMaxX = Math.max(minX, maxX);
            int normalizedMinY = Math.min(minY, maxY);
            int normalizedMaxY = Math.max(minY, maxY);
            int normalizedMinZ = Math.min(minZ, maxZ);
            int normalizedMaxZ = Math.max(minZ, maxZ);
            minX = normalizedMinX;
            maxX = normalizedMaxX;
            minY = normalizedMinY;
            maxY = normalizedMaxY;
            minZ = normalizedMinZ;
            maxZ = normalizedMaxZ;
        }

        public static RoomArea single(int x, int y, int z)
        {
            // Builds a one-cell additive area whose min and max are the same point.
            return new RoomArea(true, x, y, z, x, y, z);
        }
    }
}
