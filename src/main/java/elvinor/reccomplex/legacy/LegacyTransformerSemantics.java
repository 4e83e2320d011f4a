package elvinor.reccomplex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What a structure's transformers say about the placement as a whole, read from its preserve-air
 * ("negativeSpace") transformers: plain air whose legacy id a sourceExpression matches keeps the
 * world's block instead of being written.
 */
public record LegacyTransformerSemantics(List<PreserveAir> preserveAir) {
    public LegacyTransformerSemantics {
        preserveAir = List.copyOf(preserveAir);
    }

    /**
     * Walks the transformer tree the way the metadata editor builds it: a wrapper has a "type" and
     * a "transformer" payload, and a "multi" payload holds data.transformers with the
     * data.environmentMatcher that every nested transformer inherits. Unparsable JSON gives no
     * transformers.
     */
    public static LegacyTransformerSemantics parse(LegacyStructure structure) {
        List<PreserveAir> preserveAir = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            collect(root.get("transformer"), List.of(), preserveAir);
        } catch (RuntimeException ignored) {
            // Treated as a structure without transformers.
        }
        return new LegacyTransformerSemantics(preserveAir);
    }

    /**
     * Only COMPATIBILITY placements apply transformers. A blank generation type applies every
     * preserve-air transformer; otherwise all its enclosing environment matchers must match the
     * type.
     */
    public boolean preservesPlainAir(LegacyPlacementSettings settings) {
        if (settings.mode() != LegacyPlacementSettings.Mode.COMPATIBILITY) {
            return false;
        }
        String generationType = settings.generationType();
        return preserveAir.stream().anyMatch(transformer -> transformer.sourceMatcher().matches("minecraft:air", 0)
                && (generationType == null || generationType.isBlank()
                || transformer.environmentMatchers().stream().allMatch(matcher -> LegacyGenerationEnvironment.matches(matcher, generationType))));
    }

    private static void collect(JsonElement element, List<String> environmentMatchers, List<PreserveAir> preserveAir) {
        if (element == null || !element.isJsonObject()) {
            if (element != null && element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) {
                    collect(child, environmentMatchers, preserveAir);
                }
            }
            return;
        }
        JsonObject wrapper = element.getAsJsonObject();
        // Types compare lower-cased without underscores, so "negativeSpace" and "negative_space"
        // are the same.
        String type = string(wrapper, "type").trim().toLowerCase(Locale.ROOT).replace("_", "");
        JsonElement payloadElement = wrapper.get("transformer");
        JsonObject payload = payloadElement != null && payloadElement.isJsonObject() ? payloadElement.getAsJsonObject() : wrapper;
        if ("negativespace".equals(type)) {
            preserveAir.add(new PreserveAir(LegacySimpleBlockExpression.compileSource(string(payload, "sourceExpression")), environmentMatchers));
        } else if ("multi".equals(type)) {
            JsonElement data = payload.get("data");
            if (data != null && data.isJsonObject()) {
                List<String> nested = new ArrayList<>(environmentMatchers);
                nested.add(string(data.getAsJsonObject(), "environmentMatcher"));
                collect(data.getAsJsonObject().get("transformers"), nested, preserveAir);
            }
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /**
     * One preserve-air transformer with the environment matchers of the multi transformers around
     * it, outermost first.
     */
    public record PreserveAir(LegacySimpleBlockExpression.SourceMatcher sourceMatcher, List<String> environmentMatchers) {
        public PreserveAir {
            environmentMatchers = List.copyOf(environmentMatchers);
        }
    }
}
