package elvinor.reccomplex.client;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;
import elvinor.reccomplex.network.RCNetwork;
import java.util.Locale;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;

public final class RCStructureBrowserScreen extends Screen
{
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private String filter = "";
    /**
     * Pages are 1-based; every reset goes back to 1.
     */
    private int page = 1;
    private String selectedId = "";
    /**
     * Starts empty for the structures tab to match the initial tab.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private String status = "Loading RC browser...";
    private boolean statusSuccess = true;
    private int rotate;
    private boolean mirror;
    private boolean raw;
    private boolean exactOrigin;
    private boolean generationPanelOpen;
    private ScriptPage scriptPage = ScriptPage.TARGET;
    private LootPage lootPage = LootPage.BOX;
    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";
    private String saplingType = "oak";
    private String saplingPattern = "single";
    private String saplingWeight = "1";
    private String decorationType = "tree";
    private String decorationWeight = "1";
    private String transformClearTarget = "all_supported";
    private String transformPage = "summary";
    private String transformEditType = "";
    private String transformEditField = "";
    private String transformEditValue = "";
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
    private String transformRuinsDirection = "down";
    private String transformRuinsField = "min_decay";
    private String transformRuinsValue = "0";
    private String transformRuinsGravity = "true";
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
    private String villageBiomeExpression = "any";
    private String selectionPos1X = "0";
    private String selectionPos1Y = "64";
    private String selectionPos1Z = "0";
    private String selectionPos2X = "0";
    private String selectionPos2Y = "64";
    private String selectionPos2Z = "0";
    private String scriptTargetX = "0";
    private String scriptTargetY = "64";
    private String scriptTargetZ = "0";
    /**
     * 1-based; it is clamped against the received command list on every sync.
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
    private String lootRcigId = "AbandonedChest";
    private String lootRcigMode = "multi";
    private String lootVanillaTable = "minecraft:chests/simple_dungeon";
    private String lootVanillaSeed = "";
    private String balanceNaturalCategoryMultiplier = "1";
    private String balanceDecorationWeight = "0.03";
    private String balanceSpacingCategoryDistance = "-1";
    private EditBox filterBox;

    private void syncGenerationEditState(BrowserResponseMessage.GenerationEditState state)
    {
        generationCategory = blank(state.naturalCategory(), generationCategory);
        naturalWeight = blank(state.naturalWeight(), naturalWeight);
        naturalBaseline = blank(state.naturalBaseline(), naturalBaseline);
        naturalDimension = blank(state.naturalDimension(), naturalDimension);
        saplingWeight = blank(state.saplingWeight(), saplingWeight);
        saplingType = blank(state.saplingType(), saplingType);
        saplingPattern = blank(state.saplingPattern(), saplingPattern);
        // Sapling and decoration triggers share one shift field. A sapling shift other than "0"
        // wins; otherwise the decoration shift is used. Example: sapling "0", decoration "3" gives
        // "3"; sapling "2", decoration "3" gives "2".
        shiftX = sharedTriggerShift(state.saplingShiftX(), state.decorationShiftX(), shiftX);
        shiftY = sharedTriggerShift(state.saplingShiftY(), state.decorationShiftY(), shiftY);
        shiftZ = sharedTriggerShift(state.saplingShiftZ(), state.decorationShiftZ(), shiftZ);
        decorationWeight = blank(state.decorationWeight(), decorationWeight);
        decorationType = blank(state.decorationType(), decorationType);
        villageBiome = blank(state.villageBiome(), villageBiome);
        villageFront = blank(state.villageFront(), villageFront);
        villageWeight = blank(state.villageWeight(), villageWeight);
        villageCap = blank(state.villageCap(), villageCap);
        villageShiftX = blank(state.villageShiftX(), villageShiftX);
        villageShiftY = blank(state.villageShiftY(), villageShiftY);
        villageShiftZ = blank(state.villageShiftZ(), villageShiftZ);
        transformBlendDistance = blank(state.transformBlendDistance(), transformBlendDistance);
        transformBlendRandomization = blank(state.transformBlendRandomization(), transformBlendRandomization);
        transformBlendSource = blank(state.transformBlendSource(), transformBlendSource);
        // The destination expressions and the dependency expression are taken exactly as received,
        // so the server can set them to empty. The other fields keep their local value when the
        // received one is blank.
        transformBlendDest = state.transformBlendDest();
        transformNaturalAirDistance = blank(state.transformNaturalAirDistance(), transformNaturalAirDistance);
        transformNaturalAirRandomization = blank(state.transformNaturalAirRandomization(), transformNaturalAirRandomization);
        transformNaturalAirSource = blank(state.transformNaturalAirSource(), transformNaturalAirSource);
        transformNaturalAirDest = state.transformNaturalAirDest();
        transformPreserveAirSource = blank(state.transformPreserveAirSource(), transformPreserveAirSource);
        transformPreserveAirDest = state.transformPreserveAirDest();
        // Lowercased with Locale.ROOT so the result does not depend on the default locale.
        transformRuinsDirection = blank(state.transformRuinsDirection(), transformRuinsDirection).toLowerCase(Locale.ROOT);
        transformRuinsGravity = blank(state.transformRuinsGravity(), transformRuinsGravity).toLowerCase(Locale.ROOT);
        // This shows only the detail for the ruins field currently picked, so changing
        // transformRuinsField needs a fresh lookup.
        transformRuinsValue = currentRuinsDetailValue(state, transformRuinsField);
        dependencyExpression = state.dependencyExpression();
        // A blank biome expression resets to "any" rather than keeping the previous text.
        villageBiomeExpression = blank(state.villageBiomeExpression(), "any");
    }

    /**
     * "min_decay" and any unrecognised field name both read the minimum decay.
     */
    private static String currentRuinsDetailValue(BrowserResponseMessage.GenerationEditState state, String field)
    {
        return switch (field)
        {
            case "max_decay" -> state.transformRuinsMaxDecay();
            case "chaos" -> state.transformRuinsChaos();
            case "density" -> state.transformRuinsDensity();
            case "erosion" -> state.transformRuinsErosion();
            case "vines" -> state.transformRuinsVines();
            case "cobwebs" -> state.transformRuinsCobwebs();
            default -> state.transformRuinsMinDecay();
        };
    }

    /**
     * Neither argument is changed; the result is the value the shared shift field should show.
     */
    private static String sharedTriggerShift(String saplingValue, String decorationValue, String fallback)
    {
        var sapling = blank(saplingValue, "0");
        var decoration = blank(decorationValue, "0");
        if (!"0".equals(sapling)) {
            return sapling;
        }
        return blank(decoration, fallback);
    }

    /**
     * With no balance data, the locally edited value is returned. With balance data, any category
     * not listed, including "decoration", reads the decoration multiplier.
     */
    private String currentBalanceCategoryMultiplier(String category)
    {
        var balance = response.balance();
        if (balance.isEmpty()) {
            return balanceNaturalCategoryMultiplier;
        }
        return switch (category)
        {
            case "frequent" -> balance.get().categoryFrequent();
            case "adventure" -> balance.get().categoryAdventure();
            case "rare" -> balance.get().categoryRare();
            case "ultrarare" -> balance.get().categoryUltrarare();
            default ->balance.get().categoryDecoration()
                ;
        };
    }

    /**
     * With no balance data, the locally edited weight is returned. Any type not listed, including
     * "tree", reads the tree weight.
     */
    private String currentBalanceDecorationWeight(String type)
    {
        var balance = response.balance();
        if (balance.isEmpty()) {
            return balanceDecorationWeight;
        }
        return switch (type)
        {
            case "big_mushroom" -> balance.get().decorationBigMushroom();
            case "cactus" -> balance.get().decorationCactus();
            case "desert_well" -> balance.get().decorationDesertWell();
            case "fossil" -> balance.get().decorationFossil();
            default ->balance.get().decorationTree()
                ;
        };
    }

    /**
     * Falls back like the multiplier lookup: the local value without balance data, the decoration
     * spacing for unlisted categories.
     */
    private String currentBalanceSpacingCategoryDistance(String category)
    {
        var balance = response.balance();
        if (balance.isEmpty()) {
            return balanceSpacingCategoryDistance;
        }
        return switch (category)
        {
            case "frequent" -> balance.get().spacingFrequent();
            case "adventure" -> balance.get().spacingAdventure();
            case "rare" -> balance.get().spacingRare();
            case "ultrarare" -> balance.get().spacingUltrarare();
            default ->balance.get().spacingDecoration()
                ;
        };
    }

    private void syncSelectionFields(BrowserResponseMessage.Authoring authoring)
    {
        // An absent position leaves the matching fields as they are, so the player's typed values
        // survive a refresh.
        authoring.pos1().ifPresent(pos ->
        {
            selectionPos1X = Integer.toString(pos.getX());
            selectionPos1Y = Integer.toString(pos.getY());
            selectionPos1Z = Integer.toString(pos.getZ());
        });
        authoring.pos2().ifPresent(pos ->
        {
            selectionPos2X = Integer.toString(pos.getX());
            selectionPos2Y = Integer.toString(pos.getY());
            selectionPos2Z = Integer.toString(pos.getZ());
        });
        authoring.scriptTarget().ifPresent(pos ->
        {
            scriptTargetX = Integer.toString(pos.getX());
            scriptTargetY = Integer.toString(pos.getY());
            scriptTargetZ = Integer.toString(pos.getZ());
        });
        var commandCount = authoring.scriptCommands().size();
        // Clamps the 1-based index to between 1 and the command count, with a floor of 1. Example:
        // index 5 with 3 commands gives 3; with 0 commands it gives 1.
        scriptCommandIndex = Math.max(1, Math.min(scriptCommandIndex, Math.max(1, commandCount)));
        // This guard is required because with no commands the clamped index 1 would read element 0
        // of an empty list.
        if (commandCount > 0) {
            var entry = authoring.scriptCommands().get(scriptCommandIndex - 1);
            scriptCommand = entry.command();
            scriptCommandWeight = blank(entry.weight(), "1");
        }
        if (!authoring.scriptStructureChildId().isBlank()) {
            scriptChildId = authoring.scriptStructureChildId();
        }
        if (!authoring.scriptStructureListId().isBlank()) {
            scriptListId = authoring.scriptStructureListId();
        }
        scriptShiftX = blank(authoring.scriptStructureShiftX(), scriptShiftX);
        scriptShiftY = blank(authoring.scriptStructureShiftY(), scriptShiftY);
        scriptShiftZ = blank(authoring.scriptStructureShiftZ(), scriptShiftZ);
        scriptFront = blank(authoring.scriptStructureFront(), scriptFront);
        scriptRotate = blank(authoring.scriptStructureRotation(), scriptRotate);
        // Always overwritten, unlike the blank-guarded fields around it.
        scriptMirror = Boolean.toString(authoring.scriptStructureMirror());
        // Pool member fields are refreshed only while the pool page is shown.
        if (scriptPage == ScriptPage.POOL) {
            syncSelectedPoolMemberFields();
        }
        authoring.lootTarget().ifPresent(pos ->
        {
            lootTargetX = Integer.toString(pos.getX());
            lootTargetY = Integer.toString(pos.getY());
            lootTargetZ = Integer.toString(pos.getZ());
        });
        if (!authoring.lootRcigKey().isBlank()) {
            lootRcigId = authoring.lootRcigKey();
        }
        if (!authoring.lootRcigMode().isBlank()) {
            lootRcigMode = authoring.lootRcigMode();
        }
        if (!authoring.lootVanillaTable().isBlank()) {
            lootVanillaTable = authoring.lootVanillaTable();
        }
        // Copied even when empty, so a seed can be cleared.
        lootVanillaSeed = authoring.lootVanillaSeed();
        // Generator fields back both the generator and entry pages.
        if (lootPage == LootPage.GENERATOR || lootPage == LootPage.ENTRY) {
            syncSelectedLootGeneratorFields();
        }
    }

    public void acceptStatus(BrowserStatusMessage message)
    {
        status = message.text();
        statusSuccess = message.success();
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        var keyCode = event.key();
        // 257 = Enter, 335 = keypad Enter: submit the filter box
        if ((keyCode == 257 || keyCode == 335) && filterBox != null && filterBox.isFocused()) {
            readFilter();
            // A new filter changes the result set, so paging restarts and the old selection is
            // dropped.
            page = 1;
            selectedId = "";
            requestPage();
            return true;
        }
        return super.keyPressed(event);
    }

    private void switchTab(BrowserRequestMessage.Tab nextTab)
    {
        // Reselecting the current tab is a no-op, so its page and selection are kept.
        if (tab == nextTab) {
            return;
        }
        tab = nextTab;
        // The generation panel belongs only to the structures tab.
        if (tab != BrowserRequestMessage.Tab.STRUCTURES) {
            generationPanelOpen = false;
        }
        page = 1;
        selectedId = "";
        // The list is emptied so rows from the previous tab are not shown while the new page
        // loads.
        response = emptyResponse(nextTab);
        status = "Loading " + nextTab.name().toLowerCase() + "...";
        requestPage();
        rebuildScreen();
    }

    private void requestPage()
    {
        // The box text is read first so the request uses what is typed even if Enter was never
        // pressed.
        readFilter();
        RCNetwork.sendBrowserRequest(new BrowserRequestMessage(tab, filter, page, selectedId, visibleRowCapacity()));
    }

    private void sendAction(BrowserActionMessage.Action action)
    {
        sendAction(action, null);
    }

    /**
     * A null extraOverride means the extra payload is built from the action. The checks run in
     * order: selection, then validation, then origin. The first failure stops the send.
     */
    private void sendAction(BrowserActionMessage.Action action, String extraOverride)
    {
        readFilter();
        var id = selectedId();
        if (requiresSelected(action) && id.isBlank()) {
            acceptStatus(new BrowserStatusMessage(false, "Select an entry first."));
            return;
        }
        // Origin inputs are stored before validation, so they are kept even if the action is
        // rejected.
        rememberOriginFields();
        var validation = validationForAction(action);
        if (validation.isPresent()) {
            acceptStatus(new BrowserStatusMessage(false, validation.get()));
            return;
        }
        var origin = BlockPos.ZERO;
        // An exact origin is parsed only for preview actions with the option on. Otherwise
        // BlockPos.ZERO is sent with the flag false.
        var sendExactOrigin = requiresOrigin(action) && exactOrigin;
        if (sendExactOrigin) {
            var parsedOrigin = parseOrigin();
            // An unparsable origin stops the send without setting a status here.
            if (parsedOrigin.isEmpty()) {
                return;
            }
            origin = parsedOrigin.get();
        }
        var extra = extraOverride == null ? extraForAction(action) : extraOverride;
        RCNetwork.sendBrowserAction(new BrowserActionMessage(
            action,
            tab,
            id,
            extra,
            rotate,
            mirror,
            raw,
            sendExactOrigin,
            origin,
            filter,
            page,
            visibleRowCapacity()
        ));
    }

    /**
     * Skips the selection and validation checks. The key travels in the id slot, always on the
     * balance tab, with an empty filter, page 1 and no exact origin.
     */
    private void sendBalanceUpdate(String key, String value)
    {
        RCNetwork.sendBrowserAction(new BrowserActionMessage(
            BrowserActionMessage.Action.BALANCE_UPDATE,
            BrowserRequestMessage.Tab.BALANCE,
            key,
            value,
            rotate,
            mirror,
            raw,
            false,
            BlockPos.ZERO,
            "",
            1,
            visibleRowCapacity()
        ));
    }

    private void sendTransformClear(String target)
    {
        // Stored before the send so the target is set when sendAction builds the payload.
        transformClearTarget = target;
        sendAction(BrowserActionMessage.Action.STRUCTURE_TRANSFORM_CLEAR);
    }

    private void sendTransformEdit(String type, String field, String value)
    {
        // Validation happens before any field is stored, so a rejected edit leaves the previous
        // edit values unchanged.
        var validation = validateTransformEdit(type, field, value);
        if (validation.isPresent()) {
            acceptStatus(new BrowserStatusMessage(false, validation.get()));
            return;
        }
        transformEditType = type;
        transformEditField = field;
        // A null value is sent as an empty string.
        transformEditValue = value == null ? "" : value;
        sendAction(BrowserActionMessage.Action.STRUCTURE_TRANSFORM_EDIT);
    }

    private void switchTransformPage(String page)
    {
        rememberOriginFields();
        transformPage = page;
        // Opening the ruins page reloads the detail value for the selected ruins field from the
        // current generation state.
        if ("ruins".equals(page)) {
            currentGeneration().ifPresent(generation -> transformRuinsValue = currentRuinsDetailValue(generation.editState(), transformRuinsField));
        }
        rebuildScreen();
    }

    /**
     * Listed actions refuse to send with a blank selection. All others send even with no entry
     * selected.
     */
    private static boolean requiresSelected(BrowserActionMessage.Action action)
    {
        return switch (action)
            {
                case STRUCTURE_PREVIEW, STRUCTURE_CHECK, STRUCTURE_AUDIT, SCHEMATIC_PREVIEW, SCHEMATIC_CONVERT,
                     STRUCTURE_GEN_VALIDATE, STRUCTURE_GEN_CLEAR, STRUCTURE_GEN_PRESET_SURFACE,
                     STRUCTURE_GEN_PRESET_UNDERGROUND, STRUCTURE_GEN_PRESET_NETHER_SURFACE,
                     STRUCTURE_GEN_PRESET_SAPLING, STRUCTURE_GEN_PRESET_DECORATION, STRUCTURE_GEN_SHIFT,
                     STRUCTURE_NATURAL_CATEGORY, STRUCTURE_NATURAL_WEIGHT, STRUCTURE_NATURAL_BASELINE,
                     STRUCTURE_NATURAL_DIMENSION, STRUCTURE_SAPLING_WEIGHT, STRUCTURE_DECORATION_WEIGHT,
                     STRUCTURE_EXPR_SHOW, STRUCTURE_DEPENDENCY_EXPRESSION, STRUCTURE_NATURAL_BIOME_CLEAR,
                     STRUCTURE_NATURAL_BIOME_ALLOW, STRUCTURE_NATURAL_BIOME_DENY, STRUCTURE_NATURAL_BIOME_WEIGHT,
                     STRUCTURE_NATURAL_DIMENSION_CLEAR, STRUCTURE_NATURAL_DIMENSION_ALLOW,
                     STRUCTURE_NATURAL_DIMENSION_BLOCK, STRUCTURE_NATURAL_DIMENSION_ADD,
                     STRUCTURE_DECORATION_BIOME_CLEAR, STRUCTURE_DECORATION_BIOME_ALLOW,
                     STRUCTURE_DECORATION_BIOME_DENY, STRUCTURE_DECORATION_BIOME_WEIGHT,
                     STRUCTURE_DECORATION_DIMENSION, STRUCTURE_DECORATION_DIMENSION_CLEAR,
                     STRUCTURE_DECORATION_DIMENSION_ALLOW, STRUCTURE_DECORATION_DIMENSION_BLOCK,
                     STRUCTURE_DECORATION_DIMENSION_ADD, STRUCTURE_VILLAGE_BIOME_EXPRESSION,
                     STRUCTURE_VILLAGE_BIOME_RULE, STRUCTURE_GEN_PRESET_VILLAGE, STRUCTURE_VILLAGE_FRONT,
                     STRUCTURE_VILLAGE_SHIFT, STRUCTURE_VILLAGE_WEIGHT, STRUCTURE_VILLAGE_CAP,
                     STRUCTURE_VILLAGE_BIOME, STRUCTURE_TRANSFORM_SHOW, STRUCTURE_TRANSFORM_PRESET_BLEND,
                     STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR, STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR,
                     STRUCTURE_TRANSFORM_PRESET_RUINS, STRUCTURE_TRANSFORM_CLEAR, STRUCTURE_TRANSFORM_EDIT,
                     STRUCTURE_FLAG_ROTATABLE, STRUCTURE_FLAG_MIRRORABLE, STRUCTURE_FLAG_BLOCKING,
                     STRUCTURE_COPY_TO_CONFIG, STRUCTURE_METADATA_AUTHORS, STRUCTURE_METADATA_COMMENT,
                     STRUCTURE_METADATA_WEBLINK, MISSING_REPLACEMENT_SET, MISSING_REPLACEMENT_APPLY,
                     MISSING_REPLACEMENT_CLEAR ->
                        true;
                default -> false;
            };
    }

    /**
     * Only the two preview actions use the exact-origin option.
     */
    private static boolean requiresOrigin(BrowserActionMessage.Action action)
    {
        return action == BrowserActionMessage.Action.STRUCTURE_PREVIEW
            || action == BrowserActionMessage.Action.SCHEMATIC_PREVIEW;
    }

    /**
     * The POOL page causes pool member fields to be refreshed on sync.
     */
    private enum ScriptPage
    {
        TARGET,
        COMMANDS,
        SPAWNER,
        POOL,
        XFORM
    }

    /**
     * The GENERATOR and ENTRY pages cause generator fields to be refreshed on sync.
     */
    private enum LootPage
    {
        BOX,
        VANILLA,
        GENERATOR,
        ENTRY
    }
}
