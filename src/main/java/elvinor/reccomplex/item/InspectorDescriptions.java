package elvinor.reccomplex.item;

/**
 * The inspector's line about RC internal markers: what a generic space or generic solid block of
 * a given type does when a structure holding it is placed.
 */
final class InspectorDescriptions {
    private InspectorDescriptions() {
    }

    static String describeInternalMarker(String blockId, int metadata) {
        return switch (blockId) {
            case "reccomplex:generic_space" -> switch (metadata) {
                case 0 -> "RC marker: negative space (type 0). Placement keeps whatever the world has here.";
                case 1 -> "RC marker: natural air (type 1). Placement clears this position to air.";
                default -> "RC marker: generic space type " + metadata + " (reserved). Placement treats it as negative space.";
            };
            case "reccomplex:generic_solid" -> switch (metadata) {
                case 0 -> "RC marker: natural floor (type 0). Placement fills this position with natural terrain.";
                default -> "RC marker: generic solid type " + metadata + " (reserved). Placement treats it as natural floor.";
            };
            default -> "Not an RC internal marker.";
        };
    }
}
