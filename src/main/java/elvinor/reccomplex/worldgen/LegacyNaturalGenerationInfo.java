package elvinor.reccomplex.worldgen;

import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getArray;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getDouble;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getInt;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getString;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.normalize;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyWorldScriptEnvironment;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.GenerationEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Parsed natural-generation metadata from a legacy {@code structure.json}: category, weight,
 * biome and dimension rules, and the placement its placer preset stands for.
 */
public record LegacyNaturalGenerationInfo(
        boolean naturalGenerationPresent,
        String generationCategory,
        double generationWeight,
        String placerPreset,
        int baseline,
        String sourceExpression,
        List<BiomeWeight> biomeWeights,
        String dimensionWeightsPreset,
        List<DimensionWeight> dimensionWeights,
        boolean placementSupported,
        PlacementKind placementKind,
        int minYOffset,
        int maxYOffset,
        SurfaceRayKind surfaceRayKind,
        String surfaceDestExpression,
        List<PlacementFactor> placementFactors,
        List<MatchFactor> matchFactors,
        List<String> warnings)
{
    /**
     * The surface test of the surface placers: the first block that blocks movement and is not
     * foliage, or liquid, so a surface over water is the water's top.
     */
    private static final String SURFACE_DEST_EXPRESSION = "(blocks:movement & !is:foliage) | is:liquid";

    /**
     * Null strings become "", null kinds become SURFACE and AVERAGE. Lists must be non-null and
     * are copied.
     */
    public LegacyNaturalGenerationInfo
    {
        generationCategory = generationCategory == null ? "" : generationCategory;
        placerPreset = placerPreset == null ? "" : placerPreset;
        sourceExpression = sourceExpression == null ? "" : sourceExpression;
        dimensionWeightsPreset = dimensionWeightsPreset == null ? "" : dimensionWeightsPreset;
        placementKind = placementKind == null ? PlacementKind.SURFACE : placementKind;
        surfaceRayKind = surfaceRayKind == null ? SurfaceRayKind.AVERAGE : surfaceRayKind;
        surfaceDestExpression = surfaceDestExpression == null ? "" : surfaceDestExpression;
        biomeWeights = List.copyOf(biomeWeights);
        dimensionWeights = List.copyOf(dimensionWeights);
        placementFactors = List.copyOf(placementFactors);
        matchFactors = List.copyOf(matchFactors);
        warnings = List.copyOf(warnings);
    }

    /**
     * Only the first entry whose type is "natural" (in any case) is used, and non-object entries
     * are skipped. Malformed JSON, a non-object root or an entry without a generationInfo object
     * give a not-present result with a warning instead of throwing.
     */
    public static LegacyNaturalGenerationInfo parse(LegacyStructure structure)
    {
        List<String> warnings = new ArrayList<>();
        try
        {
            GenerationEntry entry = GenerationEntry.first(JsonParser.parseString(structure.structureJson()).getAsJsonObject(), "natural");
            JsonObject generationInfo = entry.generationInfo();
            if (generationInfo == null)
            {
                return missing(warnings, entry.missingReason());
            }
            return fromGenerationInfo(generationInfo, warnings);
        }
        catch (RuntimeException e)
        {
            return missing(warnings, "could not parse legacy natural generation metadata: " + e.getMessage());
        }
    }

    /**
     * The placement a decoration entry gets from the decoration preset: surface placer, baseline
     * 0 and the non-air, non-space source expression.
     */
    public static LegacyNaturalGenerationInfo defaultDecorationPlacement()
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("placerPreset", "surface");
        generationInfo.addProperty("sourceExpression", "!(air | reccomplex:generic_space)");
        return fromGenerationInfo(generationInfo, new ArrayList<>());
    }

    /**
     * Reads one generationInfo object. Absent fields take the defaults the metadata editor
     * states: category "decoration", weight 1, baseline 0, no placer preset and no source
     * expression. Also used for the placement part of decoration entries.
     */
    static LegacyNaturalGenerationInfo fromGenerationInfo(JsonObject generationInfo, List<String> warnings)
    {
        String placerPreset = getString(generationInfo, "placerPreset", "");
        int baseline = getInt(generationInfo, "baseline", 0);
        String dimensionWeightsPreset = getString(generationInfo, "dimensionWeightsPreset", "");
        List<BiomeWeight> biomeWeights = new ArrayList<>();
        JsonArray biomes = getArray(generationInfo, "generationBiomes");
        if (biomes != null)
        {
            for (JsonElement element : biomes)
            {
                if (element.isJsonObject())
                {
                    biomeWeights.add(new BiomeWeight(getString(element.getAsJsonObject(), "biomes", ""), getDouble(element.getAsJsonObject(), "weight", 1.0)));
                }
            }
        }
        // Without a generationDimensions array the dimensions come from the named preset.
        JsonArray dimensions = getArray(generationInfo, "generationDimensions");
        List<DimensionWeight> dimensionWeights = dimensions != null ? dimensionWeights(dimensions) : presetDimensions(dimensionWeightsPreset);

        Placement placement = placement(placerPreset, baseline, warnings);
        return new LegacyNaturalGenerationInfo(
                true,
                getString(generationInfo, "generationCategory", "decoration"),
                getDouble(generationInfo, "generationWeight", 1.0),
                placerPreset,
                baseline,
                getString(generationInfo, "sourceExpression", ""),
                biomeWeights,
                dimensionWeightsPreset,
                dimensionWeights,
                placement.supported(),
                placement.kind(),
                0,
                0,
                placement.surfaceRayKind(),
                placement.surfaceDestExpression(),
                placement.factors(),
                placement.matchFactors(),
                warnings);
    }

    /**
     * The largest required conformity of the match factors, or 0 when there are none.
     */
    public double requiredConformity()
    {
        return matchFactors.stream().mapToDouble(MatchFactor::requiredConformity).max().orElse(0.0);
    }

    /**
     * True when a biome rule "$WATER" (any case) has a weight of 0 or less, as in the default
     * overworld biome list.
     */
    public boolean waterBiomesExcluded()
    {
        return biomeWeights.stream().anyMatch(weight -> "$water".equals(normalize(weight.expression())) && weight.weight() <= 0);
    }

    public double dimensionWeight(ResourceKey<Level> dimension)
    {
        return dimension == null ? 0 : dimensionWeight(dimension.identifier().toString());
    }

    /**
     * The first rule whose expression matches the dimension id decides the weight; no match gives
     * 0 and an empty rule list gives 1 for every dimension, as with biome rules.
     */
    public double dimensionWeight(String dimensionId)
    {
        if (dimensionWeights.isEmpty())
            return 1;

        String id = normalize(dimensionId);
        for (DimensionWeight weight : dimensionWeights)
        {
            if (matchesDimensionExpression(id, weight.expression()))
                return weight.weight();
        }
        return 0;
    }

    static LegacyNaturalGenerationInfo missing(List<String> warnings, String warning)
    {
        warnings.add(warning);
        // Weight 0, present=false and an unsupported placement.
        return new LegacyNaturalGenerationInfo(false, "", 0, "", 0, "", List.of(), "", List.of(), false,
                PlacementKind.SURFACE, 0, 0, SurfaceRayKind.AVERAGE, SURFACE_DEST_EXPRESSION, List.of(), List.of(), warnings);
    }

    /**
     * The placer presets the metadata editor writes. A blank preset reads as "surface", the
     * editor's default for natural entries; any other name is unsupported.
     */
    private static Placement placement(String placerPreset, int baseline, List<String> warnings)
    {
        return switch (normalize(placerPreset))
        {
            case "", "surface" -> new Placement(true, PlacementKind.SURFACE, SurfaceRayKind.AVERAGE, SURFACE_DEST_EXPRESSION, List.of(), List.of());
            // From the averaged surface the structure may sink by up to its own height, any depth
            // in that span being equally likely.
            case "half_buried" -> new Placement(true, PlacementKind.SURFACE, SurfaceRayKind.AVERAGE, SURFACE_DEST_EXPRESSION,
                    List.of(new PlacementFactor(1.0, PlacementKind.SURFACE, baseline, 0, 0, SurfaceRayKind.AVERAGE, SURFACE_DEST_EXPRESSION, List.of(
                            new LimitRay(RayKind.AVERAGE, null, false, 0, null),
                            new LimitRay(RayKind.DYNAMIC_MOVE, DynamicPosition.STRUCTURE_HEIGHT, false, 0, 1.0)))),
                    List.of());
            // Any height from bedrock to the top is a candidate; the match factors keep the lines
            // where the structure stands in air on netherrack.
            case "nether_surface" -> new Placement(true, PlacementKind.BEDROCK, SurfaceRayKind.NONE, "",
                    List.of(new PlacementFactor(1.0, PlacementKind.BEDROCK, baseline, 0, 0, SurfaceRayKind.NONE, "", List.of(
                            new LimitRay(RayKind.DYNAMIC, DynamicPosition.BEDROCK, false, 0, null),
                            new LimitRay(RayKind.DYNAMIC, DynamicPosition.WORLD_HEIGHT, false, 0, 1.0)))),
                    List.of(new MatchFactor("!(reccomplex:generic_solid | reccomplex:generic_space)", "air", 0.75, 1.0),
                            new MatchFactor("reccomplex:generic_solid & #0", "netherrack", 0.75, 1.0)));
            default ->
            {
                warnings.add("unsupported legacy placer preset '" + placerPreset + "'");
                yield new Placement(false, PlacementKind.SURFACE, SurfaceRayKind.AVERAGE, SURFACE_DEST_EXPRESSION, List.of(), List.of());
            }
        };
    }

    /**
     * An entry without "weight" counts 1, like the two entries of the default overworld list.
     */
    private static List<DimensionWeight> dimensionWeights(JsonArray dimensions)
    {
        List<DimensionWeight> weights = new ArrayList<>();
        for (JsonElement element : dimensions)
        {
            if (element.isJsonObject())
            {
                weights.add(new DimensionWeight(getString(element.getAsJsonObject(), "dimensions", ""), getDouble(element.getAsJsonObject(), "weight", 1.0)));
            }
        }
        return weights;
    }

    /**
     * The metadata editor's preset lists; a blank, "custom" or unknown preset gives the overworld
     * list.
     */
    private static List<DimensionWeight> presetDimensions(String preset)
    {
        return switch (normalize(preset))
        {
            case "nether" -> List.of(new DimensionWeight("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT", 1));
            case "end" -> List.of(new DimensionWeight("$ENDER & $NO_TOP_LIMIT & $NO_BOTTOM_LIMIT", 1));
            case "all" -> List.of(
                    new DimensionWeight("$UNCATEGORIZED", 1),
                    new DimensionWeight("$NO_TOP_LIMIT & $BOTTOM_LIMIT & $INFINITE", 1),
                    new DimensionWeight("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT", 1),
                    new DimensionWeight("$ENDER & $NO_TOP_LIMIT & $NO_BOTTOM_LIMIT", 1));
            default -> List.of(
                    new DimensionWeight("$UNCATEGORIZED", 1),
                    new DimensionWeight("$NO_TOP_LIMIT & $BOTTOM_LIMIT & $INFINITE & $EARTH", 1));
        };
    }

    /**
     * A blank expression matches every dimension. Operators are "&", "|", "!" and parentheses;
     * a malformed expression matches nothing.
     */
    private static boolean matchesDimensionExpression(String dimensionId, String expression)
    {
        return LegacyWorldScriptEnvironment.evaluate(normalize(expression), token -> matchesDimensionToken(dimensionId, token));
    }

    /**
     * The three vanilla dimensions carry the groups their editor preset lines name: the overworld
     * is $EARTH, $NO_TOP_LIMIT, $BOTTOM_LIMIT and $INFINITE; the nether $HELL, $TOP_LIMIT and
     * $BOTTOM_LIMIT; the end $ENDER, $NO_TOP_LIMIT and $NO_BOTTOM_LIMIT. Every other dimension is
     * only $UNCATEGORIZED. Ids match by full id ("minecraft:the_end"), by path for a bare word,
     * or by the numbers 0, -1 and 1.
     */
    private static boolean matchesDimensionToken(String dimensionId, String token)
    {
        boolean overworld = "minecraft:overworld".equals(dimensionId);
        boolean nether = "minecraft:the_nether".equals(dimensionId);
        boolean end = "minecraft:the_end".equals(dimensionId);
        String id = token.startsWith("id=") ? token.substring("id=".length()) : token;
        return switch (id)
        {
            case "$earth", "$overworld", "0" -> overworld;
            case "$hell", "$nether", "-1" -> nether;
            case "$ender", "$end", "1" -> end;
            case "$uncategorized" -> !overworld && !nether && !end;
            case "$infinite" -> overworld;
            case "$top_limit" -> nether;
            case "$no_top_limit" -> overworld || end;
            case "$bottom_limit" -> overworld || nether;
            case "$no_bottom_limit" -> end;
            default -> !id.startsWith("$") && (id.contains(":") ? id.equals(dimensionId) : dimensionId.endsWith(":" + id));
        };
    }

    /**
     * One generationBiomes entry: the "biomes" expression and its "weight".
     */
    public record BiomeWeight(String expression, double weight)
    {
    }

    /**
     * One generationDimensions entry: the "dimensions" expression and its "weight".
     */
    public record DimensionWeight(String expression, double weight)
    {
    }

    /**
     * How one placement factor picks its base line. SURFACE, UNDERWATER_FLOOR and LIQUID_SURFACE
     * measure the terrain; the others are fixed heights.
     */
    public enum PlacementKind
    {
        SURFACE(true),
        UNDERWATER_FLOOR(true),
        LIQUID_SURFACE(true),
        BEDROCK(false),
        SEA_LEVEL(false),
        WORLD_HEIGHT(false);

        private final boolean surfaceBased;

        PlacementKind(boolean surfaceBased)
        {
            this.surfaceBased = surfaceBased;
        }

        public boolean surfaceBased()
        {
            return surfaceBased;
        }
    }

    public enum SurfaceRayKind
    {
        NONE,
        AVERAGE
    }

    public enum RayKind
    {
        DYNAMIC,
        DYNAMIC_MOVE,
        MOVE,
        AVERAGE,
        MATCHER
    }

    /**
     * The heights a DYNAMIC ray jumps to, or, for STRUCTURE_HEIGHT, the distance a DYNAMIC_MOVE
     * ray moves.
     */
    public enum DynamicPosition
    {
        BEDROCK,
        SEA_LEVEL,
        WORLD_HEIGHT,
        STRUCTURE_HEIGHT
    }

    /**
     * One step of a placement factor. A null weight moves without recording a candidate span.
     */
    public record LimitRay(RayKind rayKind, DynamicPosition dynamicPosition, boolean up, int distance, Double weight)
    {
    }

    public record PlacementFactor(
            double priority,
            PlacementKind kind,
            int baseline,
            int minYOffset,
            int maxYOffset,
            SurfaceRayKind surfaceRayKind,
            String surfaceDestExpression,
            List<LimitRay> rays)
    {
        public PlacementFactor
        {
            rays = List.copyOf(rays);
        }
    }

    public record MatchFactor(String sourceExpression, String destExpression, double requiredConformity, double priority)
    {
    }

    private record Placement(boolean supported, PlacementKind kind, SurfaceRayKind surfaceRayKind, String surfaceDestExpression,
                             List<PlacementFactor> factors, List<MatchFactor> matchFactors)
    {
    }
}
