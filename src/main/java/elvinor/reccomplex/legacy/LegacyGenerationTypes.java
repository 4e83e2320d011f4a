package elvinor.reccomplex.legacy;

import java.util.Locale;

/**
 * The generation type strings that travel with queued and planned placements ("natural",
 * "vanilla", "decoration", "sapling", ...). They are compared after normalize.
 */
public final class LegacyGenerationTypes {
    private LegacyGenerationTypes() {
    }

    /**
     * Trimmed and lower-cased with ROOT, so " Natural " becomes "natural". Null becomes "", and a
     * blank type stays blank.
     */
    public static String normalize(String generationType) {
        return generationType == null ? "" : generationType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The normalized type, or "unknown" when it is blank.
     */
    public static String displayName(String generationType) {
        String normalized = normalize(generationType);
        return normalized.isEmpty() ? "unknown" : normalized;
    }

    public static boolean isDecoration(String generationType) {
        return "decoration".equals(normalize(generationType));
    }
}
