/*
 * Reads the rotatable and mirrorable flags from a structure's JSON and picks a random placement
 * transform from the candidates those flags allow.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.util.RandomSource;

/// Rotation and mirror flags read from a structure's JSON metadata.
public record LegacyStructureTraits(boolean rotatable, boolean mirrorable) {
    /**
     * Any runtime failure, such as malformed JSON or a root that is not an object, yields both
     * flags false.
     */
    public static LegacyStructureTraits parse(LegacyStructure structure) {
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            return new LegacyStructureTraits(bool(root, "rotatable"), bool(root, "mirrorable"));
        } catch (RuntimeException ignored) {
            return new LegacyStructureTraits(false, false);
        }
    }

    public LegacyPlacementTransform randomTransform(RandomSource random) {
        LegacyPlacementTransform[] choices = LegacyPlacementTransform.candidates(rotatable, mirrorable);
        // Picks uniformly by index among the candidates.
        return choices[random.nextInt(choices.length)];
    }

    private static boolean bool(JsonObject object, String key) {
        // True only when the key exists, holds a primitive, and that primitive reads as true.
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }
}
