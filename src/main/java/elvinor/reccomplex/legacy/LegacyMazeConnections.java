/*
 * Reads maze exits from a legacy JSON component into paths between adjacent rooms, each with a
 * default connector and ordered conditional overrides, and later maps them into a placement's
 * transformed frame. parse builds the record, with room coordinates made relative to the given
 * minimum corner. transformed resolves each exit's connector against a set of variables and keys
 * the result by the transformed path. accepts decides whether a connector may join one already
 * present; "Male:" and "Female:" connectors with the same suffix pair with each other.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elvinor.reccomplex.legacy.LegacyGeneratorStructureIndex.Room;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public record LegacyMazeConnections(List<Exit> exits, String defaultConnector, boolean allExitsConnected) {
    public LegacyMazeConnections {
        // List.copyOf gives an unmodifiable list and rejects a null list or null elements.
        exits = List.copyOf(exits);
    }

    static LegacyMazeConnections parse(JsonObject component, int minX, int minY, int minZ) {
        // A missing component yields no exits, a "Wall" default and all exits counted as
        // connected.
        if (component == null) return new LegacyMazeConnections(List.of(), "Wall", true);
        List<Exit> exits = new ArrayList<>();
        for (JsonElement element : array(component, "exits")) {
            JsonObject exit = element.getAsJsonObject();
            JsonArray source = exit.getAsJsonObject("source").getAsJsonArray("coordinates");
            // Coordinates are shifted by the minimum corner, so that corner becomes room (0,0,0);
            // with minX 4, a source x of 6 becomes 2.
            Room room = new Room(source.get(0).getAsInt() - minX, source.get(1).getAsInt() - minY, source.get(2).getAsInt() - minZ);
            int dimension = exit.get("pathDimension").getAsInt();
            // The dimension picks the axis the passage runs along: 0 is x, 1 is y and 2 is z.
            if (dimension < 0 || dimension > 2) throw new IllegalArgumentException("Invalid maze passage dimension");
            // A missing pathGoesUp counts as true, so the passage leads toward the positive side
            // of the axis.
            boolean up = !exit.has("pathGoesUp") || exit.get("pathGoesUp").getAsBoolean();
            List<Conditional> conditions = new ArrayList<>();
            for (JsonElement c : array(exit, "conditionalConnectors")) {
                JsonObject conditional = c.getAsJsonObject();
                // An absent expression falls back to empty, and an absent connector falls back to
                // "Path".
                conditions.add(new Conditional(string(conditional, "expression", ""), string(conditional, "connector", "Path")));
            }
            exits.add(new Exit(Path.from(room, dimension, up), string(exit, "connector", "Path"), conditions));
        }
        JsonObject reach = component.has("reachability") ? component.getAsJsonObject("reachability") : null;
        // Exits count as connected only when reachability is absent, or when groupByDefault is not
        // false and no groups or cross connections are listed.
        boolean connected = reach == null || (
                (!reach.has("groupByDefault") || reach.get("groupByDefault").getAsBoolean())
                        && array(reach, "groups").isEmpty()
                        && array(reach, "crossConnections").isEmpty()
        );
        return new LegacyMazeConnections(exits, string(component, "defaultConnector", "Wall"), connected);
    }

    Map<Path, String> transformed(LegacyPlacementTransform transform, int width, int length, Set<String> variables) {
        Map<Path, String> result = new LinkedHashMap<>();
        // Exits whose transformed paths coincide collapse into one entry, and the later exit's
        // connector wins.
        for (Exit exit : exits) result.put(exit.path().transformed(transform, width, length), exit.connector(variables));
        return Map.copyOf(result);
    }

    /**
     * A null existing connector always accepts. "Male:door" is accepted only against "Female:door"
     * and the reverse; the substring offsets 5 and 7 are the prefix lengths. Any other string must
     * match exactly.
     */
    static boolean accepts(String add, String existing) {
        if (existing == null) return true;
        if (add.startsWith("Male:"))
            return existing.equals("Female:" + add.substring(5));
        if (add.startsWith("Female:"))
            return existing.equals("Male:" + add.substring(7));
        return add.equals(existing);
    }

    public record Exit(Path path, String connector, List<Conditional> conditions) {
        public Exit {
            conditions = List.copyOf(conditions);
        }

        /**
         * Conditionals are tried in declaration order, and the first expression that matches the
         * variables decides; otherwise the default connector applies.
         */
        String connector(Set<String> variables) {
            for (Conditional condition : conditions)
                if (LegacyWorldScriptEnvironment.matches(condition.expression(), variables))
                    return condition.connector();
            return connector;
        }
    }

    public record Conditional(String expression, String connector) {}

    public record Path(Room first, Room second) {
        /**
         * Orders the two rooms so that a passage is equal whichever end it was declared from. For
         * example, from((1,0,0), 0, false) gives rooms (1,0,0) and (0,0,0), which are swapped here
         * and so equal from((0,0,0), 0, true).
         */
        public Path {
            if (compare(first, second) > 0) {
                Room swap = first;
                first = second;
                second = swap;
            }
        }

        static Path from(Room source, int dimension, boolean up) {
            int d = up ? 1 : -1;
            return new Path(source, new Room(
                    source.x() + (dimension == 0 ? d : 0),
                    source.y() + (dimension == 1 ? d : 0),
                    source.z() + (dimension == 2 ? d : 0))
            );
        }

        Path shifted(Room shift) {
            return new Path(add(first, shift), add(second, shift));
        }

        /**
         * A rotation or mirror can reverse the order of the rooms, so the constructor puts them
         * back in canonical order.
         */
        Path transformed(LegacyPlacementTransform transform, int width, int length) {
            return new Path(transform(first, transform, width, length), transform(second, transform, width, length));
        }

        private static Room transform(Room room, LegacyPlacementTransform transform, int width, int length) {
            BlockPos pos = transform.local(new BlockPos(room.x(), room.y(), room.z()), width, length);
            return new Room(pos.getX(), pos.getY(), pos.getZ());
        }

        private static Room add(Room room, Room shift) {
            return new Room(room.x() + shift.x(), room.y() + shift.y(), room.z() + shift.z());
        }

        /**
         * Orders rooms lexicographically by x, then y, then z.
         */
        private static int compare(Room a, Room b) {
            int x = Integer.compare(a.x(), b.x());
            if (x != 0) return x;
            int y = Integer.compare(a.y(), b.y());
            return y != 0 ? y : Integer.compare(a.z(), b.z());
        }
    }

    /**
     * True when an exit that currently resolves to "Path" has a conditional with exactly this
     * expression that switches it to "Wall". A null or blank expression never matches.
     */
    boolean declaresOpenClosure(String expression, Set<String> variables) {
        if (expression == null || expression.isBlank()) return false;
        for (Exit exit : exits) {
            if (!exit.connector(variables).equals("Path")) continue;
            for (Conditional conditional : exit.conditions())
                if (conditional.connector().equals("Wall")
                        && conditional.expression().equals(expression)) return true;
        }
        return false;
    }

    /**
     * An absent key gives the fallback; a present value that is not a string makes Gson throw.
     */
    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    /**
     * An absent key gives an empty array, so the loops over optional lists simply do nothing.
     */
    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }
}
