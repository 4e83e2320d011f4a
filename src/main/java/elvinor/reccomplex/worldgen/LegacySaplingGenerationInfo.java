package elvinor.reccomplex.worldgen;

import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getArray;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getDouble;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getInt;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getObject;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getString;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.GenerationEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Parsed sapling metadata from a legacy {@code structure.json}: the weight, the spawn shift and
 * the pattern of saplings that the structure grows from.
 */
public record LegacySaplingGenerationInfo(
        boolean saplingGenerationPresent,
        boolean supported,
        double generationWeight,
        BlockPos spawnShift,
        Pattern pattern,
        List<String> warnings)
{
    /**
     * The sapling test of an ingredient's blockExpression, as in "id=sapling & $[type]=dark_oak".
     */
    private static final java.util.regex.Pattern TYPE_TEST = java.util.regex.Pattern.compile("\\$\\[type\\]\\s*=\\s*([a-z_]+)");

    /**
     * A null shift or pattern becomes zero or an empty pattern. Warnings must be non-null and are
     * copied.
     */
    public LegacySaplingGenerationInfo
    {
        spawnShift = spawnShift == null ? BlockPos.ZERO : spawnShift;
        pattern = pattern == null ? new Pattern(List.of()) : pattern;
        warnings = List.copyOf(warnings);
    }

    /**
     * Only the first entry whose type is "sapling" (in any case) is used, and non-object entries
     * are skipped. Any runtime failure gives a not-present result with a warning.
     */
    public static LegacySaplingGenerationInfo parse(LegacyStructure structure)
    {
        List<String> warnings = new ArrayList<>();
        try
        {
            GenerationEntry entry = GenerationEntry.first(JsonParser.parseString(structure.structureJson()).getAsJsonObject(), "sapling");
            JsonObject generationInfo = entry.generationInfo();
            if (generationInfo == null)
            {
                return missing(warnings, entry.missingReason());
            }

            int warningsBefore = warnings.size();
            Pattern pattern = pattern(getObject(generationInfo, "pattern"), warnings);
            if (pattern.slots().isEmpty())
            {
                warnings.add("sapling pattern has no sapling positions");
            }
            // Absent fields take defaults: weight 1.0 and spawn shift 0.
            return new LegacySaplingGenerationInfo(
                    true,
                    warnings.size() == warningsBefore,
                    getDouble(generationInfo, "generationWeight", 1.0),
                    new BlockPos(
                            getInt(generationInfo, "spawnShiftX", 0),
                            getInt(generationInfo, "spawnShiftY", 0),
                            getInt(generationInfo, "spawnShiftZ", 0)),
                    pattern,
                    warnings);
        }
        catch (RuntimeException e)
        {
            return missing(warnings, "could not parse legacy sapling generation metadata: " + e.getMessage());
        }
    }

    /**
     * The number of sapling positions: 1 for a single sapling, 4 for a 2×2 cluster.
     */
    public int complexity()
    {
        return pattern.slots().size();
    }

    /**
     * The X/Z offset is transformed as if in a 1×1 footprint; Y is always the untransformed
     * shift's Y.
     */
    public BlockPos transformedSpawnShift(LegacyPlacementTransform transform)
    {
        BlockPos shift = transform.local(spawnShift, 1, 1);
        return new BlockPos(shift.getX(), spawnShift.getY(), shift.getZ());
    }

    private static LegacySaplingGenerationInfo missing(List<String> warnings, String warning)
    {
        warnings.add(warning);
        return new LegacySaplingGenerationInfo(false, false, 0, BlockPos.ZERO, new Pattern(List.of()), warnings);
    }

    /**
     * Areas apply in order over inclusive minCoord..maxCoord boxes: an additive area (the default)
     * fills its cells with the ingredient whose id equals the area's identifier, any other area
     * clears them. Each ingredient's blockExpression must name a sapling type with "$[type]=";
     * anything else is recorded as a warning.
     */
    private static Pattern pattern(JsonObject pattern, List<String> warnings)
    {
        if (pattern == null)
        {
            warnings.add("sapling generation entry has no pattern object");
            return new Pattern(List.of());
        }

        Map<String, Ingredient> ingredients = new HashMap<>();
        JsonArray ingredientArray = getArray(pattern, "ingredients");
        if (ingredientArray != null)
        {
            for (JsonElement element : ingredientArray)
            {
                if (!element.isJsonObject())
                    continue;
                JsonObject ingredient = element.getAsJsonObject();
                String expression = getString(ingredient, "blockExpression", "");
                Matcher matcher = TYPE_TEST.matcher(expression.toLowerCase(Locale.ROOT));
                Optional<SaplingType> type = matcher.find() ? SaplingType.fromName(matcher.group(1)) : Optional.empty();
                ingredients.put(getString(ingredient, "id", ""), new Ingredient(expression, type, getBoolean(ingredient, "delete")));
            }
        }

        Map<BlockPos, Ingredient> cells = new LinkedHashMap<>();
        JsonArray areas = getArray(pattern, "pattern");
        if (areas != null)
        {
            for (JsonElement element : areas)
            {
                if (!element.isJsonObject())
                    continue;
                JsonObject area = element.getAsJsonObject();
                boolean additive = !area.has("additive") || getBoolean(area, "additive");
                Ingredient ingredient = ingredients.get(getString(area, "identifier", ""));
                if (additive && ingredient == null)
                {
                    warnings.add("sapling pattern area names unknown ingredient '" + getString(area, "identifier", "") + "'");
                    continue;
                }
                int[] min = coord(area, "minCoord");
                int[] max = coord(area, "maxCoord");
                for (int y = min[1]; y <= max[1]; y++)
                    for (int z = min[2]; z <= max[2]; z++)
                        for (int x = min[0]; x <= max[0]; x++)
                        {
                            if (additive)
                                cells.put(new BlockPos(x, y, z), ingredient);
                            else
                                cells.remove(new BlockPos(x, y, z));
                        }
            }
        }

        List<Slot> slots = new ArrayList<>();
        for (Map.Entry<BlockPos, Ingredient> cell : cells.entrySet())
        {
            Ingredient ingredient = cell.getValue();
            if (ingredient.type().isEmpty())
            {
                if (!warnings.contains("unsupported sapling block expression '" + ingredient.expression() + "'"))
                    warnings.add("unsupported sapling block expression '" + ingredient.expression() + "'");
                continue;
            }
            slots.add(new Slot(cell.getKey(), ingredient.type().get(), ingredient.delete()));
        }
        return new Pattern(slots);
    }

    /**
     * Missing or short coordinate arrays are padded with 0.
     */
    private static int[] coord(JsonObject area, String key)
    {
        int[] coord = new int[3];
        JsonArray array = getArray(area, key);
        for (int i = 0; array != null && i < Math.min(3, array.size()); i++)
            coord[i] = array.get(i).getAsInt();
        return coord;
    }

    private static boolean getBoolean(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private record Ingredient(String expression, Optional<SaplingType> type, boolean delete)
    {
    }

    /**
     * The sapling types the sapling preset accepts, each with its modern sapling block.
     */
    public enum SaplingType
    {
        OAK(Blocks.OAK_SAPLING),
        SPRUCE(Blocks.SPRUCE_SAPLING),
        BIRCH(Blocks.BIRCH_SAPLING),
        JUNGLE(Blocks.JUNGLE_SAPLING),
        ACACIA(Blocks.ACACIA_SAPLING),
        DARK_OAK(Blocks.DARK_OAK_SAPLING);

        private final Block block;

        SaplingType(Block block)
        {
            this.block = block;
        }

        public Block block()
        {
            return block;
        }

        public static Optional<SaplingType> fromState(BlockState state)
        {
            for (SaplingType type : values())
            {
                if (state.is(type.block))
                    return Optional.of(type);
            }
            return Optional.empty();
        }

        private static Optional<SaplingType> fromName(String name)
        {
            for (SaplingType type : values())
            {
                if (type.name().toLowerCase(Locale.ROOT).equals(name))
                    return Optional.of(type);
            }
            return Optional.empty();
        }
    }

    /**
     * One sapling position of the pattern, relative to the pattern origin. Delete means the
     * sapling is removed before the structure is placed.
     */
    public record Slot(BlockPos localPos, SaplingType saplingType, boolean delete)
    {
    }

    public record Pattern(List<Slot> slots)
    {
        public Pattern
        {
            slots = List.copyOf(slots);
        }

        /**
         * Moves every slot as the structure's blocks move under the transform, within the
         * structure's width and length.
         */
        public Pattern transformed(LegacyPlacementTransform transform, int width, int length)
        {
            return new Pattern(slots.stream()
                    .map(slot -> new Slot(transform.local(slot.localPos(), width, length), slot.saplingType(), slot.delete()))
                    .toList());
        }

        /**
         * True when every slot, offset by origin, holds a sapling of its type.
         */
        public boolean matches(Function<BlockPos, BlockState> blockStates, BlockPos origin)
        {
            return slots.stream().allMatch(slot -> blockStates.apply(origin.offset(slot.localPos())).is(slot.saplingType().block()));
        }
    }
}
