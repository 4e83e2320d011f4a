package elvinor.reccomplex.legacy;

import java.util.Locale;

/**
 * How one placement treats the legacy data. COMPATIBILITY applies the structure's replace and
 * propertyReplace transformers, the internal-block policy for RC markers and the ruins pass; RAW
 * writes the converted blocks as they are, with RC markers as plain air. The generation type
 * ("natural", "sapling", ...) selects environment-bound transformers; blank means none was given.
 */
public record LegacyPlacementSettings(Mode mode, LegacyPlacementTransform transform, String generationType) {
    public LegacyPlacementSettings(Mode mode, LegacyPlacementTransform transform) {
        this(mode, transform, "");
    }

    public static LegacyPlacementSettings compatibility() {
        return new LegacyPlacementSettings(Mode.COMPATIBILITY, LegacyPlacementTransform.NONE);
    }

    public static LegacyPlacementSettings raw() {
        return new LegacyPlacementSettings(Mode.RAW, LegacyPlacementTransform.NONE);
    }

    public LegacyPlacementSettings withTransform(LegacyPlacementTransform transform) {
        return new LegacyPlacementSettings(mode, transform, generationType);
    }

    public LegacyPlacementSettings withGenerationType(String generationType) {
        return new LegacyPlacementSettings(mode, transform, generationType);
    }

    /**
     * For chat and previews: "compatibility", "raw, transform=rot90" or
     * "compatibility, transform=mirror_rot0, generation=natural". Parts at their default are left
     * out.
     */
    public String describe() {
        StringBuilder builder = new StringBuilder(mode.name().toLowerCase(Locale.ROOT));
        if (!transform.isIdentity()) {
            builder.append(", transform=").append(transform.serializedName());
        }
        if (generationType != null && !generationType.isBlank()) {
            builder.append(", generation=").append(generationType);
        }
        return builder.toString();
    }

    public enum Mode {
        COMPATIBILITY,
        RAW
    }
}
