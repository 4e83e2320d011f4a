/*
 * Collects statistics about one legacy structure into a single immutable Analysis record. The
 * world data is read into a block collection, and a placement plan built from it supplies the
 * block and placeholder counts. Further counts come from the script analyzer and from the ruins,
 * ensure-blocks, replace and property-replace parsers, several of which also receive the supplied
 * report. Generation types are read directly from the structure JSON.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class LegacyStructureAnalyzer
{
    private LegacyStructureAnalyzer()
    {
    }

    /**
     * Same as the full overload, using LegacyPlacementSettings.compatibility().
     */
    public static Analysis analyze(LegacyStructure structure, LegacyBlockStateResolver resolver, LegacyConversionReport report)
            throws LegacyStructureLoadException
    {
        return analyze(structure, resolver, LegacyPlacementSettings.compatibility(), report);
    }

    public static Analysis analyze(LegacyStructure structure, LegacyBlockStateResolver resolver, LegacyPlacementSettings settings, LegacyConversionReport report)
            throws LegacyStructureLoadException
    {
        // Blocks are read first because the placement plan is built from them.
        LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(structure.worldData());
        LegacyPlacementPlan plan = LegacyPlacementPlan.create(structure, blocks, resolver, settings, report);
        LegacyPlacementPlan.Summary placement = plan.summary();
        LegacyWorldScriptAnalyzer.Summary scripts = LegacyWorldScriptAnalyzer.analyze(structure);
        LegacyRuinsTransformer.Settings ruins = LegacyRuinsTransformer.Settings.parse(structure, report);
        LegacyEnsureBlocksTransformer.Rules ensureBlocks = LegacyEnsureBlocksTransformer.parse(structure);
        LegacyReplaceTransformer.Rules replace = LegacyReplaceTransformer.parse(structure, report);
        LegacyPropertyReplaceTransformer.Rules propertyReplace = LegacyPropertyReplaceTransformer.parse(structure, report);
        // Unsupported count is the total minus the supported ones; for example, 5 rules with 3
        // supported gives 2. It is a long because Stream.count returns one.
        long unsupportedEnsure = ensureBlocks.rules().size() - ensureBlocks.rules().stream().filter(LegacyEnsureBlocksTransformer.Rule::supported).count();
        // The airBlocks slot receives explicit air plus raw internal air plus air-clearing
        // placeholders, and the last two are also passed in their own slots. solidBlocks receives
        // setBlocks.
        return new Analysis(
                blocks.width(), blocks.height(), blocks.length(), placement.setBlocks(),
                placement.setAirBlocks() + placement.rawInternalAirBlocks() + placement.airClearingPlaceholders(),
                placement.fallbackBlocks(), placement.uniqueLegacyStates(),
                countList(structure, "tileEntities"), countList(structure, "entities"),
                placement.preservedPlaceholders(), placement.airClearingPlaceholders(),
                placement.naturalFillPlaceholders(),
                placement.rawInternalAirBlocks(), placement.skippedInternalMarkers(),
                scripts.scriptBlockEntities(), scripts.worldScripts(),
                scripts.mazeGeneratorCount(), scripts.structureGeneratorCount(),
                scripts.requiresLegacyGenerator(),
                scripts.summaryText(),
                ruins.enabled(), ruins.transformerCount(), ruins.gravity(), ruinsSummary(ruins),
                ensureBlocks.rules().size(), unsupportedEnsure, replace.rules().size(), replace.unsupportedRuleCount(),
                propertyReplace.rules().size(), propertyReplace.unsupportedRuleCount(),
                generationTypes(structure)
        );
    }

    /**
     * Returns 0 when the key is absent or does not hold a list, so that a missing or mistyped
     * entry is not an error.
     */
    public static int countList(LegacyStructure structure, String key)
    {
        if (!LegacyNbtCompat.contains(structure.worldData(), key, Tag.TAG_LIST))
            return 0;
        ListTag list = structure.worldData().getListOrEmpty(key);
        return list.size();
    }

    public record Analysis(int width, int height, int length, int solidBlocks, int airBlocks,
                           int fallbackBlocks, int uniqueLegacyStates, int blockEntities,
                           int entities, int placeholdersPreserved,
                           int airClearingPlaceholders, int naturalFillPlaceholders,
                           int rawInternalAirBlocks,
                           int internalMarkersSkipped, int scriptBlockEntities, int worldScripts,
                           int legacyMazeGenerators, int legacyStructureGenerators,
                           boolean requiresLegacyGenerator,
                           String legacyScriptSummary, boolean ruinsTransformer,
                           int ruinsTransformerCount, boolean ruinsGravity, String ruinsSummary,
                           int ensureBlocksRules, long unsupportedEnsureBlocksRules,
                           int replaceRules, int unsupportedReplaceRules,
                           int propertyReplaceRules, int unsupportedPropertyReplaceRules,
                           Set<String> generationTypes)
    {
        /**
         * Set.copyOf makes the set immutable and throws on a null set or null element; its
         * iteration order is unspecified, so the insertion order from generationTypes is not kept.
         */
        public Analysis
        {
            generationTypes = Set.copyOf(generationTypes);
        }

        /**
         * Plain int product; for example, 10 x 5 x 8 gives 400.
         */
        public int volume()
        {
            return this.width * this.height * this.length;
        }

        /**
         * Adds the four placeholder-related counters; for example, 2 + 3 + 1 + 4 gives 10.
         */
        public int placeholderOperations()
        {
            return this.placeholdersPreserved + this.airClearingPlaceholders +
                    this.naturalFillPlaceholders + this.rawInternalAirBlocks;
        }
    }

    /**
     * Empty when ruins are disabled; otherwise lists the decay range as min..max along with the
     * other settings, and appends ", gravity active" only when gravity is on.
     */
    private static String ruinsSummary(LegacyRuinsTransformer.Settings settings)
    {
        if (!settings.enabled())
            return "";
        return "direction=" + settings.decayDirection().getSerializedName()
                + ", decay=" + settings.minDecay() + ".." + settings.maxDecay()
                + ", erosion=" + settings.blockErosion()
                + ", vines=" + settings.vineGrowth()
                + ", cobwebs=" + settings.cobwebGrowth()
                + (settings.gravity() ? ", gravity active" : "");
    }

    /**
     * Types are trimmed and lower-cased into an ordered set, so " Natural" and "natural" collapse
     * into one entry. A missing or non-array generationInfos gives an empty set, and non-object
     * entries or non-primitive types are skipped. Any RuntimeException, such as malformed JSON or
     * a non-object root, adds "unparsed" alongside any types already collected.
     */
    static Set<String> generationTypes(LegacyStructure structure)
    {
        Set<String> types = new LinkedHashSet<>();
        try
        {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            JsonArray generationInfos = root.has("generationInfos") && root.get("generationInfos").isJsonArray()
                    ? root.getAsJsonArray("generationInfos")
                    : new JsonArray();
            for (JsonElement element : generationInfos)
            {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("type") && entry.get("type").isJsonPrimitive())
                    types.add(entry.get("type").getAsString().trim().toLowerCase(Locale.ROOT));
            }
        }
        catch (RuntimeException ignored)
        {
            types.add("unparsed");
        }
        return types;
    }
}
