package elvinor.reccomplex.legacy;

import java.util.Locale;

/**
 * Evaluates the environmentMatcher of a transformer's data against the generation type of the
 * placement ("natural", "sapling", ...), with the boolean syntax of LegacyWorldScriptEnvironment.
 * A token "generation:type" or "gen:type" is true when the normalized types are equal. Other
 * tokens (biome, dimension, variables) are not known where transformers are chosen, so they do
 * not reject the transformer and read as true.
 */
public final class LegacyGenerationEnvironment {
    private LegacyGenerationEnvironment() {
    }

    /**
     * For example, with generationType "natural", "generation:natural" and "!gen:sapling" match
     * while "generation:decoration" does not. A null or blank matcher matches.
     */
    public static boolean matches(String expression, String generationType) {
        String type = LegacyGenerationTypes.normalize(generationType);
        return LegacyWorldScriptEnvironment.evaluate(expression, token -> {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("generation:")) {
                return type.equals(LegacyGenerationTypes.normalize(lower.substring("generation:".length())));
            }
            if (lower.startsWith("gen:")) {
                return type.equals(LegacyGenerationTypes.normalize(lower.substring("gen:".length())));
            }
            return true;
        });
    }
}
