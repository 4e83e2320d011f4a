package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class RCStructureBrowserScreen extends Screen {
    /**
     * Starts as an empty structures-tab response, so selectedId() and the toggle actions have
     * something to read before any reply has arrived.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    /**
     * Form values sent with browser actions. Numbers are kept as text and concatenated into
     * payloads unparsed, so whatever is stored here is sent as-is. A field with a matching edit
     * box below is read only while that box is null; the others are the only source for their
     * action.
     */
    private String convertId = "";
    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";
    private String saplingType = "oak";
    private String saplingPattern = "single";
    private String saplingWeight = "1";
    private String decorationType = "tree";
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
    private String dependencyExpression = "";
    private String naturalBiomeExpression = "$FOREST";
    private String naturalBiomeWeight = "1";
    private String naturalDimensionExpression = "$EARTH";
    private String naturalDimensionWeight = "1";
    private String decorationBiomeExpression = "$FOREST";
    private String decorationBiomeWeight = "1";
    private String decorationDimensionExpression = "$EARTH";
    private String decorationDimensionWeight = "1";
    private String villageBiomeExpression = "any";
    private String missingBlockKey = "";
    private String missingReplacement = "minecraft:calcite";
    private String authorEditX = "1";
    private String authorEditY = "1";
    private String authorEditZ = "1";
    private String selectionPos1X = "0";
    /**
     * Both selection corners default to Y 64, giving "0|64|0" for either set-position action until
     * edited.
     */
    private String selectionPos1Y = "64";
    private String selectionPos1Z = "0";
    private String selectionPos2X = "0";
    private String selectionPos2Y = "64";
    private String selectionPos2Z = "0";
    private String selectionLookRange = "2";
    private String exportStructureId = "TestExport";
    private String exportSchematicName = "TestSchematic";
    private String copyStructureId = "";
    private String metadataAuthors = "";
    private String metadataComment = "";
    private String metadataWeblink = "";
    private String scriptLookRange = "128";
    /**
     * Indices are ints but go out as text: with no index box, 1 is sent as "1".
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
    private String poolFront = "north";
    private String lootLookRange = "128";
    private String lootRcigId = "AbandonedChest";
    private String lootRcigMode = "multi";
    private String lootVanillaTable = "minecraft:chests/simple_dungeon";
    private String lootVanillaSeed = "";
    private String lootGeneratorId = "TestLoot";
    private String lootRangeMin = "1";
    private String lootRangeMax = "3";
    private int lootEntryIndex = 1;
    private String lootEntryItem = "minecraft:apple";
    private String lootEntryMin = "1";
    private String lootEntryMax = "1";
    private String lootEntryWeight = "1";
    /**
     * These boxes stay null until created. extraForAction checks each one for null and falls back
     * to the matching string field, so it works before the boxes exist.
     */
    private EditBox convertBox;
    private EditBox naturalWeightBox;
    private EditBox naturalBaselineBox;
    private EditBox saplingWeightBox;
    private EditBox decorationWeightBox;
    private EditBox villageWeightBox;
    private EditBox villageCapBox;
    private EditBox dependencyExpressionBox;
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
    private EditBox exportStructureBox;
    private EditBox exportSchematicBox;
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;
    private EditBox scriptLookRangeBox;
    private EditBox scriptCommandIndexBox;
    private EditBox scriptCommandBox;
    private EditBox scriptCommandWeightBox;
    private EditBox scriptChildIdBox;
    private EditBox scriptListIdBox;
    private EditBox scriptRotateBox;
    private EditBox lootLookRangeBox;
    private EditBox lootRcigIdBox;
    private EditBox lootVanillaTableBox;
    private EditBox lootVanillaSeedBox;
    private EditBox lootGeneratorIdBox;
    private EditBox lootRangeMinBox;
    private EditBox lootRangeMaxBox;
    private EditBox lootEntryIndexBox;

    /**
     * Picks the id actions apply to: an explicit non-blank selection first, then the open detail's
     * id, then the first row's id. Returns "" when nothing is selected, there is no detail and the
     * row list is empty.
     */
    private String selectedId()
    {
        if (!selectedId.isBlank())
            return selectedId;
        return response.detail().map(BrowserResponseMessage.Detail::id)
                .orElseGet(() -> response.rows().isEmpty() ? "" : response.rows().get(0).id());
    }

    // Builds the extra payload sent along with the given browser action; edit boxes win over stored values.
    private String extraForAction(BrowserActionMessage.Action action) {
        return switch (action) {
            case SCHEMATIC_CONVERT -> convertBox == null ? convertId : convertBox.getValue();
            case STRUCTURE_GEN_PRESET_SURFACE, STRUCTURE_GEN_PRESET_UNDERGROUND, STRUCTURE_GEN_PRESET_NETHER_SURFACE -> generationCategory;
            case STRUCTURE_GEN_PRESET_SAPLING -> saplingType + "|" + saplingPattern;
            case STRUCTURE_GEN_PRESET_DECORATION -> decorationType;
            case STRUCTURE_GEN_PRESET_VILLAGE, STRUCTURE_VILLAGE_BIOME -> villageBiome;
            case STRUCTURE_TRANSFORM_PRESET_RUINS -> ruinsStrength;
            case STRUCTURE_TRANSFORM_CLEAR -> transformClearTarget;
            // Type and field are joined by "|" and the value follows after a newline. Defaults
            // give "|\n" (two empty parts, then an empty value).
            case STRUCTURE_TRANSFORM_EDIT -> transformEditType + "|" + transformEditField + "\n" + transformEditValue;
            // The three flag actions send the opposite of the current setting, so each press
            // toggles it. With no generation data the current value counts as false, so "true" is
            // sent.
            case STRUCTURE_FLAG_ROTATABLE ->
                    Boolean.toString(!currentGeneration().map(BrowserResponseMessage.Generation::rotatable).orElse(false));
            case STRUCTURE_FLAG_MIRRORABLE ->
                    Boolean.toString(!currentGeneration().map(BrowserResponseMessage.Generation::mirrorable).orElse(false));
            case STRUCTURE_FLAG_BLOCKING ->
                    Boolean.toString(!currentGeneration().map(BrowserResponseMessage.Generation::blocking).orElse(false));
            // All three shift parts come only from the stored strings, with no edit box. Defaults
            // give "0|0|0".
            case STRUCTURE_GEN_SHIFT -> shiftX + "|" + shiftY + "|" + shiftZ;
            case STRUCTURE_COPY_TO_CONFIG -> copyStructureBox == null ? copyStructureId : copyStructureBox.getValue();
            case STRUCTURE_METADATA_AUTHORS -> metadataAuthorsBox == null ? metadataAuthors : metadataAuthorsBox.getValue();
            case STRUCTURE_METADATA_COMMENT -> metadataCommentBox == null ? metadataComment : metadataCommentBox.getValue();
            case STRUCTURE_METADATA_WEBLINK -> metadataWeblinkBox == null ? metadataWeblink : metadataWeblinkBox.getValue();
            case STRUCTURE_NATURAL_CATEGORY -> generationCategory;
            case STRUCTURE_NATURAL_WEIGHT -> naturalWeightBox == null ? naturalWeight : naturalWeightBox.getValue();
            case STRUCTURE_NATURAL_BASELINE -> naturalBaselineBox == null ? naturalBaseline : naturalBaselineBox.getValue();
            case STRUCTURE_NATURAL_DIMENSION -> naturalDimension;
            case STRUCTURE_SAPLING_WEIGHT -> saplingWeightBox == null ? saplingWeight : saplingWeightBox.getValue();
            case STRUCTURE_DECORATION_WEIGHT -> decorationWeightBox == null ? decorationWeight : decorationWeightBox.getValue();
            case STRUCTURE_DEPENDENCY_EXPRESSION -> dependencyExpressionBox == null ? dependencyExpression : dependencyExpressionBox.getValue();
            case STRUCTURE_NATURAL_BIOME_ALLOW, STRUCTURE_NATURAL_BIOME_DENY -> naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.getValue();
            case STRUCTURE_NATURAL_BIOME_WEIGHT ->
                    weightedExtra(naturalBiomeWeightBox == null ? naturalBiomeWeight : naturalBiomeWeightBox.getValue(),
                            naturalBiomeExpressionBox == null ? naturalBiomeExpression : naturalBiomeExpressionBox.getValue());
            case STRUCTURE_NATURAL_DIMENSION_ALLOW, STRUCTURE_NATURAL_DIMENSION_BLOCK ->
                    naturalDimensionExpressionBox == null ? naturalDimensionExpression : naturalDimensionExpressionBox.getValue();
            case STRUCTURE_NATURAL_DIMENSION_ADD ->
                    weightedExtra(naturalDimensionWeightBox == null ? naturalDimensionWeight : naturalDimensionWeightBox.getValue(),
                            naturalDimensionExpressionBox == null ? naturalDimensionExpression : naturalDimensionExpressionBox.getValue());
            case STRUCTURE_DECORATION_BIOME_ALLOW, STRUCTURE_DECORATION_BIOME_DENY ->
                    decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.getValue();
            case STRUCTURE_DECORATION_BIOME_WEIGHT ->
                    weightedExtra(decorationBiomeWeightBox == null ? decorationBiomeWeight : decorationBiomeWeightBox.getValue(),
                            decorationBiomeExpressionBox == null ? decorationBiomeExpression : decorationBiomeExpressionBox.getValue());
            case STRUCTURE_DECORATION_DIMENSION -> naturalDimension;
            case STRUCTURE_DECORATION_DIMENSION_ALLOW, STRUCTURE_DECORATION_DIMENSION_BLOCK ->
                    decorationDimensionExpressionBox == null ? decorationDimensionExpression : decorationDimensionExpressionBox.getValue();
            case STRUCTURE_DECORATION_DIMENSION_ADD ->
                    weightedExtra(decorationDimensionWeightBox == null ? decorationDimensionWeight : decorationDimensionWeightBox.getValue(),
                            decorationDimensionExpressionBox == null ? decorationDimensionExpression : decorationDimensionExpressionBox.getValue());
            case STRUCTURE_VILLAGE_BIOME_EXPRESSION, STRUCTURE_VILLAGE_BIOME_RULE ->
                    villageBiomeExpressionBox == null ? villageBiomeExpression : villageBiomeExpressionBox.getValue();
            case STRUCTURE_VILLAGE_FRONT -> villageFront;
            case STRUCTURE_VILLAGE_SHIFT -> villageShiftX + "|" + villageShiftY + "|" + villageShiftZ;
            case STRUCTURE_VILLAGE_WEIGHT -> villageWeightBox == null ? villageWeight : villageWeightBox.getValue();
            case STRUCTURE_VILLAGE_CAP -> villageCapBox == null ? villageCap : villageCapBox.getValue();
            // The key is always first, even when empty. With no key and the default replacement
            // this sends "|minecraft:calcite".
            case MISSING_REPLACEMENT_SET, MISSING_REPLACEMENT_APPLY -> missingBlockKey + "|" + (missingReplacementBox == null ? missingReplacement : missingReplacementBox.getValue());
            // Clearing needs only the key, so the replacement is left out.
            case MISSING_REPLACEMENT_CLEAR -> missingBlockKey;
            case AUTHOR_EXPORT_RCST -> exportStructureBox == null ? exportStructureId : exportStructureBox.getValue();
            case AUTHOR_EXPORT_SCHEM -> exportSchematicBox == null ? exportSchematicName : exportSchematicBox.getValue();
            case AUTHOR_SELECTION_EXPAND, AUTHOR_SELECTION_SHRINK, AUTHOR_SELECTION_MOVE -> authorEditX + "|" + authorEditY + "|" + authorEditZ;
            case AUTHOR_SELECTION_SET_POS1 -> selectionPos1X + "|" + selectionPos1Y + "|" + selectionPos1Z;
            case AUTHOR_SELECTION_SET_POS2 -> selectionPos2X + "|" + selectionPos2Y + "|" + selectionPos2Z;
            case AUTHOR_SELECTION_LOOK_POS1, AUTHOR_SELECTION_LOOK_POS2 -> selectionLookRangeBox == null ? selectionLookRange : selectionLookRangeBox.getValue();
            case AUTHOR_SELECTION_RESIZE -> selectionResizeExtra();
            case AUTHOR_SCRIPT_TARGET_SET -> scriptTargetExtra();
            case AUTHOR_SCRIPT_TARGET_LOOK -> scriptLookRangeBox == null ? scriptLookRange : scriptLookRangeBox.getValue();
            case AUTHOR_SCRIPT_COMMAND_SET -> scriptPayload(scriptCommandBox == null ? scriptCommand : scriptCommandBox.getValue());
            // Weight comes before the command, separated by a newline. Defaults give "1\nsay
            // hello" before scriptPayload wraps it.
            case AUTHOR_SCRIPT_COMMAND_ADD -> scriptPayload((scriptCommandWeightBox == null ? scriptCommandWeight : scriptCommandWeightBox.getValue()) + "\n"
                    + (scriptCommandBox == null ? scriptCommand : scriptCommandBox.getValue()));
            // Index, weight and command, one per line. Defaults give "1\n1\nsay hello".
            case AUTHOR_SCRIPT_COMMAND_UPDATE -> scriptPayload((scriptCommandIndexBox == null ? Integer.toString(scriptCommandIndex) : scriptCommandIndexBox.getValue()) + "\n"
                    + (scriptCommandWeightBox == null ? scriptCommandWeight : scriptCommandWeightBox.getValue()) + "\n"
                    + (scriptCommandBox == null ? scriptCommand : scriptCommandBox.getValue()));
            case AUTHOR_SCRIPT_COMMAND_REMOVE -> scriptPayload(scriptCommandIndexBox == null ? Integer.toString(scriptCommandIndex) : scriptCommandIndexBox.getValue());
            // These actions carry no value of their own; only what scriptPayload adds is sent.
            case AUTHOR_SCRIPT_COMMAND_CLEAR, AUTHOR_SCRIPT_CLEAR_MARKER -> scriptPayload("");
            case AUTHOR_SCRIPT_STRUCTURE_SET -> scriptPayload(scriptChildIdBox == null ? scriptChildId : scriptChildIdBox.getValue());
            case AUTHOR_SCRIPT_STRUCTURE_LIST_SET -> scriptPayload(scriptListIdBox == null ? scriptListId : scriptListIdBox.getValue());
            case AUTHOR_SCRIPT_STRUCTURE_LIST_CLEAR -> scriptPayload("");
            case AUTHOR_SCRIPT_STRUCTURE_SHIFT -> scriptPayload(scriptShiftX + "|" + scriptShiftY + "|" + scriptShiftZ);
            case AUTHOR_SCRIPT_STRUCTURE_FRONT -> scriptPayload(scriptFront);
            case AUTHOR_SCRIPT_STRUCTURE_TRANSFORM -> scriptPayload((scriptRotateBox == null ? scriptRotate : scriptRotateBox.getValue()) + "|" + scriptMirror);
            // Seven "|"-separated parts: list, child, weight, shift X, Y, Z, then front.
            case AUTHOR_STRUCTURE_LIST_ENTRY_ADD ->
                    poolListValue() + "|" + poolChildValue() + "|" + poolWeightValue() + "|"
                    + poolShiftXValue() + "|" + poolShiftYValue() + "|" + poolShiftZValue() + "|" + poolFront;
            // With no selected pool member this sends "" instead of a partial entry. The member's
            // own entry key replaces the list and child parts used when adding.
            case AUTHOR_STRUCTURE_LIST_ENTRY_UPDATE ->
                    selectedPoolMember().map(member -> member.entryKey() + "|" + poolWeightValue() + "|"
                            + poolShiftXValue() + "|" + poolShiftYValue() + "|" + poolShiftZValue() + "|"
                            + poolFront).orElse("");
            // Sends "" when no pool member is selected.
            case AUTHOR_STRUCTURE_LIST_ENTRY_REMOVE -> selectedPoolMember().map(BrowserResponseMessage.StructureListMemberSummary::entryKey).orElse("");
            // Toggle: sends the opposite of the current spawn-trigger setting. With no authoring
            // data the setting counts as true, so "false" is sent. The redstone toggle below
            // assumes false instead, so with no data it sends "true".
            case AUTHOR_SCRIPT_TRIGGER_SPAWN -> scriptPayload(Boolean.toString(!response.authoring().map(BrowserResponseMessage.Authoring::scriptSpawnTriggerable).orElse(true)));
            case AUTHOR_SCRIPT_TRIGGER_REDSTONE -> scriptPayload(Boolean.toString(!response.authoring().map(BrowserResponseMessage.Authoring::scriptRedstoneTriggerable).orElse(false)));
            case AUTHOR_SCRIPT_SHOW -> scriptPayload("");
            case AUTHOR_LOOT_TARGET_SET -> lootTargetExtra();
            case AUTHOR_LOOT_TARGET_LOOK -> lootLookRangeBox == null ? lootLookRange : lootLookRangeBox.getValue();
            // Id and mode joined by "|". Defaults give "AbandonedChest|multi".
            case AUTHOR_LOOT_CONTAINER_RCIG -> lootPayload((lootRcigIdBox == null ? lootRcigId : lootRcigIdBox.getValue()) + "|" + lootRcigMode);
            // The seed part may be empty. Defaults give "minecraft:chests/simple_dungeon|", with
            // the separator kept.
            case AUTHOR_LOOT_CONTAINER_VANILLA -> lootPayload((lootVanillaTableBox == null ? lootVanillaTable : lootVanillaTableBox.getValue()) + "|"
                    + (lootVanillaSeedBox == null ? lootVanillaSeed : lootVanillaSeedBox.getValue()));
            case AUTHOR_LOOT_CONTAINER_CLEAR -> lootPayload("");
            case AUTHOR_LOOT_CONTAINER_SHOW -> lootPayload("");
            // Create and delete send only the generator id; the range and entry actions below
            // start with the same id.
            case AUTHOR_LOOT_GENERATOR_CREATE, AUTHOR_LOOT_GENERATOR_DELETE -> lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue();
            // Defaults give "TestLoot|1|3".
            case AUTHOR_LOOT_GENERATOR_RANGE -> (lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue()) + "|"
                    + (lootRangeMinBox == null ? lootRangeMin : lootRangeMinBox.getValue()) + "|"
                    + (lootRangeMaxBox == null ? lootRangeMax : lootRangeMaxBox.getValue());
            // Defaults give "TestLoot|minecraft:apple|1|1|1": generator, item, min, max, weight.
            case AUTHOR_LOOT_ENTRY_ADD -> (lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue()) + "|"
                    + (lootEntryItemBox == null ? lootEntryItem : lootEntryItemBox.getValue()) + "|"
                    + (lootEntryMinBox == null ? lootEntryMin : lootEntryMinBox.getValue()) + "|"
                    + (lootEntryMaxBox == null ? lootEntryMax : lootEntryMaxBox.getValue()) + "|"
                    + (lootEntryWeightBox == null ? lootEntryWeight : lootEntryWeightBox.getValue());
            // Same as add, with the entry index inserted after the generator id. Defaults give
            // "TestLoot|1|minecraft:apple|1|1|1".
            case AUTHOR_LOOT_ENTRY_UPDATE -> (lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue()) + "|"
                    + (lootEntryIndexBox == null ? Integer.toString(lootEntryIndex) : lootEntryIndexBox.getValue()) + "|"
                    + (lootEntryItemBox == null ? lootEntryItem : lootEntryItemBox.getValue()) + "|"
                    + (lootEntryMinBox == null ? lootEntryMin : lootEntryMinBox.getValue()) + "|"
                    + (lootEntryMaxBox == null ? lootEntryMax : lootEntryMaxBox.getValue()) + "|"
                    + (lootEntryWeightBox == null ? lootEntryWeight : lootEntryWeightBox.getValue());
            // Only generator id and index, for example "TestLoot|1".
            case AUTHOR_LOOT_ENTRY_REMOVE -> (lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue()) + "|"
                    + (lootEntryIndexBox == null ? Integer.toString(lootEntryIndex) : lootEntryIndexBox.getValue());
            // Any action not listed here is sent with an empty payload.
            default -> "";
        };
    }
}
