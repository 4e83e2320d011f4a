package elvinor.reccomplex.client;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Each input is kept as a string field apart from its edit box, so the typed text stays available
 * while a box is still null and can be loaded into a new box.
 */
public final class RCStructureBrowserScreen extends Screen
{
    private String filter = "";
    private String selectedId = "";
    private boolean exactOrigin;
    private String convertId = "";
    private String originX = "0";
    private String originY = "64";
    private String originZ = "0";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String saplingWeight = "1";
    private String decorationWeight = "1";
    private String transformBlendDistance = "4";
    private String transformBlendRandomization = "6";
    private String transformBlendSource = "reccomplex:naturalFloor & #0";
    private String transformBlendDest = "is:replaceable | is:foliage";
    private String transformNaturalAirDistance = "4";
    private String transformNaturalAirRandomization = "10";
    private String transformNaturalAirSource = "reccomplex:negativeSpace & #1";
    private String transformNaturalAirDest = "";
    private String transformPreserveAirSource = "air";
    private String transformPreserveAirDest = "";
    private String transformRuinsValue = "0";
    private String shiftX = "0";
    private String shiftY = "0";
    private String shiftZ = "0";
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
    private String exportStructureId = "TestExport";
    private String exportSchematicName = "TestSchematic";
    private String copyStructureId = "";
    private String metadataAuthors = "";
    private String metadataComment = "";
    private String metadataWeblink = "";
    private String scriptTargetX = "0";
    private String scriptTargetY = "64";
    private String scriptTargetZ = "0";
    private String scriptLookRange = "128";
    /**
     * The index fields are ints, not text, and change only through parsePositiveOrCurrent, so
     * invalid text in their boxes never replaces a valid index.
     */
    private int scriptCommandIndex = 1;
    private String scriptCommand = "say hello";
    private String scriptCommandWeight = "1";
    private String scriptChildId = "SmallFortRuins";
    private String scriptListId = "stone_maze";
    private String scriptShiftX = "0";
    private String scriptShiftY = "0";
    private String scriptShiftZ = "0";
    private String scriptRotate = "0";
    private String poolListId = "custom_pool";
    private String poolChildId = "SmallFortRuins";
    private String poolWeight = "1";
    private String poolShiftX = "0";
    private String poolShiftY = "0";
    private String poolShiftZ = "0";
    private String lootTargetX = "0";
    private String lootTargetY = "64";
    private String lootTargetZ = "0";
    private String lootLookRange = "128";
    private String lootRcigId = "AbandonedChest";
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
    private String balanceNaturalRarity = "1";
    private String balanceNaturalMultiplier = "1";
    private String balanceNaturalCategoryMultiplier = "1";
    private String balanceSaplingTrigger = "1";
    private String balanceSaplingWeight = "0.2";
    private String balanceDecorationTreeChunkChance = "0.1";
    private String balanceDecorationWeight = "0.03";
    private String balanceVillageAttemptChance = "0.35";
    private String balanceVillageWeight = "10";
    private String balanceVillageBudget = "8";
    private String balanceSpacingDistance = "8";
    private String balanceSpacingCategoryDistance = "-1";
    private EditBox filterBox;
    private EditBox convertBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private EditBox shiftXBox;
    private EditBox shiftYBox;
    private EditBox shiftZBox;
    private EditBox naturalWeightBox;
    private EditBox naturalBaselineBox;
    private EditBox saplingWeightBox;
    private EditBox decorationWeightBox;
    private EditBox villageWeightBox;
    private EditBox villageCapBox;
    private EditBox villageShiftXBox;
    private EditBox villageShiftYBox;
    private EditBox villageShiftZBox;
    private EditBox dependencyExpressionBox;
    private EditBox naturalBiomeExpressionBox;

    /**
     * Returns BlockPos.ZERO when exact origin is off. An empty result means the text was invalid
     * and a status message has already been shown, so callers should stop rather than use a
     * position.
     */
    private Optional<BlockPos> parseOrigin()
    {
        if (!exactOrigin)
            return Optional.of(BlockPos.ZERO);

        try
        {
            // Integer.parseInt rejects blanks, decimals and values outside the int range. Those
            // failures land in the catch below, with leading and trailing spaces already trimmed.
            int x = Integer.parseInt(originX.trim());
            int y = Integer.parseInt(originY.trim());
            int z = Integer.parseInt(originZ.trim());
            return Optional.of(new BlockPos(x, y, z));
        }
        catch (RuntimeException ignored)
        {
            acceptStatus(new BrowserStatusMessage(false, "Exact origin must use integer x/y/z values."));
            return Optional.empty();
        }
    }

    private void readFilter()
    {
        // The box is null until the screen creates it. In that case the last stored filter is
        // kept.
        if (filterBox != null)
            filter = filterBox.getValue().trim();
    }

    /**
     * Axis 0 maps to X and 1 maps to Y. Any other value maps to Z, so an out-of-range axis edits
     * originZ instead of failing.
     */
    private EditBox coordinateBox(int x, int y, int axis)
    {
        EditBox box = new EditBox(font, x, y, 46, 18, Component.literal("coordinate"));
        String value = switch (axis)
        {
            case 0 -> originX;
            case 1 -> originY;
            default -> originZ;
        };
        box.setValue(value);
        // The responder writes every keystroke straight into the field, so origin values stay
        // current even without rememberOriginFields.
        box.setResponder(text ->
        {
            switch (axis)
            {
                case 0 -> originX = text;
                case 1 -> originY = text;
                default -> originZ = text;
            }
        });
        return box;
    }

    /**
     * No responder is set here, so the value typed in this box reaches its field only through
     * rememberOriginFields.
     */
    private EditBox smallTextBox(int x, int y, String value)
    {
        EditBox box = new EditBox(font, x, y, 30, 18, Component.literal("generation shift"));
        box.setValue(value);
        return box;
    }

    private EditBox balanceBox(int x, int y, String value, String tooltip)
    {
        EditBox box = new EditBox(font, x, y, 50, 18, Component.literal("balance value"));
        box.setValue(value);
        box.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return box;
    }

    private EditBox expressionBox(int x, int y, int width, String value, String tooltip)
    {
        EditBox box = new EditBox(font, x, y, width, 18, Component.literal("generation expression"));
        box.setValue(value);
        box.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return box;
    }

    /**
     * The width is clamped to 70..116. For example, a span of 300 gives 162, capped to 116. A span
     * of 240 gives 102. A span of 200 gives 62, raised to 70.
     */
    private static int ruleFieldWidth(int left, int right)
    {
        int available = Math.max(70, right - left);
        return Math.min(116, Math.max(70, available - 138));
    }

    private EditBox metadataBox(int x, int y, int width, String value, String field)
    {
        EditBox box = new EditBox(font, x, y, width, 18, Component.literal(field));
        box.setValue(value);
        box.setTooltip(Tooltip.create(Component.literal("Value for structure metadata field: " + field + ".")));
        return box;
    }

    private EditBox authorNumberBox(int x, int y, String value, String tooltip)
    {
        EditBox box = new EditBox(font, x, y, 32, 18, Component.literal("selection edit amount"));
        box.setValue(value);
        box.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return box;
    }

    private EditBox selectionCoordinateBox(int x, int y, int width, String value, String tooltip)
    {
        EditBox box = new EditBox(font, x, y, width, 18, Component.literal("selection coordinate"));
        box.setValue(value);
        box.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return box;
    }

    // Copies the text of every edit box that exists back into its stored value.
    private void rememberOriginFields()
    {
        // Most boxes have no responder, so this copy has to run before any stored value is read or
        // sent. Boxes that are still null leave the previous value untouched.
        if (xBox != null) originX = xBox.getValue();
        if (yBox != null) originY = yBox.getValue();
        if (zBox != null) originZ = zBox.getValue();
        if (convertBox != null) convertId = convertBox.getValue();
        if (shiftXBox != null) shiftX = shiftXBox.getValue();
        if (shiftYBox != null) shiftY = shiftYBox.getValue();
        if (shiftZBox != null) shiftZ = shiftZBox.getValue();
        if (naturalWeightBox != null) naturalWeight = naturalWeightBox.getValue();
        if (naturalBaselineBox != null) naturalBaseline = naturalBaselineBox.getValue();
        if (saplingWeightBox != null) saplingWeight = saplingWeightBox.getValue();
        if (decorationWeightBox != null) decorationWeight = decorationWeightBox.getValue();
        if (villageWeightBox != null) villageWeight = villageWeightBox.getValue();
        if (villageCapBox != null) villageCap = villageCapBox.getValue();
        if (villageShiftXBox != null) villageShiftX = villageShiftXBox.getValue();
        if (villageShiftYBox != null) villageShiftY = villageShiftYBox.getValue();
        if (villageShiftZBox != null) villageShiftZ = villageShiftZBox.getValue();
        if (dependencyExpressionBox != null) dependencyExpression = dependencyExpressionBox.getValue();
        if (naturalBiomeExpressionBox != null) naturalBiomeExpression = naturalBiomeExpressionBox.getValue();
        if (naturalBiomeWeightBox != null) naturalBiomeWeight = naturalBiomeWeightBox.getValue();
        if (naturalDimensionExpressionBox != null) naturalDimensionExpression = naturalDimensionExpressionBox.getValue();
        if (naturalDimensionWeightBox != null) naturalDimensionWeight = naturalDimensionWeightBox.getValue();
        if (decorationBiomeExpressionBox != null) decorationBiomeExpression = decorationBiomeExpressionBox.getValue();
        if (decorationBiomeWeightBox != null) decorationBiomeWeight = decorationBiomeWeightBox.getValue();
        if (decorationDimensionExpressionBox != null) decorationDimensionExpression = decorationDimensionExpressionBox.getValue();
        if (decorationDimensionWeightBox != null) decorationDimensionWeight = decorationDimensionWeightBox.getValue();
        if (villageBiomeExpressionBox != null) villageBiomeExpression = villageBiomeExpressionBox.getValue();
        if (transformBlendDistanceBox != null) transformBlendDistance = transformBlendDistanceBox.getValue();
        if (transformBlendRandomizationBox != null) transformBlendRandomization = transformBlendRandomizationBox.getValue();
        if (transformBlendSourceBox != null) transformBlendSource = transformBlendSourceBox.getValue();
        if (transformBlendDestBox != null) transformBlendDest = transformBlendDestBox.getValue();
        if (transformNaturalAirDistanceBox != null) transformNaturalAirDistance = transformNaturalAirDistanceBox.getValue();
        if (transformNaturalAirRandomizationBox != null) transformNaturalAirRandomization = transformNaturalAirRandomizationBox.getValue();
        if (transformNaturalAirSourceBox != null) transformNaturalAirSource = transformNaturalAirSourceBox.getValue();
        if (transformNaturalAirDestBox != null) transformNaturalAirDest = transformNaturalAirDestBox.getValue();
        if (transformPreserveAirSourceBox != null) transformPreserveAirSource = transformPreserveAirSourceBox.getValue();
        if (transformPreserveAirDestBox != null) transformPreserveAirDest = transformPreserveAirDestBox.getValue();
        if (transformRuinsValueBox != null) transformRuinsValue = transformRuinsValueBox.getValue();
        if (authorXBox != null) authorEditX = authorXBox.getValue();
        if (authorYBox != null) authorEditY = authorYBox.getValue();
        if (authorZBox != null) authorEditZ = authorZBox.getValue();
        if (selectionPos1XBox != null) selectionPos1X = selectionPos1XBox.getValue();
        if (selectionPos1YBox != null) selectionPos1Y = selectionPos1YBox.getValue();
        if (selectionPos1ZBox != null) selectionPos1Z = selectionPos1ZBox.getValue();
        if (selectionPos2XBox != null) selectionPos2X = selectionPos2XBox.getValue();
        if (selectionPos2YBox != null) selectionPos2Y = selectionPos2YBox.getValue();
        if (selectionPos2ZBox != null) selectionPos2Z = selectionPos2ZBox.getValue();
        if (selectionLookRangeBox != null) selectionLookRange = selectionLookRangeBox.getValue();
        if (selectionResizeAmountBox != null) selectionResizeAmount = selectionResizeAmountBox.getValue();
        if (exportStructureBox != null) exportStructureId = exportStructureBox.getValue();
        if (exportSchematicBox != null) exportSchematicName = exportSchematicBox.getValue();
        if (copyStructureBox != null) copyStructureId = copyStructureBox.getValue();
        if (metadataAuthorsBox != null) metadataAuthors = metadataAuthorsBox.getValue();
        if (metadataCommentBox != null) metadataComment = metadataCommentBox.getValue();
        if (metadataWeblinkBox != null) metadataWeblink = metadataWeblinkBox.getValue();
        if (scriptTargetXBox != null) scriptTargetX = scriptTargetXBox.getValue();
        if (scriptTargetYBox != null) scriptTargetY = scriptTargetYBox.getValue();
        if (scriptTargetZBox != null) scriptTargetZ = scriptTargetZBox.getValue();
        if (scriptLookRangeBox != null) scriptLookRange = scriptLookRangeBox.getValue();
        // Invalid or non-positive text keeps the current index instead of storing it.
        if (scriptCommandIndexBox != null) scriptCommandIndex = parsePositiveOrCurrent(scriptCommandIndexBox.getValue(), scriptCommandIndex);
        if (scriptCommandBox != null) scriptCommand = scriptCommandBox.getValue();
        if (scriptCommandWeightBox != null) scriptCommandWeight = scriptCommandWeightBox.getValue();
        if (scriptChildIdBox != null) scriptChildId = scriptChildIdBox.getValue();
        if (scriptListIdBox != null) scriptListId = scriptListIdBox.getValue();
        if (scriptShiftXBox != null) scriptShiftX = scriptShiftXBox.getValue();
        if (scriptShiftYBox != null) scriptShiftY = scriptShiftYBox.getValue();
        if (scriptShiftZBox != null) scriptShiftZ = scriptShiftZBox.getValue();
        if (scriptRotateBox != null) scriptRotate = scriptRotateBox.getValue();
        if (poolListIdBox != null) poolListId = poolListIdBox.getValue();
        if (poolChildIdBox != null) poolChildId = poolChildIdBox.getValue();
        if (poolWeightBox != null) poolWeight = poolWeightBox.getValue();
        if (poolShiftXBox != null) poolShiftX = poolShiftXBox.getValue();
        if (poolShiftYBox != null) poolShiftY = poolShiftYBox.getValue();
        if (poolShiftZBox != null) poolShiftZ = poolShiftZBox.getValue();
        if (lootTargetXBox != null) lootTargetX = lootTargetXBox.getValue();
        if (lootTargetYBox != null) lootTargetY = lootTargetYBox.getValue();
        if (lootTargetZBox != null) lootTargetZ = lootTargetZBox.getValue();
        if (lootLookRangeBox != null) lootLookRange = lootLookRangeBox.getValue();
        if (lootRcigIdBox != null) lootRcigId = lootRcigIdBox.getValue();
        if (lootVanillaTableBox != null) lootVanillaTable = lootVanillaTableBox.getValue();
        if (lootVanillaSeedBox != null) lootVanillaSeed = lootVanillaSeedBox.getValue();
        if (lootGeneratorIdBox != null) lootGeneratorId = lootGeneratorIdBox.getValue();
        if (lootRangeMinBox != null) lootRangeMin = lootRangeMinBox.getValue();
        if (lootRangeMaxBox != null) lootRangeMax = lootRangeMaxBox.getValue();
        if (lootEntryIndexBox != null) lootEntryIndex = parsePositiveOrCurrent(lootEntryIndexBox.getValue(), lootEntryIndex);
        if (lootEntryItemBox != null) lootEntryItem = lootEntryItemBox.getValue();
        if (lootEntryMinBox != null) lootEntryMin = lootEntryMinBox.getValue();
        if (lootEntryMaxBox != null) lootEntryMax = lootEntryMaxBox.getValue();
        if (lootEntryWeightBox != null) lootEntryWeight = lootEntryWeightBox.getValue();
        if (balanceNaturalRarityBox != null) balanceNaturalRarity = balanceNaturalRarityBox.getValue();
        if (balanceNaturalMultiplierBox != null) balanceNaturalMultiplier = balanceNaturalMultiplierBox.getValue();
        if (balanceNaturalCategoryMultiplierBox != null) balanceNaturalCategoryMultiplier = balanceNaturalCategoryMultiplierBox.getValue();
        if (balanceSaplingTriggerBox != null) balanceSaplingTrigger = balanceSaplingTriggerBox.getValue();
        if (balanceSaplingWeightBox != null) balanceSaplingWeight = balanceSaplingWeightBox.getValue();
        if (balanceDecorationTreeChunkChanceBox != null) balanceDecorationTreeChunkChance = balanceDecorationTreeChunkChanceBox.getValue();
        if (balanceDecorationWeightBox != null) balanceDecorationWeight = balanceDecorationWeightBox.getValue();
        if (balanceVillageAttemptChanceBox != null) balanceVillageAttemptChance = balanceVillageAttemptChanceBox.getValue();
        if (balanceVillageWeightBox != null) balanceVillageWeight = balanceVillageWeightBox.getValue();
        if (balanceVillageBudgetBox != null) balanceVillageBudget = balanceVillageBudgetBox.getValue();
        if (balanceSpacingDistanceBox != null) balanceSpacingDistance = balanceSpacingDistanceBox.getValue();
        if (balanceSpacingCategoryDistanceBox != null) balanceSpacingCategoryDistance = balanceSpacingCategoryDistanceBox.getValue();
    }

    private String selectionResizeExtra()
    {
        // Refreshes the stored text first so the amount comes from the box's current contents.
        rememberOriginFields();
        int amount = 1;
        try
        {
            // The amount is made positive and at least 1. "-3" becomes 3, and "0" becomes 1.
            // Math.abs of Integer.MIN_VALUE stays negative, so max turns it into 1 as well. Blank
            // or invalid text keeps the default 1.
            amount = Math.max(1, Math.abs(Integer.parseInt(selectionResizeAmount.trim())));
        }
        catch (RuntimeException ignored)
        {
        }
        // The format is "face|signedAmount", and the direction comes only from
        // selectionResizeSign.
        return selectionResizeFace + "|" + (amount * selectionResizeSign);
    }

    private String scriptTargetExtra()
    {
        rememberOriginFields();
        // The coordinates are sent as raw text joined with "|", with no integer check at this
        // point.
        return scriptTargetX + "|" + scriptTargetY + "|" + scriptTargetZ;
    }

    private String scriptPayload(String payload)
    {
        String cleanPayload = blank(payload, "");
        // The target goes on the first line and the payload on the second. A blank payload is sent
        // as ".", so the second line is never empty, for example "0|64|0\n.".
        return scriptTargetExtra() + "\n" + (cleanPayload.isBlank() ? "." : cleanPayload);
    }

    private String lootTargetExtra()
    {
        rememberOriginFields();
        // The coordinates are sent as raw text joined with "|", with no integer check at this
        // point.
        return lootTargetX + "|" + lootTargetY + "|" + lootTargetZ;
    }

    private String lootPayload(String payload)
    {
        String cleanPayload = blank(payload, "");
        // This uses the same two-line layout as scriptPayload: the target, a newline, then the
        // payload or "." when it is blank.
        return lootTargetExtra() + "\n" + (cleanPayload.isBlank() ? "." : cleanPayload);
    }

    private static String weightedExtra(String weight, String expression)
    {
        // The weight goes on the first line and the expression on the second, separated by a
        // single newline.
        return blank(weight, "1") + "\n" + blank(expression, "");
    }

    private String defaultConvertId()
    {
        String id = selectedId();
        // "ImportedSchematic" is the fallback both when nothing is selected and when
        // normalizeExportId rejects the selected id.
        if (id.isBlank())
            return "ImportedSchematic";

        try
        {
            return LegacyStructureExporter.normalizeExportId(id);
        }
        catch (IllegalArgumentException ignored)
        {
            return "ImportedSchematic";
        }
    }

    private void syncConvertIdWithSelectedSchematic()
    {
        // Conversion ids are only suggested on the schematics tab. Other tabs leave both convertId
        // and automaticConvertId alone.
        if (tab != BrowserRequestMessage.Tab.SCHEMATICS)
            return;

        String nextAutomatic = defaultConvertId();
        // The id is replaced only when it is blank or still equals the last automatic suggestion.
        // An id the user typed survives a change of selection.
        if (convertId.isBlank() || convertId.equals(automaticConvertId))
            convertId = nextAutomatic;
        // The new suggestion is always recorded, even when the user's id was kept. That way a
        // later match against the suggestion means the user left it unchanged.
        automaticConvertId = nextAutomatic;
    }

    private String defaultCopyId(String id)
    {
        if (id == null || id.isBlank())
            return "EditableCopy";

        // Only the part after the last '/' is used. For example, "ruins/My Fort" gives the base
        // "My Fort".
        int slash = id.lastIndexOf('/');
        String base = slash >= 0 ? id.substring(slash + 1) : id;
        // Any character outside letters, digits, '.', '_' and '-' becomes '_'. For example, "My
        // Fort" becomes "My_Fort", and the result is "My_Fort_copy".
        String cleaned = base.replaceAll("[^A-Za-z0-9._-]", "_");
        // Replacement never removes characters, so the result can be blank only when the base is
        // empty, as with an id ending in '/'.
        return cleaned.isBlank() ? "EditableCopy" : cleaned + "_copy";
    }

    private void rebuildScreen()
    {
        Minecraft minecraft = Minecraft.getInstance();
        // The screen is rebuilt only while it is the one on display. A screen that has been closed
        // or replaced does nothing here.
        if (minecraft.screen == this)
        {
            // The old widgets are cleared before init so the new ones are not added on top of
            // them.
            clearWidgets();
            init();
        }
    }
}
