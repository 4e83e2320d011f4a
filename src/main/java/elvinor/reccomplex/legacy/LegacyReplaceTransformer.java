package elvinor.reccomplex.legacy;

import static elvinor.reccomplex.legacy.LegacyPropertyReplaceTransformer.getObject;
import static elvinor.reccomplex.legacy.LegacyPropertyReplaceTransformer.getString;
import static elvinor.reccomplex.legacy.LegacyPropertyReplaceTransformer.normalize;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;

/**
 * Reads replace transformers from a structure's JSON: blocks matching a sourceExpression are
 * swapped for one of the weighted legacy blocks in the transformer's destination list before they
 * are resolved.
 */
public final class LegacyReplaceTransformer {
    private LegacyReplaceTransformer() {
    }

    /**
     * Any runtime failure, such as bad JSON or a root that is not an object, is recorded and
     * yields no rules, so conversion goes on without them.
     */
    public static Rules parse(LegacyStructure structure, LegacyConversionReport report) {
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            collectRules(root, rules);
            return new Rules(rules);
        } catch (RuntimeException e) {
            report.recordUnresolvedNbt(structure.id(), "could not parse replace transformers: " + e.getMessage());
            return new Rules(List.of());
        }
    }

    /**
     * Walks the whole tree depth first, so rules nested in other transformers are found too, in
     * document order. The type check ignores case and surrounding spaces.
     */
    private static void collectRules(JsonElement element, List<Rule> rules) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectRules(child, rules);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        if ("replace".equals(normalize(getString(object, "type", "")))) {
            JsonObject transformer = getObject(object, "transformer");
            if (transformer != null) {
                rules.add(parseRule(transformer));
            }
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            collectRules(entry.getValue(), rules);
        }
    }

    /**
     * Each destination entry names a legacy "block" with optional "metadata" (default 0) and
     * "weight" (default 1). Entries without a block or with a non-positive weight are dropped; a
     * rule left with no destination is unsupported.
     */
    private static Rule parseRule(JsonObject transformer) {
        String sourceExpression = getString(transformer, "sourceExpression", "");
        LegacySimpleBlockExpression.SourceMatcher sourceMatcher = LegacySimpleBlockExpression.compileSource(sourceExpression);
        List<Destination> destinations = new ArrayList<>();
        JsonArray destinationArray = getArray(transformer, "destination");
        if (destinationArray != null) {
            for (JsonElement element : destinationArray) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                String blockId = getString(entry, "block", "");
                double weight = getDouble(entry, "weight", 1.0D);
                if (!blockId.isBlank() && weight > 0) {
                    destinations.add(new Destination(blockId.trim(), (int) getDouble(entry, "metadata", 0), weight));
                }
            }
        }

        String unsupportedReason = "";
        if (!sourceMatcher.supported()) {
            unsupportedReason = "unsupported source expression '" + sourceExpression + "': " + sourceMatcher.unsupportedReason();
        } else if (destinations.isEmpty()) {
            unsupportedReason = "replace transformer has no destination block";
        }
        return new Rule(sourceExpression, sourceMatcher, destinations, unsupportedReason);
    }

    private static JsonArray getArray(JsonObject object, String key) {
        if (object != null && object.has(key) && object.get(key).isJsonArray()) {
            return object.getAsJsonArray(key);
        }
        return null;
    }

    private static double getDouble(JsonObject object, String key, double fallback) {
        if (object != null && object.has(key) && object.get(key).isJsonPrimitive()) {
            return object.get(key).getAsDouble();
        }
        return fallback;
    }

    public record Rules(List<Rule> rules) {
        public Rules {
            rules = List.copyOf(rules);
        }

        /**
         * The first supported rule whose source matches wins. Its destination is drawn by weight
         * from a random seeded by the placement seed and the local position, so a position gets
         * the same block each time the same placement is built.
         */
        public Optional<Destination> replacementFor(String legacyBlockId, int metadata, BlockPos localPos, long placementSeed) {
            for (Rule rule : rules) {
                if (rule.supported() && rule.sourceMatcher().matches(legacyBlockId, metadata)) {
                    return Optional.of(rule.choose(new Random(placementSeed ^ localPos.asLong() * -7046029254386353131L)));
                }
            }
            return Optional.empty();
        }

        public int unsupportedRuleCount() {
            return (int) rules.stream().filter(rule -> !rule.supported()).count();
        }
    }

    public record Rule(String sourceExpression,
                       LegacySimpleBlockExpression.SourceMatcher sourceMatcher,
                       List<Destination> destinations,
                       String unsupportedReason) {
        public Rule {
            destinations = List.copyOf(destinations);
        }

        /**
         * A null or blank reason means the rule is supported.
         */
        public boolean supported() {
            return unsupportedReason == null || unsupportedReason.isBlank();
        }

        private Destination choose(Random random) {
            double total = destinations.stream().mapToDouble(Destination::weight).sum();
            double roll = random.nextDouble() * total;
            for (Destination destination : destinations) {
                roll -= destination.weight();
                if (roll < 0) {
                    return destination;
                }
            }
            // Rounding can leave a tiny remainder after the last entry; it belongs to that entry.
            return destinations.get(destinations.size() - 1);
        }
    }

    public record Destination(String blockId, int metadata, double weight) {
    }
}
