package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Optional;

/**
 * Decides what happens to RC's own authoring blocks in legacy data, which are markers and never
 * placed as themselves. In COMPATIBILITY mode generic_space 0 (negative space) keeps the world,
 * generic_space 1 (natural air) clears to air, generic_solid 0 (natural floor) is filled with
 * natural terrain, and script blocks are skipped because their block entities carry the
 * behaviour. In RAW mode every marker becomes plain air.
 */
public final class LegacyRcInternalBlockPolicy {
    private LegacyRcInternalBlockPolicy() {
    }

    public static boolean isRcInternalBlock(String legacyBlockId) {
        return normalizedInternalId(legacyBlockId).isPresent();
    }

    /**
     * The canonical "reccomplex:" id of an internal block, ignoring case and spaces. The id may be
     * bare or in the reccomplex namespace, and the old names read as their current blocks:
     * "RecComplex:naturalFloor" gives "reccomplex:generic_solid" and "negativeSpace" gives
     * "reccomplex:generic_space". Anything else, "minecraft:" ids included, is empty.
     */
    public static Optional<String> normalizedInternalId(String legacyBlockId) {
        String normalized = legacyBlockId == null ? "" : legacyBlockId.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("reccomplex:")) {
            normalized = normalized.substring("reccomplex:".length());
        } else if (normalized.contains(":")) {
            return Optional.empty();
        }
        return Optional.ofNullable(switch (normalized) {
            case "generic_space", "negativespace" -> "reccomplex:generic_space";
            case "generic_solid", "naturalfloor" -> "reccomplex:generic_solid";
            case "spawn_script" -> "reccomplex:spawn_script";
            case "spawn_command", "spawncommand" -> "reccomplex:spawn_command";
            case "weighted_command_block" -> "reccomplex:weighted_command_block";
            default -> null;
        });
    }

    /**
     * Empty for blocks that are not internal. Metadata outside the known marker types is reported
     * as reserved and handled like type 0 of the same block. reportUnhandledScriptMarker is true
     * when no block entity sits at the marker's position, so nothing else will report that its
     * script block was dropped.
     */
    public static Optional<Decision> decide(String legacyBlockId, int metadata, LegacyPlacementSettings settings,
                                            LegacyConversionReport report, boolean reportUnhandledScriptMarker) {
        Optional<String> internalId = normalizedInternalId(legacyBlockId);
        if (internalId.isEmpty()) {
            return Optional.empty();
        }
        if (settings.mode() == LegacyPlacementSettings.Mode.RAW) {
            return Optional.of(new Decision(Action.SET_AIR_RAW));
        }

        return Optional.of(new Decision(switch (internalId.get()) {
            case "reccomplex:generic_space" -> {
                if (metadata == 1) {
                    yield Action.CLEAR_TO_AIR;
                }
                if (metadata != 0) {
                    report.recordInternalMarker(legacyBlockId, metadata,
                            "reserved generic_space metadata " + metadata + "; kept the world as negative space");
                }
                yield Action.PRESERVE_WORLD;
            }
            case "reccomplex:generic_solid" -> {
                if (metadata != 0) {
                    report.recordInternalMarker(legacyBlockId, metadata,
                            "reserved generic_solid metadata " + metadata + "; filled as natural floor");
                }
                yield Action.NATURAL_FILL;
            }
            default -> {
                if (reportUnhandledScriptMarker) {
                    report.recordInternalMarker(legacyBlockId, metadata,
                            "RC script block without a script block entity; skipped");
                }
                yield Action.SKIP_INTERNAL;
            }
        }));
    }

    public enum Action {
        SET_AIR_RAW,
        CLEAR_TO_AIR,
        PRESERVE_WORLD,
        NATURAL_FILL,
        SKIP_INTERNAL
    }

    public record Decision(Action action) {
    }
}
