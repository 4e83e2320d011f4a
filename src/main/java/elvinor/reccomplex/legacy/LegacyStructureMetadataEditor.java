/*
 * Reads, edits and rewrites the structure.json document of an exported legacy structure, and
 * reports summaries of its metadata, generation entries and transformers. A caller first resolves
 * an EditableStructure through editable, then passes a JsonObject edit function to edit. That
 * method loads the structure, parses its JSON, applies the function, re-serialises the result with
 * the shared GSON and writes it back through a temp file. Most public static methods are edit
 * steps that change the given root in place and return it, so several can be chained inside one
 * edit call. Private helpers create missing containers on demand, so edits also work on sparse
 * documents; sapling, decoration and village edits instead throw unless their entry already
 * exists.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;

/// Small legacy-structure editing bridge for command workflows.
///
/// Bundled structures are read-only. This editor only mutates exported config structures.
public final class LegacyStructureMetadataEditor
{
    /**
     * Shared by every edit. Pretty printing gives readable files. Disabling HTML escaping keeps
     * characters such as &, = and ! in biome, dimension and transformer expressions literal in the
     * written JSON, instead of turning them into unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    /**
     * Re-read on every edit call, so each edit starts from the file as it is on disk rather than
     * from a cached tree.
     */
    private final ZipLegacyStructureLoader loader;
    /**
     * Serialises the updated structure into the temp file that writeReplacing creates before
     * moving it over the target.
     */
    private final LegacyStructureWriter writer;

    /**
     * Builds its own loader and writer; the second constructor lets callers pass in other
     * instances.
     */
    public LegacyStructureMetadataEditor()
    {
        this(new ZipLegacyStructureLoader(), new LegacyStructureWriter());
    }

    public LegacyStructureMetadataEditor(ZipLegacyStructureLoader loader, LegacyStructureWriter writer)
    {
        // Both collaborators are stored as given and used only inside edit and writeReplacing.
        this.loader = loader;
        this.writer = writer;
    }

    /**
     * Resolves the file that later edits will rewrite. When existingExportPath finds no file, the
     * exception message lists all three candidate locations: the export path, the legacy path and
     * the loose user path, each made absolute and normalised, so the user can see where a copy is
     * expected. The returned exportId is the normalised form of requestedId, not the raw text.
     */
    public EditableStructure editable(Path structureRoot, String requestedId)
    {
        Path path = LegacyStructureExporter.existingExportPath(structureRoot, requestedId)
                .orElseThrow(() -> new IllegalArgumentException("No editable config structure exists at " + LegacyStructureExporter.exportPath(structureRoot, requestedId).toAbsolutePath().normalize()
                        + " or legacy path " + LegacyStructureExporter.legacyExportPath(structureRoot, requestedId).toAbsolutePath().normalize()
                        + " or loose user path " + LegacyStructureExporter.looseExportPath(structureRoot, requestedId).toAbsolutePath().normalize()
                        + ". Export or copy the structure first; bundled structures are read-only in this command bridge."));
        return new EditableStructure(path, LegacyStructureExporter.normalizeExportId(requestedId));
    }

    /**
     * Applies one edit to a freshly loaded copy of the structure. The JSON text becomes a mutable
     * tree that is handed to the edit function, and only the tree it returns is serialised.
     * Source, id and world data are carried over unchanged from the loaded structure. If the
     * function throws, or returns null, nothing is written and the file on disk stays as it was.
     * The summary in the result comes from the edited tree, not from re-reading the file.
     */
    public EditResult edit(EditableStructure editable, UnaryOperator<JsonObject> edit) throws IOException, LegacyStructureLoadException
    {
        // A new LegacyConversionReport is passed on each call; nothing reads it afterwards.
        LegacyStructure structure = loader.load(editable.path(), new LegacyConversionReport());
        JsonObject root = parseRoot(structure.structureJson());
        JsonObject edited = edit.apply(root);
        if (edited == null)
            throw new IllegalArgumentException("Metadata edit returned no structure.json root");
        // The whole document is re-serialised, so the written file is pretty-printed even if the
        // original layout differed.
        LegacyStructure updated = new LegacyStructure(structure.source(), structure.id(), GSON.toJson(edited), structure.worldData());
        writeReplacing(updated, editable.path());
        return new EditResult(editable.path(), editable.exportId(), summary(edited));
    }

    /**
     * Convenience overload that parses the structure's JSON text first; a root that is not an
     * object throws.
     */
    public static Summary summary(LegacyStructure structure)
    {
        return summary(parseRoot(structure.structureJson()));
    }

    /**
     * Builds the summary from top-level metadata and flags plus the first entry whose type is
     * natural, ignoring case. Missing parts fall back in two tiers. With no natural entry, or one
     * without a generationInfo object, the category is empty and numbers are zero. With a
     * generationInfo that only lacks a field, that field's default applies. For example, an info
     * object with no generationWeight gives naturalWeight 1.0, while no info object at all gives
     * 0.0.
     */
    public static Summary summary(JsonObject root)
    {
        JsonObject metadata = object(root, "metadata").orElse(new JsonObject());
        JsonArray generationInfos = array(root, "generationInfos").orElse(new JsonArray());
        java.util.Optional<JsonObject> natural = firstGenerationInfo(root, "natural");
        // Biome and dimension counts are plain array sizes, so zero-weight entries added by the
        // deny and block methods are counted too.
        return new Summary(
                string(metadata, "authors", ""),
                string(metadata, "comment", ""),
                string(metadata, "weblink", ""),
                bool(root, "rotatable", false),
                bool(root, "mirrorable", false),
                bool(root, "blocking", false),
                generationInfos.size(),
                natural.flatMap(info -> object(info, "generationInfo")).map(info -> string(info, "generationCategory", "decoration")).orElse(""),
                natural.flatMap(info -> object(info, "generationInfo")).map(info -> string(info, "placerPreset", "")).orElse(""),
                natural.flatMap(info -> object(info, "generationInfo")).map(info -> doubleValue(info, "generationWeight", 1)).orElse(0.0),
                natural.flatMap(info -> object(info, "generationInfo")).map(info -> intValue(info, "baseline", 0)).orElse(0),
                natural.flatMap(info -> object(info, "generationInfo")).flatMap(info -> array(info, "generationBiomes")).map(JsonArray::size).orElse(0),
                natural.flatMap(info -> object(info, "generationInfo")).map(info -> string(info, "dimensionWeightsPreset", "")).orElse(""),
                natural.flatMap(info -> object(info, "generationInfo")).flatMap(info -> array(info, "generationDimensions")).map(JsonArray::size).orElse(0)
        );
    }

    /**
     * Writes a string into root.metadata. The metadata object is created when it is missing or not
     * an object. An existing key is overwritten, since addProperty replaces the previous value.
     */
    public static JsonObject setMetadataField(JsonObject root, String key, String value)
    {
        metadata(root).addProperty(key, value);
        return root;
    }

    /**
     * Sets any top-level boolean, such as rotatable, mirrorable or blocking, which summary reads
     * back. The key is not checked against a list.
     */
    public static JsonObject setFlag(JsonObject root, String key, boolean value)
    {
        root.addProperty(key, value);
        return root;
    }

    /**
     * Replaces the whole generationInfos array with an empty one, dropping natural, sapling,
     * decoration and village entries alike; summary then reports zero generation infos.
     */
    public static JsonObject clearGenerationInfos(JsonObject root)
    {
        root.add("generationInfos", new JsonArray());
        return root;
    }

    /**
     * Parses the structure's JSON text and reads the expression from its root.
     */
    public static String dependencyExpression(LegacyStructure structure)
    {
        return dependencyExpression(parseRoot(structure.structureJson()));
    }

    /**
     * Returns an empty string when the key is missing or holds a non-primitive value.
     */
    public static String dependencyExpression(JsonObject root)
    {
        return string(root, "dependencyExpression", "");
    }

    /**
     * Trims the expression and stores an empty string for null or blank input, so passing blank
     * text clears it. A variableDomain object is added if the root has none.
     */
    public static JsonObject setDependencyExpression(JsonObject root, String expression)
    {
        root.addProperty("dependencyExpression", normalizeExpression(expression, ""));
        ensureVariableDomain(root);
        return root;
    }

    /**
     * Edits the first natural entry and creates one with default overworld settings if none
     * exists. The category is trimmed and lower-cased, and blank becomes decoration. Any other
     * value is stored without checking it against a list.
     */
    public static JsonObject setNaturalGenerationCategory(JsonObject root, String category)
    {
        naturalGenerationInfo(root).addProperty("generationCategory", normalizeCategory(category));
        return root;
    }

    /**
     * Negative weights are clamped to 0.0 rather than rejected; -3 is stored as 0.0. The sapling,
     * decoration and village weight setters throw instead.
     */
    public static JsonObject setNaturalGenerationWeight(JsonObject root, double weight)
    {
        naturalGenerationInfo(root).addProperty("generationWeight", Math.max(0.0, weight));
        return root;
    }

    /**
     * Any int is accepted, including negative values.
     */
    public static JsonObject setNaturalGenerationBaseline(JsonObject root, int baseline)
    {
        naturalGenerationInfo(root).addProperty("baseline", baseline);
        return root;
    }

    /**
     * Leaves the natural entry with an empty biome list, so entries added afterwards by the allow
     * and deny methods start from nothing.
     */
    public static JsonObject clearNaturalGenerationBiomes(JsonObject root)
    {
        naturalGenerationInfo(root).add("generationBiomes", new JsonArray());
        return root;
    }

    /**
     * Appends a weight-1 entry at the end of the natural biome list, and blank or null input falls
     * back to $OVERWORLD. Duplicates are not merged: calling this twice with the same text adds
     * two entries.
     */
    public static JsonObject allowNaturalGenerationBiome(JsonObject root, String expression)
    {
        naturalGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), 1));
        return root;
    }

    /**
     * Puts a weight-0 entry at the front of the list, so deny entries end up ahead of every entry
     * already present. Blank input falls back to $WATER.
     */
    public static JsonObject denyNaturalGenerationBiome(JsonObject root, String expression)
    {
        prepend(naturalGenerationBiomes(root), biome(normalizeExpression(expression, "$WATER"), 0));
        return root;
    }

    /**
     * Same placement as allowNaturalGenerationBiome, but the expression is produced by
     * LegacySimpleGenerationRules.biomeExpression from the rule text instead of being used as
     * typed.
     */
    public static JsonObject allowNaturalGenerationBiomeRule(JsonObject root, String rule)
    {
        naturalGenerationBiomes(root).add(biome(LegacySimpleGenerationRules.biomeExpression(rule), 1));
        return root;
    }

    /**
     * Rule-based counterpart of denyNaturalGenerationBiome: the converted expression goes to the
     * front with weight 0.
     */
    public static JsonObject blockNaturalGenerationBiomeRule(JsonObject root, String rule)
    {
        prepend(naturalGenerationBiomes(root), biome(LegacySimpleGenerationRules.biomeExpression(rule), 0));
        return root;
    }

    /**
     * Appends a new entry with the given weight, clamped at zero (-0.5 becomes 0.0). Existing
     * entries with the same expression stay as they are.
     */
    public static JsonObject setNaturalGenerationBiomeWeight(JsonObject root, String expression, double weight)
    {
        naturalGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), Math.max(0.0, weight)));
        return root;
    }

    /**
     * Replaces the natural dimension list with the one built for the preset. Unknown or blank
     * presets, including custom, normalise to overworld, so the stored preset name matches the
     * list written beside it.
     */
    public static JsonObject setNaturalGenerationDimensionPreset(JsonObject root, String preset)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        String normalized = normalizeDimensionPreset(preset);
        generationInfo.addProperty("dimensionWeightsPreset", normalized);
        generationInfo.add("generationDimensions", dimensionsForPreset(normalized));
        return root;
    }

    /**
     * Marks the preset as custom and leaves an empty dimension list for later add or block calls
     * to fill.
     */
    public static JsonObject clearNaturalGenerationDimensions(JsonObject root)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        generationInfo.add("generationDimensions", new JsonArray());
        return root;
    }

    /**
     * Switches the preset label to custom and appends to the existing dimension list, keeping
     * whatever entries the previous preset left there. Blank expressions fall back to $EARTH, and
     * negative weights become 0.
     */
    public static JsonObject addNaturalGenerationDimension(JsonObject root, String expression, double weight)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        // orElseGet attaches the new array to generationInfo before returning it, so the entry
        // appended below lands in the document. This also covers a generationDimensions value that
        // is not an array.
        JsonArray dimensions = array(generationInfo, "generationDimensions").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            generationInfo.add("generationDimensions", created);
            return created;
        });
        dimensions.add(dimension(normalizeExpression(expression, "$EARTH"), Math.max(0.0, weight)));
        return root;
    }

    /**
     * Converts the rule text with LegacySimpleGenerationRules.dimensionExpression and appends it
     * with weight 1, so the preset label also becomes custom.
     */
    public static JsonObject allowNaturalGenerationDimensionRule(JsonObject root, String rule)
    {
        return addNaturalGenerationDimension(root, LegacySimpleGenerationRules.dimensionExpression(rule), 1);
    }

    /**
     * Like addNaturalGenerationDimension but prepends a weight-0 entry, so the blocked dimension
     * comes before all earlier entries.
     */
    public static JsonObject blockNaturalGenerationDimensionRule(JsonObject root, String rule)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        JsonArray dimensions = array(generationInfo, "generationDimensions").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            generationInfo.add("generationDimensions", created);
            return created;
        });
        prepend(dimensions, dimension(LegacySimpleGenerationRules.dimensionExpression(rule), 0));
        return root;
    }

    /**
     * The decoration methods from here on mirror the natural ones but target the first entry of
     * type decoration. That entry is separate from a natural entry whose category happens to be
     * decoration. decorationGenerationInfo throws when the entry or its generationInfo object is
     * missing, so none of these methods create one; setDecorationGeneration must run first.
     */
    public static JsonObject clearDecorationGenerationBiomes(JsonObject root)
    {
        decorationGenerationInfo(root).add("generationBiomes", new JsonArray());
        return root;
    }

    /**
     * Appends a weight-1 entry to the decoration biome list; blank input falls back to $OVERWORLD.
     */
    public static JsonObject allowDecorationGenerationBiome(JsonObject root, String expression)
    {
        decorationGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), 1));
        return root;
    }

    /**
     * Prepends a weight-0 entry to the decoration biome list; blank input falls back to $WATER.
     */
    public static JsonObject denyDecorationGenerationBiome(JsonObject root, String expression)
    {
        prepend(decorationGenerationBiomes(root), biome(normalizeExpression(expression, "$WATER"), 0));
        return root;
    }

    /**
     * Appends the converted rule with weight 1, after any entries already in the decoration list.
     */
    public static JsonObject allowDecorationGenerationBiomeRule(JsonObject root, String rule)
    {
        decorationGenerationBiomes(root).add(biome(LegacySimpleGenerationRules.biomeExpression(rule), 1));
        return root;
    }

    /**
     * Prepends the converted rule with weight 0.
     */
    public static JsonObject blockDecorationGenerationBiomeRule(JsonObject root, String rule)
    {
        prepend(decorationGenerationBiomes(root), biome(LegacySimpleGenerationRules.biomeExpression(rule), 0));
        return root;
    }

    /**
     * Appends rather than updates, with the weight clamped at zero, as in the natural version.
     */
    public static JsonObject setDecorationGenerationBiomeWeight(JsonObject root, String expression, double weight)
    {
        decorationGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), Math.max(0.0, weight)));
        return root;
    }

    /**
     * Preset normalisation is the same as for natural entries: anything outside overworld, nether,
     * end and all becomes overworld.
     */
    public static JsonObject setDecorationGenerationDimensionPreset(JsonObject root, String preset)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        String normalized = normalizeDimensionPreset(preset);
        generationInfo.addProperty("dimensionWeightsPreset", normalized);
        generationInfo.add("generationDimensions", dimensionsForPreset(normalized));
        return root;
    }

    /**
     * Sets the decoration preset label to custom and empties its dimension list.
     */
    public static JsonObject clearDecorationGenerationDimensions(JsonObject root)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        generationInfo.add("generationDimensions", new JsonArray());
        return root;
    }

    /**
     * Appends to the decoration dimension list and marks it custom; blank falls back to $EARTH,
     * and a negative weight becomes 0.
     */
    public static JsonObject addDecorationGenerationDimension(JsonObject root, String expression, double weight)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        JsonArray dimensions = array(generationInfo, "generationDimensions").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            generationInfo.add("generationDimensions", created);
            return created;
        });
        dimensions.add(dimension(normalizeExpression(expression, "$EARTH"), Math.max(0.0, weight)));
        return root;
    }

    /**
     * Rule-based append with weight 1, through addDecorationGenerationDimension.
     */
    public static JsonObject allowDecorationGenerationDimensionRule(JsonObject root, String rule)
    {
        return addDecorationGenerationDimension(root, LegacySimpleGenerationRules.dimensionExpression(rule), 1);
    }

    /**
     * Prepends a weight-0 dimension entry to the decoration list and marks the preset custom.
     */
    public static JsonObject blockDecorationGenerationDimensionRule(JsonObject root, String rule)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        JsonArray dimensions = array(generationInfo, "generationDimensions").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            generationInfo.add("generationDimensions", created);
            return created;
        });
        prepend(dimensions, dimension(LegacySimpleGenerationRules.dimensionExpression(rule), 0));
        return root;
    }

    /**
     * Replaces every existing generation entry with a single natural one that uses the surface
     * placer and the default overworld biome and dimension lists. Sapling, decoration and village
     * entries are dropped.
     */
    public static JsonObject setNaturalSurfaceGeneration(JsonObject root, String category)
    {
        return setNaturalPresetGeneration(root, category, "surface", "overworld", defaultOverworldBiomes(), defaultOverworldDimensions());
    }

    /**
     * Same as the surface preset except that the placer preset is half_buried.
     */
    public static JsonObject setNaturalUndergroundGeneration(JsonObject root, String category)
    {
        return setNaturalPresetGeneration(root, category, "half_buried", "overworld", defaultOverworldBiomes(), defaultOverworldDimensions());
    }

    /**
     * Uses the nether_surface placer, the nether biome list and the nether dimension list, again
     * replacing all existing generation entries.
     */
    public static JsonObject setNaturalNetherSurfaceGeneration(JsonObject root, String category)
    {
        return setNaturalPresetGeneration(root, category, "nether_surface", "nether", defaultNetherBiomes(), dimensionsForPreset("nether"));
    }

    /**
     * Replaces all generation entries with one sapling entry. The type must be one of six wood
     * names, and the pattern must be single or 2x2, with blank meaning single. Both normalisers
     * run while the new info is being built, before replaceGenerationInfos, so invalid input
     * throws before the document changes.
     */
    public static JsonObject setSaplingGeneration(JsonObject root, String saplingType, String patternShape)
    {
        JsonObject generationInfo = new JsonObject();
        // Eight hex characters from a random UUID, so re-applying the preset gives the entry a new
        // id.
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationWeight", 1.0);
        generationInfo.addProperty("spawnShiftX", 0);
        generationInfo.addProperty("spawnShiftY", 0);
        generationInfo.addProperty("spawnShiftZ", 0);
        generationInfo.addProperty("environmentExpression", "");
        generationInfo.add("pattern", saplingPattern(normalizeSaplingType(saplingType), normalizeSaplingPattern(patternShape)));
        replaceGenerationInfos(root, "sapling", generationInfo);
        return root;
    }

    /**
     * Replaces all generation entries with one decoration entry. Its type must be tree,
     * big_mushroom, cactus, desert_well or fossil, and it gets the surface placer with the default
     * overworld biome and dimension lists. An unsupported type throws before the document is
     * touched.
     */
    public static JsonObject setDecorationGeneration(JsonObject root, String decorationType)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationWeight", 1.0);
        generationInfo.addProperty("type", normalizeDecorationType(decorationType));
        generationInfo.addProperty("spawnShiftX", 0);
        generationInfo.addProperty("spawnShiftY", 0);
        generationInfo.addProperty("spawnShiftZ", 0);
        generationInfo.addProperty("placerPreset", "surface");
        generationInfo.addProperty("baseline", 0);
        generationInfo.addProperty("sourceExpression", "!(air | reccomplex:generic_space)");
        generationInfo.addProperty("dimensionWeightsPreset", "overworld");
        generationInfo.add("generationBiomes", defaultOverworldBiomes());
        generationInfo.add("generationDimensions", defaultOverworldDimensions());
        replaceGenerationInfos(root, "decoration", generationInfo);
        return root;
    }

    /**
     * Unlike the natural setters, a negative weight throws; zero is allowed. Only the first
     * sapling entry is changed.
     */
    public static JsonObject setSaplingGenerationWeight(JsonObject root, double weight)
    {
        if (weight < 0)
            throw new IllegalArgumentException("Sapling generation weight must not be negative");
        saplingGenerationInfo(root).addProperty("generationWeight", weight);
        return root;
    }

    /**
     * Rejects negative weights and changes only the first decoration entry.
     */
    public static JsonObject setDecorationGenerationWeight(JsonObject root, double weight)
    {
        if (weight < 0)
            throw new IllegalArgumentException("Decoration generation weight must not be negative");
        decorationGenerationInfo(root).addProperty("generationWeight", weight);
        return root;
    }

    /**
     * Unlike the other presets, this keeps every non-village entry. It removes all entries of type
     * vanilla, ignoring case, and appends one fresh village entry at the end. An unsupported biome
     * preset throws before the document changes.
     */
    public static JsonObject setVillageGeneration(JsonObject root, String biomePreset)
    {
        JsonObject generationInfo = defaultVillageGenerationInfo(normalizeVillageBiomePreset(biomePreset));
        replaceGenerationInfoPreserving(root, "vanilla", generationInfo);
        return root;
    }

    public static JsonObject setVillageFront(JsonObject root, String front)
    {
        // Validated in lower case and stored in upper case, so " East " becomes EAST; anything
        // other than the four horizontal directions throws.
        villageGenerationInfo(root).addProperty("front", normalizeVillageFront(front).toUpperCase(Locale.ROOT));
        return root;
    }

    /**
     * Needs an existing vanilla entry; the three offsets are stored as given, with no range check.
     */
    public static JsonObject setVillageSpawnShift(JsonObject root, int x, int y, int z)
    {
        JsonObject generationInfo = villageGenerationInfo(root);
        generationInfo.addProperty("spawnShiftX", x);
        generationInfo.addProperty("spawnShiftY", y);
        generationInfo.addProperty("spawnShiftZ", z);
        return root;
    }

    /**
     * Negative weights throw, and zero is stored as is.
     */
    public static JsonObject setVillageGenerationWeight(JsonObject root, double weight)
    {
        if (weight < 0)
            throw new IllegalArgumentException("Village generation weight must not be negative");
        villageGenerationInfo(root).addProperty("generationWeight", weight);
        return root;
    }

    /**
     * Pins both base limits to the same count and zeroes the scaled limits. A cap of 3 stores
     * minBaseLimit 3 and maxBaseLimit 3, with both scaled limits 0.0. Zero is allowed; negative
     * counts throw.
     */
    public static JsonObject setVillageCap(JsonObject root, int maxPerVillage)
    {
        if (maxPerVillage < 0)
            throw new IllegalArgumentException("Village cap must not be negative");
        JsonObject generationInfo = villageGenerationInfo(root);
        generationInfo.addProperty("minBaseLimit", maxPerVillage);
        generationInfo.addProperty("maxBaseLimit", maxPerVillage);
        generationInfo.addProperty("minScaledLimit", 0.0);
        generationInfo.addProperty("maxScaledLimit", 0.0);
        return root;
    }

    /**
     * Maps the preset to a stored expression; any maps to an empty expression.
     */
    public static JsonObject setVillageBiomePreset(JsonObject root, String biomePreset)
    {
        String normalized = normalizeVillageBiomePreset(biomePreset);
        villageGenerationInfo(root).addProperty("biomeExpression", villageBiomeExpression(normalized));
        return root;
    }

    /**
     * Stores the trimmed expression as typed, with blank or null stored as an empty string, the
     * same value the any preset produces.
     */
    public static JsonObject setVillageBiomeExpression(JsonObject root, String expression)
    {
        villageGenerationInfo(root).addProperty("biomeExpression", normalizeExpression(expression, ""));
        return root;
    }

    /**
     * Stores the expression that LegacySimpleGenerationRules.villageBiomeExpression derives from
     * the rule text.
     */
    public static JsonObject setVillageBiomeRule(JsonObject root, String rule)
    {
        villageGenerationInfo(root).addProperty("biomeExpression", LegacySimpleGenerationRules.villageBiomeExpression(rule));
        return root;
    }

    /**
     * Parses the structure's JSON text and summarises its transformer tree.
     */
    public static TransformerSummary transformerSummary(LegacyStructure structure)
    {
        return transformerSummary(parseRoot(structure.structureJson()));
    }

    /**
     * Flattens the transformer tree, whether a single wrapper, an array or nested multi wrappers,
     * into non-multi wrappers in depth-first order. It then sets a flag for each supported type
     * and counts supported and other entries. Types are compared after trimming, lower-casing and
     * removing underscores, so natural_air and naturalAir both count as naturalair. Several
     * entries of one type each add to supported.
     */
    public static TransformerSummary transformerSummary(JsonObject root)
    {
        List<JsonObject> transformers = new ArrayList<>();
        collectTransformerWrappers(root.get("transformer"), transformers);

        boolean blend = false;
        boolean naturalAir = false;
        boolean preserveAir = false;
        boolean ruins = false;
        // Stays none until the first ruins wrapper is seen; later ruins wrappers raise the count
        // but do not change this text.
        String ruinsSummary = "none";
        int supported = 0;
        int other = 0;
        for (JsonObject wrapper : transformers)
        {
            String type = transformerType(wrapper);
            switch (type)
            {
                case "natural" ->
                {
                    blend = true;
                    supported++;
                }
                case "naturalair" ->
                {
                    naturalAir = true;
                    supported++;
                }
                case "negativespace" ->
                {
                    preserveAir = true;
                    supported++;
                }
                case "ruins" ->
                {
                    ruins = true;
                    supported++;
                    if ("none".equals(ruinsSummary))
                        ruinsSummary = ruinsSummary(wrapper);
                }
                // Any type outside the four supported ones counts as other; the multi wrappers
                // themselves are never counted because they are flattened away.
                default ->
                {
                    if (!type.isBlank())
                        other++;
                }
            }
        }
        return new TransformerSummary(blend, naturalAir, preserveAir, ruins, ruinsSummary, supported, other);
    }

    /**
     * Parses the structure's JSON text and reports per-field transformer settings.
     */
    public static TransformerDetails transformerDetails(LegacyStructure structure)
    {
        return transformerDetails(parseRoot(structure.structureJson()));
    }

    /**
     * Reads the first payload of each supported type, in the same depth-first order that
     * transformerSummary uses. For an absent type or a missing field, the listed fallback is
     * reported, so the result shows effective values rather than blanks. Numbers go through
     * doubleText, so 4.0 reads 4 and 0.55 stays 0.55, and the ruins direction is lower-cased, so
     * DOWN reads down.
     */
    public static TransformerDetails transformerDetails(JsonObject root)
    {
        JsonObject blend = firstTransformerPayload(root, "natural").orElse(new JsonObject());
        JsonObject naturalAir = firstTransformerPayload(root, "naturalair").orElse(new JsonObject());
        JsonObject preserveAir = firstTransformerPayload(root, "negativespace").orElse(new JsonObject());
        JsonObject ruins = firstTransformerPayload(root, "ruins").orElse(new JsonObject());
        return new TransformerDetails(
                doubleText(blend, "naturalExpansionDistance", 4),
                doubleText(blend, "naturalExpansionRandomization", 6),
                string(blend, "sourceExpression", "reccomplex:naturalFloor & #0"),
                string(blend, "destExpression", "is:replaceable | is:foliage"),
                doubleText(naturalAir, "naturalExpansionDistance", 4),
                doubleText(naturalAir, "naturalExpansionRandomization", 10),
                string(naturalAir, "sourceExpression", "reccomplex:negativeSpace & #1"),
                string(naturalAir, "destExpression", ""),
                string(preserveAir, "sourceExpression", "air"),
                string(preserveAir, "destExpression", ""),
                string(ruins, "decayDirection", "DOWN").toLowerCase(Locale.ROOT),
                doubleText(ruins, "minDecay", 0),
                doubleText(ruins, "maxDecay", 0.55),
                doubleText(ruins, "decayChaos", 0.35),
                doubleText(ruins, "decayValueDensity", 0.02),
                Boolean.toString(bool(ruins, "gravity", true)),
                doubleText(ruins, "blockErosion", 0.15),
                doubleText(ruins, "vineGrowth", 0.05),
                doubleText(ruins, "cobwebGrowth", 0.02)
        );
    }

    /**
     * Removes every top-level natural transformer and appends a fresh one with default expressions
     * and expansion values; any field edits made to the old one are lost.
     */
    public static JsonObject setBlendTransformer(JsonObject root)
    {
        return replaceSupportedTransformer(root, "natural", defaultSupportedTransformer("natural"));
    }

    /**
     * Replaces all top-level naturalair transformers with one default instance.
     */
    public static JsonObject setNaturalAirTransformer(JsonObject root)
    {
        return replaceSupportedTransformer(root, "naturalair", defaultSupportedTransformer("naturalair"));
    }

    /**
     * Replaces all top-level negativespace transformers with one default instance.
     */
    public static JsonObject setPreserveAirTransformer(JsonObject root)
    {
        return replaceSupportedTransformer(root, "negativespace", defaultSupportedTransformer("negativespace"));
    }

    /**
     * Blank or null strength means medium, and anything other than light, medium or heavy throws
     * before the document is touched.
     */
    public static JsonObject setRuinsTransformer(JsonObject root, String strength)
    {
        String normalized = normalizeRuinsStrength(strength);
        return replaceSupportedTransformer(root, "ruins", defaultRuinsTransformer(normalized));
    }

    /**
     * Validates the target and field first, then edits the first top-level transformer of that
     * type, creating a default one if none exists. Accepted aliases are blend; natural_air or
     * naturalair; and preserve_air, preserveair, keep_air or keepair. Field names depend on the
     * type: ruins accepts chaos but not distance. A bad value throws after the transformer may
     * have been created, but edit then writes nothing.
     */
    public static JsonObject setTransformerField(JsonObject root, String target, String field, String value)
    {
        String normalizedTarget = normalizeTransformerEditTarget(target);
        String normalizedField = normalizeTransformerField(normalizedTarget, field);
        JsonObject transformer = ensureSupportedTransformerPayload(root, normalizedTarget);
        switch (normalizedTarget)
        {
            // The label only shapes error messages, using the user-facing names blend and
            // natural_air.
            case "natural", "naturalair" ->
                    setNaturalLikeTransformerField(transformer, normalizedField, value, "natural".equals(normalizedTarget) ? "blend" : "natural_air");
            case "negativespace" -> setPreserveAirTransformerField(transformer, normalizedField, value);
            case "ruins" -> setRuinsTransformerField(transformer, normalizedField, value);
            default -> throw new IllegalArgumentException("Unsupported transformer target '" + target + "'");
        }
        ensureVariableDomain(root);
        return root;
    }

    /**
     * Builds a complete wrapper with a fresh payload id for one normalised type. Wrapper types use
     * the camel-case spelling naturalAir and negativeSpace, which transformerType normalises back
     * to the lowercase names used in these case labels. The ruins case uses the medium preset.
     */
    private static JsonObject defaultSupportedTransformer(String normalizedType)
    {
        return switch (normalizedType)
        {
            case "natural" ->
            {
                JsonObject transformer = transformerPayload("natural");
                transformer.addProperty("sourceExpression", "reccomplex:naturalFloor & #0");
                transformer.addProperty("destExpression", "is:replaceable | is:foliage");
                transformer.addProperty("naturalExpansionDistance", 4.0);
                transformer.addProperty("naturalExpansionRandomization", 6.0);
                yield transformerWrapper("natural", transformer);
            }
            case "naturalair" ->
            {
                JsonObject transformer = transformerPayload("naturalAir");
                transformer.addProperty("sourceExpression", "reccomplex:negativeSpace & #1");
                transformer.addProperty("destExpression", "");
                transformer.addProperty("naturalExpansionDistance", 4.0);
                transformer.addProperty("naturalExpansionRandomization", 10.0);
                yield transformerWrapper("naturalAir", transformer);
            }
            case "negativespace" ->
            {
                JsonObject transformer = transformerPayload("negativeSpace");
                transformer.addProperty("sourceExpression", "air");
                transformer.addProperty("destExpression", "");
                yield transformerWrapper("negativeSpace", transformer);
            }
            case "ruins" -> defaultRuinsTransformer("medium");
            default -> throw new IllegalArgumentException("Unsupported transformer target '" + normalizedType + "'");
        };
    }

    /**
     * Fills the ruins payload from one of three strength tables; any value other than light or
     * heavy gets the medium numbers. For heavy, decayChaos is 0.55, decayValueDensity 0.03,
     * maxDecay 0.85, blockErosion 0.3, vineGrowth 0.1 and cobwebGrowth 0.05. The values are
     * floats, the same type that parseUnitFloat stores when a field is edited later.
     */
    private static JsonObject defaultRuinsTransformer(String normalized)
    {
        JsonObject transformer = transformerPayload("ruins");
        transformer.addProperty("decayDirection", "DOWN");
        transformer.addProperty("minDecay", 0.0f);
        transformer.addProperty("decayChaos", switch (normalized)
        {
            case "light" -> 0.25f;
            case "heavy" -> 0.55f;
            default -> 0.35f;
        });
        transformer.addProperty("decayValueDensity", switch (normalized)
        {
            case "light" -> 0.015f;
            case "heavy" -> 0.03f;
            default -> 0.02f;
        });
        transformer.addProperty("gravity", true);
        transformer.addProperty("maxDecay", switch (normalized)
        {
            case "light" -> 0.25f;
            case "heavy" -> 0.85f;
            default -> 0.55f;
        });
        transformer.addProperty("blockErosion", switch (normalized)
        {
            case "light" -> 0.05f;
            case "heavy" -> 0.3f;
            default -> 0.15f;
        });
        transformer.addProperty("vineGrowth", switch (normalized)
        {
            case "light" -> 0.0f;
            case "heavy" -> 0.1f;
            default -> 0.05f;
        });
        transformer.addProperty("cobwebGrowth", switch (normalized)
        {
            case "light" -> 0.0f;
            case "heavy" -> 0.05f;
            default -> 0.02f;
        });
        return transformerWrapper("ruins", transformer);
    }

    /**
     * Returns the payload of the first matching top-level transformer; multi wrappers nested
     * inside the list are not searched. When nothing matches, a default wrapper is appended and
     * its payload returned, so the caller's change lands on the new entry.
     */
    private static JsonObject ensureSupportedTransformerPayload(JsonObject root, String normalizedType)
    {
        JsonArray transformers = editableTransformerArray(root);
        for (JsonElement element : transformers)
        {
            if (element.isJsonObject() && normalizedType.equals(transformerType(element.getAsJsonObject())))
                return transformerPayload(element.getAsJsonObject());
        }
        JsonObject created = defaultSupportedTransformer(normalizedType);
        transformers.add(created);
        return transformerPayload(created);
    }

    /**
     * distance and randomization must parse to finite, non-negative numbers, and source must be
     * non-blank. dest may be blank: null or whitespace stores an empty string. An error message
     * reads, for example, blend distance must be non-negative.
     */
    private static void setNaturalLikeTransformerField(JsonObject transformer, String field, String value, String label)
    {
        switch (field)
        {
            case "distance" -> transformer.addProperty("naturalExpansionDistance", parseNonNegativeDouble(value, label + " distance"));
            case "randomization" -> transformer.addProperty("naturalExpansionRandomization", parseNonNegativeDouble(value, label + " randomization"));
            case "source" -> transformer.addProperty("sourceExpression", requireNonBlank(value, label + " source expression"));
            case "dest" -> transformer.addProperty("destExpression", value == null ? "" : value.trim());
            default -> throw new IllegalArgumentException("Unsupported " + label + " transformer field '" + field + "'");
        }
    }

    /**
     * Only source and dest exist here; source must be non-blank, and dest may be empty.
     */
    private static void setPreserveAirTransformerField(JsonObject transformer, String field, String value)
    {
        switch (field)
        {
            case "source" -> transformer.addProperty("sourceExpression", requireNonBlank(value, "preserve_air source expression"));
            case "dest" -> transformer.addProperty("destExpression", value == null ? "" : value.trim());
            default -> throw new IllegalArgumentException("Unsupported preserve_air transformer field '" + field + "'");
        }
    }

    /**
     * Every numeric ruins field must lie between 0 and 1 inclusive and is stored as a float.
     * direction accepts a Direction constant name or its getName value, and gravity accepts only
     * the words true or false.
     */
    private static void setRuinsTransformerField(JsonObject transformer, String field, String value)
    {
        switch (field)
        {
            case "direction" -> transformer.addProperty("decayDirection", parseDirection(value));
            case "min_decay" -> transformer.addProperty("minDecay", parseUnitFloat(value, "ruins min_decay"));
            case "max_decay" -> transformer.addProperty("maxDecay", parseUnitFloat(value, "ruins max_decay"));
            case "chaos" -> transformer.addProperty("decayChaos", parseUnitFloat(value, "ruins chaos"));
            case "density" -> transformer.addProperty("decayValueDensity", parseUnitFloat(value, "ruins density"));
            case "gravity" -> transformer.addProperty("gravity", parseBoolean(value, "ruins gravity"));
            case "erosion" -> transformer.addProperty("blockErosion", parseUnitFloat(value, "ruins erosion"));
            case "vines" -> transformer.addProperty("vineGrowth", parseUnitFloat(value, "ruins vines"));
            case "cobwebs" -> transformer.addProperty("cobwebGrowth", parseUnitFloat(value, "ruins cobwebs"));
            default -> throw new IllegalArgumentException("Unsupported ruins transformer field '" + field + "'");
        }
    }

    /**
     * all and all_supported remove every supported transformer, while a named target removes only
     * its type; unknown transformers are kept. The loop walks backwards, so removing index i does
     * not shift entries still to be visited. Afterwards an empty multi wrapper is removed, so
     * clearing the last transformer leaves no transformer key at all.
     */
    public static JsonObject clearSupportedTransformers(JsonObject root, String target)
    {
        // Runs before editableTransformerArray, so an unknown target throws without wrapping or
        // otherwise changing the root.
        String normalized = normalizeTransformerClearTarget(target);
        JsonArray transformers = editableTransformerArray(root);
        for (int i = transformers.size() - 1; i >= 0; i--)
        {
            JsonElement element = transformers.get(i);
            if (!element.isJsonObject())
                continue;
            String type = transformerType(element.getAsJsonObject());
            if (("all_supported".equals(normalized) && isSupportedTransformerType(type))
                    || clearTargetMatches(normalized, type))
                transformers.remove(i);
        }
        compactTransformerRoot(root);
        return root;
    }

    /**
     * Changes only the first entry, in array order, whose type is sapling or decoration, ignoring
     * case; a missing generationInfo object is created to hold the shift. Without such an entry it
     * throws and leaves the document unchanged.
     */
    public static JsonObject setFirstSaplingOrDecorationSpawnShift(JsonObject root, int x, int y, int z)
    {
        // The fallback array is not attached to the root, so a document without generationInfos
        // only reaches the exception below.
        JsonArray generationInfos = array(root, "generationInfos").orElse(new JsonArray());
        for (JsonElement element : generationInfos)
        {
            if (!element.isJsonObject())
                continue;
            JsonObject entry = element.getAsJsonObject();
            String type = string(entry, "type", "");
            if (!"sapling".equalsIgnoreCase(type) && !"decoration".equalsIgnoreCase(type))
                continue;
            JsonObject generationInfo = object(entry, "generationInfo").orElseGet(() ->
            {
                JsonObject created = new JsonObject();
                entry.add("generationInfo", created);
                return created;
            });
            generationInfo.addProperty("spawnShiftX", x);
            generationInfo.addProperty("spawnShiftY", y);
            generationInfo.addProperty("spawnShiftZ", z);
            return root;
        }
        throw new IllegalArgumentException("No sapling or decoration generation entry exists. Use /rc gen preset sapling or /rc gen preset decoration first.");
    }

    /**
     * Shared by the three natural presets. The biome and dimension arrays come freshly built from
     * the caller, so the new entry does not share them with any other entry.
     */
    private static JsonObject setNaturalPresetGeneration(JsonObject root, String category, String placerPreset, String dimensionPreset, JsonArray biomes, JsonArray dimensions)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("placerPreset", placerPreset);
        generationInfo.addProperty("baseline", 0);
        generationInfo.addProperty("sourceExpression", "");
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationCategory", normalizeCategory(category));
        generationInfo.addProperty("generationWeight", 1.0);
        generationInfo.addProperty("dimensionWeightsPreset", dimensionPreset);
        generationInfo.add("generationBiomes", biomes);
        generationInfo.add("generationDimensions", dimensions);
        replaceGenerationInfos(root, "natural", generationInfo);
        return root;
    }

    /**
     * Builds a one-entry array and stores it under generationInfos, replacing the previous array
     * and every entry in it.
     */
    private static void replaceGenerationInfos(JsonObject root, String type, JsonObject generationInfo)
    {
        JsonArray generationInfos = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.add("generationInfo", generationInfo);
        generationInfos.add(entry);
        root.add("generationInfos", generationInfos);
        ensureVariableDomain(root);
    }

    /**
     * Copies every entry except those of the given type, compared ignoring case, into a new array
     * and appends the new entry last. Non-object elements are kept as well. The kept entries are
     * deep copies, so the new array shares no objects with the old one.
     */
    private static void replaceGenerationInfoPreserving(JsonObject root, String type, JsonObject generationInfo)
    {
        JsonArray existing = array(root, "generationInfos").orElse(new JsonArray());
        JsonArray generationInfos = new JsonArray();
        for (JsonElement element : existing)
        {
            if (element.isJsonObject() && type.equalsIgnoreCase(string(element.getAsJsonObject(), "type", "")))
                continue;
            generationInfos.add(element.deepCopy());
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.add("generationInfo", generationInfo);
        generationInfos.add(entry);
        root.add("generationInfos", generationInfos);
        ensureVariableDomain(root);
    }

    /**
     * Removes every top-level transformer of the normalised type, walking backwards so indices
     * stay valid, then appends the replacement at the end. A structure with two blend transformers
     * thus ends up with exactly one.
     */
    private static JsonObject replaceSupportedTransformer(JsonObject root, String normalizedType, JsonObject replacement)
    {
        JsonArray transformers = editableTransformerArray(root);
        for (int i = transformers.size() - 1; i >= 0; i--)
        {
            JsonElement element = transformers.get(i);
            if (element.isJsonObject() && normalizedType.equals(transformerType(element.getAsJsonObject())))
                transformers.remove(i);
        }
        transformers.add(replacement);
        ensureVariableDomain(root);
        return root;
    }

    /**
     * Returns the live list inside the top-level multi transformer, converting the root as needed.
     * A missing or non-object transformer value becomes an empty multi wrapper, and an existing
     * multi wrapper is returned with any missing inner objects created. Adding to or removing from
     * the returned array changes the document directly.
     */
    private static JsonArray editableTransformerArray(JsonObject root)
    {
        java.util.Optional<JsonObject> existing = object(root, "transformer");
        if (existing.isEmpty())
        {
            JsonArray transformers = new JsonArray();
            root.add("transformer", multiTransformerWrapper(transformers));
            return transformers;
        }

        JsonObject wrapper = existing.get();
        if ("multi".equals(transformerType(wrapper)))
            return multiTransformerArray(wrapper);

        // A single non-multi transformer gets wrapped into a multi transformer
        JsonArray transformers = new JsonArray();
        // The copy goes into the new list before root.add replaces the old transformer value.
        transformers.add(wrapper.deepCopy());
        root.add("transformer", multiTransformerWrapper(transformers));
        return transformers;
    }

    /**
     * Produces type multi with a transformer object that holds an id of multi plus eight hex
     * characters and a data object containing an empty environmentMatcher and the given list.
     */
    private static JsonObject multiTransformerWrapper(JsonArray transformers)
    {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", "multi");
        JsonObject transformer = new JsonObject();
        transformer.addProperty("id", "multi_" + shortId());
        JsonObject data = new JsonObject();
        data.addProperty("environmentMatcher", "");
        data.add("transformers", transformers);
        transformer.add("data", data);
        wrapper.add("transformer", transformer);
        return wrapper;
    }

    /**
     * Walks wrapper.transformer.data.transformers and creates each missing level in place, so the
     * returned array is always attached to the wrapper.
     */
    private static JsonArray multiTransformerArray(JsonObject wrapper)
    {
        JsonObject transformer = object(wrapper, "transformer").orElseGet(() ->
        {
            JsonObject created = new JsonObject();
            created.addProperty("id", "multi_" + shortId());
            wrapper.add("transformer", created);
            return created;
        });
        JsonObject data = object(transformer, "data").orElseGet(() ->
        {
            JsonObject created = new JsonObject();
            created.addProperty("environmentMatcher", "");
            transformer.add("data", created);
            return created;
        });
        return array(data, "transformers").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            data.add("transformers", created);
            return created;
        });
    }

    /**
     * Drops the transformer key only when it is a multi wrapper with an empty list; a non-multi
     * transformer or a non-empty multi is left as is. multiTransformerArray may fill in missing
     * inner objects just before the emptiness check.
     */
    private static void compactTransformerRoot(JsonObject root)
    {
        java.util.Optional<JsonObject> wrapper = object(root, "transformer");
        if (wrapper.isEmpty() || !"multi".equals(transformerType(wrapper.get())))
            return;

        JsonArray transformers = multiTransformerArray(wrapper.get());
        if (transformers.isEmpty())
            root.remove("transformer");
    }

    /**
     * Pairs a type name with its payload, in the wrapper shape that transformerType and
     * transformerPayload read.
     */
    private static JsonObject transformerWrapper(String type, JsonObject transformer)
    {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", type);
        wrapper.add("transformer", transformer);
        return wrapper;
    }

    /**
     * The id is the type name, an underscore and eight hex characters, for example ruins_ followed
     * by the random part.
     */
    private static JsonObject transformerPayload(String type)
    {
        JsonObject transformer = new JsonObject();
        transformer.addProperty("id", type + "_" + shortId());
        return transformer;
    }

    /**
     * Recurses through arrays and multi wrappers, adding each object with a non-blank, non-multi
     * type. For a multi wrapper, the child list is read from transformer.data.transformers, or
     * from data.transformers on the wrapper itself when it has no transformer object. Nulls,
     * primitives and objects without a type are skipped.
     */
    private static void collectTransformerWrappers(JsonElement element, List<JsonObject> transformers)
    {
        if (element == null || element.isJsonNull())
            return;
        if (element.isJsonArray())
        {
            for (JsonElement child : element.getAsJsonArray())
                collectTransformerWrappers(child, transformers);
            return;
        }
        if (!element.isJsonObject())
            return;

        JsonObject object = element.getAsJsonObject();
        String type = transformerType(object);
        if (type.isBlank())
            return;
        if (!"multi".equals(type))
        {
            transformers.add(object);
            return;
        }

        JsonObject transformer = object(object, "transformer").orElse(object);
        object(transformer, "data")
                .flatMap(data -> array(data, "transformers"))
                .ifPresent(children -> collectTransformerWrappers(children, transformers));
    }

    /**
     * Falls back to the wrapper itself when it has no transformer object, so flat entries that
     * keep their fields at the top level are read too.
     */
    private static JsonObject transformerPayload(JsonObject wrapper)
    {
        return object(wrapper, "transformer").orElse(wrapper);
    }

    /**
     * Searches the flattened, depth-first list, so unlike the edit helpers it also finds
     * transformers nested inside inner multi wrappers.
     */
    private static java.util.Optional<JsonObject> firstTransformerPayload(JsonObject root, String normalizedType)
    {
        List<JsonObject> transformers = new ArrayList<>();
        collectTransformerWrappers(root.get("transformer"), transformers);
        for (JsonObject wrapper : transformers)
        {
            if (normalizedType.equals(transformerType(wrapper)))
                return java.util.Optional.of(transformerPayload(wrapper));
        }
        return java.util.Optional.empty();
    }

    /**
     * Formats the decay range as direction=DOWN, decay=0.0..0.55 for a payload read from file with
     * minDecay 0 and maxDecay 0.55. Missing fields fall back to DOWN, 0 and 0.9, and
     * Double.toString keeps the .0 on whole numbers.
     */
    private static String ruinsSummary(JsonObject wrapper)
    {
        JsonObject transformer = transformerPayload(wrapper);
        return "direction=" + string(transformer, "decayDirection", "DOWN")
                + ", decay=" + doubleValue(transformer, "minDecay", 0) + ".." + doubleValue(transformer, "maxDecay", 0.9);
    }

    /**
     * A missing or non-primitive type gives an empty string, which callers treat as no
     * transformer.
     */
    private static String transformerType(JsonObject wrapper)
    {
        return normalizeTransformerType(string(wrapper, "type", ""));
    }

    /**
     * Maps the user-facing clear names to normalised types; all_supported is handled by the
     * caller, so it falls to false here.
     */
    private static boolean clearTargetMatches(String target, String transformerType)
    {
        return switch (target)
        {
            case "blend" -> "natural".equals(transformerType);
            case "natural_air" -> "naturalair".equals(transformerType);
            case "preserve_air" -> "negativespace".equals(transformerType);
            case "ruins" -> "ruins".equals(transformerType);
            default -> false;
        };
    }

    /**
     * The four types this editor can create and edit; all other transformers are left untouched by
     * the clear and replace methods.
     */
    private static boolean isSupportedTransformerType(String transformerType)
    {
        return "natural".equals(transformerType)
                || "naturalair".equals(transformerType)
                || "negativespace".equals(transformerType)
                || "ruins".equals(transformerType);
    }

    /**
     * Accepts only the underscore spellings, unlike the edit targets, so naturalair or keep_air
     * throw here. all is folded into all_supported.
     */
    private static String normalizeTransformerClearTarget(String target)
    {
        String normalized = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("all") || normalized.equals("all_supported"))
            return "all_supported";
        if (java.util.List.of("blend", "natural_air", "preserve_air", "ruins").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported transformer clear target '" + target + "'");
    }

    /**
     * Maps the user-facing names to normalised transformer types; unknown names throw.
     */
    private static String normalizeTransformerEditTarget(String target)
    {
        String normalized = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        return switch (normalized)
        {
            case "blend" -> "natural";
            case "natural_air", "naturalair" -> "naturalair";
            case "preserve_air", "preserveair", "keep_air", "keepair" -> "negativespace";
            case "ruins" -> "ruins";
            default -> throw new IllegalArgumentException("Unsupported transformer type '" + target + "'");
        };
    }

    /**
     * Lower-cases the field and checks it against the list for the already normalised target, so
     * an unknown field throws before the document is changed.
     */
    private static String normalizeTransformerField(String normalizedTarget, String field)
    {
        String normalized = field == null ? "" : field.trim().toLowerCase(Locale.ROOT);
        boolean supported = switch (normalizedTarget)
        {
            case "natural", "naturalair" -> java.util.List.of("distance", "randomization", "source", "dest").contains(normalized);
            case "negativespace" -> java.util.List.of("source", "dest").contains(normalized);
            case "ruins" -> java.util.List.of("direction", "min_decay", "max_decay", "chaos", "density", "gravity", "erosion", "vines", "cobwebs").contains(normalized);
            default -> false;
        };
        if (!supported)
            throw new IllegalArgumentException("Unsupported transformer field '" + field + "'");
        return normalized;
    }

    /**
     * Blank or null means medium; other values must be light, medium or heavy after trimming and
     * lower-casing.
     */
    private static String normalizeRuinsStrength(String strength)
    {
        String normalized = strength == null || strength.isBlank() ? "medium" : strength.trim().toLowerCase(Locale.ROOT);
        if (java.util.List.of("light", "medium", "heavy").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported ruins strength '" + strength + "'");
    }

    /**
     * " Negative_Space " becomes negativespace and Multi becomes multi, so both spellings compare
     * equal.
     */
    private static String normalizeTransformerType(String type)
    {
        return type == null ? "" : type.trim().toLowerCase(Locale.ROOT).replace("_", "");
    }

    /**
     * single covers one cell at the origin, and 2x2 spans from (0,0,0) to (1,0,1). The block
     * expression embeds the already validated sapling type, so only the six accepted names can
     * reach it.
     */
    private static JsonObject saplingPattern(String saplingType, String patternShape)
    {
        JsonObject pattern = new JsonObject();
        JsonArray ingredients = new JsonArray();
        JsonObject ingredient = new JsonObject();
        ingredient.addProperty("id", "sapling");
        ingredient.addProperty("blockExpression", "id=sapling & $[type]=" + saplingType);
        ingredient.addProperty("delete", true);
        ingredients.add(ingredient);
        pattern.add("ingredients", ingredients);

        JsonArray areas = new JsonArray();
        JsonObject area = new JsonObject();
        area.addProperty("additive", true);
        area.addProperty("identifier", "sapling");
        area.add("minCoord", coord(0, 0, 0));
        area.add("maxCoord", "2x2".equals(patternShape) ? coord(1, 0, 1) : coord(0, 0, 0));
        areas.add(area);
        pattern.add("pattern", areas);
        return pattern;
    }

    /**
     * Produces a three-element JSON array in x, y, z order.
     */
    private static JsonArray coord(int x, int y, int z)
    {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }

    /**
     * Returns a fresh array on each call, so every entry owns its list. Zero-weight entries for
     * nether, end and water come first, then weight-1 entries for four overworld groups.
     */
    private static JsonArray defaultOverworldBiomes()
    {
        JsonArray biomes = new JsonArray();
        biomes.add(biome("$NETHER", 0));
        biomes.add(biome("$END", 0));
        biomes.add(biome("$WATER", 0));
        biomes.add(biome("$PLAINS", 1));
        biomes.add(biome("$FOREST", 1));
        biomes.add(biome("$HILLS", 1));
        biomes.add(biome("$SWAMP", 1));
        return biomes;
    }

    /**
     * Gives weight 1 only to $NETHER, with the other groups listed at weight 0.
     */
    private static JsonArray defaultNetherBiomes()
    {
        JsonArray biomes = new JsonArray();
        biomes.add(biome("$NETHER", 1));
        biomes.add(biome("$OVERWORLD", 0));
        biomes.add(biome("$END", 0));
        biomes.add(biome("$WATER", 0));
        return biomes;
    }

    /**
     * These two entries carry no weight field, unlike those built by dimension.
     */
    private static JsonArray defaultOverworldDimensions()
    {
        JsonArray dimensions = new JsonArray();
        JsonObject uncategorized = new JsonObject();
        uncategorized.addProperty("dimensions", "$UNCATEGORIZED");
        dimensions.add(uncategorized);
        JsonObject overworld = new JsonObject();
        overworld.addProperty("dimensions", "$NO_TOP_LIMIT & $BOTTOM_LIMIT & $INFINITE & $EARTH");
        dimensions.add(overworld);
        return dimensions;
    }

    /**
     * overworld and any unmatched preset return the default overworld list. all returns four
     * weight-1 entries that cover the overworld, nether and end expressions plus uncategorized
     * dimensions.
     */
    private static JsonArray dimensionsForPreset(String preset)
    {
        return switch (preset)
        {
            case "nether" ->
            {
                JsonArray dimensions = new JsonArray();
                dimensions.add(dimension("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT", 1));
                yield dimensions;
            }
            case "end" ->
            {
                JsonArray dimensions = new JsonArray();
                dimensions.add(dimension("$ENDER & $NO_TOP_LIMIT & $NO_BOTTOM_LIMIT", 1));
                yield dimensions;
            }
            case "all" ->
            {
                JsonArray dimensions = new JsonArray();
                dimensions.add(dimension("$UNCATEGORIZED", 1));
                dimensions.add(dimension("$NO_TOP_LIMIT & $BOTTOM_LIMIT & $INFINITE", 1));
                dimensions.add(dimension("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT", 1));
                dimensions.add(dimension("$ENDER & $NO_TOP_LIMIT & $NO_BOTTOM_LIMIT", 1));
                yield dimensions;
            }
            default -> defaultOverworldDimensions();
        };
    }

    /**
     * One biome rule: the expression under biomes and a numeric weight, where 0 is used for deny
     * entries.
     */
    private static JsonObject biome(String expression, double weight)
    {
        JsonObject biome = new JsonObject();
        biome.addProperty("biomes", expression);
        biome.addProperty("weight", weight);
        return biome;
    }

    /**
     * One dimension rule with the same expression-and-weight shape as a biome rule.
     */
    private static JsonObject dimension(String expression, double weight)
    {
        JsonObject dimension = new JsonObject();
        dimension.addProperty("dimensions", expression);
        dimension.addProperty("weight", weight);
        return dimension;
    }

    // Inserts the element at the front of the array, keeping the existing entries after it
    private static void prepend(JsonArray array, JsonElement element)
    {
        // The contents are rebuilt in place instead of swapping in the new array, because the
        // caller's array is already attached to the document and a replacement would be detached.
        // For example, [A, B] with D prepended becomes [D, A, B].
        JsonArray copy = new JsonArray();
        copy.add(element);
        for (JsonElement existing : array)
            copy.add(existing.deepCopy());
        while (array.size() > 0)
            array.remove(0);
        for (JsonElement existing : copy)
            array.add(existing);
    }

    /**
     * Returns the first natural entry's generationInfo and never fails. A missing generationInfo
     * object is filled with decoration defaults. When there is no natural entry, one is appended
     * and the other entries are kept. A generationInfos value that is missing or not an array is
     * replaced by a new array.
     */
    private static JsonObject naturalGenerationInfo(JsonObject root)
    {
        java.util.Optional<JsonObject> existingEntry = firstGenerationInfo(root, "natural");
        if (existingEntry.isPresent())
        {
            JsonObject entry = existingEntry.get();
            JsonObject generationInfo = object(entry, "generationInfo").orElseGet(() ->
            {
                JsonObject created = defaultNaturalGenerationInfo("decoration");
                entry.add("generationInfo", created);
                return created;
            });
            // Called even when nothing was created, so every natural edit also leaves a
            // variableDomain in place.
            ensureVariableDomain(root);
            return generationInfo;
        }

        JsonArray generationInfos = array(root, "generationInfos").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            root.add("generationInfos", created);
            return created;
        });
        JsonObject entry = new JsonObject();
        entry.addProperty("type", "natural");
        JsonObject generationInfo = defaultNaturalGenerationInfo("decoration");
        entry.add("generationInfo", generationInfo);
        generationInfos.add(entry);
        ensureVariableDomain(root);
        return generationInfo;
    }

    /**
     * Default natural settings: surface placer, baseline 0, weight 1.0, the overworld preset with
     * its biome and dimension lists, and a fresh id.
     */
    private static JsonObject defaultNaturalGenerationInfo(String category)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("placerPreset", "surface");
        generationInfo.addProperty("baseline", 0);
        generationInfo.addProperty("sourceExpression", "");
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationCategory", normalizeCategory(category));
        generationInfo.addProperty("generationWeight", 1.0);
        generationInfo.addProperty("dimensionWeightsPreset", "overworld");
        generationInfo.add("generationBiomes", defaultOverworldBiomes());
        generationInfo.add("generationDimensions", defaultOverworldDimensions());
        return generationInfo;
    }

    /**
     * Default village settings: weight 1.0, base limits 1.0, scaled limits 0.0, no spawn shift and
     * a north front.
     */
    private static JsonObject defaultVillageGenerationInfo(String biomePreset)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationWeight", 1.0);
        generationInfo.addProperty("minBaseLimit", 1.0);
        generationInfo.addProperty("maxBaseLimit", 1.0);
        generationInfo.addProperty("minScaledLimit", 0.0);
        generationInfo.addProperty("maxScaledLimit", 0.0);
        generationInfo.addProperty("spawnShiftX", 0);
        generationInfo.addProperty("spawnShiftY", 0);
        generationInfo.addProperty("spawnShiftZ", 0);
        generationInfo.addProperty("front", "NORTH");
        generationInfo.addProperty("biomeExpression", villageBiomeExpression(biomePreset));
        return generationInfo;
    }

    /**
     * Throws when no vanilla entry exists, but repairs a vanilla entry that lacks its
     * generationInfo object by inserting defaults for the any preset.
     */
    private static JsonObject villageGenerationInfo(JsonObject root)
    {
        JsonObject entry = firstGenerationInfo(root, "vanilla").orElseThrow(() ->
                new IllegalArgumentException("No village generation entry exists. Use /rc gen preset village first."));
        return object(entry, "generationInfo").orElseGet(() ->
        {
            JsonObject created = defaultVillageGenerationInfo("any");
            entry.add("generationInfo", created);
            ensureVariableDomain(root);
            return created;
        });
    }

    /**
     * Both a missing entry and a missing generationInfo throw; nothing is repaired here.
     */
    private static JsonObject saplingGenerationInfo(JsonObject root)
    {
        JsonObject entry = firstGenerationInfo(root, "sapling").orElseThrow(() ->
                new IllegalArgumentException("No sapling generation entry exists. Use /rc gen preset sapling first."));
        return object(entry, "generationInfo").orElseThrow(() ->
                new IllegalArgumentException("Sapling generation entry has no generationInfo object. Reapply /rc gen preset sapling first."));
    }

    /**
     * Throws on a missing entry or generationInfo rather than creating one, so callers must apply
     * the decoration preset first.
     */
    private static JsonObject decorationGenerationInfo(JsonObject root)
    {
        JsonObject entry = firstGenerationInfo(root, "decoration").orElseThrow(() ->
                new IllegalArgumentException("No decoration generation entry exists. Use /rc gen preset decoration first."));
        return object(entry, "generationInfo").orElseThrow(() ->
                new IllegalArgumentException("Decoration generation entry has no generationInfo object. Reapply /rc gen preset decoration first."));
    }

    /**
     * May create the natural entry and then its biome array, both attached to the document.
     */
    private static JsonArray naturalGenerationBiomes(JsonObject root)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        return array(generationInfo, "generationBiomes").orElseGet(() ->
        {
            JsonArray biomes = new JsonArray();
            generationInfo.add("generationBiomes", biomes);
            return biomes;
        });
    }

    /**
     * Throws through decorationGenerationInfo when no decoration entry exists; only the biome
     * array is created on demand.
     */
    private static JsonArray decorationGenerationBiomes(JsonObject root)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        return array(generationInfo, "generationBiomes").orElseGet(() ->
        {
            JsonArray biomes = new JsonArray();
            generationInfo.add("generationBiomes", biomes);
            return biomes;
        });
    }

    /**
     * Checks only that the key exists, so an existing value of any kind is left untouched;
     * otherwise it adds an object with an empty variables array.
     */
    private static void ensureVariableDomain(JsonObject root)
    {
        if (!root.has("variableDomain"))
        {
            JsonObject variableDomain = new JsonObject();
            variableDomain.add("variables", new JsonArray());
            root.add("variableDomain", variableDomain);
        }
    }

    /**
     * Malformed JSON makes Gson's parser throw, while valid JSON whose root is an array or a
     * primitive throws IllegalArgumentException here.
     */
    private static JsonObject parseRoot(String structureJson)
    {
        JsonElement element = JsonParser.parseString(structureJson);
        if (!element.isJsonObject())
            throw new IllegalArgumentException("structure.json root is not an object");
        return element.getAsJsonObject();
    }

    /**
     * A metadata value that is not an object is replaced by a new empty object.
     */
    private static JsonObject metadata(JsonObject root)
    {
        java.util.Optional<JsonObject> existing = object(root, "metadata");
        if (existing.isPresent())
            return existing.get();
        JsonObject metadata = new JsonObject();
        root.add("metadata", metadata);
        return metadata;
    }

    /**
     * Skips non-object elements and compares the type ignoring case, so Natural and natural both
     * match; only the first match is returned.
     */
    private static java.util.Optional<JsonObject> firstGenerationInfo(JsonObject root, String type)
    {
        JsonArray generationInfos = array(root, "generationInfos").orElse(new JsonArray());
        for (JsonElement element : generationInfos)
        {
            if (!element.isJsonObject())
                continue;
            JsonObject entry = element.getAsJsonObject();
            if (type.equalsIgnoreCase(string(entry, "type", "")))
                return java.util.Optional.of(entry);
        }
        return java.util.Optional.empty();
    }

    /**
     * Empty for a missing key, a JSON null or a value of another kind, so callers can treat all
     * three alike.
     */
    private static java.util.Optional<JsonObject> object(JsonObject root, String key)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonObject() ? java.util.Optional.of(element.getAsJsonObject()) : java.util.Optional.empty();
    }

    /**
     * Empty unless the value is a JSON array.
     */
    private static java.util.Optional<JsonArray> array(JsonObject root, String key)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonArray() ? java.util.Optional.of(element.getAsJsonArray()) : java.util.Optional.empty();
    }

    /**
     * Any primitive is read as text, so a number 3 gives "3"; the fallback is used only for a
     * missing key or an object, array or null.
     */
    private static String string(JsonObject root, String key, String fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * The fallback applies only when the key is missing or the value is not a primitive; other
     * primitives are converted by Gson.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * Like bool, the fallback covers only a missing or non-primitive value.
     */
    private static int intValue(JsonObject root, String key, int fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    /**
     * Used both for summaries and for doubleText; the fallback covers missing and non-primitive
     * values.
     */
    private static double doubleValue(JsonObject root, String key, double fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    /**
     * Any non-blank text is kept in lower case; blank or null becomes decoration.
     */
    private static String normalizeCategory(String category)
    {
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? "decoration" : normalized;
    }

    /**
     * Unknown presets fall back silently to overworld instead of throwing.
     */
    private static String normalizeDimensionPreset(String preset)
    {
        String normalized = preset == null ? "" : preset.trim().toLowerCase(Locale.ROOT);
        return java.util.List.of("overworld", "nether", "end", "all").contains(normalized) ? normalized : "overworld";
    }

    /**
     * Only the six listed wood types pass; anything else throws with the raw input in the message.
     */
    private static String normalizeSaplingType(String saplingType)
    {
        String normalized = saplingType == null ? "" : saplingType.trim().toLowerCase(Locale.ROOT);
        if (java.util.List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported sapling type '" + saplingType + "'");
    }

    /**
     * Blank or null means single; only single and 2x2 pass.
     */
    private static String normalizeSaplingPattern(String patternShape)
    {
        String normalized = patternShape == null ? "" : patternShape.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank())
            return "single";
        if (java.util.List.of("single", "2x2").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported sapling pattern '" + patternShape + "'");
    }

    /**
     * The type must be one of five names after trimming and lower-casing.
     */
    private static String normalizeDecorationType(String decorationType)
    {
        String normalized = decorationType == null ? "" : decorationType.trim().toLowerCase(Locale.ROOT);
        if (java.util.List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported decoration type '" + decorationType + "'");
    }

    /**
     * Blank or null means any; the rest must be one of six lower-case presets.
     */
    private static String normalizeVillageBiomePreset(String biomePreset)
    {
        String normalized = biomePreset == null || biomePreset.isBlank() ? "any" : biomePreset.trim().toLowerCase(Locale.ROOT);
        if (java.util.List.of("any", "plains", "desert", "savanna", "taiga", "snowy").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported village biome preset '" + biomePreset + "'");
    }

    /**
     * Accepts only the four horizontal directions, in any case.
     */
    private static String normalizeVillageFront(String front)
    {
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        if (java.util.List.of("north", "east", "south", "west").contains(normalized))
            return normalized;
        throw new IllegalArgumentException("Unsupported village front '" + front + "'");
    }

    /**
     * Normalises again, so raw user text works here too. any maps to an empty expression, and each
     * other preset maps to one fixed expression.
     */
    private static String villageBiomeExpression(String biomePreset)
    {
        return switch (normalizeVillageBiomePreset(biomePreset))
        {
            case "plains" -> "$PLAINS";
            case "desert" -> "type=desert";
            case "savanna" -> "$SAVANNA";
            case "taiga" -> "type=taiga";
            case "snowy" -> "$SNOWY";
            default -> "";
        };
    }

    /**
     * Trims the input, and null or blank returns the fallback; each caller picks a fallback that
     * suits its rule.
     */
    private static String normalizeExpression(String expression, String fallback)
    {
        String normalized = expression == null ? "" : expression.trim();
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * Returns the trimmed value, so callers store text without surrounding spaces.
     */
    private static String requireNonBlank(String value, String label)
    {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank())
            throw new IllegalArgumentException(label + " must not be blank");
        return normalized;
    }

    /**
     * Zero passes; negative values throw with the given label.
     */
    private static double parseNonNegativeDouble(String value, String label)
    {
        double parsed = parseDouble(value, label);
        if (parsed < 0)
            throw new IllegalArgumentException(label + " must be non-negative");
        return parsed;
    }

    /**
     * The range is checked on the double before narrowing, so "0.3" becomes 0.3f and "1.01"
     * throws.
     */
    private static float parseUnitFloat(String value, String label)
    {
        double parsed = parseDouble(value, label);
        if (parsed < 0 || parsed > 1)
            throw new IllegalArgumentException(label + " must be between 0 and 1");
        return (float) parsed;
    }

    /**
     * Double.parseDouble accepts NaN and Infinity, so the finiteness check turns them into the
     * same must-be-a-number error. Only NumberFormatException is caught, so the blank error from
     * requireNonBlank passes through with its own message.
     */
    private static double parseDouble(String value, String label)
    {
        try
        {
            double parsed = Double.parseDouble(requireNonBlank(value, label));
            if (!Double.isFinite(parsed))
                throw new NumberFormatException("not finite");
            return parsed;
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(label + " must be a number");
        }
    }

    /**
     * Accepts a Direction constant name in any case, or a value equal to getName ignoring case;
     * "up" returns UP.
     */
    private static String parseDirection(String value)
    {
        String normalized = requireNonBlank(value, "ruins direction").toUpperCase(Locale.ROOT);
        for (Direction direction : Direction.values())
        {
            if (direction.name().equals(normalized) || direction.getName().equalsIgnoreCase(value.trim()))
                return direction.name();
        }
        throw new IllegalArgumentException("ruins direction must be one of north, east, south, west, up, or down");
    }

    /**
     * Stricter than Boolean.parseBoolean: only true or false in any case pass, and anything else
     * throws instead of becoming false.
     */
    private static boolean parseBoolean(String value, String label)
    {
        String normalized = requireNonBlank(value, label).toLowerCase(Locale.ROOT);
        if ("true".equals(normalized))
            return true;
        if ("false".equals(normalized))
            return false;
        throw new IllegalArgumentException(label + " must be true or false");
    }

    /**
     * Whole numbers print without a fraction, so 4.0 gives "4", while 0.35 stays "0.35".
     */
    private static String doubleText(JsonObject root, String key, double fallback)
    {
        double value = doubleValue(root, key, fallback);
        if (Math.rint(value) == value)
            return Long.toString((long) value);
        return Double.toString(value);
    }

    /**
     * The first eight hex characters of a random UUID with dashes removed; the result is not
     * checked against ids already in the document.
     */
    private static String shortId()
    {
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    // Writes to a temp file first, then moves it over the target (atomically where supported)
    private void writeReplacing(LegacyStructure structure, Path path) throws IOException
    {
        // The parent is created first so the temp file can live beside the target, keeping the
        // final move within one directory.
        Path parent = path.getParent();
        if (parent != null)
            Files.createDirectories(parent);

        // The temp name starts with the target file name and ends in .tmp.
        Path temp = Files.createTempFile(parent, path.getFileName().toString(), ".tmp");
        try
        {
            writer.write(structure, temp);
            try
            {
                // ATOMIC_MOVE fails where the file system cannot do it, and the fallback below
                // still replaces the target, only not atomically.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException atomicMoveFailed)
            {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally
        {
            // After a successful move the temp path no longer exists, so this removes a file only
            // when writing or moving failed.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Pairs the resolved file with the normalised export id; editable builds it and edit consumes
     * it.
     */
    public record EditableStructure(Path path, String exportId)
    {
    }

    /**
     * Returned by edit: the file that was rewritten, its export id and a summary of the edited
     * tree.
     */
    public record EditResult(Path path, String exportId, Summary summary)
    {
    }

    /**
     * Flat view of metadata, root flags and the first natural entry, as built by summary.
     */
    public record Summary(String authors, String comment, String weblink, boolean rotatable, boolean mirrorable, boolean blocking, int generationInfoCount,
                          String naturalCategory, String naturalPlacerPreset, double naturalWeight, int naturalBaseline, int naturalBiomeRules, String dimensionPreset, int naturalDimensionRules)
    {
        /**
         * A natural entry with category decoration, placer surface, weight 1.0, baseline 0, 7
         * biome rules, preset overworld and 2 dimension rules prints natural=decoration/surface,
         * weight=1.0, baseline=0, biomeRules=7, dimensions=overworld/2. A blank category prints
         * natural=none, and a blank preset prints custom.
         */
        public String describe()
        {
            String natural = naturalCategory.isBlank()
                    ? "none"
                    : naturalCategory + (naturalPlacerPreset.isBlank() ? "" : "/" + naturalPlacerPreset) + ", weight=" + naturalWeight + ", baseline=" + naturalBaseline
                    + ", biomeRules=" + naturalBiomeRules + ", dimensions=" + (dimensionPreset.isBlank() ? "custom" : dimensionPreset) + "/" + naturalDimensionRules;
            return "authors='" + authors + "', comment='" + comment + "', weblink='" + weblink + "', rotatable=" + rotatable
                    + ", mirrorable=" + mirrorable + ", blocking=" + blocking + ", generationInfos=" + generationInfoCount + ", natural=" + natural;
        }
    }

    /**
     * Presence flags for the four supported transformer types, text for the first ruins
     * transformer, and counts of supported and other entries.
     */
    public record TransformerSummary(boolean blend, boolean naturalAir, boolean preserveAir, boolean ruins, String ruinsSummary, int supportedCount, int otherCount)
    {
        /**
         * Null or blank ruins text becomes none, and negative counts are raised to zero.
         */
        public TransformerSummary
        {
            ruinsSummary = ruinsSummary == null || ruinsSummary.isBlank() ? "none" : ruinsSummary;
            supportedCount = Math.max(0, supportedCount);
            otherCount = Math.max(0, otherCount);
        }

        /**
         * Prints the flags, the ruins text and the count of other transformers in one line.
         */
        public String describe()
        {
            return "blend=" + blend
                    + ", naturalAir=" + naturalAir
                    + ", preserveAir=" + preserveAir
                    + ", ruins=" + ruins
                    + ", ruinsDetail=" + ruinsSummary
                    + ", other=" + otherCount;
        }
    }

    /**
     * Text form of each supported transformer field, as produced by transformerDetails with
     * fallbacks already applied.
     */
    public record TransformerDetails(
            String blendDistance,
            String blendRandomization,
            String blendSource,
            String blendDest,
            String naturalAirDistance,
            String naturalAirRandomization,
            String naturalAirSource,
            String naturalAirDest,
            String preserveAirSource,
            String preserveAirDest,
            String ruinsDirection,
            String ruinsMinDecay,
            String ruinsMaxDecay,
            String ruinsChaos,
            String ruinsDensity,
            String ruinsGravity,
            String ruinsErosion,
            String ruinsVines,
            String ruinsCobwebs)
    {
        /**
         * Replaces every null component with an empty string, so callers can print fields without
         * null checks.
         */
        public TransformerDetails
        {
            blendDistance = blendDistance == null ? "" : blendDistance;
            blendRandomization = blendRandomization == null ? "" : blendRandomization;
            blendSource = blendSource == null ? "" : blendSource;
            blendDest = blendDest == null ? "" : blendDest;
            naturalAirDistance = naturalAirDistance == null ? "" : naturalAirDistance;
            naturalAirRandomization = naturalAirRandomization == null ? "" : naturalAirRandomization;
            naturalAirSource = naturalAirSource == null ? "" : naturalAirSource;
            naturalAirDest = naturalAirDest == null ? "" : naturalAirDest;
            preserveAirSource = preserveAirSource == null ? "" : preserveAirSource;
            preserveAirDest = preserveAirDest == null ? "" : preserveAirDest;
            ruinsDirection = ruinsDirection == null ? "" : ruinsDirection;
            ruinsMinDecay = ruinsMinDecay == null ? "" : ruinsMinDecay;
            ruinsMaxDecay = ruinsMaxDecay == null ? "" : ruinsMaxDecay;
            ruinsChaos = ruinsChaos == null ? "" : ruinsChaos;
            ruinsDensity = ruinsDensity == null ? "" : ruinsDensity;
            ruinsGravity = ruinsGravity == null ? "" : ruinsGravity;
            ruinsErosion = ruinsErosion == null ? "" : ruinsErosion;
            ruinsVines = ruinsVines == null ? "" : ruinsVines;
            ruinsCobwebs = ruinsCobwebs == null ? "" : ruinsCobwebs;
        }
    }
}
