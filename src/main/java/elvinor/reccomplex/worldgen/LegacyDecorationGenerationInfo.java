package elvinor.reccomplex.worldgen;

import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getInt;
import static elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.getString;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo.GenerationEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Parsed decoration metadata from a legacy {@code structure.json}: which vanilla decoration the
 * structure replaces, its spawn shift, and its weight, biome and dimension rules and placer, read
 * with the natural-generation rules.
 */
public record LegacyDecorationGenerationInfo(
        boolean decorationGenerationPresent,
        DecorationType type,
        BlockPos spawnShift,
        LegacyNaturalGenerationInfo placementInfo,
        List<String> warnings)
{
    /**
     * A null type or shift becomes UNSUPPORTED or zero. Warnings must be non-null and are copied.
     */
    public LegacyDecorationGenerationInfo
    {
        type = type == null ? DecorationType.UNSUPPORTED : type;
        spawnShift = spawnShift == null ? BlockPos.ZERO : spawnShift;
        warnings = List.copyOf(warnings);
    }

    /**
     * Only the first entry whose type is "decoration" (in any case) is used, and non-object
     * entries are skipped. Any runtime failure gives a not-present result with a warning.
     */
    public static LegacyDecorationGenerationInfo parse(LegacyStructure structure)
    {
        List<String> warnings = new ArrayList<>();
        try
        {
            GenerationEntry entry = GenerationEntry.first(JsonParser.parseString(structure.structureJson()).getAsJsonObject(), "decoration");
            JsonObject info = entry.generationInfo();
            if (info == null)
            {
                return missing(warnings, entry.missingReason());
            }
            DecorationType type = DecorationType.fromName(getString(info, "type", ""));
            if (!type.supported())
            {
                warnings.add("unsupported legacy decoration type '" + getString(info, "type", "") + "'");
            }
            // Weight, biomes, dimensions, placer, baseline and source expression are the same
            // keys a natural entry has.
            LegacyNaturalGenerationInfo placementInfo = LegacyNaturalGenerationInfo.fromGenerationInfo(info, warnings);
            return new LegacyDecorationGenerationInfo(
                    true,
                    type,
                    new BlockPos(getInt(info, "spawnShiftX", 0), getInt(info, "spawnShiftY", 0), getInt(info, "spawnShiftZ", 0)),
                    placementInfo,
                    warnings);
        }
        catch (RuntimeException e)
        {
            return missing(warnings, "could not parse legacy decoration generation metadata: " + e.getMessage());
        }
    }

    /**
     * The placer is checked separately through placementInfo().placementSupported().
     */
    public boolean supported()
    {
        return decorationGenerationPresent && type.supported();
    }

    public double generationWeight()
    {
        return placementInfo.generationWeight();
    }

    public List<LegacyNaturalGenerationInfo.BiomeWeight> biomeWeights()
    {
        return placementInfo.biomeWeights();
    }

    public List<LegacyNaturalGenerationInfo.DimensionWeight> dimensionWeights()
    {
        return placementInfo.dimensionWeights();
    }

    public String dimensionWeightsPreset()
    {
        return placementInfo.dimensionWeightsPreset();
    }

    /**
     * Decorations replace overworld features, so only the overworld weight is consulted.
     */
    public double overworldDimensionWeight()
    {
        return placementInfo.dimensionWeight("minecraft:overworld");
    }

    public boolean overworldAllowed()
    {
        return overworldDimensionWeight() > 0;
    }

    public double biomeWeight(Holder<Biome> biome)
    {
        return LegacyNaturalGenerationSelector.biomeWeight(biome, placementInfo);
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

    private static LegacyDecorationGenerationInfo missing(List<String> warnings, String warning)
    {
        warnings.add(warning);
        // The placement info is a not-present natural result, so its weight is 0 and its placer
        // unsupported.
        return new LegacyDecorationGenerationInfo(false, DecorationType.UNSUPPORTED, BlockPos.ZERO,
                LegacyNaturalGenerationInfo.missing(new ArrayList<>(), warning), warnings);
    }

    /**
     * The types the decoration preset accepts, plus UNSUPPORTED for any other stored name.
     */
    public enum DecorationType
    {
        TREE,
        BIG_MUSHROOM,
        CACTUS,
        DESERT_WELL,
        FOSSIL,
        UNSUPPORTED;

        public boolean supported()
        {
            return this != UNSUPPORTED;
        }

        /**
         * Trimmed and case-insensitive, so " Desert_Well " gives DESERT_WELL.
         */
        private static DecorationType fromName(String name)
        {
            String normalized = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
            for (DecorationType type : values())
            {
                if (type != UNSUPPORTED && type.name().equals(normalized))
                    return type;
            }
            return UNSUPPORTED;
        }
    }
}
