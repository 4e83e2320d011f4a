/*
 * Tallies the script data found in a legacy structure's block entities into one summary. analyze
 * walks the "tileEntities" list and, for each entry, counts it as a marker, tallies trigger flags
 * from LegacyWorldScriptParser, then finds its script data and passes each piece to analyzeScript.
 * analyzeScript sorts each piece into maze or structure generators and builds the matching record.
 * All methods are static; the working lists live only inside one analyze call, and the Summary
 * gets unmodifiable copies of them.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class LegacyWorldScriptAnalyzer {
    /**
     * Private so the class is only used through its static methods.
     */
    private LegacyWorldScriptAnalyzer() {
    }

    /**
     * Makes one pass over the block entities and builds all counters and record lists in that
     * pass, so the returned Summary reflects only this structure's world data.
     */
    public static Summary analyze(LegacyStructure structure) {
        // Only a list tag is accepted; any other type under "tileEntities" gives an
        // all-zero summary.
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST))
            return Summary.empty();

        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        List<MazeScript> mazeScripts = new ArrayList<>();
        List<StructureScript> structureScripts = new ArrayList<>();
        int scriptBlockEntities = 0;
        int worldScripts = 0;
        int redstoneTriggerableScripts = 0;
        int spawnDisabledScripts = 0;

        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag blockEntity = tileEntities.getCompoundOrEmpty(i);
            String blockEntityId = normalize(blockEntity.getStringOr("id", ""));
            // The marker count is independent of classification: an entity with a matching id or a
            // nested "script" compound is counted even if no script below is recognized.
            boolean scriptLikeBlockEntity = isScriptBlockEntity(blockEntityId) || LegacyNbtCompat.contains(blockEntity, "script", Tag.TAG_COMPOUND);
            if (scriptLikeBlockEntity)
                scriptBlockEntities++;

            // Redstone and spawn counts come from the parser's output, not from analyzeScript, so
            // they are not tied to the worldScripts count.
            for (LegacyWorldScriptParser.Script script : LegacyWorldScriptParser.parse(blockEntity)) {
                if (script.redstoneTriggerable())
                    redstoneTriggerableScripts++;
                if (!script.spawnTriggerable())
                    spawnDisabledScripts++;
            }

            // Script data may be nested under a "script" compound or stored directly on the block entity
            CompoundTag scriptRoot = LegacyNbtCompat.contains(blockEntity, "script", Tag.TAG_COMPOUND)
                ? blockEntity.getCompoundOrEmpty("script")
                : blockEntity;
            // With a "scripts" list, each entry is classified on its own, using its nested
            // "script" compound when present. Without the list, the root is classified once under
            // an id inferred from its keys.
            if (LegacyNbtCompat.contains(scriptRoot, "scripts", Tag.TAG_LIST)) {
                ListTag scripts = scriptRoot.getListOrEmpty("scripts");
                for (int scriptIndex = 0; scriptIndex < scripts.size(); scriptIndex++) {
                    CompoundTag scriptEntry = scripts.getCompoundOrEmpty(scriptIndex);
                    String scriptId = scriptEntry.getStringOr("id", "");
                    CompoundTag scriptData = LegacyNbtCompat.contains(scriptEntry, "script", Tag.TAG_COMPOUND)
                        ? scriptEntry.getCompoundOrEmpty("script")
                        : scriptEntry;
                    if (analyzeScript(blockEntityId, scriptId, scriptData, mazeScripts, structureScripts))
                        worldScripts++;
                }
            } else if (analyzeScript(blockEntityId, inferredScriptId(scriptRoot), scriptRoot, mazeScripts, structureScripts)) {
                worldScripts++;
            }
        }

        // List.copyOf gives the Summary unmodifiable lists that later changes to the working lists
        // cannot reach.
        return new Summary(
            scriptBlockEntities,
            worldScripts,
            redstoneTriggerableScripts,
            spawnDisabledScripts,
            List.copyOf(mazeScripts),
            List.copyOf(structureScripts)
        );
    }

    /**
     * Returns whether the data counts as a world script. The maze test runs first, so data
     * carrying both "mazeID" and "structureListID" yields only a maze record. An id such as "
     * MazeGen " normalizes to "mazegen" and matches.
     */
    private static boolean analyzeScript(
        String blockEntityId,
        String scriptId,
        CompoundTag scriptData,
        List<MazeScript> mazeScripts,
        List<StructureScript> structureScripts
    ) {
        String normalizedScriptId = normalize(scriptId);
        if ("mazegen".equals(normalizedScriptId) || LegacyNbtCompat.contains(scriptData, "mazeID", Tag.TAG_STRING)) {
            mazeScripts.add(readMazeScript(blockEntityId, scriptData));
            return true;
        }
        if ("strucgen".equals(normalizedScriptId)
            || LegacyNbtCompat.contains(scriptData, "structureListID", Tag.TAG_STRING)
            || LegacyNbtCompat.contains(scriptData, "structures", Tag.TAG_LIST)) {
            structureScripts.add(readStructureScript(blockEntityId, scriptData));
            return true;
        }
        // An unrecognized non-blank id still counts as a script but adds no record. A blank or
        // whitespace-only id with no generator keys does not count.
        return !normalizedScriptId.isBlank();
    }

    /**
     * Missing fields default to zero. The exit count prefers the component's "exits" list and only
     * falls back to the script's own "mazeExits".
     */
    private static MazeScript readMazeScript(String blockEntityId, CompoundTag script) {
        // Pads or truncates to three values: [4, 5] becomes [4, 5, 0] and [1, 2, 3, 4] becomes [1,
        // 2, 3].
        int[] roomSize = fixedIntArray(script, "roomSize", 3);
        int[] shift = shift(script);
        CompoundTag mazeComponent = LegacyNbtCompat.contains(script, "mazeComponent", Tag.TAG_COMPOUND)
            ? script.getCompoundOrEmpty("mazeComponent")
            : new CompoundTag();
        int roomAreaCount = countRoomAreas(mazeComponent);
        int exitCount = LegacyNbtCompat.contains(mazeComponent, "exits", Tag.TAG_LIST)
            ? mazeComponent.getListOrEmpty("exits").size()
            : LegacyNbtCompat.contains(script, "mazeExits", Tag.TAG_LIST) ? script.getListOrEmpty("mazeExits").size() : 0;
        return new MazeScript(
            blockEntityId,
            script.getStringOr("mazeID", ""),
            roomSize[0],
            roomSize[1],
            roomSize[2],
            shift[0],
            shift[1],
            shift[2],
            roomAreaCount,
            exitCount
        );
    }

    private static StructureScript readStructureScript(String blockEntityId, CompoundTag script) {
        // Simple mode is assumed when the flag is absent
        boolean simpleMode = !LegacyNbtCompat.contains(script, "simpleMode", Tag.TAG_BYTE) || script.getBooleanOr("simpleMode", false);
        int[] shift = shift(script);
        List<String> structureNames = new ArrayList<>();
        if (LegacyNbtCompat.contains(script, "structures", Tag.TAG_LIST)) {
            ListTag structures = script.getListOrEmpty("structures");
            for (int i = 0; i < structures.size(); i++)
                structureNames.add(structures.getStringOr(i, ""));
        }
        return new StructureScript(
            blockEntityId,
            simpleMode,
            script.getStringOr("structureListID", ""),
            List.copyOf(structureNames),
            shift[0],
            shift[1],
            shift[2]
        );
    }

    /**
     * "roomArea" takes precedence. If it exists but lacks an "areas" list, the check falls through
     * to "rooms" rather than returning zero.
     */
    private static int countRoomAreas(CompoundTag mazeComponent) {
        if (LegacyNbtCompat.contains(mazeComponent, "roomArea", Tag.TAG_COMPOUND)) {
            CompoundTag roomArea = mazeComponent.getCompoundOrEmpty("roomArea");
            if (LegacyNbtCompat.contains(roomArea, "areas", Tag.TAG_LIST))
                return roomArea.getListOrEmpty("areas").size();
        }
        if (LegacyNbtCompat.contains(mazeComponent, "rooms", Tag.TAG_COMPOUND)) {
            CompoundTag rooms = mazeComponent.getCompoundOrEmpty("rooms");
            if (LegacyNbtCompat.contains(rooms, "areas", Tag.TAG_LIST))
                return rooms.getListOrEmpty("areas").size();
        }
        return 0;
    }

    private static int[] fixedIntArray(CompoundTag tag, String key, int length) {
        // A key stored under any other tag type is treated as an empty array, which yields all
        // zeros.
        int[] values = LegacyNbtCompat.contains(tag, key, Tag.TAG_INT_ARRAY) ? tag.getIntArray(key).orElse(new int[0]) : new int[0];
        int[] fixed = new int[length];
        System.arraycopy(values, 0, fixed, 0, Math.min(values.length, fixed.length));
        return fixed;
    }

    /**
     * Each axis is read separately, so a missing axis is zero while the others keep their values.
     */
    private static int[] shift(CompoundTag tag) {
        return new int[]{
            tag.getIntOr("structureShift_x", 0),
            tag.getIntOr("structureShift_y", 0),
            tag.getIntOr("structureShift_z", 0)
        };
    }

    /**
     * Uses the same key order as analyzeScript, so maze keys win. Casing is irrelevant because
     * analyzeScript normalizes the id.
     */
    private static String inferredScriptId(CompoundTag scriptRoot) {
        if (LegacyNbtCompat.contains(scriptRoot, "mazeID", Tag.TAG_STRING))
            return "mazeGen";
        if (LegacyNbtCompat.contains(scriptRoot, "structureListID", Tag.TAG_STRING) || LegacyNbtCompat.contains(scriptRoot, "structures", Tag.TAG_LIST))
            return "strucGen";
        return "";
    }

    /**
     * Matches substrings of the lowercased id, so a namespaced id such as
     * "examplemod:Maze_Generator" matches "maze_generator".
     */
    private static boolean isScriptBlockEntity(String blockEntityId) {
        String normalized = normalize(blockEntityId);
        return normalized.contains("rcspawnscript")
            || normalized.contains("spawn_script")
            || normalized.contains("spawncommand")
            || normalized.contains("spawn_command")
            || normalized.contains("mazegenerator")
            || normalized.contains("maze_generator")
            || normalized.contains("structuregenerator")
            || normalized.contains("structure_generator")
            || normalized.contains("weightedcommandblock")
            || normalized.contains("weighted_command_block");
    }

    /**
     * Treats null as empty so callers never need a null check before comparing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The immutable result of one analyze call; its derived methods read only these components.
     */
    public record Summary(
        int scriptBlockEntities,
        int worldScripts,
        int redstoneTriggerableScripts,
        int spawnDisabledScripts,
        List<MazeScript> mazeScripts,
        List<StructureScript> structureScripts
    ) {
        /**
         * Returned when the world data has no "tileEntities" list tag.
         */
        private static Summary empty() {
            return new Summary(0, 0, 0, 0, List.of(), List.of());
        }

        /**
         * Only maze and structure records count here. Unrecognized scripts and bare markers do not
         * require the generator.
         */
        public boolean requiresLegacyGenerator() {
            return !mazeScripts.isEmpty() || !structureScripts.isEmpty();
        }

        public int mazeGeneratorCount() {
            return mazeScripts.size();
        }

        public int structureGeneratorCount() {
            return structureScripts.size();
        }

        /**
         * Gives "none" only when both scripts and markers are zero, and otherwise always starts
         * with the script count, even "0 script(s)". Example: 2 scripts, one maze "b", 1 redstone
         * and 1 marker give "2 script(s), 1 maze generator(s): b, 1 redstone-triggerable
         * script(s), 1 script block entity marker(s)".
         */
        public String summaryText() {
            if (worldScripts == 0 && scriptBlockEntities == 0)
                return "none";
            List<String> parts = new ArrayList<>();
            parts.add(worldScripts + " script(s)");
            if (!mazeScripts.isEmpty())
                parts.add(mazeScripts.size() + " maze generator(s): " + mazeIds());
            if (!structureScripts.isEmpty())
                parts.add(structureScripts.size() + " structure generator(s)");
            if (redstoneTriggerableScripts > 0)
                parts.add(redstoneTriggerableScripts + " redstone-triggerable script(s)");
            if (spawnDisabledScripts > 0)
                parts.add(spawnDisabledScripts + " spawn-disabled script(s)");
            if (scriptBlockEntities > 0)
                parts.add(scriptBlockEntities + " script block entity marker(s)");
            return String.join(", ", parts);
        }

        /**
         * Drops blank ids, removes exact duplicates (case-sensitive), then sorts
         * case-insensitively and joins with commas. If no id is left it gives "<unknown>".
         */
        private String mazeIds() {
            return mazeScripts.stream()
                .map(MazeScript::mazeId)
                .filter(id -> id != null && !id.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .reduce((left, right) -> left + ", " + right)
                .orElse("<unknown>");
        }
    }

    /**
     * Room size, shift and counts are zero wherever the source tags were missing, so zero can mean
     * either absent or actually zero.
     */
    public record MazeScript(
        String blockEntityId,
        String mazeId,
        int roomSizeX,
        int roomSizeY,
        int roomSizeZ,
        int shiftX,
        int shiftY,
        int shiftZ,
        int roomAreaCount,
        int exitCount
    ) {
    }

    /**
     * The structure names keep list order and may contain empty strings from unreadable entries.
     */
    public record StructureScript(
        String blockEntityId,
        boolean simpleMode,
        String structureListId,
        List<String> structureNames,
        int shiftX,
        int shiftY,
        int shiftZ
    ) {
    }
}
