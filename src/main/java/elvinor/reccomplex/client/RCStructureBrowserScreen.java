package elvinor.reccomplex.client;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client screen for the Recurrent Complex browser. The structures, schematics, authoring and
 * balance tabs all share it. Rows and detail shown here always come from the last
 * BrowserResponseMessage. The screen itself holds only UI state and the text typed into its
 * editors.
 */
public final class RCStructureBrowserScreen extends Screen {
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOMES = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    private static final List<String> TRANSFORM_PAGES = List.of("summary", "blend", "air", "ruins");
    private static final List<String> AIR_DETAIL_FIELDS = List.of("air_source", "air_dest", "keep_source", "keep_dest");
    private static final List<String> RUINS_DIRECTIONS = List.of("down", "up", "north", "east", "south", "west");
    private static final List<String> RUINS_DETAIL_FIELDS = List.of("min_decay", "max_decay", "chaos", "density", "erosion", "vines", "cobwebs");
    private static final List<String> TRANSFORM_CLEAR_TARGETS = List.of("all_supported", "blend", "natural_air", "preserve_air", "ruins");
    /**
     * Faces are listed in axis pairs: x (west, east), then y (down, up), then z (north, south).
     */
    private static final List<String> SELECTION_RESIZE_FACES = List.of("west", "east", "down", "up", "north", "south");
    private static final List<String> EXPRESSION_MODES = List.of("dependency", "natural", "decoration", "village");
    private static final List<String> LOOT_MARKER_MODES = List.of("multi", "single", "component");
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private String filter = "";
    /**
     * Pages are 1-based. The pager clamps the lower end to 1.
     */
    private int page = 1;
    private String selectedId = "";
    /**
     * Starts as an empty structures response so that init can read rows and detail before the
     * server has answered.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private String status = "Loading RC browser...";
    private boolean statusSuccess = true;
    private int rotate;
    private boolean mirror;
    private boolean raw;
    private boolean exactOrigin;
    private boolean generationPanelOpen;
    private AuthoringPage authoringPage = AuthoringPage.TOOLS;
    private ScriptPage scriptPage = ScriptPage.TARGET;
    private LootPage lootPage = LootPage.BOX;
    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;
    private BalancePage balancePage = BalancePage.NATURAL;
    private String convertId = "";
    private String automaticConvertId = "";
    /**
     * Editor values are kept as raw text rather than parsed numbers, so what was typed can be put
     * back into a new box when init runs again. The filter box does this with
     * filterBox.setValue(filter).
     */
    private String originX = "0";
    private String originY = "64";
    private String originZ = "0";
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
    private String transformAirField = "air_source";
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
    private String expressionMode = "dependency";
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
    private int missingBlockIndex;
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
    private int selectionResizeSign = 1;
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
    private String poolListId = "custom_pool";
    private int poolMemberIndex = 1;
    private String poolChildId = "SmallFortRuins";
    private String poolWeight = "1";
    private String poolShiftX = "0";
    private String poolShiftY = "0";
    private String poolShiftZ = "0";
    private String poolFront = "north";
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
    private int lootEntryIndex = 1;
    private String lootEntryItem = "minecraft:apple";
    private String lootEntryMin = "1";
    private String lootEntryMax = "1";
    private String lootEntryWeight = "1";
    private String balanceNaturalRarity = "1";
    private String balanceNaturalMultiplier = "1";
    private String balanceNaturalCategory = "decoration";
    private String balanceNaturalCategoryMultiplier = "1";
    private String balanceSaplingTrigger = "1";
    private String balanceSaplingWeight = "0.2";
    private String balanceDecorationType = "tree";
    private String balanceDecorationTreeChunkChance = "0.1";
    private String balanceDecorationWeight = "0.03";
    private String balanceVillageAttemptChance = "0.35";
    private String balanceVillageWeight = "10";
    private String balanceVillageBudget = "8";
    private String balanceSpacingDistance = "8";
    private String balanceSpacingCategory = "frequent";
    private String balanceSpacingCategoryDistance = "-1";
    /**
     * Boxes are recreated on every init. A box stays null, or is set to null, when its controls
     * are not shown in the current mode, so any reader must check for null.
     */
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
    private EditBox naturalBiomeWeightBox;
    private EditBox naturalDimensionExpressionBox;
    private EditBox naturalDimensionWeightBox;
    private EditBox decorationBiomeExpressionBox;
    private EditBox decorationBiomeWeightBox;
    private EditBox decorationDimensionExpressionBox;
    private EditBox decorationDimensionWeightBox;
    private EditBox villageBiomeExpressionBox;
    private EditBox missingReplacementBox;
    private EditBox transformBlendDistanceBox;
    private EditBox transformBlendRandomizationBox;
    private EditBox transformBlendSourceBox;
    private EditBox transformBlendDestBox;
    private EditBox transformNaturalAirDistanceBox;
    private EditBox transformNaturalAirRandomizationBox;
    private EditBox transformNaturalAirSourceBox;
    private EditBox transformNaturalAirDestBox;
    private EditBox transformPreserveAirSourceBox;
    private EditBox transformPreserveAirDestBox;
    private EditBox transformRuinsValueBox;
    private EditBox authorXBox;
    private EditBox authorYBox;
    private EditBox authorZBox;
    private EditBox selectionPos1XBox;
    private EditBox selectionPos1YBox;
    private EditBox selectionPos1ZBox;
    private EditBox selectionPos2XBox;
    private EditBox selectionPos2YBox;
    private EditBox selectionPos2ZBox;
    private EditBox selectionLookRangeBox;
    private EditBox selectionResizeAmountBox;
    private EditBox exportStructureBox;
    private EditBox exportSchematicBox;
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;
    private EditBox scriptTargetXBox;
    private EditBox scriptTargetYBox;
    private EditBox scriptTargetZBox;
    private EditBox scriptLookRangeBox;
    private EditBox scriptCommandIndexBox;
    private EditBox scriptCommandBox;
    private EditBox scriptCommandWeightBox;
    private EditBox scriptChildIdBox;
    private EditBox scriptListIdBox;
    private EditBox scriptShiftXBox;
    private EditBox scriptShiftYBox;
    private EditBox scriptShiftZBox;
    private EditBox scriptRotateBox;
    private EditBox poolListIdBox;
    private EditBox poolChildIdBox;
    private EditBox poolWeightBox;
    private EditBox poolShiftXBox;
    private EditBox poolShiftYBox;
    private EditBox poolShiftZBox;
    private EditBox lootTargetXBox;
    private EditBox lootTargetYBox;
    private EditBox lootTargetZBox;
    private EditBox lootLookRangeBox;
    private EditBox lootRcigIdBox;
    private EditBox lootVanillaTableBox;
    private EditBox lootVanillaSeedBox;
    private EditBox lootGeneratorIdBox;
    private EditBox lootRangeMinBox;
    private EditBox lootRangeMaxBox;
    private EditBox lootEntryIndexBox;
    private EditBox lootEntryItemBox;
    private EditBox lootEntryMinBox;
    private EditBox lootEntryMaxBox;
    private EditBox lootEntryWeightBox;
    private EditBox balanceNaturalRarityBox;
    private EditBox balanceNaturalMultiplierBox;
    private EditBox balanceNaturalCategoryMultiplierBox;
    private EditBox balanceSaplingTriggerBox;
    private EditBox balanceSaplingWeightBox;
    private EditBox balanceDecorationTreeChunkChanceBox;
    private EditBox balanceDecorationWeightBox;
    private EditBox balanceVillageAttemptChanceBox;
    private EditBox balanceVillageWeightBox;
    private EditBox balanceVillageBudgetBox;
    private EditBox balanceSpacingDistanceBox;
    private EditBox balanceSpacingCategoryDistanceBox;
    /**
     * Set once, the first time init asks for data. Later inits (rebuilds, resizes) must not fire
     * another request on their own.
     */
    private boolean requestedInitialData;
    private final List<ActionButton> actionButtons = new ArrayList<>();
    private final List<BalanceButton> balanceButtons = new ArrayList<>();
    private final List<TrimmedTextHover> trimmedTextHovers = new ArrayList<>();

    public RCStructureBrowserScreen() {
        super(Component.literal("Recurrent Complex Browser"));
    }

    @Override
    protected void init() {
        // init runs again on every rebuild, so the button registries are emptied first. Otherwise
        // entries for widgets that no longer exist would pile up.
        actionButtons.clear();
        balanceButtons.clear();
        int margin = 12;
        int gap = 4;
        int right = width - margin;
        int topY = 24;
        int topH = 18;
        // Below 520 px the top bar uses shorter labels and narrower buttons to leave room for the
        // filter.
        boolean compactTop = width < 520;
        int topX = margin;
        int structuresWidth = compactTop ? 64 : 78;
        Button structures = addRenderableWidget(Button.builder(Component.literal(compactTop ? "Structs" : "Structures"), b -> switchTab(BrowserRequestMessage.Tab.STRUCTURES))
                .bounds(topX, topY, structuresWidth, topH).build());
        setTooltip(structures, "Browse .rcst structures. Select one to preview, check, audit, edit, or place.");
        topX += structuresWidth + gap;
        int schematicsWidth = compactTop ? 68 : 78;
        Button schematics = addRenderableWidget(Button.builder(Component.literal(compactTop ? "Schems" : "Schematics"), b -> switchTab(BrowserRequestMessage.Tab.SCHEMATICS))
                .bounds(topX, topY, schematicsWidth, topH).build());
        setTooltip(schematics, "Browse .schem/.schematic/.nbt files. Preview them or convert them into RC structures.");
        topX += schematicsWidth + gap;
        Button authoring = addRenderableWidget(Button.builder(Component.literal("Auth"), b -> switchTab(BrowserRequestMessage.Tab.AUTHORING))
                .bounds(topX, topY, 42, topH).build());
        setTooltip(authoring, "Create structures: select corners, copy/export, paste preview, paint markers, and script blocks.");
        topX += 42 + gap;
        Button balance = addRenderableWidget(Button.builder(Component.literal(compactTop ? "Bal" : "Balance"), b -> switchTab(BrowserRequestMessage.Tab.BALANCE))
                .bounds(topX, topY, compactTop ? 36 : 58, topH).build());
        setTooltip(balance, "Edit global frequency and spacing controls: make RC rarer, commoner, or disabled.");
        // Advances by the same width the balance button was given in its bounds. The two must
        // change together.
        topX += compactTop ? 36 : 58;
        topX += gap;
        Button generation = addRenderableWidget(Button.builder(Component.literal(generationPanelOpen ? "Gen on" : "Gen"), b -> {
            generationPanelOpen = !generationPanelOpen;
            // The panel state decides both this button's label and which control set init builds,
            // so the whole screen is rebuilt.
            rebuildScreen();
        }).bounds(topX, topY, compactTop ? 44 : 50, topH).build());
        setTooltip(generation, "Edit generation, rules, transformers, metadata, and missing-block fixes. Bundled structures need Gen -> Meta -> Make edit first.");
        // Only enabled on the structures tab when the selected detail carries generation data.
        generation.active = tab == BrowserRequestMessage.Tab.STRUCTURES && response.detail().flatMap(BrowserResponseMessage.Detail::generation).isPresent();
        topX += compactTop ? 44 : 50;
        topX += gap;
        int refreshWidth = 24;
        int searchWidth = 58;
        int filterX = topX;
        int refreshX = right - refreshWidth;
        // Only the structures and schematics tabs filter a list. Authoring and balance leave
        // filterBox null.
        if (tab != BrowserRequestMessage.Tab.AUTHORING && tab != BrowserRequestMessage.Tab.BALANCE) {
            // The Search button is shown only if the filter keeps at least 80 px; otherwise the
            // filter stretches to the refresh button. Example at width 800, non-compact: filterX =
            // 338, refreshX = 764, filterRight = 764 - 4 - 58 - 4 = 698. That gives a filter 360
            // px wide, with Search at 702 to 760.
            int filterRight = refreshX - gap - searchWidth - gap;
            boolean showSearchButton = filterRight - filterX >= 80;
            if (!showSearchButton) {
                filterRight = refreshX - gap;
            }
            // Never narrower than 24 px, even when the top bar is crowded.
            int filterWidth = Math.max(24, filterRight - filterX);
            filterBox = addRenderableWidget(new EditBox(font, filterX, topY, filterWidth, topH, Component.literal("Filter")));
            filterBox.setValue(filter);
            filterBox.setTooltip(Tooltip.create(Component.literal("Filter visible structures or schematics. Press Enter or Search.")));
            if (showSearchButton) {
                int searchX = filterX + filterWidth + gap;
                Button search = addRenderableWidget(Button.builder(Component.literal("Search"), button -> {
                    // The box text is copied into the field before the request is built.
                    readFilter();
                    // The old page number and selection may not exist in the filtered results, so
                    // both are reset.
                    page = 1;
                    selectedId = "";
                    requestPage();
                }).bounds(searchX, topY, searchWidth, topH).build());
                setTooltip(search, "Apply the filter text and reset to page 1.");
            }
        } else {
            filterBox = null;
        }
        Button refresh = addRenderableWidget(Button.builder(Component.literal("R"), b -> requestPage())
                .bounds(refreshX, topY, refreshWidth, topH).build());
        setTooltip(refresh, "Reload the current browser page from the server.");
        // Balance and authoring have no list or pager, so init returns early. Each branch still
        // makes the one initial request.
        if (tab == BrowserRequestMessage.Tab.BALANCE) {
            addBalanceControls(margin, 146, right, gap);
            if (!requestedInitialData) {
                requestedInitialData = true;
                requestPage();
            }
            return;
        }
        if (tab == BrowserRequestMessage.Tab.AUTHORING) {
            addAuthoringControls(margin, authorControlsTop(), right, gap);
            if (!requestedInitialData) {
                requestedInitialData = true;
                requestPage();
            }
            return;
        }
        int listTop = 52;
        int listRight = 190;
        // Rows beyond visibleRowCapacity() are dropped from the view, even if the response holds
        // more.
        int visibleRows = Math.min(response.rows().size(), visibleRowCapacity());
        for (int i = 0; i < visibleRows; i++) {
            BrowserResponseMessage.Row row = response.rows().get(i);
            // Rows are 14 px apart and 12 px high, which leaves a 2 px gap.
            int y = listTop + i * 14;
            Component label = Component.literal(trim(row.id(), 32));
            Button rowButton = addRenderableWidget(Button.builder(label, b -> {
                // Selecting a row re-requests the page so that the server returns detail for the
                // new selection.
                selectedId = row.id();
                syncConvertIdWithSelectedSchematic();
                requestPage();
            }).bounds(12, y, listRight - 12, 12).build());
            setTooltip(rowButton, "Select " + row.id());
        }

        // The pager is pinned to height - 112 unless the list reaches lower. Example: height 400
        // with 10 rows gives max(52 + 140 + 8, 288) = 288.
        int pagerY = Math.max(listTop + visibleRows * 14 + 8, height - 112);
        Button prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            page = Math.max(1, page - 1);
            requestPage();
        }).bounds(12, pagerY, 24, topH).build());
        setTooltip(prev, "Previous page.");
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            // Clamped to pageCount of the last response received, not of the page being requested.
            page = Math.min(response.pageCount(), page + 1);
            requestPage();
        }).bounds(42, pagerY, 24, topH).build());
        setTooltip(next, "Next page.");
        // On structures this slot is a wide Random button. On schematics it is a second refresh.
        int randomOrRefreshWidth = tab == BrowserRequestMessage.Tab.STRUCTURES ? 118 : 24;
        Button randomOrRefresh = addRenderableWidget(Button.builder(Component.literal(tab == BrowserRequestMessage.Tab.STRUCTURES ? "Random" : "R"), b -> {
            if (tab == BrowserRequestMessage.Tab.STRUCTURES) {
                // Picks a structure through a server action instead of a page request. The tooltip
                // says nothing is placed.
                sendAction(BrowserActionMessage.Action.RANDOM_STRUCTURE);
            } else {
                requestPage();
            }
        }).bounds(72, pagerY, randomOrRefreshWidth, topH).build());
        if (tab == BrowserRequestMessage.Tab.STRUCTURES) {
            setTooltip(randomOrRefresh, "Pick a random structure from the current filter; this does not place anything.");
        } else {
            setTooltip(randomOrRefresh, "Reload the schematic list from the server.");
        }

        int detailX = 204;
        int detailRight = right;
        // The generation panel replaces the placement controls. The coordinate and convert boxes
        // are not built in this mode, so they are nulled here rather than left pointing at old
        // widgets.
        if (generationPanelOpen && tab == BrowserRequestMessage.Tab.STRUCTURES) {
            xBox = null;
            yBox = null;
            zBox = null;
            convertBox = null;
            addGenerationControls(detailX, generationControlsTop(), detailRight, gap);
        } else {
            addPlacementControls(margin, detailRight, gap);
        }
        // Reached only on the structures and schematics tabs. Both other tabs return above with
        // their own copy of this check.
        if (!requestedInitialData) {
            requestedInitialData = true;
            requestPage();
        }
    }

    private enum GenerationEditorPage {
        NATURAL,
        TRIGGER,
        EXPRESSION,
        TRANSFORM,
        VILLAGE,
        METADATA,
        FIX
    }

    private enum AuthoringPage {
        TOOLS,
        SELECT,
        CLIPBOARD,
        MARKERS,
        SCRIPTS,
        LOOT
    }

    private enum ScriptPage {
        TARGET,
        COMMANDS,
        SPAWNER,
        POOL,
        XFORM
    }

    private enum LootPage {
        BOX,
        VANILLA,
        GENERATOR,
        ENTRY
    }

    private enum BalancePage {
        NATURAL,
        SAPLINGS,
        DECORATIONS,
        VILLAGES,
        SPACING
    }

    /**
     * A registered action button. It pairs the button with its activity as laid out, the action it
     * sends, and its tooltip text.
     */
    private record ActionButton(Button button, boolean baseActive, BrowserActionMessage.Action action, String tooltip) {
    }

    /**
     * A balance button with a supplier that yields an optional message, plus its tooltip text.
     */
    private record BalanceButton(Button button, Supplier<Optional<String>> validation, String tooltip) {
    }

    /**
     * A screen region whose full text is shown on hover when the drawn text was shortened.
     */
    private record TrimmedTextHover(int x, int y, int width, int height, String text) {
        boolean contains(int mouseX, int mouseY) {
            // Both edges are inclusive. A region at x = 10, width 20 matches mouseX 10 through 30,
            // which is 21 pixels.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
