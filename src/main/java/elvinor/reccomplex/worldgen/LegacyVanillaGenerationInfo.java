/*
 * Reads the vanilla generation settings of a legacy structure from its structure.json text into an
 * immutable record. parse finds the first generationInfos entry of type vanilla and pulls each
 * field with a typed getter that falls back to a default on absent or mistyped values. Any failure
 * becomes a record marked not present that carries a warning.
 */
package elvinor.reccomplex.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Parsed vanilla natural-generation metadata from a legacy {@code structure.json}.
 */
public record LegacyVanillaGenerationInfo(
        boolean vanillaGenerationPresent,
        String id,
        double generationWeight,
        double minBaseLimit,
        double maxBaseLimit,
        double minScaledLimit,
        double maxScaledLimit,
        BlockPos spawnShift,
        Direction front,
        String biomeExpression,
        List<String> warnings)
{
    /**
     * Null text fields become empty, a null shift becomes zero and a null front becomes north;
     * warnings is copied, so a null list throws.
     */
    public LegacyVanillaGenerationInfo
    {
        id = id == null ? "" : id;
        spawnShift = spawnShift == null ? BlockPos.ZERO : spawnShift;
        front = front == null ? Direction.NORTH : front;
        biomeExpression = biomeExpression == null ? "" : biomeExpression;
        warnings = List.copyOf(warnings);
    }

    /**
     * Usable only with the vanilla entry present, a positive weight and a horizontal front; a
     * record from missing() always fails the first check.
     */
    public boolean supported()
    {
        return vanillaGenerationPresent
                && generationWeight > 0
                && front.getAxis() != Direction.Axis.Y;
    }

    public boolean biomeAllowed(Holder<Biome> biome)
    {
        return LegacyNaturalGenerationSelector.matchesBiomeExpression(biome, biomeExpression);
    }

    /**
     * Rotates or mirrors only the horizontal part of the shift, treating it as a 1×1 footprint; Y
     * is taken unchanged from the original shift.
     */
    public BlockPos transformedSpawnShift(LegacyPlacementTransform transform)
    {
        BlockPos shift = transform.local(spawnShift, 1, 1);
        return new BlockPos(shift.getX(), spawnShift.getY(), shift.getZ());
    }

    public static LegacyVanillaGenerationInfo parse(LegacyStructure structure)
    {
        List<String> warnings = new ArrayList<>();
        try
        {
            // Invalid JSON, or a root that is not an object, throws here and lands in the catch
            // below.
            GenerationEntry entry = GenerationEntry.first(JsonParser.parseString(structure.structureJson()).getAsJsonObject(), "vanilla");
            JsonObject generationInfo = entry.generationInfo();
            if (generationInfo == null)
            {
                // A missing entry yields a not-present record whose only warning is the reason.
                return missing(warnings, entry.missingReason());
            }

            // The constructor copies the warnings list, so the front warning must be added before
            // the record is built.
            Direction front = front(getString(generationInfo, "front", "NORTH"), warnings);
            return new LegacyVanillaGenerationInfo(
                    true,
                    getString(generationInfo, "id", ""),
                    getDouble(generationInfo, "generationWeight", 1.0),
                    getDouble(generationInfo, "minBaseLimit", 0.0),
                    getDouble(generationInfo, "maxBaseLimit", 0.0),
                    getDouble(generationInfo, "minScaledLimit", 0.0),
                    getDouble(generationInfo, "maxScaledLimit", 0.0),
                    new BlockPos(
                            getInt(generationInfo, "spawnShiftX", 0),
                            getInt(generationInfo, "spawnShiftY", 0),
                            getInt(generationInfo, "spawnShiftZ", 0)
                    ),
                    front,
                    getString(generationInfo, "biomeExpression", ""),
                    warnings
            );
        }
        catch (RuntimeException e)
        {
            return missing(warnings, "could not parse legacy vanilla generation metadata: " + e.getMessage());
        }
    }

    private static LegacyVanillaGenerationInfo missing(List<String> warnings, String warning)
    {
        warnings.add(warning);
        return new LegacyVanillaGenerationInfo(false, "", 0, 0, 0, 0, 0, BlockPos.ZERO, Direction.NORTH, "", warnings);
    }

    /**
     * Matching ignores case and outer spaces, so ' East ' gives EAST; up, down or unknown text
     * adds a warning and falls back to north.
     */
    private static Direction front(String value, List<String> warnings)
    {
        return switch (normalize(value))
        {
            case "north" -> Direction.NORTH;
            case "east" -> Direction.EAST;
            case "south" -> Direction.SOUTH;
            case "west" -> Direction.WEST;
            default ->
            {
                warnings.add("unsupported legacy vanilla front '" + value + "'; using north");
                yield Direction.NORTH;
            }
        };
    }

    /**
     * The generationInfo object of the first object entry whose type is the given one (in any
     * case). Where there is none, generationInfo is null and missingReason says why.
     */
    record GenerationEntry(JsonObject generationInfo, String missingReason)
    {
        static GenerationEntry first(JsonObject root, String type)
        {
            JsonArray generationInfos = getArray(root, "generationInfos");
            if (generationInfos == null)
            {
                return new GenerationEntry(null, "structure.json has no generationInfos array");
            }
            for (JsonElement element : generationInfos)
            {
                if (element.isJsonObject() && type.equalsIgnoreCase(getString(element.getAsJsonObject(), "type", "")))
                {
                    // The search stops at the first matching entry even when it lacks a
                    // generationInfo object, so a later entry of the same type is never consulted;
                    // the reason is used only when the object is null.
                    return new GenerationEntry(getObject(element.getAsJsonObject(), "generationInfo"),
                            type + " generation entry has no generationInfo object");
                }
            }
            return new GenerationEntry(null, "structure.json has no " + type + " generation entry");
        }
    }

    /**
     * Each getter accepts a null object and gives the fallback (or null) when the key is absent or
     * holds the wrong JSON kind.
     */
    static JsonObject getObject(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static JsonArray getArray(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    static String getString(JsonObject object, String key, String fallback)
    {
        JsonElement element = object == null ? null : object.get(key);
        // Numbers and booleans are primitives too, so they come back as their text; JSON null is
        // not a primitive and gives the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    static double getDouble(JsonObject object, String key, double fallback)
    {
        JsonElement element = object == null ? null : object.get(key);
        try
        {
            // Text that is not a number makes Gson throw, which is caught so the fallback is used.
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        }
        catch (RuntimeException ignored)
        {
            return fallback;
        }
    }

    static int getInt(JsonObject object, String key, int fallback)
    {
        JsonElement element = object == null ? null : object.get(key);
        try
        {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        }
        catch (RuntimeException ignored)
        {
            return fallback;
        }
    }

    /**
     * Null becomes empty, so the switch in front never receives null.
     */
    static String normalize(String value)
    {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
