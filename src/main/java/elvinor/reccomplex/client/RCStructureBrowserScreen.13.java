package elvinor.reccomplex.client;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class RCStructureBrowserScreen extends Screen
{
    /**
     * The allowed values for the option fields below, checked by validateOption. Each field's
     * default string is a member of its list. For example, generationCategory starts as
     * "decoration".
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOMES = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    private static final List<String> SELECTION_RESIZE_FACES = List.of("west", "east", "down", "up", "north", "south");
    private static final List<String> LOOT_MARKER_MODES = List.of("multi", "single", "component");
    /**
     * When true, every action that requires an origin also has originX/Y/Z validated before its
     * own fields.
     */
    private boolean exactOrigin;
    private String convertId = "";
    private String originX = "0";
    private String originY = "64";
    private String originZ = "0";
    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";
    private String saplingWeight = "1";
    private String decorationWeight = "1";
    private String ruinsStrength = "medium";
    private String transformClearTarget = "all_supported";
    private String transformEditType = "";
    private String transformEditField = "";
    private String transformEditValue = "";
    private String shiftX = "0";
    private String shiftY = "0";
    private String shiftZ = "0";
    private String villageBiome = "any";
    private String villageFront = "north";
    private String villageWeight = "1";
    private String villageCap = "1";
    private String villageShiftX = "0";
    private String villageShiftY = "0";
    private String villageShiftZ = "0";
    private String naturalBiomeExpression = "$FOREST";
    private String naturalBiomeWeight = "1";
    private String naturalDimensionExpression = "$EARTH";
    private String naturalDimensionWeight = "1";
    private String decorationBiomeExpression = "$FOREST";
    private String decorationBiomeWeight = "1";
    private String decorationDimensionExpression = "$EARTH";
    private String decorationDimensionWeight = "1";
    /**
     * This is free text checked only for being non-blank. It is separate from villageBiome, which
     * must be in VILLAGE_BIOMES.
     */
    private String villageBiomeExpression = "any";
    private String missingBlockKey = "";
    private String missingReplacement = "minecraft:calcite";
    private String authorEditX = "1";
    private String authorEditY = "1";
    private String authorEditZ = "1";
    private String selectionPos1X = "0";
    private String selectionPos1Y = "64";
    private String selectionPos1Z = "0";
    private String selectionPos2X = "0";
    private String selectionPos2Y = "64";
    private String selectionPos2Z = "0";
    private String selectionLookRange = "2";
    private String selectionResizeAmount = "1";
    private String selectionResizeFace = "east";
    private String exportStructureId = "TestExport";
    private String exportSchematicName = "TestSchematic";
    private String copyStructureId = "";
    private String scriptTargetX = "0";
    private String scriptTargetY = "64";
    private String scriptTargetZ = "0";
    private String scriptLookRange = "128";
    /**
     * Kept as an int, unlike the other inputs, and turned into text when its box is null.
     */
    private int scriptCommandIndex = 1;
    private String scriptCommand = "say hello";
    private String scriptCommandWeight = "1";
    private String scriptChildId = "SmallFortRuins";
    private String scriptListId = "stone_maze";
    private String scriptShiftX = "0";
    private String scriptShiftY = "0";
    private String scriptShiftZ = "0";
    private String scriptFront = "north";
    private String scriptRotate = "0";
    private String scriptMirror = "false";
    private String lootTargetX = "0";
    private String lootTargetY = "64";
    private String lootTargetZ = "0";
    private String lootLookRange = "128";
    private String lootRcigId = "AbandonedChest";
    private String lootRcigMode = "multi";
    private String lootVanillaTable = "minecraft:chests/simple_dungeon";
    private String lootVanillaSeed = "";
    private String lootGeneratorId = "TestLoot";
    private String lootRangeMin = "1";
    private String lootRangeMax = "3";
    /**
     * Kept as an int like scriptCommandIndex. It is validated as text through Integer.toString.
     */
    private int lootEntryIndex = 1;
    /**
     * The EditBox fields mirror the string fields above. Validation prefers a box's text whenever
     * the box is non-null.
     */
    private EditBox convertBox;
    private EditBox naturalWeightBox;
    private EditBox naturalBaselineBox;
    private EditBox saplingWeightBox;
    private EditBox decorationWeightBox;
    private EditBox villageWeightBox;
    private EditBox villageCapBox;
    private EditBox naturalBiomeExpressionBox;
    private EditBox naturalBiomeWeightBox;
    private EditBox naturalDimensionExpressionBox;
    private EditBox naturalDimensionWeightBox;
    private EditBox decorationBiomeExpressionBox;
    private EditBox decorationBiomeWeightBox;
    private EditBox decorationDimensionExpressionBox;
    private EditBox decorationDimensionWeightBox;
    private EditBox villageBiomeExpressionBox;
    private EditBox missingReplacementBox;
    private EditBox selectionLookRangeBox;
    private EditBox selectionResizeAmountBox;
    private EditBox exportStructureBox;
    private EditBox exportSchematicBox;
    private EditBox copyStructureBox;
    private EditBox scriptLookRangeBox;
    private EditBox scriptCommandIndexBox;
    private EditBox scriptCommandBox;
    private EditBox scriptCommandWeightBox;

    /**
     * Returns the first problem found as a message ready to show, or empty when nothing blocks the
     * action. Each chain of .or() stops at the first failing field, so fields are reported in the
     * order listed. Only one message is ever returned.
     */
    private Optional<String> validationForAction(BrowserActionMessage.Action action)
    {
        // The exact origin is checked before the action's own fields; the first failing field wins.
        if (requiresOrigin(action) && exactOrigin)
        {
            Optional<String> originError = validateTriplet(originX, originY, originZ, "Exact origin", true, false);
            if (originError.isPresent())
                return originError;
        }

        switch (action)
        {
            case SCHEMATIC_CONVERT:
                // Every "box == null ? field : box.getValue()" reads the live EditBox text when
                // the box exists. Otherwise it reads the stored string, so validation still runs
                // when that box is null.
                return validateExportId(convertBox == null ? convertId : convertBox.getValue(), "Converted id");
            case STRUCTURE_GEN_PRESET_SURFACE:
            case STRUCTURE_GEN_PRESET_UNDERGROUND:
            case STRUCTURE_GEN_PRESET_NETHER_SURFACE:
            case STRUCTURE_NATURAL_CATEGORY:
                return validateOption(generationCategory, GENERATION_CATEGORIES, "Category");
            case STRUCTURE_GEN_SHIFT:
                return validateTriplet(shiftX, shiftY, shiftZ, "Trigger shift", true, false);
            case STRUCTURE_NATURAL_WEIGHT:
                return validateNonNegativeDouble(naturalWeightBox == null ? naturalWeight : naturalWeightBox.getValue(), "Natural weight");
            case STRUCTURE_NATURAL_BASELINE:
                // The baseline goes through the plain int check, so negative values pass.
                return validateInt(naturalBaselineBox == null ? naturalBaseline : naturalBaselineBox.getValue(), "Natural baseline");
            case STRUCTURE_NATURAL_DIMENSION:
                return validateOption(naturalDimension, DIMENSION_PRESETS, "Dimension");
            case STRUCTURE_SAPLING_WEIGHT:
                return validateNonNegativeDouble(saplingWeightBox == null ? saplingWeight : saplingWeightBox.getValue(), "Sapling weight");
            case STRUCTURE_DECORATION_WEIGHT:
                return validateNonNegativeDouble(decorationWeightBox == null ? decorationWeight : decorationWeightBox.getValue(), "Decoration weight");
            case STRUCTURE_NATURAL_BIOME_ALLOW:
            case STRUCTURE_NATURAL_BIOME_DENY:
                return validateNonBlank(naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.getValue(), "Natural biome rule");
            case STRUCTURE_NATURAL_BIOME_WEIGHT:
                return validateWeightedExpression(naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.getValue(),
                        naturalBiomeWeightBox == null ? naturalBiomeWeight : naturalBiomeWeightBox.getValue(), "Natural biome");
            case STRUCTURE_NATURAL_DIMENSION_ALLOW:
            case STRUCTURE_NATURAL_DIMENSION_BLOCK:
                return validateNonBlank(naturalDimensionExpressionBox == null ? naturalDimensionExpression : naturalDimensionExpressionBox.getValue(), "Natural dimension rule");
            case STRUCTURE_NATURAL_DIMENSION_ADD:
                return validateWeightedExpression(naturalDimensionExpressionBox == null ? naturalDimensionExpression : naturalDimensionExpressionBox.getValue(),
                        naturalDimensionWeightBox == null ? naturalDimensionWeight : naturalDimensionWeightBox.getValue(), "Natural dimension");
            case STRUCTURE_DECORATION_BIOME_ALLOW:
            case STRUCTURE_DECORATION_BIOME_DENY:
                return validateNonBlank(decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.getValue(), "Decoration biome rule");
            case STRUCTURE_DECORATION_BIOME_WEIGHT:
                return validateWeightedExpression(decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.getValue(),
                        decorationBiomeWeightBox == null ? decorationBiomeWeight : decorationBiomeWeightBox.getValue(), "Decoration biome");
            case STRUCTURE_DECORATION_DIMENSION:
                return validateOption(naturalDimension, DIMENSION_PRESETS, "Dimension");
            case STRUCTURE_DECORATION_DIMENSION_ALLOW:
            case STRUCTURE_DECORATION_DIMENSION_BLOCK:
                return validateNonBlank(decorationDimensionExpressionBox == null ? decorationDimensionExpression : decorationDimensionExpressionBox.getValue(), "Decoration dimension rule");
            case STRUCTURE_DECORATION_DIMENSION_ADD:
                return validateWeightedExpression(decorationDimensionExpressionBox == null ? decorationDimensionExpression : decorationDimensionExpressionBox.getValue(),
                        decorationDimensionWeightBox == null ? decorationDimensionWeight : decorationDimensionWeightBox.getValue(), "Decoration dimension");
            case STRUCTURE_VILLAGE_BIOME_RULE:
                return validateNonBlank(villageBiomeExpressionBox == null ? villageBiomeExpression : villageBiomeExpressionBox.getValue(), "Village biome rule");
            case STRUCTURE_GEN_PRESET_VILLAGE:
            case STRUCTURE_VILLAGE_BIOME:
                return validateOption(villageBiome, VILLAGE_BIOMES, "Village biome");
            case STRUCTURE_VILLAGE_FRONT:
                return validateOption(villageFront, VILLAGE_FRONTS, "Village front");
            case STRUCTURE_VILLAGE_SHIFT:
                return validateTriplet(villageShiftX, villageShiftY, villageShiftZ, "Village shift", true, false);
            case STRUCTURE_VILLAGE_WEIGHT:
                return validateNonNegativeDouble(villageWeightBox == null ? villageWeight : villageWeightBox.getValue(), "Village weight");
            case STRUCTURE_VILLAGE_CAP:
                // The cap is a non-negative int, so 0 passes.
                return validateNonNegativeInt(villageCapBox == null ? villageCap : villageCapBox.getValue(), "Village cap");
            case STRUCTURE_TRANSFORM_PRESET_RUINS:
                return validateOption(ruinsStrength, RUINS_STRENGTHS, "Ruins strength");
            case STRUCTURE_TRANSFORM_CLEAR:
                // This option list is built inline instead of kept as a constant. The default
                // transformClearTarget, "all_supported", is one of its entries.
                return validateOption(transformClearTarget, List.of("blend", "natural_air", "preserve_air", "ruins", "all_supported"), "Transformer clear target");
            case STRUCTURE_TRANSFORM_EDIT:
                return validateTransformEdit(transformEditType, transformEditField, transformEditValue);
            case STRUCTURE_COPY_TO_CONFIG:
                return validateExportId(copyStructureBox == null ? copyStructureId : copyStructureBox.getValue(), "Editable copy id");
            case MISSING_REPLACEMENT_SET:
                // Set and apply check the same two fields, key first. The replacement is only
                // looked at once the key is non-blank.
                return validateNonBlank(missingBlockKey, "Missing block key")
                        .or(() -> validateNonBlank(missingReplacementBox == null ? missingReplacement : missingReplacementBox.getValue(), "Replacement blockstate"));
            case MISSING_REPLACEMENT_APPLY:
                return validateNonBlank(missingBlockKey, "Missing block key")
                        .or(() -> validateNonBlank(missingReplacementBox == null ? missingReplacement : missingReplacementBox.getValue(), "Replacement blockstate"));
            case MISSING_REPLACEMENT_CLEAR:
                // Clearing needs only the block key. The replacement text is ignored.
                return validateNonBlank(missingBlockKey, "Missing block key");
            case AUTHOR_EXPORT_RCST:
                return validateExportId(exportStructureBox == null ? exportStructureId : exportStructureBox.getValue(), "Export id");
            case AUTHOR_EXPORT_SCHEM:
                return validateSchematicName(exportSchematicBox == null ? exportSchematicName : exportSchematicBox.getValue(), "Schematic name");
            case AUTHOR_SELECTION_EXPAND:
            case AUTHOR_SELECTION_SHRINK:
                // Expand and shrink differ from move only in the first flag passed to
                // validateTriplet.
                return validateTriplet(authorEditX, authorEditY, authorEditZ, "Selection amount", false, false);
            case AUTHOR_SELECTION_MOVE:
                return validateTriplet(authorEditX, authorEditY, authorEditZ, "Move amount", true, false);
            case AUTHOR_SELECTION_SET_POS1:
                return validateTriplet(selectionPos1X, selectionPos1Y, selectionPos1Z, "Pos1", true, false);
            case AUTHOR_SELECTION_SET_POS2:
                return validateTriplet(selectionPos2X, selectionPos2Y, selectionPos2Z, "Pos2", true, false);
            case AUTHOR_SELECTION_LOOK_POS1:
            case AUTHOR_SELECTION_LOOK_POS2:
                return validateNonNegativeDouble(selectionLookRangeBox == null ? selectionLookRange : selectionLookRangeBox.getValue(), "Look range");
            case AUTHOR_SELECTION_RESIZE:
                return validateOption(selectionResizeFace, SELECTION_RESIZE_FACES, "Resize face")
                        .or(() -> validatePositiveInt(selectionResizeAmountBox == null ? selectionResizeAmount : selectionResizeAmountBox.getValue(), "Resize amount"));
            case AUTHOR_SCRIPT_TARGET_SET:
                return validateTriplet(scriptTargetX, scriptTargetY, scriptTargetZ, "Script target", true, false);
            case AUTHOR_SCRIPT_TARGET_LOOK:
                return validateNonNegativeDouble(scriptLookRangeBox == null ? scriptLookRange : scriptLookRangeBox.getValue(), "Script look range");
            case AUTHOR_SCRIPT_COMMAND_SET:
                return validateNonBlank(scriptCommandBox == null ? scriptCommand : scriptCommandBox.getValue(), "Script command");
            case AUTHOR_SCRIPT_COMMAND_ADD:
                // Command weights must be strictly positive, so 0 is rejected here. Other weights
                // on this screen only need to be non-negative. The weight is checked before the
                // command text.
                return validatePositiveDouble(scriptCommandWeightBox == null ? scriptCommandWeight : scriptCommandWeightBox.getValue(), "Command weight")
                        .or(() -> validateNonBlank(scriptCommandBox == null ? scriptCommand : scriptCommandBox.getValue(), "Script command"));
            case AUTHOR_SCRIPT_COMMAND_UPDATE:
                // The index must be at least 1. Without a box, the int field is turned into text
                // so it goes through the same parser as typed input. The order is index, then
                // weight, then command.
                return validatePositiveInt(scriptCommandIndexBox == null ? Integer.toString(scriptCommandIndex) : scriptCommandIndexBox.getValue(), "Command index")
                        .or(() -> validatePositiveDouble(scriptCommandWeightBox == null ? scriptCommandWeight : scriptCommandWeightBox.getValue(), "Command weight"))
                        .or(() -> validateNonBlank(scriptCommandBox == null ? scriptCommand : scriptCommandBox.getValue(), "Script command"));
            case AUTHOR_SCRIPT_COMMAND_REMOVE:
                return validatePositiveInt(scriptCommandIndexBox == null ? Integer.toString(scriptCommandIndex) : scriptCommandIndexBox.getValue(), "Command index");
            case AUTHOR_SCRIPT_STRUCTURE_SET:
                return validateNonBlank(scriptChildIdBox == null ? scriptChildId : scriptChildIdBox.getValue(), "Child structure id");
            case AUTHOR_SCRIPT_STRUCTURE_LIST_SET:
                return validateNonBlank(scriptListIdBox == null ? scriptListId : scriptListIdBox.getValue(), "Structure list id");
            case AUTHOR_SCRIPT_STRUCTURE_SHIFT:
                return validateTriplet(scriptShiftX, scriptShiftY, scriptShiftZ, "Script structure shift", true, false);
            case AUTHOR_SCRIPT_STRUCTURE_FRONT:
                // Script fronts reuse the village front list, so changing VILLAGE_FRONTS changes
                // both.
                return validateOption(scriptFront, VILLAGE_FRONTS, "Script front");
            case AUTHOR_SCRIPT_STRUCTURE_TRANSFORM:
                // Rotation is checked before mirror. Mirror must be one of the two literal strings
                // "true" or "false".
                return validateRotation(scriptRotateBox == null ? scriptRotate : scriptRotateBox.getValue(), "Script rotation")
                        .or(() -> validateOption(scriptMirror, List.of("true", "false"), "Script mirror"));
            case AUTHOR_STRUCTURE_LIST_ENTRY_ADD:
                return validatePoolMembership(true);
            case AUTHOR_STRUCTURE_LIST_ENTRY_UPDATE:
                // Update needs both of these to pass: the pool membership check with false, then a
                // selected member marked editable. With no selection, or a read-only one, it fails
                // with the message below.
                return validatePoolMembership(false)
                        .or(() -> selectedPoolMember().filter(BrowserResponseMessage.StructureListMemberSummary::editable).isPresent()
                                ? Optional.empty() : Optional.of("Select an editable pool member to update."));
            case AUTHOR_STRUCTURE_LIST_ENTRY_REMOVE:
                // Remove only needs an editable selection. Unlike add and update, it skips
                // validatePoolMembership entirely.
                return selectedPoolMember().filter(BrowserResponseMessage.StructureListMemberSummary::editable).isPresent()
                        ? Optional.empty() : Optional.of("Select an editable pool member to remove.");
            case AUTHOR_LOOT_TARGET_SET:
                return validateTriplet(lootTargetX, lootTargetY, lootTargetZ, "Loot target", true, false);
            case AUTHOR_LOOT_TARGET_LOOK:
                return validateNonNegativeDouble(lootLookRangeBox == null ? lootLookRange : lootLookRangeBox.getValue(), "Loot look range");
            case AUTHOR_LOOT_CONTAINER_RCIG:
                // The id is checked before the marker mode. The mode must be in LOOT_MARKER_MODES.
                return validateNonBlank(lootRcigIdBox == null ? lootRcigId : lootRcigIdBox.getValue(), "Inventory generator id")
                        .or(() -> validateOption(lootRcigMode, LOOT_MARKER_MODES, "Loot marker mode"));
            case AUTHOR_LOOT_CONTAINER_VANILLA:
                return validateNonBlank(lootVanillaTableBox == null ? lootVanillaTable : lootVanillaTableBox.getValue(), "Vanilla loot table")
                        .or(() -> validateOptionalLong(lootVanillaSeedBox == null ? lootVanillaSeed : lootVanillaSeedBox.getValue(), "Loot seed"));
            case AUTHOR_LOOT_GENERATOR_CREATE:
            case AUTHOR_LOOT_GENERATOR_DELETE:
                return validateNonBlank(lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue(), "Inventory generator id");
            case AUTHOR_LOOT_GENERATOR_RANGE:
                // The generator id comes first, then min, then max. Each count is checked
                // separately as a non-negative int.
                return validateNonBlank(lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue(), "Inventory generator id")
                        .or(() -> validateNonNegativeInt(lootRangeMinBox == null ? lootRangeMin : lootRangeMinBox.getValue(), "Loot min items"))
                        .or(() -> validateNonNegativeInt(lootRangeMaxBox == null ? lootRangeMax : lootRangeMaxBox.getValue(), "Loot max items"));
            case AUTHOR_LOOT_ENTRY_ADD:
                // Add and update share validateLootEntry, which differs only in the flag.
                return validateLootEntry(false);
            case AUTHOR_LOOT_ENTRY_UPDATE:
                return validateLootEntry(true);
            case AUTHOR_LOOT_ENTRY_REMOVE:
                return validateNonBlank(lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue(), "Inventory generator id")
                        .or(() -> validatePositiveInt(lootEntryIndexBox == null ? Integer.toString(lootEntryIndex) : lootEntryIndexBox.getValue(), "Loot entry index"));
            // Actions without a case here, and actions with no editable inputs, are never rejected
            // by this check.
            default:
                return Optional.empty();
        }
    }
}
