package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The children that strucGen and mazeGen scripts choose from: every structure-list membership
 * ("structureList" generation entries) and maze component ("mazeComponent" generation entries)
 * declared in the library's structures. The scan is cached until
 * LegacyStructureLibrary.invalidateAllIndexes.
 */
public final class LegacyGeneratorStructureIndex {
    private final LegacyStructureLibrary library;
    private volatile long cachedEpoch = -1L;
    private volatile Scan cachedScan;

    public LegacyGeneratorStructureIndex(LegacyStructureLibrary library) {
        this.library = library;
    }

    /**
     * Distinct list ids, first spelling seen, sorted ignoring case.
     */
    public List<String> structureListIds() {
        Map<String, String> ids = new LinkedHashMap<>();
        for (StructureListEntry entry : scan().structureListEntries()) {
            ids.putIfAbsent(normalize(entry.listId()), entry.listId());
        }
        return ids.values().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Every member of the list (id matched trimmed and ignoring case), whatever its dependency.
     */
    public List<StructureListEntry> structureListEntries(String listId) {
        String normalized = normalize(listId);
        return scan().structureListEntries().stream()
                .filter(entry -> normalize(entry.listId()).equals(normalized))
                .toList();
    }

    /**
     * The members a script can place: the dependency must be supported and match, and when a
     * horizontal front is requested the member must either face it or be rotatable.
     */
    public List<StructureListEntry> structureListEntries(String listId, String front) {
        String requestedFront = normalize(front);
        boolean frontRequested = List.of("north", "east", "south", "west").contains(requestedFront);
        return structureListEntries(listId).stream()
                .filter(entry -> entry.dependency().supported() && entry.dependency().matches())
                .filter(entry -> !frontRequested || entry.rotatable() || normalize(entry.front()).equals(requestedFront))
                .toList();
    }

    /**
     * The dependency-eligible components of the maze (id matched trimmed and ignoring case).
     */
    public List<MazeComponent> mazeComponents(String mazeId) {
        String normalized = normalize(mazeId);
        return scan().mazeComponents().stream()
                .filter(component -> normalize(component.mazeId()).equals(normalized))
                .filter(component -> component.dependency().supported() && component.dependency().matches())
                .toList();
    }

    private Scan scan() {
        long epoch = LegacyStructureLibrary.indexEpoch();
        Scan scan = cachedScan;
        if (scan == null || cachedEpoch != epoch) {
            scan = load();
            cachedScan = scan;
            cachedEpoch = epoch;
        }
        return scan;
    }

    /**
     * Structures that fail to load or parse are skipped. Entries keep library order, then array
     * order.
     */
    private Scan load() {
        List<StructureListEntry> lists = new ArrayList<>();
        List<MazeComponent> mazes = new ArrayList<>();
        for (String libraryId : library.availableIds()) {
            try {
                LegacyStructure structure = library.load(libraryId, new LegacyConversionReport()).orElse(null);
                if (structure == null) {
                    continue;
                }
                JsonElement generationInfos = JsonParser.parseString(structure.structureJson()).getAsJsonObject().get("generationInfos");
                if (generationInfos == null || !generationInfos.isJsonArray()) {
                    continue;
                }
                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                LegacyStructureTraits traits = LegacyStructureTraits.parse(structure);
                JsonArray array = generationInfos.getAsJsonArray();
                for (int index = 0; index < array.size(); index++) {
                    if (!array.get(index).isJsonObject()) {
                        continue;
                    }
                    JsonObject wrapper = array.get(index).getAsJsonObject();
                    JsonElement generationInfo = wrapper.get("generationInfo");
                    if (generationInfo == null || !generationInfo.isJsonObject()) {
                        continue;
                    }
                    JsonObject info = generationInfo.getAsJsonObject();
                    String type = string(wrapper, "type", "");
                    if ("structureList".equalsIgnoreCase(type)) {
                        lists.add(structureListEntry(libraryId, structure, index, info, dependency, traits));
                    } else if ("mazeComponent".equalsIgnoreCase(type)) {
                        mazeComponent(structure, info, dependency, traits).ifPresent(mazes::add);
                    }
                }
            } catch (Exception ignored) {
                // An unreadable structure contributes nothing.
            }
        }
        return new Scan(lists, mazes);
    }

    /**
     * The keys LegacyStructureListAuthoring writes: id, listID, weight, positionX/Y/Z and front.
     * A missing weight is 1 and a missing front NORTH.
     */
    private static StructureListEntry structureListEntry(String libraryId, LegacyStructure structure, int index, JsonObject info,
                                                         LegacyDependencyExpression.Evaluation dependency, LegacyStructureTraits traits) {
        String generationInfoId = string(info, "id", "");
        return new StructureListEntry(
                string(info, "listID", ""),
                libraryId,
                structure.id(),
                libraryId + "#" + index + "#" + generationInfoId,
                generationInfoId,
                index,
                number(info, "weight", 1.0),
                (int) number(info, "positionX", 0),
                (int) number(info, "positionY", 0),
                (int) number(info, "positionZ", 0),
                string(info, "front", "NORTH"),
                dependency,
                traits.rotatable());
    }

    /**
     * A component entry has id, mazeID, weight (default 1) and a "mazeComponent" object shaped as
     * in mazeGen scripts: rooms as "roomArea" or "rooms" (an area list, or an object holding
     * "areas"), each area with additive (default true), minCoord and maxCoord, plus the exits
     * LegacyMazeConnections reads. Rooms are stored relative to their minimum corner. A component
     * without rooms is skipped.
     */
    private static java.util.Optional<MazeComponent> mazeComponent(LegacyStructure structure, JsonObject info,
                                                                   LegacyDependencyExpression.Evaluation dependency, LegacyStructureTraits traits) {
        JsonElement componentElement = info.get("mazeComponent");
        JsonObject component = componentElement != null && componentElement.isJsonObject() ? componentElement.getAsJsonObject() : new JsonObject();
        Set<Room> absolute = new LinkedHashSet<>();
        readAreas(component.get("roomArea"), absolute);
        if (absolute.isEmpty()) {
            readAreas(component.get("rooms"), absolute);
        }
        if (absolute.isEmpty()) {
            return java.util.Optional.empty();
        }
        int minX = absolute.stream().mapToInt(Room::x).min().orElse(0);
        int minY = absolute.stream().mapToInt(Room::y).min().orElse(0);
        int minZ = absolute.stream().mapToInt(Room::z).min().orElse(0);
        Set<Room> rooms = new LinkedHashSet<>();
        absolute.forEach(room -> rooms.add(new Room(room.x() - minX, room.y() - minY, room.z() - minZ)));

        Set<MazeSide> variableClosedSides = EnumSet.noneOf(MazeSide.class);
        Set<MazeSide> alwaysOpenSides = EnumSet.noneOf(MazeSide.class);
        for (LegacyMazeConnections.Exit exit : LegacyMazeConnections.parse(component, minX, minY, minZ).exits()) {
            Room first = exit.path().first();
            Room second = exit.path().second();
            // The side is the direction from the component's room to the room outside it.
            Room inside = rooms.contains(first) ? first : second;
            Room outside = inside == first ? second : first;
            if (!rooms.contains(inside) || rooms.contains(outside) || outside.y() != inside.y()) {
                continue;
            }
            MazeSide side = MazeSide.of(outside.x() - inside.x(), outside.z() - inside.z());
            if (side == null || !"Path".equals(exit.connector(Set.of()))) {
                continue;
            }
            // An open exit that its side variable turns into a wall is variable; other open exits
            // are always open.
            boolean variable = exit.conditions().stream()
                    .anyMatch(condition -> "Wall".equals(condition.connector()) && side.variableName().equals(condition.expression().trim()));
            (variable ? variableClosedSides : alwaysOpenSides).add(side);
        }

        return java.util.Optional.of(new MazeComponent(
                string(info, "mazeID", ""),
                structure.id(),
                string(info, "id", ""),
                rooms,
                rooms.stream().mapToInt(Room::x).max().orElse(0) + 1,
                rooms.stream().mapToInt(Room::y).max().orElse(0) + 1,
                rooms.stream().mapToInt(Room::z).max().orElse(0) + 1,
                number(info, "weight", 1.0),
                traits.rotatable(),
                traits.mirrorable(),
                variableClosedSides,
                alwaysOpenSides,
                dependency));
    }

    /**
     * Areas apply in order with inclusive bounds; additive areas add rooms and others remove
     * them.
     */
    private static void readAreas(JsonElement element, Set<Room> rooms) {
        if (element != null && element.isJsonObject()) {
            element = element.getAsJsonObject().get("areas");
        }
        if (element == null || !element.isJsonArray()) {
            return;
        }
        for (JsonElement areaElement : element.getAsJsonArray()) {
            if (!areaElement.isJsonObject()) {
                continue;
            }
            JsonObject area = areaElement.getAsJsonObject();
            boolean additive = !area.has("additive") || area.get("additive").getAsBoolean();
            int[] min = coord(area, "minCoord");
            int[] max = coord(area, "maxCoord");
            for (int y = min[1]; y <= max[1]; y++) {
                for (int z = min[2]; z <= max[2]; z++) {
                    for (int x = min[0]; x <= max[0]; x++) {
                        if (additive) {
                            rooms.add(new Room(x, y, z));
                        } else {
                            rooms.remove(new Room(x, y, z));
                        }
                    }
                }
            }
        }
    }

    private static int[] coord(JsonObject area, String key) {
        int[] coord = new int[3];
        JsonElement element = area.get(key);
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < Math.min(3, array.size()); i++) {
                coord[i] = array.get(i).getAsInt();
            }
        }
        return coord;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static double number(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private record Scan(List<StructureListEntry> structureListEntries, List<MazeComponent> mazeComponents) {
    }

    /**
     * One maze cell, or a cell offset.
     */
    public record Room(int x, int y, int z) {
    }

    /**
     * The four horizontal sides of a maze cell, clockwise from north. Each side's variable is its
     * lower-case name; a child sets it when that side is closed.
     */
    public enum MazeSide {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int dx;
        private final int dz;

        MazeSide(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public int dx() {
            return dx;
        }

        public int dz() {
            return dz;
        }

        public MazeSide opposite() {
            return values()[(ordinal() + 2) % 4];
        }

        public String variableName() {
            return name().toLowerCase(Locale.ROOT);
        }

        private static MazeSide of(int dx, int dz) {
            for (MazeSide side : values()) {
                if (side.dx == dx && side.dz == dz) {
                    return side;
                }
            }
            return null;
        }
    }

    /**
     * One membership of a child structure in a structure list. The entry key names the library
     * id, the index in generationInfos and the generation info id, so it is unique per loaded
     * entry.
     */
    public record StructureListEntry(String listId, String libraryId, String structureId, String entryKey,
                                     String generationInfoId, int generationInfoIndex, double weight,
                                     int shiftX, int shiftY, int shiftZ, String front,
                                     LegacyDependencyExpression.Evaluation dependency, boolean rotatable) {
    }

    /**
     * One maze component: its rooms relative to the minimum corner, their span, and which sides
     * are always open or open unless the side variable closes them. Any other side is closed.
     */
    public record MazeComponent(String mazeId, String structureId, String generationInfoId, Set<Room> rooms,
                                int spanX, int spanY, int spanZ, double weight, boolean rotatable, boolean mirrorable,
                                Set<MazeSide> variableClosedSides, Set<MazeSide> alwaysOpenSides,
                                LegacyDependencyExpression.Evaluation dependency) {
        public MazeComponent {
            rooms = Set.copyOf(rooms);
            variableClosedSides = Set.copyOf(variableClosedSides);
            alwaysOpenSides = Set.copyOf(alwaysOpenSides);
        }
    }
}
