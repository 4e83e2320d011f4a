/*
 * Turns short biome and dimension rules typed by a user into expression strings, and turns
 * expression strings back into short labels. Each parse trims and lowercases the input, then tries
 * alias tables, fixed names, prefixed forms (id=, #, type=, $), bare namespaced ids and finally
 * any plain token in a fixed order. The first match wins, so later checks never see an alias word.
 * Null or blank input is rejected through require, except in villageBiomeExpression and the
 * describe methods, which map it to the empty expression or to "any"/"all".
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import static java.util.Map.entry;

public final class LegacySimpleGenerationRules {
    /**
     * Lowercase id with an optional namespace after a single colon; only the part after the colon
     * may contain slashes.
     */
    private static final Pattern SIMPLE_RESOURCE = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");
    /**
     * Looser fallback that allows uppercase letters and any number of colons and slashes; tokens
     * matching it are passed through unchanged.
     */
    private static final Pattern SIMPLE_TOKEN = Pattern.compile("[A-Za-z0-9_./:-]+");
    /**
     * Friendly biome words mapped to expression forms: $-prefixed group names, type= matches, or
     * an explicit id=; several words share one target, e.g. snow and snowy.
     */
    private static final Map<String, String> BIOME_ALIASES = Map.ofEntries(
            entry("forest", "$FOREST"),
            entry("desert", "type=desert"),
            entry("snowy", "$SNOWY"),
            entry("snow", "$SNOWY"),
            entry("ocean", "$OCEAN"),
            entry("water", "$WATER"),
            entry("river", "$RIVER"),
            entry("savanna", "$SAVANNA"),
            entry("taiga", "type=taiga"),
            entry("jungle", "$JUNGLE"),
            entry("swamp", "$SWAMP"),
            entry("badlands", "type=badlands"),
            entry("mesa", "type=badlands"),
            entry("mountain", "$MOUNTAIN"),
            entry("mountains", "$MOUNTAIN"),
            entry("hills", "$HILLS"),
            entry("plains", "id=minecraft:plains")
    );
    /**
     * Dimension words mapped to ids; all and any map to the empty expression, which
     * describeDimensionExpression shows as "all".
     */
    private static final Map<String, String> DIMENSION_ALIASES = Map.ofEntries(
            entry("all", ""),
            entry("any", ""),
            entry("overworld", "minecraft:overworld"),
            entry("earth", "minecraft:overworld"),
            entry("nether", "minecraft:the_nether"),
            entry("hell", "minecraft:the_nether"),
            entry("end", "minecraft:the_end"),
            entry("ender", "minecraft:the_end"),
            entry("the_end", "minecraft:the_end")
    );

    private LegacySimpleGenerationRules() {
    }

    public static String biomeExpression(String input) {
        String raw = require(input, "Biome rule");
        String normalized = raw.toLowerCase(Locale.ROOT);
        // Checked before the alias map, so "ANY" or " all " give the empty expression.
        if ("any".equals(normalized) || "all".equals(normalized)) {
            return "";
        }
        if (BIOME_ALIASES.containsKey(normalized)) {
            return BIOME_ALIASES.get(normalized);
        }
        // A namespace is added when missing, so id=plains becomes id=minecraft:plains.
        if (normalized.startsWith("id=")) {
            return "id=" + normalizeResource(normalized.substring(3), "Biome id");
        }
        if (normalized.startsWith("#")) {
            return "#" + normalizeResource(normalized.substring(1), "Biome tag");
        }
        if (normalized.startsWith("type=")) {
            // The type value is only trimmed and lowercased; it is not checked against any
            // pattern.
            return "type=" + require(normalized.substring(5), "Biome type").toLowerCase(Locale.ROOT);
        }
        if (normalized.startsWith("$")) {
            // The alias name is uppercased, so $forest and $Forest both become $FOREST.
            return "$" + require(raw.substring(1), "Biome alias").toUpperCase(Locale.ROOT);
        }
        // A bare id is treated as id=, e.g. birch_forest becomes id=minecraft:birch_forest.
        if (SIMPLE_RESOURCE.matcher(normalized).matches()) {
            return "id=" + normalizeResource(normalized, "Biome id");
        }
        // Reached by tokens the resource pattern refuses, such as a/b or a:b:c; these are returned
        // with their original case.
        if (SIMPLE_TOKEN.matcher(raw).matches()) {
            return raw;
        }
        throw new IllegalArgumentException("Biome rule '" + input + "' is not a simple biome id, tag, alias, or supported expression token.");
    }

    public static String dimensionExpression(String input) {
        String raw = require(input, "Dimension rule");
        String normalized = raw.toLowerCase(Locale.ROOT);
        if (DIMENSION_ALIASES.containsKey(normalized)) {
            return DIMENSION_ALIASES.get(normalized);
        }
        // Numeric legacy ids 0, -1 and 1 map to the overworld, the nether and the end.
        if ("0".equals(normalized)) {
            return "minecraft:overworld";
        }
        if ("-1".equals(normalized)) {
            return "minecraft:the_nether";
        }
        if ("1".equals(normalized)) {
            return "minecraft:the_end";
        }
        if (normalized.startsWith("id=")) {
            return normalizeDimensionId(normalized.substring(3));
        }
        if (normalized.startsWith("$")) {
            return "$" + require(raw.substring(1), "Dimension alias").toUpperCase(Locale.ROOT);
        }
        // Unlike biome ids, a dimension id gets no id= prefix, and a bare name without a colon
        // gets no namespace.
        if (SIMPLE_RESOURCE.matcher(normalized).matches()) {
            return normalizeDimensionId(normalized);
        }
        if (SIMPLE_TOKEN.matcher(raw).matches()) {
            return raw;
        }
        throw new IllegalArgumentException("Dimension rule '" + input + "' is not a simple dimension id, preset, or supported expression token.");
    }

    public static String villageBiomeExpression(String input) {
        // Unlike biomeExpression, null or blank input is allowed here and yields the empty
        // expression instead of throwing.
        String raw = input == null ? "" : input.trim();
        if (raw.isBlank() || "any".equalsIgnoreCase(raw)) {
            return "";
        }
        return biomeExpression(raw);
    }

    /**
     * Reverses biome expressions for display: id=minecraft:plains gives "biome minecraft:plains",
     * #foo keeps its hash as "tag #foo", $FOREST gives "forest group", and anything else is shown
     * as is.
     */
    public static String describeBiomeExpression(String expression) {
        String raw = expression == null ? "" : expression.trim();
        if (raw.isBlank()) {
            return "any";
        }
        if (raw.startsWith("id=")) {
            return "biome " + raw.substring(3);
        }
        if (raw.startsWith("#")) {
            return "tag " + raw;
        }
        if (raw.startsWith("$")) {
            return raw.substring(1).toLowerCase(Locale.ROOT) + " group";
        }
        return raw;
    }

    public static String describeDimensionExpression(String expression) {
        String raw = expression == null ? "" : expression.trim();
        if (raw.isBlank()) {
            return "all";
        }
        // Case-insensitive, so the uppercase $NETHER that dimensionExpression produces matches
        // "$nether"; the numeric legacy ids are recognised as well.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "minecraft:overworld", "0", "$earth", "$overworld" -> "overworld";
            case "minecraft:the_nether", "-1", "$hell", "$nether" -> "nether";
            case "minecraft:the_end", "1", "$ender", "$end" -> "end";
            default -> raw;
        };
    }

    /**
     * Maps the short ids minecraft:nether and minecraft:end to the_nether and the_end; a name
     * without a colon is returned lowercased with no namespace, while a name with one is validated
     * by normalizeResource.
     */
    private static String normalizeDimensionId(String id) {
        String normalized = require(id, "Dimension id").toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "minecraft:nether" -> "minecraft:the_nether";
            case "minecraft:end" -> "minecraft:the_end";
            default -> normalized.contains(":") ? normalizeResource(normalized, "Dimension id") : normalized;
        };
    }

    /**
     * Adds the minecraft namespace when none is given and then validates the whole id; the error
     * message quotes the value as it was passed in.
     */
    private static String normalizeResource(String value, String label) {
        String normalized = require(value, label).toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        if (!SIMPLE_RESOURCE.matcher(normalized).matches()) {
            throw new IllegalArgumentException(label + " '" + value + "' is not a valid namespaced id.");
        }
        return normalized;
    }

    /**
     * Callers get a non-empty trimmed string or an IllegalArgumentException naming the label.
     */
    private static String require(String value, String label) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isBlank()) {
            throw new IllegalArgumentException(label + " must not be blank.");
        }
        return trimmed;
    }
}
