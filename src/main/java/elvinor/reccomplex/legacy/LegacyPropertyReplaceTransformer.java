/*
 * Collects propertyReplace rules from a legacy structure's JSON and applies them to block states
 * during conversion. parse walks the whole JSON tree and turns each matching transformer object
 * into a Rule. A Rules set then runs each supported rule whose source matcher accepts the legacy
 * block id and metadata, and each rule works on the state left by the one before it. Property
 * values are chosen by their serialized names, and the legacy decayable flag is mapped onto leaf
 * persistence.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class LegacyPropertyReplaceTransformer {
    private LegacyPropertyReplaceTransformer() {
    }

    /**
     * Any runtime failure, such as malformed JSON or a root that is not an object, is recorded
     * against the structure and yields an empty rule set, so conversion goes on without
     * replacements.
     */
    public static Rules parse(LegacyStructure structure, LegacyConversionReport report) {
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            collectRules(root, rules, report);
            return new Rules(rules);
        } catch (RuntimeException e) {
            report.recordUnresolvedNbt(structure.id(), "could not parse propertyReplace transformers: " + e.getMessage());
            return new Rules(List.of());
        }
    }

    /**
     * The walk is depth-first over array items and object values. A matched object is still
     * descended into, so transformers nested inside it are found too, and rules keep the order in
     * which the walk meets them.
     */
    private static void collectRules(JsonElement element, List<Rule> rules, LegacyConversionReport report) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                collectRules(child, rules, report);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        // The type check trims and ignores case, so " PropertyReplace " matches.
        if ("propertyreplace".equals(normalize(getString(object, "type", "")))) {
            JsonObject transformer = getObject(object, "transformer");
            if (transformer != null) {
                rules.add(parseRule(transformer));
            }
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            collectRules(entry.getValue(), rules, report);
        }
    }

    private static Rule parseRule(JsonObject transformer) {
        String sourceExpression = getString(transformer, "sourceExpression", "");
        // A blank expression matches every block; otherwise the compiled matcher decides and may
        // report itself unsupported, and the rule keeps that reason.
        LegacySimpleBlockExpression.SourceMatcher sourceMatcher = sourceExpression.isBlank()
                ? new AnySourceMatcher(sourceExpression)
                : LegacySimpleBlockExpression.compileSource(sourceExpression);
        String propertyName = getString(transformer, "propertyName", "");
        String propertyValue = getString(transformer, "propertyValue", "");
        String unsupportedReason = sourceMatcher.supported() ? "" : sourceMatcher.unsupportedReason();
        return new Rule(sourceExpression, sourceMatcher, propertyName, propertyValue, unsupportedReason);
    }

    /**
     * Returns empty when no property has exactly this case-sensitive name, or when the value is
     * not one of its serialized values. Legacy decayable is inverted onto persistence: "true"
     * gives persistent false and any other text gives true.
     */
    public static Optional<BlockState> withProperty(BlockState state, String propertyName, String propertyValue) {
        String property = normalize(propertyName);
        if ("decayable".equals(property) && state.hasProperty(LeavesBlock.PERSISTENT)) {
            return Optional.of(state.setValue(LeavesBlock.PERSISTENT, !Boolean.parseBoolean(propertyValue)));
        }

        for (Property<?> statePropertyValue : state.getProperties()) {
            if (!statePropertyValue.getName().equals(propertyName)) {
                continue;
            }
            return withNamedProperty(state, statePropertyValue, propertyValue);
        }
        return Optional.empty();
    }

    /**
     * Passing the wildcard property through a generic method binds its value type, which setValue
     * needs.
     */
    private static Optional<BlockState> withNamedProperty(BlockState state, Property<?> property, String propertyValue) {
        return withTypedProperty(state, property, propertyValue);
    }

    private static <T extends Comparable<T>> Optional<BlockState> withTypedProperty(BlockState state, Property<T> property, String propertyValue) {
        return property.getPossibleValues().stream()
                .filter(value -> property.getName(value).equals(propertyValue))
                .findFirst()
                .map(value -> state.setValue(property, value));
    }

    static JsonObject getObject(JsonObject object, String key) {
        if (object != null && object.has(key) && object.get(key).isJsonObject()) {
            return object.getAsJsonObject(key);
        }
        return null;
    }

    /**
     * Absent or non-primitive values give the fallback; Gson renders numbers and booleans as text,
     * so a propertyValue of 3 reads as "3".
     */
    static String getString(JsonObject object, String key, String fallback) {
        if (object != null && object.has(key) && object.get(key).isJsonPrimitive()) {
            return object.get(key).getAsString();
        }
        return fallback;
    }

    static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public record Rules(List<Rule> rules) {
        public Rules {
            rules = List.copyOf(rules);
        }

        /**
         * Rules run in order on the running state, so when two matching rules set the same
         * property the later one wins. A rule whose property or value does not fit leaves the
         * state as it was.
         */
        public BlockState apply(String legacyBlockId, int metadata, BlockState state) {
            BlockState transformed = state;
            for (Rule rule : rules) {
                if (!rule.supported()) {
                    continue;
                }
                if (rule.sourceMatcher().matches(legacyBlockId, metadata)) {
                    transformed = withProperty(transformed, rule.propertyName(), rule.propertyValue()).orElse(transformed);
                }
            }
            return transformed;
        }

        public int supportedRuleCount() {
            return (int) rules.stream().filter(Rule::supported).count();
        }

        public int unsupportedRuleCount() {
            return rules.size() - supportedRuleCount();
        }
    }

    public record Rule(String sourceExpression,
                       LegacySimpleBlockExpression.SourceMatcher sourceMatcher,
                       String propertyName,
                       String propertyValue,
                       String unsupportedReason) {
        /**
         * A null or blank reason means supported, and only supported rules are applied or counted.
         */
        public boolean supported() {
            return unsupportedReason == null || unsupportedReason.isBlank();
        }
    }

    private record AnySourceMatcher(String expression) implements LegacySimpleBlockExpression.SourceMatcher {
        @Override
        public boolean matches(String legacyBlockId, int metadata) {
            return true;
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }
}
