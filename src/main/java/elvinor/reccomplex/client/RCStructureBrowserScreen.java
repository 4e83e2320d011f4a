package elvinor.reccomplex.client;
import elvinor.reccomplex.item.RCAuthoringToolGifts;
import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;
import elvinor.reccomplex.network.RCNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Client screen for the Recurrent Complex browser. The structures, schematics, authoring and
 * balance tabs all share it. Rows and detail shown here always come from the last
 * BrowserResponseMessage. The screen itself holds only UI state and the text typed into its
 * editors.
 *
 * Every editable value is kept in a String or int field, and each box is seeded from that field
 * and writes back through its responder. When the widgets are rebuilt, new boxes show what was
 * typed before. Numeric fields stay text until used, so partial or invalid input is kept exactly
 * as typed.
 *
 * Client screen for browsing structures and authoring lists, script markers and loot. Widgets are
 * recreated on every rebuild, so typed text lives in the String fields below and is copied back
 * into each new EditBox.
 *
 * Editor screen whose widgets are rebuilt for each panel. Typed values live in the String fields
 * below rather than in the widgets. Each box is created from its field and writes back through its
 * responder, so input survives a rebuild.
 *
 * Each input is kept as a string field apart from its edit box, so the typed text stays available
 * while a box is still null and can be loaded into a new box.
 *
 * Client screen that keeps the browser selections and edit values as strings. Each change of page
 * or selection calls rebuildScreen.
 */
public final class RCStructureBrowserScreen extends Screen {
    /**
     * List order sets the order in which cycleOption steps through the categories.
     *
     * Order here is the cycle order of the category buttons. The same list drives both natural and
     * spacing categories.
     *
     * The allowed values for the option fields below, checked by validateOption. Each field's
     * default string is a member of its list. For example, generationCategory starts as
     * "decoration".
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    /**
     * Cycle order for the option buttons. Each default field below is the first entry of its list.
     */
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    /**
     * Cycle order for the natural dimension preset button.
     */
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOMES = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    /**
     * List order sets the cycle order of the button that steps through these values. The initial
     * value of each matching field is a member of its list.
     */
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    private static final List<String> TRANSFORM_PAGES = List.of("summary", "blend", "air", "ruins");
    private static final List<String> AIR_DETAIL_FIELDS = List.of("air_source", "air_dest", "keep_source", "keep_dest");
    private static final List<String> RUINS_DIRECTIONS = List.of("down", "up", "north", "east", "south", "west");
    private static final List<String> RUINS_DETAIL_FIELDS = List.of("min_decay", "max_decay", "chaos", "density", "erosion", "vines", "cobwebs");
    private static final List<String> TRANSFORM_CLEAR_TARGETS = List.of("all_supported", "blend", "natural_air", "preserve_air", "ruins");
    /**
     * Faces are listed in axis pairs: x (west, east), then y (down, up), then z (north, south).
     *
     * Order used when cycling the resize face. The default face "east" sits in the middle, so
     * cycling starts from there rather than from "west".
     */
    private static final List<String> SELECTION_RESIZE_FACES = List.of("west", "east", "down", "up", "north", "south");
    private static final List<String> EXPRESSION_MODES = List.of("dependency", "natural", "decoration", "village");
    private static final List<String> LOOT_MARKER_MODES = List.of("multi", "single", "component");
    /**
     * Maximum length of the boxes holding free text (commands, comments, expressions, ids), in
     * place of the game's 32. A payload string holds at most 32767 characters, and scriptPayload
     * and lootPayload put the target and weight lines before the text; the game's command block
     * screen allows 32500 for the same reason.
     */
    private static final int TEXT_MAX_LENGTH = 32500;
    /**
     * View state is kept in fields so it survives each rebuild of the widgets.
     */
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private String filter = "";
    /**
     * Pages are 1-based. The pager clamps the lower end to 1.
     *
     * This int field is shadowed by the loop variable in addTransformerControls.
     *
     * Pages are 1-based; every reset goes back to 1.
     */
    private int page = 1;
    private String selectedId = "";
    /**
     * Starts as an empty structures response so that init can read rows and detail before the
     * server has answered.
     *
     * Starts as an empty structures-tab response, so code reading response before any reply finds
     * no authoring data instead of null.
     *
     * Starts with an empty STRUCTURES response so that layout code can read the response before
     * any server reply arrives.
     *
     * Starts as an empty response until a real one replaces it, so balance-dependent controls fall
     * back to their defaults.
     *
     * The render methods call response.authoring() with no null check, so this field must hold a
     * response before the first frame is drawn.
     *
     * Starts with an empty structures response, so detail and authoring lookups have an object to
     * read before the first server reply.
     *
     * Starts empty for the structures tab to match the initial tab.
     *
     * Starts as an empty structures-tab response, so selectedId() and the toggle actions have
     * something to read before any reply has arrived.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private String status = "Loading RC browser...";
    private boolean statusSuccess = true;
    private int rotate;
    private boolean mirror;
    private boolean raw;
    /**
     * When true, every action that requires an origin also has originX/Y/Z validated before its
     * own fields.
     */
    private boolean exactOrigin;
    private boolean generationPanelOpen;
    private AuthoringPage authoringPage = AuthoringPage.TOOLS;
    private ScriptPage scriptPage = ScriptPage.TARGET;
    private LootPage lootPage = LootPage.BOX;
    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;
    private BalancePage balancePage = BalancePage.NATURAL;
    /**
     * Form values sent with browser actions. Numbers are kept as text and concatenated into
     * payloads unparsed, so whatever is stored here is sent as-is. A field with a matching edit
     * box below is read only while that box is null; the others are the only source for their
     * action.
     */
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
    /**
     * Editor values are held as raw strings so that unvalidated text survives widget rebuilds.
     * Each field also seeds its box.
     */
    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";
    /**
     * Numeric and expression values stay as raw text here. Nothing on this screen parses them, so
     * invalid input is kept as typed.
     */
    private String saplingType = "oak";
    private String saplingPattern = "single";
    private String saplingWeight = "1";
    private String decorationType = "tree";
    private String decorationWeight = "1";
    /**
     * These strings hold the typed or chosen values across layout rebuilds, and each new box is
     * seeded from them.
     */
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
    /**
     * This is free text checked only for being non-blank. It is separate from villageBiome, which
     * must be in VILLAGE_BIOMES.
     */
    private String villageBiomeExpression = "any";
    private String missingBlockKey = "";
    private String missingReplacement = "minecraft:calcite";
    /**
     * Position in the current missing-block list; it is clamped against each new list before use.
     *
     * Position in the missing-block list. It is clamped by the helpers below whenever a list is
     * supplied, because the list can shrink between responses.
     *
     * Index into the current missing-block rows. acceptResponse keeps it within range whenever
     * rows exist.
     */
    private int missingBlockIndex;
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
    private String selectionResizeAmount = "1";
    private String selectionResizeFace = "east";
    /**
     * Only 1 or -1 is ever assigned, by Grow and Shrink respectively. It is the only thing that
     * distinguishes those two buttons, since both send the same resize action.
     */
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
    /**
     * 1-based. It is clamped against the current command count each time the command page is
     * built.
     *
     * One-based, so it reads as "Command 1 / n". It is shown as stored and is not checked against
     * the number of command entries.
     *
     * 1-based; it is clamped against the received command list on every sync.
     *
     * Kept as an int, unlike the other inputs, and turned into text when its box is null.
     *
     * Indices are ints but go out as text: with no index box, 1 is sent as "1".
     *
     * The index fields are ints, not text, and change only through parsePositiveOrCurrent, so
     * invalid text in their boxes never replaces a valid index.
     *
     * This index, poolMemberIndex and lootEntryIndex are 1-based.
     */
    private int scriptCommandIndex = 1;
    private String scriptCommand = "say hello";
    private String scriptCommandWeight = "1";
    private String scriptChildId = "SmallFortRuins";
    private String scriptListId = "stone_maze";
    /**
     * Numeric inputs are kept as raw text so partial or invalid typing survives a rebuild. Parsing
     * is left to whatever consumes them.
     */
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
    /**
     * Kept as an int like scriptCommandIndex. It is validated as text through Integer.toString.
     */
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
    /**
     * -1 matches the "inherit global" value the category spacing box accepts.
     */
    private String balanceSpacingCategoryDistance = "-1";
    /**
     * Boxes are recreated on every init. A box stays null, or is set to null, when its controls
     * are not shown in the current mode, so any reader must check for null.
     */
    private EditBox filterBox;
    /**
     * The boxes are recreated on each layout. The String fields above hold what was typed, through
     * the responders, so values carry over when the boxes are rebuilt.
     *
     * The EditBox fields mirror the string fields above. Validation prefers a box's text whenever
     * the box is non-null.
     *
     * These boxes stay null until created. extraForAction checks each one for null and falls back
     * to the matching string field, so it works before the boxes exist.
     */
    private EditBox convertBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    /**
     * Each box is null while its panel is not built. Code that reads a box must check for null
     * first.
     */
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
        dependencyExpressionBox = null;
        villageBiomeExpressionBox = null;
        clearTransformerBoxes();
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
        if (generationPanelOpen && tab == BrowserRequestMessage.Tab.STRUCTURES && currentGeneration().isPresent()) {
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

    /**
     * Button that draws an item stack at its left edge and offsets its label past the icon.
     */
    private static final class ItemIconButton extends Button {
        private final ItemStack icon;

        private ItemIconButton(int x, int y, int width, int height, Component message, ItemStack icon, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(graphics);
            // Centres the 16 px item vertically; at height 20 the icon sits 2 px below the top.
            // The 16-pixel item is centred vertically: a height of 20 puts it at y + 2.
            graphics.item(icon, getX() + 4, getY() + (getHeight() - 16) / 2);
            // The label starts 24 px in to clear the icon and is drawn grey while the button is
            // inactive.
            // Text starts at x + 24, after the 4-pixel inset and the 16-pixel icon; inactive
            // buttons draw it in grey.
            graphics.text(Minecraft.getInstance().font, getMessage(), getX() + 24, getY() + 6,
                    opaqueTextColor(active ? 0xFFFFFF : 0xA0A0A0));
        }
    }

    private void addPlacementControls(int margin, int right, int gap) {
        // The boxes listed here belong to other layouts. Nulling them leaves only the ones this
        // pass creates set.
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;
        authorXBox = null;
        authorYBox = null;
        authorZBox = null;
        exportStructureBox = null;
        exportSchematicBox = null;
        copyStructureBox = null;
        metadataAuthorsBox = null;
        metadataCommentBox = null;
        metadataWeblinkBox = null;
        int controlsY = height - 82;
        int controlX = margin;

        Button rotateButton = Button.builder(Component.literal("Rotate " + rotate), button -> {
            // Keeps rotate in 0..3 by masking the low two bits, one step per 90 degrees; from 3
            // the next value is 4 & 3 = 0.
            rotate = (rotate + 1) & 3;
            // Button labels are fixed from the state when they are built, so the screen is rebuilt
            // to show the new value.
            rebuildScreen();
        }).bounds(controlX, controlsY, 78, 18).build();
        rotateButton.setTooltip(Tooltip.create(Component.literal("Cycle the preview/place rotation in 90-degree steps.")));
        addRenderableWidget(rotateButton);
        controlX += 78 + gap;

        Button mirrorButton = Button.builder(Component.literal(mirror ? "Mirror on" : "Mirror off"), button -> {
            mirror = !mirror;
            rebuildScreen();
        }).bounds(controlX, controlsY, 78, 18).build();
        mirrorButton.setTooltip(Tooltip.create(Component.literal("Mirror the next preview/place operation.")));
        addRenderableWidget(mirrorButton);
        controlX += 78 + gap;

        Button rawButton = Button.builder(Component.literal(raw ? "Raw" : "Normal"), button -> {
            raw = !raw;
            rebuildScreen();
        }).bounds(controlX, controlsY, 70, 18).build();
        rawButton.setTooltip(Tooltip.create(Component.literal(raw
                ? "Raw debug placement: direct block copy for testing captured data; skips normal RC safety semantics."
                : "Normal safe RC placement: converts old blocks, honors markers/scripts/terrain, and records undo.")));
        addRenderableWidget(rawButton);
        controlX += 70 + gap;

        Button originButton = Button.builder(Component.literal(exactOrigin ? "Exact at" : "Near player"), button -> {
            exactOrigin = !exactOrigin;
            rebuildScreen();
        }).bounds(controlX, controlsY, 88, 18).build();
        originButton.setTooltip(Tooltip.create(Component.literal(exactOrigin
                ? "Use the X/Y/Z fields as the exact operation origin."
                : "Preview/place near your current player position.")));
        addRenderableWidget(originButton);
        controlX += 88 + gap;

        // Exact mode creates the three coordinate boxes, placed 51 px apart, only when 150 px
        // remain before the right edge. Otherwise the fields stay null even with exactOrigin on,
        // so readers of xBox/yBox/zBox must handle null.
        if (exactOrigin && controlX + 150 <= right) {
            xBox = coordinateBox(controlX, controlsY, 0);
            yBox = coordinateBox(controlX + 51, controlsY, 1);
            zBox = coordinateBox(controlX + 102, controlsY, 2);
            xBox.setTooltip(Tooltip.create(Component.literal("Exact preview/place origin X.")));
            yBox.setTooltip(Tooltip.create(Component.literal("Exact preview/place origin Y.")));
            zBox.setTooltip(Tooltip.create(Component.literal("Exact preview/place origin Z.")));
            addRenderableWidget(xBox);
            addRenderableWidget(yBox);
            addRenderableWidget(zBox);
        } else {
            xBox = null;
            yBox = null;
            zBox = null;
        }

        int actionY = height - 56;
        // The schematic tab lays out its own action row, which includes the convert id box, and
        // leaves here. Everything below runs for the other tabs only.
        if (tab == BrowserRequestMessage.Tab.SCHEMATICS) {
            addSchematicActionControls(margin, right, gap, actionY);
            return;
        }

        int actionX = margin;
        // Below 470 px of screen width the action row switches to narrower buttons and a 3 px gap.
        boolean compactActions = width < 470;
        int actionGap = compactActions ? 3 : gap;
        int previewWidth = compactActions ? 66 : 72;
        int secondaryWidth = compactActions ? 66 : 72;
        int auditWidth = compactActions ? 58 : 64;
        int confirmWidth = compactActions ? 66 : 72;
        int cancelWidth = compactActions ? 58 : 66;
        int undoWidth = compactActions ? 50 : 58;
        int actionSpacer = compactActions ? 6 : 12;

        // Only STRUCTURES is tested by name, because SCHEMATICS has already returned. Any other
        // tab reaching this point gets the schematic variants.
        BrowserActionMessage.Action previewAction = tab == BrowserRequestMessage.Tab.STRUCTURES
                ? BrowserActionMessage.Action.STRUCTURE_PREVIEW
                : BrowserActionMessage.Action.SCHEMATIC_PREVIEW;
        addActionButton("Preview", actionX, actionY, previewWidth, 18, true,
                "Show the block ghost first. Nothing changes until Confirm; Cancel clears it.", previewAction);
        actionX += previewWidth + actionGap;

        BrowserActionMessage.Action secondaryAction = tab == BrowserRequestMessage.Tab.STRUCTURES
                ? BrowserActionMessage.Action.STRUCTURE_CHECK
                : BrowserActionMessage.Action.SCHEMATIC_CONVERT;
        addActionButton(tab == BrowserRequestMessage.Tab.STRUCTURES ? "Check" : "Convert", actionX, actionY, secondaryWidth, 18, true,
                tab == BrowserRequestMessage.Tab.STRUCTURES ? "Show a quick compatibility and contents summary." : "Convert the selected schematic into an RC .rcst structure.", secondaryAction);
        actionX += secondaryWidth + actionGap;

        if (tab == BrowserRequestMessage.Tab.STRUCTURES) {
            addActionButton("Audit", actionX, actionY, auditWidth, 18, true, "Run a detailed read-only compatibility audit.", BrowserActionMessage.Action.STRUCTURE_AUDIT);
        } else {
            Button refreshButton = Button.builder(Component.literal("R"), button -> requestPage()).bounds(actionX, actionY, 24, 18).build();
            setTooltip(refreshButton, "Reload the schematic list from the server.");
            addRenderableWidget(refreshButton);
        }
        // Steps past either Audit or the 24 px refresh button. The extra spacer visually separates
        // the world-changing Confirm/Cancel/Undo group.
        actionX += (tab == BrowserRequestMessage.Tab.STRUCTURES ? auditWidth : 24) + actionGap + actionSpacer;

        addActionButton("Confirm", actionX, actionY, confirmWidth, 18, true, "Commit the current ghost preview to the world; Undo can restore it.", BrowserActionMessage.Action.CONFIRM);
        actionX += confirmWidth + actionGap;
        addActionButton("Cancel", actionX, actionY, cancelWidth, 18, true, "Clear the current preview; no blocks change.", BrowserActionMessage.Action.CANCEL);
        actionX += cancelWidth + actionGap;
        addActionButton("Undo", actionX, actionY, undoWidth, 18, true, "Restore your latest undoable RC place, paste, or marker edit in this dimension.", BrowserActionMessage.Action.UNDO);
        // This layout has no convert box, so the field is cleared to match.
        convertBox = null;
    }

    private void addSchematicActionControls(int margin, int right, int gap, int actionY) {
        int actionX = margin;
        boolean compactActions = width < 470;
        int actionGap = compactActions ? 3 : gap;
        int previewWidth = compactActions ? 58 : 72;
        int convertWidth = compactActions ? 58 : 72;
        int confirmWidth = compactActions ? 58 : 72;
        int cancelWidth = compactActions ? 50 : 66;
        int undoWidth = compactActions ? 44 : 58;
        int actionSpacer = compactActions ? 6 : 12;

        addActionButton("Preview", actionX, actionY, previewWidth, 18, true,
                "Show the block ghost first. Nothing changes until Confirm; Cancel clears it.", BrowserActionMessage.Action.SCHEMATIC_PREVIEW);
        actionX += previewWidth + actionGap;
        addActionButton("Convert", actionX, actionY, convertWidth, 18, true,
                "Convert the selected schematic into an RC .rcst structure using the structure id field.", BrowserActionMessage.Action.SCHEMATIC_CONVERT);
        actionX += convertWidth + actionGap;

        // Reserves room for the spacer and the Confirm/Cancel/Undo group so the id box takes only
        // what is left. In compact mode that is 6 + 58 + 3 + 50 + 3 + 44 = 164 px.
        int trailingWidth = actionSpacer + confirmWidth + actionGap + cancelWidth + actionGap + undoWidth;
        // Never narrower than 70 px, even when that pushes the trailing buttons past the right
        // edge.
        int availableBoxWidth = Math.max(70, right - actionX - trailingWidth);
        // Compact example: margin 10 puts actionX at 132 after Preview and Convert. With right =
        // 460, the space left is 460 - 132 - 164 = 164, so the box gets min(132, 164) = 132 px.
        int convertBoxWidth = Math.min(compactActions ? 132 : 220, availableBoxWidth);
        convertBox = new EditBox(font, actionX, actionY, convertBoxWidth, 18, Component.literal("Converted structure id"));
        convertBox.setMaxLength(TEXT_MAX_LENGTH);
        syncConvertIdWithSelectedSchematic();
        convertBox.setValue(convertId);
        showEditBoxStart(convertBox);
        // convertBox is recreated on every layout, so edits are mirrored into convertId, which is
        // the value that survives a rebuild.
        convertBox.setResponder(value -> convertId = value);
        convertBox.setTooltip(Tooltip.create(Component.literal("RC structure id to create. Defaults to the selected schematic name.")));
        addRenderableWidget(convertBox);
        actionX += convertBoxWidth + actionSpacer;

        addActionButton("Confirm", actionX, actionY, confirmWidth, 18, true, "Commit the current ghost preview to the world; Undo can restore it.", BrowserActionMessage.Action.CONFIRM);
        actionX += confirmWidth + actionGap;
        addActionButton("Cancel", actionX, actionY, cancelWidth, 18, true, "Clear the current preview; no blocks change.", BrowserActionMessage.Action.CANCEL);
        actionX += cancelWidth + actionGap;
        addActionButton("Undo", actionX, actionY, undoWidth, 18, true, "Restore your latest undoable RC place, paste, or marker edit in this dimension.", BrowserActionMessage.Action.UNDO);
    }

    private void addAuthoringControls(int left, int top, int right, int gap) {
        // Every edit box field is cleared before the page draws. Only the fields of the active
        // authoring page are set again, and placement and convert boxes stay null on this screen.
        xBox = null;
        yBox = null;
        zBox = null;
        convertBox = null;
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;
        authorXBox = null;
        authorYBox = null;
        authorZBox = null;
        selectionPos1XBox = null;
        selectionPos1YBox = null;
        selectionPos1ZBox = null;
        selectionPos2XBox = null;
        selectionPos2YBox = null;
        selectionPos2ZBox = null;
        selectionLookRangeBox = null;
        selectionResizeAmountBox = null;
        exportStructureBox = null;
        exportSchematicBox = null;
        copyStructureBox = null;
        metadataAuthorsBox = null;
        metadataCommentBox = null;
        metadataWeblinkBox = null;
        scriptTargetXBox = null;
        scriptTargetYBox = null;
        scriptTargetZBox = null;
        scriptLookRangeBox = null;
        scriptCommandIndexBox = null;
        scriptCommandBox = null;
        scriptCommandWeightBox = null;
        scriptChildIdBox = null;
        scriptListIdBox = null;
        scriptShiftXBox = null;
        scriptShiftYBox = null;
        scriptShiftZBox = null;
        scriptRotateBox = null;
        poolListIdBox = null;
        poolChildIdBox = null;
        poolWeightBox = null;
        poolShiftXBox = null;
        poolShiftYBox = null;
        poolShiftZBox = null;
        lootTargetXBox = null;
        lootTargetYBox = null;
        lootTargetZBox = null;
        lootLookRangeBox = null;
        lootRcigIdBox = null;
        lootVanillaTableBox = null;
        lootVanillaSeedBox = null;
        lootGeneratorIdBox = null;
        lootRangeMinBox = null;
        lootRangeMaxBox = null;
        lootEntryIndexBox = null;
        lootEntryItemBox = null;
        lootEntryMinBox = null;
        lootEntryMaxBox = null;
        lootEntryWeightBox = null;
        int row = top;
        int x = left;
        // Page tabs run left to right; the current page is marked with a trailing asterisk. Each
        // tab's returned position plus the gap gives the next x.
        x = addButton(authoringPage == AuthoringPage.TOOLS ? "Tools *" : "Tools", x, row, 54, 18, true,
                "Get RC authoring tool items.", () -> switchAuthoringPage(AuthoringPage.TOOLS)) + gap;
        x = addButton(authoringPage == AuthoringPage.SELECT ? "Select *" : "Select", x, row, 54, 18, true,
                "Pick precise pos1/pos2 corners. Look buttons can target air.", () -> switchAuthoringPage(AuthoringPage.SELECT)) + gap;
        x = addButton(authoringPage == AuthoringPage.CLIPBOARD ? "Clip *" : "Clip", x, row, 44, 18, true,
                "Copy/export the selected cuboid, or preview-paste your clipboard.", () -> switchAuthoringPage(AuthoringPage.CLIPBOARD)) + gap;
        x = addButton(authoringPage == AuthoringPage.MARKERS ? "Marks *" : "Marks", x, row, 54, 18, true,
                "Paint RC marker blocks into the selected cuboid; these edits are undoable.", () -> switchAuthoringPage(AuthoringPage.MARKERS)) + gap;
        x = addButton(authoringPage == AuthoringPage.SCRIPTS ? "Script *" : "Script", x, row, 54, 18, true,
                "Create command markers or simple child-structure spawners at a target block.", () -> switchAuthoringPage(AuthoringPage.SCRIPTS)) + gap;
        addButton(authoringPage == AuthoringPage.LOOT ? "Loot *" : "Loot", x, row, 48, 18, true,
                "Assign container loot tables or edit RC .rcig inventory generators.", () -> switchAuthoringPage(AuthoringPage.LOOT));

        // Page controls start one 22 px row below the tabs, the same row step used when tool
        // buttons wrap.
        row += 22;
        switch (authoringPage) {
            case TOOLS -> addAuthorToolsControls(left, row, right, gap);
            case SELECT -> addAuthorSelectionControls(left, row, right, gap);
            case CLIPBOARD -> addAuthorClipboardControls(left, row, right, gap);
            case MARKERS -> addAuthorMarkerControls(left, row, right, gap);
            case SCRIPTS -> addAuthorScriptControls(left, row, right, gap);
            case LOOT -> addAuthorLootControls(left, row, right, gap);
        }
    }

    private void addAuthorToolsControls(int left, int top, int right, int gap) {
        LayoutCursor cursor = new LayoutCursor(left, top);
        // Buttons are laid out in the order tools() returns them, each continuing from the
        // previous button's cursor.
        for (RCAuthoringToolGifts.Tool tool : RCAuthoringToolGifts.tools()) {
            cursor = addToolButton(tool, cursor.x(), cursor.y(), left, right, gap);
        }
    }

    private LayoutCursor addToolButton(RCAuthoringToolGifts.Tool tool, int x, int y, int left, int right, int gap) {
        // These keys get custom widths; every other tool gets 96 px.
        int width = switch (tool.key()) {
            case "floating_selector" -> 104;
            case "inspector" -> 86;
            default -> 96;
        };
        // Wrap to the next row when the button would overflow the right edge
        if (x > left && x + width > right) {
            x = left;
            y += 22;
        }
        // A button at the start of a row is never wrapped, so its width is clamped to the space
        // left instead, with a floor of 48 px. With 30 px left it still gets 48 and overruns the
        // edge.
        Button button = new ItemIconButton(x, y, Math.min(width, Math.max(48, right - x)), 20,
                Component.literal(tool.buttonLabel()), tool.stack(),
                ignored -> sendAction(BrowserActionMessage.Action.AUTHOR_GIVE_TOOL, tool.key()));
        setTooltip(button, tool.tooltip());
        addRenderableWidget(button);
        // The next button starts after this button's clamped width, not the width requested by the
        // switch.
        return new LayoutCursor(x + button.getWidth() + gap, y);
    }

    /**
     * The next free position for a button: x already includes the gap after the previous one.
     *
     * The next free x and y after a wrapped button, so the next button continues the flow.
     *
     * Next free x and y after placing a button that may have wrapped to a new row.
     */
    private record LayoutCursor(int x, int y) {}

    /**
     * Four rows spaced 22 apart: pos1, pos2, look range plus move amounts, and face resize. The
     * last button of each row is added only when it fits before right, so narrow screens lose that
     * button rather than the whole row.
     */
    private void addAuthorSelectionControls(int left, int top, int right, int gap) {
        int row = top;
        int fieldWidth = 38;
        selectionPos1XBox = selectionCoordinateBox(left, row, fieldWidth, selectionPos1X, "Selection pos1 X.");
        selectionPos1XBox.setResponder(value -> selectionPos1X = value);
        addRenderableWidget(selectionPos1XBox);
        selectionPos1YBox = selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, selectionPos1Y, "Selection pos1 Y.");
        selectionPos1YBox.setResponder(value -> selectionPos1Y = value);
        addRenderableWidget(selectionPos1YBox);
        selectionPos1ZBox = selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, selectionPos1Z, "Selection pos1 Z.");
        selectionPos1ZBox.setResponder(value -> selectionPos1Z = value);
        addRenderableWidget(selectionPos1ZBox);
        // The buttons start after three field-plus-gap slots and one extra gap. With gap 4 this is
        // left + 3 * 42 + 4 = left + 130.
        int x = left + (fieldWidth + gap) * 3 + gap;
        x = addActionButton("Set P1", x, row, 50, 18, true, "Set pos1 from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS1) + gap;
        x = addActionButton("P1 Here", x, row, 58, 18, true, "Set pos1 to your current block position.", BrowserActionMessage.Action.AUTHOR_SELECTION_HERE_POS1) + gap;
        // Only the look button depends on width; Set P1 and P1 Here are always added.
        if (x + 54 <= right) {
            addActionButton("P1 Look", x, row, 58, 18, true, "Set pos1 along your look ray. If no block is hit, this selects an air point.", BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS1);
        }

        row += 22;
        selectionPos2XBox = selectionCoordinateBox(left, row, fieldWidth, selectionPos2X, "Selection pos2 X.");
        selectionPos2XBox.setResponder(value -> selectionPos2X = value);
        addRenderableWidget(selectionPos2XBox);
        selectionPos2YBox = selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, selectionPos2Y, "Selection pos2 Y.");
        selectionPos2YBox.setResponder(value -> selectionPos2Y = value);
        addRenderableWidget(selectionPos2YBox);
        selectionPos2ZBox = selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, selectionPos2Z, "Selection pos2 Z.");
        selectionPos2ZBox.setResponder(value -> selectionPos2Z = value);
        addRenderableWidget(selectionPos2ZBox);
        x = left + (fieldWidth + gap) * 3 + gap;
        x = addActionButton("Set P2", x, row, 50, 18, true, "Set pos2 from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS2) + gap;
        x = addActionButton("P2 Here", x, row, 58, 18, true, "Set pos2 to your current block position.", BrowserActionMessage.Action.AUTHOR_SELECTION_HERE_POS2) + gap;
        if (x + 54 <= right) {
            addActionButton("P2 Look", x, row, 58, 18, true, "Set pos2 along your look ray. If no block is hit, this selects an air point.", BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS2);
        }

        row += 22;
        x = left;
        selectionLookRangeBox = authorNumberBox(x, row, selectionLookRange, "Look selection range. Defaults to the floating selector range.");
        selectionLookRangeBox.setResponder(value -> selectionLookRange = value);
        addRenderableWidget(selectionLookRangeBox);
        // The X/Y/Z amount boxes are placed 36 apart with no gap between them, only a gap before
        // and after the group.
        x += 36 + gap;
        authorXBox = authorNumberBox(x, row, authorEditX, "Selection edit X amount.");
        authorXBox.setResponder(value -> authorEditX = value);
        addRenderableWidget(authorXBox);
        x += 36;
        authorYBox = authorNumberBox(x, row, authorEditY, "Selection edit Y amount.");
        authorYBox.setResponder(value -> authorEditY = value);
        addRenderableWidget(authorYBox);
        x += 36;
        authorZBox = authorNumberBox(x, row, authorEditZ, "Selection edit Z amount.");
        authorZBox.setResponder(value -> authorEditZ = value);
        addRenderableWidget(authorZBox);
        x += 36 + gap;
        if (x + 50 <= right) {
            addActionButton("Move", x, row, 54, 18, true, "Move the whole selection by the X/Y/Z amounts.", BrowserActionMessage.Action.AUTHOR_SELECTION_MOVE);
        }

        row += 22;
        x = left;
        // The label is built from selectionResizeFace when this row is created.
        x = addButton("Face " + selectionResizeFace, x, row, 72, 18, true, "Cycle which cuboid face the grow/shrink buttons resize.", () ->
                cycleOption(SELECTION_RESIZE_FACES, selectionResizeFace, value -> selectionResizeFace = value)) + gap;
        selectionResizeAmountBox = authorNumberBox(x, row, selectionResizeAmount, "One-face resize amount.");
        selectionResizeAmountBox.setResponder(value -> selectionResizeAmount = value);
        addRenderableWidget(selectionResizeAmountBox);
        x += 36 + gap;
        // Grow and Shrink share AUTHOR_SELECTION_RESIZE; each passes a runnable that sets
        // selectionResizeSign.
        x = addActionButton("Grow", x, row, 48, 18, true, "Move the selected face outward by the resize amount.", () -> selectionResizeSign = 1, BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE) + gap;
        x = addActionButton("Shrink", x, row, 56, 18, true, "Move the selected face inward by the resize amount.", () -> selectionResizeSign = -1, BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE) + gap;
        if (x + 64 <= right) {
            addActionButton("Clear Sel", x, row, 70, 18, true, "Clear pos1 and pos2 for your current selection.", BrowserActionMessage.Action.AUTHOR_SELECTION_CLEAR);
        }
    }

    /**
     * Copy and paste preview on the first row, then one row per export target with its name box.
     * Each export button is added only when box and button fit before right: 124 + 88 for .rcst,
     * 124 + 92 for .schem.
     */
    private void addAuthorClipboardControls(int left, int top, int right, int gap) {
        int row = top;
        addActionButton("Copy", left, row, 54, 18, true, "Copy the current selection into the RC clipboard.", BrowserActionMessage.Action.AUTHOR_COPY);
        addActionButton("Paste Preview", left + 58, row, 86, 18, true, "Preview-paste the clipboard near you; use Confirm to commit it.", BrowserActionMessage.Action.AUTHOR_PASTE_PREVIEW);

        row += 24;
        exportStructureBox = new EditBox(font, left, row, 120, 18, Component.literal("RC structure id"));
        exportStructureBox.setMaxLength(TEXT_MAX_LENGTH);
        exportStructureBox.setValue(exportStructureId);
        exportStructureBox.setResponder(value -> exportStructureId = value);
        exportStructureBox.setTooltip(Tooltip.create(Component.literal("Output id for Export .rcst.")));
        addRenderableWidget(exportStructureBox);
        if (left + 216 <= right) {
            addActionButton("Export .rcst", left + 124, row, 88, 18, true, "Export the current selection as an RC .rcst structure.", BrowserActionMessage.Action.AUTHOR_EXPORT_RCST);
        }

        row += 22;
        exportSchematicBox = new EditBox(font, left, row, 120, 18, Component.literal("schematic name"));
        exportSchematicBox.setMaxLength(TEXT_MAX_LENGTH);
        exportSchematicBox.setValue(exportSchematicName);
        exportSchematicBox.setResponder(value -> exportSchematicName = value);
        exportSchematicBox.setTooltip(Tooltip.create(Component.literal("Output name for Export .schem.")));
        addRenderableWidget(exportSchematicBox);
        if (left + 220 <= right) {
            addActionButton("Export .schem", left + 124, row, 92, 18, true, "Export the current selection as a Sponge .schem file.", BrowserActionMessage.Action.AUTHOR_EXPORT_SCHEM);
        }
    }

    /**
     * Marker fill buttons; Neg space is dropped when the first row is too narrow.
     */
    private void addAuthorMarkerControls(int left, int top, int right, int gap) {
        int row = top;
        int x = left;
        x = addActionButton("Nat air", x, row, 62, 18, true, "Fill the selection with RC natural-air marker blocks. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_NATURAL_AIR) + gap;
        x = addActionButton("Nat floor", x, row, 70, 18, true, "Fill the selection with RC natural-floor marker blocks. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_NATURAL_FLOOR) + gap;
        if (x + 78 <= right) {
            addActionButton("Neg space", x, row, 78, 18, true, "Fill the selection with RC negative-space preserve-world markers. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_NEGATIVE_SPACE);
        }

        row += 22;
        addActionButton("Smart", left, row, 58, 18, true, "Paint natural floor/air/space markers from the selected build shape. Undoable.", BrowserActionMessage.Action.AUTHOR_MARK_SMART);
    }

    /**
     * The tab row marks the active page with "*". Only the active page's controls are built below
     * it, so box fields belonging to a page never shown stay null.
     */
    private void addAuthorScriptControls(int left, int top, int right, int gap) {
        int row = top;
        int x = left;
        x = addButton(scriptPage == ScriptPage.TARGET ? "Target *" : "Target", x, row, 58, 18, true, "Choose the world position used by marker-creation and marker-edit actions; choosing a target does not place a block.", () -> switchScriptPage(ScriptPage.TARGET)) + gap;
        x = addButton(scriptPage == ScriptPage.COMMANDS ? "Cmd *" : "Cmd", x, row, 44, 18, true, "Edit weighted command entries on a command marker.", () -> switchScriptPage(ScriptPage.COMMANDS)) + gap;
        x = addButton(scriptPage == ScriptPage.SPAWNER ? "Spawn *" : "Spawn", x, row, 56, 18, true, "Create a marker that spawns one child or references an existing weighted structure list.", () -> switchScriptPage(ScriptPage.SPAWNER)) + gap;
        x = addButton(scriptPage == ScriptPage.POOL ? "Pool *" : "Pool", x, row, 48, 18, true, "Create and edit weighted list membership stored inside editable child .rcst files.", () -> switchScriptPage(ScriptPage.POOL)) + gap;
        addButton(scriptPage == ScriptPage.XFORM ? "Xform *" : "Xform", x, row, 54, 18, true, "Edit spawner shift, front, rotate, mirror, and trigger flags.", () -> switchScriptPage(ScriptPage.XFORM));

        row += 24;
        switch (scriptPage) {
            case TARGET -> addAuthorScriptTargetControls(left, row, right, gap);
            case COMMANDS -> addAuthorScriptCommandControls(left, row, right, gap);
            case SPAWNER -> addAuthorScriptSpawnerControls(left, row, right, gap);
            case POOL -> addAuthorScriptPoolControls(left, row, right, gap);
            case XFORM -> addAuthorScriptXformControls(left, row, right, gap);
            // All ScriptPage constants are handled above; this branch adds nothing.
            default -> {
            }
        }
    }

    /**
     * The target row mirrors the selection rows: coordinate boxes, Set, Here, then a range box and
     * Look if it fits. Show and Clear Marker go on the second row.
     */
    private void addAuthorScriptTargetControls(int left, int row, int right, int gap) {
        int fieldWidth = 38;
        scriptTargetXBox = selectionCoordinateBox(left, row, fieldWidth, scriptTargetX, "Script marker target X.");
        scriptTargetXBox.setResponder(value -> scriptTargetX = value);
        addRenderableWidget(scriptTargetXBox);
        scriptTargetYBox = selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, scriptTargetY, "Script marker target Y.");
        scriptTargetYBox.setResponder(value -> scriptTargetY = value);
        addRenderableWidget(scriptTargetYBox);
        scriptTargetZBox = selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, scriptTargetZ, "Script marker target Z.");
        scriptTargetZBox.setResponder(value -> scriptTargetZ = value);
        addRenderableWidget(scriptTargetZBox);
        int x = left + (fieldWidth + gap) * 3 + gap;
        x = addActionButton("Set", x, row, 38, 18, true, "Set the script marker target from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_SET) + gap;
        x = addActionButton("Here", x, row, 44, 18, true, "Use your current block position as the script marker target.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_HERE) + gap;
        scriptLookRangeBox = authorNumberBox(x, row, scriptLookRange, "Script look-target range.");
        scriptLookRangeBox.setResponder(value -> scriptLookRange = value);
        addRenderableWidget(scriptLookRangeBox);
        x += 36 + gap;
        if (x + 44 <= right) {
            addActionButton("Look", x, row, 44, 18, true, "Set the script marker target along your look ray; misses select an air point.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_LOOK);
        }

        row += 22;
        x = left;
        x = addActionButton("Show", x, row, 46, 18, true, "Print this marker summary to chat.", BrowserActionMessage.Action.AUTHOR_SCRIPT_SHOW) + gap;
        addActionButton("Clear Marker", x, row, 88, 18, true, "Remove the script marker block at the target. Undoable.", BrowserActionMessage.Action.AUTHOR_SCRIPT_CLEAR_MARKER);
    }

    /**
     * The command count comes from the latest response; it is 0 when there is no authoring data.
     */
    private void addAuthorScriptCommandControls(int left, int row, int right, int gap) {
        Optional<BrowserResponseMessage.Authoring> authoring = response.authoring();
        int count = authoring.map(a -> a.scriptCommands().size()).orElse(0);
        // Clamps the index into 1..max(1, count). With 3 entries, index 5 becomes 3; with no
        // entries the index is 1.
        scriptCommandIndex = Math.max(1, Math.min(scriptCommandIndex, Math.max(1, count)));
        int x = left;
        scriptCommandIndexBox = authorNumberBox(x, row, Integer.toString(scriptCommandIndex), "1-based command entry index for Update/Remove.");
        // The responder updates the index through parsePositiveOrCurrent, passing the current
        // index as the fallback.
        scriptCommandIndexBox.setResponder(value -> scriptCommandIndex = parsePositiveOrCurrent(value, scriptCommandIndex));
        addRenderableWidget(scriptCommandIndexBox);
        x += 36 + gap;
        // The arrows are disabled when there are no entries. Update and Remove stay enabled
        // regardless of count.
        x = addButton("<", x, row, 28, 18, count > 0, "Select previous command entry.", () -> selectScriptCommand(scriptCommandIndex - 1)) + gap;
        x = addButton(">", x, row, 28, 18, count > 0, "Select next command entry.", () -> selectScriptCommand(scriptCommandIndex + 1)) + gap;
        x = addActionButton("Update", x, row, 58, 18, true, "Replace the selected command entry with the typed command and weight.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_UPDATE) + gap;
        x = addActionButton("Remove", x, row, 58, 18, true, "Remove the selected command entry.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_REMOVE) + gap;
        if (x + 50 <= right) {
            addActionButton("Clear", x, row, 50, 18, true, "Clear command entries while keeping a command marker block.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_CLEAR);
        }

        row += 22;
        // Width is what remains after reserving 120 for the weight box and Add, clamped to
        // 120..300. For example, 400 available gives 280, and 200 available gives 120.
        int commandWidth = Math.max(120, Math.min(300, right - left - 120));
        scriptCommandBox = new EditBox(font, left, row, commandWidth, 18, Component.literal("script command"));
        scriptCommandBox.setMaxLength(TEXT_MAX_LENGTH);
        scriptCommandBox.setValue(scriptCommand);
        scriptCommandBox.setResponder(value -> scriptCommand = value);
        scriptCommandBox.setTooltip(Tooltip.create(Component.literal("Command to run from a weighted command marker.")));
        addRenderableWidget(scriptCommandBox);
        x = left + commandWidth + gap;
        scriptCommandWeightBox = new EditBox(font, x, row, 44, 18, Component.literal("command weight"));
        scriptCommandWeightBox.setValue(scriptCommandWeight);
        scriptCommandWeightBox.setResponder(value -> scriptCommandWeight = value);
        scriptCommandWeightBox.setTooltip(Tooltip.create(Component.literal("Command entry weight.")));
        addRenderableWidget(scriptCommandWeightBox);
        x += 44 + gap;
        if (x + 52 <= right) {
            addActionButton("Add", x, row, 48, 18, true, "Append the typed command as a new weighted entry.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_ADD);
        }

        row += 22;
        addActionButton("Set One", left, row, 66, 18, true, "Replace this marker with one command entry.", BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_SET);
    }

    /**
     * The first row holds the one-child id and Set Child. The second holds list pickers, the list
     * id box, Set List, and Clr List if it fits.
     */
    private void addAuthorScriptSpawnerControls(int left, int row, int right, int gap) {
        // Width reserves 104 for Set Child, clamped to 142..300. For example, 350 available gives
        // 246, and 200 available gives 142.
        int fieldWidth = Math.max(142, Math.min(300, right - left - 104));
        scriptChildIdBox = new EditBox(font, left, row, fieldWidth, 18, Component.literal("child structure id"));
        scriptChildIdBox.setMaxLength(TEXT_MAX_LENGTH);
        scriptChildIdBox.setValue(scriptChildId);
        scriptChildIdBox.setResponder(value -> scriptChildId = value);
        scriptChildIdBox.setTooltip(Tooltip.create(Component.literal("Child structure id for simple one-child spawner mode.")));
        addRenderableWidget(scriptChildIdBox);
        // Set Child takes whatever width is left after the field, kept within 54..86.
        addActionButton("Set Child", left + fieldWidth + gap, row, Math.min(86, Math.max(54, right - left - fieldWidth - gap)), 18, true,
                "Create or update a marker at Target that directly spawns this one child; this does not edit list membership.", BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SET);

        row += 22;
        // The arrows are disabled when no lists were discovered. A typed list id can still be sent
        // with Set List.
        boolean listsFound = !structureListIds().isEmpty();
        int x = left;
        x = addButton("<", x, row, 24, 18, listsFound, "Pick the previous discovered structure list for this marker.", () -> selectScriptList(-1)) + gap;
        // The list box is 56 narrower than the child box so the arrows fit beside it, but it is
        // never under 96. For example, 246 gives 190, and 142 gives 96.
        int listFieldWidth = Math.max(96, fieldWidth - 56);
        scriptListIdBox = new EditBox(font, x, row, listFieldWidth, 18, Component.literal("structure list id"));
        scriptListIdBox.setMaxLength(TEXT_MAX_LENGTH);
        scriptListIdBox.setValue(scriptListId);
        scriptListIdBox.setResponder(value -> scriptListId = value);
        scriptListIdBox.setTooltip(Tooltip.create(Component.literal("Existing weighted/random list id referenced by this marker. Use Script → Pool to create or edit membership.")));
        addRenderableWidget(scriptListIdBox);
        x += listFieldWidth + gap;
        x = addButton(">", x, row, 24, 18, listsFound, "Pick the next discovered structure list for this marker.", () -> selectScriptList(1)) + gap;
        // Set List shrinks to the remaining width, kept within 50..68.
        x = addActionButton("Set List", x, row, Math.min(68, Math.max(50, right - x)), 18, true, "Create or update a marker at Target that references this list; the runtime randomly picks a weighted member.",
                BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_LIST_SET) + gap;
        if (x + 58 <= right) {
            addActionButton("Clr List", x, row, 58, 18, true, "Remove the list reference from this marker; it does not delete or edit pool membership.",
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_LIST_CLEAR);
        }
    }

    private void addAuthorScriptPoolControls(int left, int row, int right, int gap)
    {
        boolean listsFound = !this.structureListIds().isEmpty();
        int availableWidth = right - left;
        // Width taken by the two 24 px arrows, the 48 px Add button and four gaps. Whatever
        // remains is split between the list and child boxes.
        int fixedWidth = 24 * 2 + 48 + gap * 4;
        int fieldWidth = Math.max(1, availableWidth - fixedWidth);
        // The list box gets two fifths of the free width, clamped to 84..150. With 400 px
        // available and a gap of 4, fixed is 112 and field is 288. The list then gets 115 and the
        // child box gets 173.
        int listWidth = Math.max(84, Math.min(150, fieldWidth * 2 / 5));
        // On very narrow screens the list box keeps its 84 px minimum, so the child box can shrink
        // down to 1 px rather than go negative.
        int childWidth = Math.max(1, fieldWidth - listWidth);
        int x = left;
        // addButton returns the x just past the button it placed, so adding gap gives the start of
        // the next widget.
        x = this.addButton("<", x, row, 24, 18, listsFound, "Pick the previous discovered structure list.", () -> this.selectPoolList(-1)) + gap;

        this.poolListIdBox = new EditBox(this.font, x, row, listWidth, 18, Component.literal("pool list id"));
        this.poolListIdBox.setMaxLength(TEXT_MAX_LENGTH);
        this.poolListIdBox.setValue(this.poolListId);
        this.poolListIdBox.setResponder(value -> this.poolListId = value);
        this.poolListIdBox.setTooltip(Tooltip.create(Component.literal("Pick an existing list or type a new id. Adding its first child creates the list; there is no separate list file.")));
        this.addRenderableWidget(this.poolListIdBox);
        x += listWidth + gap;
        x = this.addButton(">", x, row, 24, 18, listsFound, "Pick the next discovered structure list.", () -> this.selectPoolList(1)) + gap;

        this.poolChildIdBox = new EditBox(this.font, x, row, childWidth, 18, Component.literal("pool child id"));
        this.poolChildIdBox.setMaxLength(TEXT_MAX_LENGTH);
        this.poolChildIdBox.setValue(this.poolChildId);
        this.poolChildIdBox.setResponder(value -> this.poolChildId = value);
        this.poolChildIdBox.setTooltip(Tooltip.create(Component.literal("Loaded editable child .rcst that will store this membership.")));
        this.addRenderableWidget(this.poolChildIdBox);
        x += childWidth + gap;
        // Always enabled, even when no lists were discovered, because typing a new list id and
        // adding a child is how a list is created.
        this.addActionButton("Add", x, row, 48, 18, true, "Add this child to the typed list. If the list is new, this first membership creates it.", BrowserActionMessage.Action.AUTHOR_STRUCTURE_LIST_ENTRY_ADD);
        row += 22;

        // With no selected list or member, both flags are false. This disables member navigation,
        // Update and Remove.
        boolean hasMembers = this.selectedPoolList().map(summary -> !summary.members().isEmpty()).orElse(false);
        boolean editable = this.selectedPoolMember().map(BrowserResponseMessage.StructureListMemberSummary::editable).orElse(false);
        x = left;
        x = this.addButton("<", x, row, 24, 18, hasMembers, this.selectedPoolMemberTooltip(), () -> this.selectPoolMember(-1)) + gap;
        // Roughly reserves room on the right for the following arrow, Update and Remove buttons,
        // clamped to 80..180. With 300 px left the label gets 160.
        int memberLabelWidth = Math.max(80, Math.min(180, right - x - 140));
        // Display-only button with a no-op action, used to show the selected member and its
        // tooltip.
        x = this.addButton(this.selectedPoolMemberLabel(), x, row, memberLabelWidth, 18, hasMembers, this.selectedPoolMemberTooltip(), () -> {
        }) + gap;
        x = this.addButton(">", x, row, 24, 18, hasMembers, this.selectedPoolMemberTooltip(), () -> this.selectPoolMember(1)) + gap;
        x = this.addActionButton("Update", x, row, 52, 18, editable, editable ? "Update the selected membership using these weight, shift, and front fields." : "This selected bundled membership is visible but read-only; export/copy the child under an editable id first.", BrowserActionMessage.Action.AUTHOR_STRUCTURE_LIST_ENTRY_UPDATE) + gap;
        this.addActionButton("Remove", x, row, 52, 18, editable, editable ? "Remove only the selected membership. Removing the last member makes the list disappear." : "This selected bundled membership is visible but read-only.", BrowserActionMessage.Action.AUTHOR_STRUCTURE_LIST_ENTRY_REMOVE);

        row += 22;
        x = left;
        this.poolWeightBox = this.authorNumberBox(x, row, this.poolWeight, "Positive finite member weight.");
        this.poolWeightBox.setResponder(value -> this.poolWeight = value);
        this.addRenderableWidget(this.poolWeightBox);
        x += 36 + gap;
        this.poolShiftXBox = this.authorNumberBox(x, row, this.poolShiftX, "Child X shift.");
        this.poolShiftXBox.setResponder(value -> this.poolShiftX = value);
        this.addRenderableWidget(this.poolShiftXBox);
        // The X/Y/Z shift boxes sit edge to edge with no gap between them. Only the group as a
        // whole is separated by gaps.
        x += 36;
        this.poolShiftYBox = this.authorNumberBox(x, row, this.poolShiftY, "Child Y shift.");
        this.poolShiftYBox.setResponder(value -> this.poolShiftY = value);
        this.addRenderableWidget(this.poolShiftYBox);
        x += 36;
        this.poolShiftZBox = this.authorNumberBox(x, row, this.poolShiftZ, "Child Z shift.");
        this.poolShiftZBox.setResponder(value -> this.poolShiftZ = value);
        this.addRenderableWidget(this.poolShiftZBox);
        x += 36 + gap;
        // Width is clamped to 62..86, so near the right edge this button keeps 62 px even if less
        // room remains.
        this.addButton("Front " + this.poolFront, x, row, Math.min(86, Math.max(62, right - x)), 18, true, "Cycle the authored child's horizontal front direction.", () -> this.cycleOption(VILLAGE_FRONTS, this.poolFront, value -> this.poolFront = value));
    }

    private void addAuthorScriptXformControls(int left, int row, int right, int gap)
    {
        int x = left;
        this.scriptShiftXBox = this.authorNumberBox(x, row, this.scriptShiftX, "Structure spawner shift X.");
        this.scriptShiftXBox.setResponder(value -> this.scriptShiftX = value);
        this.addRenderableWidget(this.scriptShiftXBox);
        x += 36;
        this.scriptShiftYBox = this.authorNumberBox(x, row, this.scriptShiftY, "Structure spawner shift Y.");
        this.scriptShiftYBox.setResponder(value -> this.scriptShiftY = value);
        this.addRenderableWidget(this.scriptShiftYBox);
        x += 36;
        this.scriptShiftZBox = this.authorNumberBox(x, row, this.scriptShiftZ, "Structure spawner shift Z.");
        this.scriptShiftZBox.setResponder(value -> this.scriptShiftZ = value);
        this.addRenderableWidget(this.scriptShiftZBox);
        x += 36 + gap;
        x = this.addActionButton("Shift", x, row, 46, 18, true, "Write the X/Y/Z spawn shift to the structure spawner marker.", BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SHIFT) + gap;
        // Optional buttons are added only if they fit before right. On narrow screens they are
        // dropped.
        if (x + 74 <= right)
            x = this.addButton("Front " + this.scriptFront, x, row, 74, 18, true, "Cycle the child/list front direction.", () -> this.cycleOption(VILLAGE_FRONTS, this.scriptFront, value -> this.scriptFront = value)) + gap;
        // Checked against the unchanged x, so the write button can still appear when the cycle
        // button before it was dropped.
        if (x + 50 <= right)
            this.addActionButton("Front", x, row, 50, 18, true, "Write the selected front direction to the structure spawner marker.", BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_FRONT);

        row += 22;
        x = left;
        this.scriptRotateBox = this.authorNumberBox(x, row, this.scriptRotate, "Structure spawner rotation 0-3.");
        this.scriptRotateBox.setResponder(value -> this.scriptRotate = value);
        this.addRenderableWidget(this.scriptRotateBox);
        x += 36 + gap;
        // The label is fixed when the button is built, so the toggle calls rebuildScreen to show
        // the new state. Any text other than "true", ignoring case, counts as off both here and in
        // parseBoolean.
        x = this.addButton("Mir " + ("true".equalsIgnoreCase(this.scriptMirror) ? "on" : "off"), x, row, 58, 18, true, "Toggle the child mirror flag for the next Xform write.", () -> {
            this.scriptMirror = Boolean.toString(!Boolean.parseBoolean(this.scriptMirror));
            this.rebuildScreen();
        }) + gap;
        x = this.addActionButton("Xform", x, row, 54, 18, true, "Write rotation and mirror to the structure spawner marker.", BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_TRANSFORM) + gap;
        Optional<BrowserResponseMessage.Authoring> authoring = this.response.authoring();
        // Without authoring data the labels show spawn on and redstone off. The buttons only send
        // toggle actions, so the server holds the actual state.
        boolean spawn = authoring.map(BrowserResponseMessage.Authoring::scriptSpawnTriggerable).orElse(true);
        boolean redstone = authoring.map(BrowserResponseMessage.Authoring::scriptRedstoneTriggerable).orElse(false);
        if (x + 70 <= right)
            x = this.addActionButton(spawn ? "Spawn on" : "Spawn off", x, row, 70, 18, true, "Toggle whether this marker runs when its parent structure is placed.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TRIGGER_SPAWN) + gap;
        if (x + 58 <= right)
            this.addActionButton(redstone ? "Red on" : "Red off", x, row, 58, 18, true, "Toggle whether this marker can run when powered by redstone.", BrowserActionMessage.Action.AUTHOR_SCRIPT_TRIGGER_REDSTONE);
    }

    private void addAuthorLootControls(int left, int top, int right, int gap)
    {
        int row = top;
        int x = left;
        // The current page is marked with "*". Switching pages goes through switchLootPage, and
        // the page's controls start 24 px below the tabs.
        x = this.addButton(this.lootPage == LootPage.BOX ? "Box *" : "Box", x, row, 52, 18, true, "Choose a target container and assign an RC .rcig generator marker.", () -> this.switchLootPage(LootPage.BOX)) + gap;
        x = this.addButton(this.lootPage == LootPage.VANILLA ? "Van *" : "Van", x, row, 52, 18, true, "Assign a normal vanilla/datapack loot table to the target container.", () -> this.switchLootPage(LootPage.VANILLA)) + gap;
        x = this.addButton(this.lootPage == LootPage.GENERATOR ? "Gen *" : "Gen", x, row, 52, 18, true, "Create/delete .rcig generators and edit their item-count range.", () -> this.switchLootPage(LootPage.GENERATOR)) + gap;
        this.addButton(this.lootPage == LootPage.ENTRY ? "Entry *" : "Entry", x, row, 64, 18, true, "Add, update, or remove weighted entries in the typed .rcig generator.", () -> this.switchLootPage(LootPage.ENTRY));
        row += 24;
        switch (this.lootPage)
        {
            case BOX ->
            {
                this.addAuthorLootBoxControls(left, row, right, gap);
            }
            case VANILLA ->
            {
                this.addAuthorLootVanillaControls(left, row, right, gap);
            }
            case GENERATOR ->
            {
                this.addAuthorLootGeneratorControls(left, row, right, gap);
            }
            case ENTRY ->
            {
                this.addAuthorLootEntryControls(left, row, right, gap);
            }
        }
    }

    /**
     * Builds the shared target row used by the Box and Vanilla pages and returns the y of the next
     * row.
     */
    private int addAuthorLootTargetControls(int left, int row, int right, int gap)
    {
        int fieldWidth = 38;
        this.lootTargetXBox = this.selectionCoordinateBox(left, row, fieldWidth, this.lootTargetX, "Loot container target X.");
        this.lootTargetXBox.setResponder(value -> this.lootTargetX = value);
        this.addRenderableWidget(this.lootTargetXBox);
        this.lootTargetYBox = this.selectionCoordinateBox(left + fieldWidth + gap, row, fieldWidth, this.lootTargetY, "Loot container target Y.");
        this.lootTargetYBox.setResponder(value -> this.lootTargetY = value);
        this.addRenderableWidget(this.lootTargetYBox);
        this.lootTargetZBox = this.selectionCoordinateBox(left + (fieldWidth + gap) * 2, row, fieldWidth, this.lootTargetZ, "Loot container target Z.");
        this.lootTargetZBox.setResponder(value -> this.lootTargetZ = value);
        this.addRenderableWidget(this.lootTargetZBox);
        // Starts after the three coordinate boxes plus an extra gap. With a gap of 4 this is left
        // + 130.
        int x = left + (fieldWidth + gap) * 3 + gap;
        x = this.addActionButton("Set", x, row, 38, 18, true, "Set the loot container target from the X/Y/Z fields.", BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_SET) + gap;
        x = this.addActionButton("Here", x, row, 44, 18, true, "Use your current block position as the loot container target.", BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_HERE) + gap;
        this.lootLookRangeBox = this.authorNumberBox(x, row, this.lootLookRange, "Loot look-target range.");
        this.lootLookRangeBox.setResponder(value -> this.lootLookRange = value);
        this.addRenderableWidget(this.lootLookRangeBox);
        x += 36 + gap;
        if (x + 44 <= right)
            this.addActionButton("Look", x, row, 44, 18, true, "Set the loot target along your look ray; misses select an air point.", BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_LOOK);
        return row + 22;
    }

    private void addAuthorLootBoxControls(int left, int row, int right, int gap)
    {
        row = this.addAuthorLootTargetControls(left, row, right, gap);
        int x = left;
        x = this.addActionButton("Show", x, row, 48, 18, true, "Print this container's loot assignment to chat.", BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_SHOW) + gap;
        x = this.addButton("Mode " + this.lootRcigMode, x, row, 86, 18, true, this.lootModeTooltip(), () -> this.cycleOption(LOOT_MARKER_MODES, this.lootRcigMode, value -> this.lootRcigMode = value)) + gap;
        if (x + 50 <= right)
            this.addActionButton("Clear", x, row, 50, 18, true, "Clear RC marker and vanilla loot-table assignment from the target container.", BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_CLEAR);

        row += 22;
        // The generator picker returns the x after its widgets. The RCIG button then fills the
        // rest of the row, with at least 54 px.
        x = this.addLootGeneratorPicker(left, row, right, gap, true, 24 + gap + 34, "RC .rcig generator id to assign through an inventory marker.");
        this.addActionButton("RCIG", x, row, Math.max(54, right - x), 18, true, "Place an RC inventory-generation marker into the target container.", BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_RCIG);
    }

    private void addAuthorLootVanillaControls(int left, int row, int right, int gap)
    {
        row = this.addAuthorLootTargetControls(left, row, right, gap);
        int seedWidth = 58;
        int buttonWidth = 70;
        // The table box takes whatever is left after the seed box, the button and two gaps, with
        // at least 130 px. On narrow screens this pushes the seed box and button toward or past
        // right.
        int tableWidth = Math.max(130, right - left - seedWidth - buttonWidth - gap * 2);
        this.lootVanillaTableBox = new EditBox(this.font, left, row, tableWidth, 18, Component.literal("vanilla loot table"));
        this.lootVanillaTableBox.setMaxLength(TEXT_MAX_LENGTH);
        this.lootVanillaTableBox.setValue(this.lootVanillaTable);
        this.lootVanillaTableBox.setResponder(value -> this.lootVanillaTable = value);
        this.lootVanillaTableBox.setTooltip(Tooltip.create(Component.literal("Vanilla datapack loot table id, e.g. minecraft:chests/simple_dungeon.")));
        this.addRenderableWidget(this.lootVanillaTableBox);
        int x = left + tableWidth + gap;
        this.lootVanillaSeedBox = new EditBox(this.font, x, row, seedWidth, 18, Component.literal("loot seed"));
        this.lootVanillaSeedBox.setValue(this.lootVanillaSeed);
        this.lootVanillaSeedBox.setResponder(value -> this.lootVanillaSeed = value);
        this.lootVanillaSeedBox.setTooltip(Tooltip.create(Component.literal("Optional vanilla loot table seed. Leave blank for random.")));
        this.addRenderableWidget(this.lootVanillaSeedBox);
        x += seedWidth + gap;
        if (x + 48 <= right)
            this.addActionButton("Vanilla", x, row, Math.max(58, right - x), 18, true, "Assign the typed vanilla loot table to the target container.", BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_VANILLA);

        row += 22;
        x = left;
        // On the Vanilla page, Show and Clear move to their own row because the table row is full.
        x = this.addActionButton("Show", x, row, 48, 18, true, "Print this container's loot assignment to chat.", BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_SHOW) + gap;
        this.addActionButton("Clear", x, row, 50, 18, true, "Clear RC marker and vanilla loot-table assignment from the target container.", BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_CLEAR);
    }

    private void addAuthorLootGeneratorControls(int left, int row, int right, int gap)
    {
        // Unlike the Box page, this picker is called with false and without the target row, since
        // generators are edited independently of any container.
        int x = this.addLootGeneratorPicker(left, row, right, gap, false, 124 + gap, "Editable config .rcig generator id. Type a new id or use arrows to pick a found one.");
        x = this.addActionButton("Create", x, row, 58, 18, true, "Create a new editable RC .rcig generator.", BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_CREATE) + gap;
        if (x + 54 <= right)
            this.addActionButton("Delete", x, row, 58, 18, true, "Delete this editable config .rcig generator.", BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_DELETE);

        row += 22;
        x = left;
        this.lootRangeMinBox = this.authorNumberBox(x, row, this.lootRangeMin, "Minimum generated item stacks.");
        this.lootRangeMinBox.setResponder(value -> this.lootRangeMin = value);
        this.addRenderableWidget(this.lootRangeMinBox);
        x += 36 + gap;
        this.lootRangeMaxBox = this.authorNumberBox(x, row, this.lootRangeMax, "Maximum generated item stacks.");
        this.lootRangeMaxBox.setResponder(value -> this.lootRangeMax = value);
        this.addRenderableWidget(this.lootRangeMaxBox);
        x += 36 + gap;
        this.addActionButton("Set Range", x, row, 82, 18, true, "Set min/max generated item stacks for this .rcig.", BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_RANGE);
    }

    /**
     * Lays out three rows 22 px apart: the generator picker, the entry selector, and the editor
     * for item, min, max and weight.
     */
    private void addAuthorLootEntryControls(int left, int row, int right, int gap)
    {
        addLootGeneratorPicker(left, row, right, gap, false, 0, "Editable config .rcig generator id whose entry list you are editing.");
        row += 22;

        int x = left;
        int arrowWidth = 24;
        int removeWidth = 64;
        // The label takes whatever width is left after two arrows, the Remove button and three
        // gaps. For example, with right - left = 400 and gap = 4: 400 - 48 - 64 - 12 = 276. The
        // 120 floor can push the row past right on narrow panels.
        int labelWidth = Math.max(120, (right - left) - arrowWidth * 2 - removeWidth - gap * 3);
        // This is false when no generator summary is selected or its entry list is empty. That
        // disables the entry arrows, the label and Remove.
        boolean hasEntries = selectedLootGeneratorSummary().map(summary -> !summary.entries().isEmpty()).orElse(false);
        x = addButton("<", x, row, arrowWidth, 18, hasEntries, selectedLootEntryTooltip(), () -> selectLootEntry(-1)) + gap;
        // The middle button only displays the selected entry; its action does nothing.
        x = addButton(selectedLootEntryLabel(), x, row, labelWidth, 18, hasEntries, selectedLootEntryTooltip(), () -> { }) + gap;
        x = addButton(">", x, row, arrowWidth, 18, hasEntries, selectedLootEntryTooltip(), () -> selectLootEntry(1)) + gap;
        // Remove is only added if at least 48 px remain, and it is shrunk to the remaining width
        // rather than overflowing.
        if (x + 48 <= right)
            addActionButton("Remove", x, row, Math.min(removeWidth, right - x), 18, hasEntries, "Remove the selected visible loot entry.", BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_REMOVE);

        row += 22;
        x = left;
        int numberWidth = 32;
        int addWidth = 44;
        int updateWidth = 62;
        // For example, with right - left = 400 and gap = 4: 400 - 96 - 44 - 62 - 24 = 174 px for
        // the item id.
        int itemWidth = Math.max(120, (right - left) - numberWidth * 3 - addWidth - updateWidth - gap * 6);
        lootEntryItemBox = new EditBox(this.font, x, row, itemWidth, 18, Component.literal("loot item id"));
        lootEntryItemBox.setMaxLength(TEXT_MAX_LENGTH);
        lootEntryItemBox.setValue(lootEntryItem);
        lootEntryItemBox.setResponder(value -> lootEntryItem = value);
        lootEntryItemBox.setTooltip(Tooltip.create(Component.literal("Item id for the selected/generated loot entry.")));
        addRenderableWidget(lootEntryItemBox);
        x += itemWidth + gap;

        lootEntryMinBox = new EditBox(this.font, x, row, numberWidth, 18, Component.literal("loot min count"));
        lootEntryMinBox.setValue(lootEntryMin);
        lootEntryMinBox.setTooltip(Tooltip.create(Component.literal("Entry minimum stack count.")));
        lootEntryMinBox.setResponder(value -> lootEntryMin = value);
        addRenderableWidget(lootEntryMinBox);
        x += numberWidth + gap;

        lootEntryMaxBox = new EditBox(this.font, x, row, numberWidth, 18, Component.literal("loot max count"));
        lootEntryMaxBox.setValue(lootEntryMax);
        lootEntryMaxBox.setTooltip(Tooltip.create(Component.literal("Entry maximum stack count.")));
        lootEntryMaxBox.setResponder(value -> lootEntryMax = value);
        addRenderableWidget(lootEntryMaxBox);
        x += numberWidth + gap;

        lootEntryWeightBox = new EditBox(this.font, x, row, numberWidth, 18, Component.literal("loot entry weight"));
        lootEntryWeightBox.setValue(lootEntryWeight);
        lootEntryWeightBox.setTooltip(Tooltip.create(Component.literal("Entry selection weight.")));
        lootEntryWeightBox.setResponder(value -> lootEntryWeight = value);
        addRenderableWidget(lootEntryWeightBox);
        x += numberWidth + gap;

        // Add is always enabled, even when the selected generator has no entries yet.
        x = addActionButton("Add", x, row, addWidth, 18, true, "Add the typed item as a weighted loot entry.", BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_ADD) + gap;
        // Update is only added if at least 54 px remain after Add, and it is clamped to the space
        // left.
        if (x + 54 <= right)
            addActionButton("Update", x, row, Math.min(updateWidth, right - x), 18, true, "Replace the selected visible entry with the typed item/count/weight.", BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_UPDATE);
    }

    /**
     * Any mode other than "single" or "component", including unknown values, gets the multi
     * description.
     */
    private String lootModeTooltip()
    {
        return switch (lootRcigMode)
        {
            case "single" -> "Single: roll one generated item stack. This matches old RC's single marker variant.";
            case "component" -> "Component: old RC component marker variant. It currently rolls one generated item stack.";
            default -> "Multi: normal container loot. It fills several stacks using the generator's min/max range.";
        };
    }

    /**
     * Builds a "< field >" picker and returns the x just past the right arrow plus gap, so callers
     * can place more controls after it. actionReserve narrows the field to leave room for those
     * controls.
     */
    private int addLootGeneratorPicker(int left, int row, int right, int gap, boolean rcigField, int actionReserve, String fieldTooltip)
    {
        int arrowWidth = 24;
        // For example, with right - left = 300, actionReserve = 0 and gap = 4: available = 300 and
        // fieldWidth = 300 - 48 - 8 = 244. The floors of 160 and 82 keep the field usable on
        // narrow panels.
        int available = Math.max(160, (right - left) - Math.max(0, actionReserve));
        int fieldWidth = Math.max(82, available - arrowWidth * 2 - gap * 2);
        boolean hasGenerators = !lootGeneratorIds().isEmpty();
        String pickerTooltip = lootGeneratorPickerTooltip();
        int x = left;
        x = addButton("<", x, row, arrowWidth, 18, hasGenerators, pickerTooltip, () -> selectLootGenerator(-1)) + gap;
        EditBox box = new EditBox(this.font, x, row, fieldWidth, 18, Component.literal("RC inventory generator id"));
        box.setMaxLength(TEXT_MAX_LENGTH);
        // rcigField decides which box reference and which backing string this picker owns. The
        // other one is left unchanged.
        if (rcigField)
        {
            lootRcigIdBox = box;
            box.setValue(lootRcigId);
            box.setResponder(value -> lootRcigId = value);
        }
        else
        {
            lootGeneratorIdBox = box;
            box.setValue(lootGeneratorId);
            box.setResponder(value -> lootGeneratorId = value);
        }
        box.setTooltip(Tooltip.create(Component.literal(fieldTooltip + " Use arrows to pick from found .rcig files.")));
        addRenderableWidget(box);
        x += fieldWidth + gap;
        x = addButton(">", x, row, arrowWidth, 18, hasGenerators, pickerTooltip, () -> selectLootGenerator(1)) + gap;
        return x;
    }

    private String lootGeneratorPickerTooltip()
    {
        int count = lootGeneratorIds().size();
        if (count == 0)
            return "No .rcig generators found. Create one on Gen page or add files under config/reccomplex/structures/active.";
        return "Pick from " + count + " found .rcig generator(s). Manual typing still works.";
    }

    /**
     * Draws the balance page tabs, then the controls of the active page one row (24 px) below
     * them. The active tab is marked with " *".
     */
    private void addBalanceControls(int left, int top, int right, int gap)
    {
        // Boxes belonging to other views are nulled so that no reference is kept to a widget this
        // layout never added. The loot and balance boxes are left alone because they are
        // reassigned below.
        clearNonBalanceBoxes();
        int row = top;
        int x = left;
        x = addButton(balancePage == BalancePage.NATURAL ? "Natural *" : "Natural", x, row, 76, 18, true, "Global natural structure attempts: enabled, rarity, and multipliers.", () -> switchBalancePage(BalancePage.NATURAL)) + gap;
        x = addButton(balancePage == BalancePage.SAPLINGS ? "Saplings *" : "Saplings", x, row, 76, 18, true, "Sapling growth replacement chance and RC weight.", () -> switchBalancePage(BalancePage.SAPLINGS)) + gap;
        x = addButton(balancePage == BalancePage.DECORATIONS ? "Decor *" : "Decor", x, row, 64, 18, true, "Vanilla decoration replacement weights.", () -> switchBalancePage(BalancePage.DECORATIONS)) + gap;
        x = addButton(balancePage == BalancePage.VILLAGES ? "Villages *" : "Villages", x, row, 76, 18, true, "Bounded village-piece bridge enabled state and weight.", () -> switchBalancePage(BalancePage.VILLAGES)) + gap;
        // The Spacing tab is only drawn if 76 px still fit before right.
        if (x + 76 <= right)
            addButton(balancePage == BalancePage.SPACING ? "Spacing *" : "Spacing", x, row, 76, 18, true, "Optional anti-clumping for RC natural structures. Disabled by default.", () -> switchBalancePage(BalancePage.SPACING));
        row += 24;
        switch (balancePage)
        {
            case NATURAL -> addBalanceNaturalControls(left, row, right, gap);
            case SAPLINGS -> addBalanceSaplingControls(left, row, right, gap);
            case DECORATIONS -> addBalanceDecorationControls(left, row, right, gap);
            case VILLAGES -> addBalanceVillageControls(left, row, right, gap);
            case SPACING -> addBalanceSpacingControls(left, row, right, gap);
        }
    }

    private void clearNonBalanceBoxes()
    {
        convertBox = null;
        xBox = null;
        yBox = null;
        zBox = null;
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;
        naturalWeightBox = null;
        naturalBaselineBox = null;
        saplingWeightBox = null;
        decorationWeightBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;
        authorXBox = null;
        authorYBox = null;
        authorZBox = null;
        exportStructureBox = null;
        exportSchematicBox = null;
        copyStructureBox = null;
        metadataAuthorsBox = null;
        metadataCommentBox = null;
        metadataWeblinkBox = null;
    }

    private void addBalanceNaturalControls(int left, int row, int right, int gap)
    {
        Optional<BrowserResponseMessage.Balance> balance = response.balance();
        int x = left;
        // The button shows the current state and sends its negation; with no balance data both
        // default to enabled, so the first click sends "false". The Optional is captured when the
        // controls are built, so the label and the sent value reflect the response at that moment.
        x = addBalanceUpdateButton(balance.map(BrowserResponseMessage.Balance::naturalEnabled).orElse(true) ? "Enabled" : "Disabled", x, row, 76, 18, "natural.enabled", () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::naturalEnabled).orElse(true)), Optional::empty, "Toggle natural RC structure attempts. 0 multiplier also disables attempts.") + gap;
        // Same toggle pattern as above; an absent balance counts as bundled structures included.
        x = addBalanceUpdateButton(balance.map(BrowserResponseMessage.Balance::includeBundledStructures).orElse(true) ? "Bnd on" : "Bnd off", x, row, 62, 18, "bundled", () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::includeBundledStructures).orElse(true)), Optional::empty, "Toggle bundled jar structures in default RC worldgen catalogs. Browser/manual placement stays available.") + gap;
        // The layout advances x by 54 after each balance box, the width it assumes for them.
        balanceNaturalMultiplierBox = balanceBox(x, row, balanceNaturalMultiplier, "Natural multiplier: 0 off, 0.5 half, 1 normal, 2 twice.");
        balanceNaturalMultiplierBox.setResponder(value -> balanceNaturalMultiplier = value);
        addRenderableWidget(balanceNaturalMultiplierBox);
        x += 54 + gap;
        // The value supplier prefers the live box text and falls back to the stored string when
        // the box is null. Validation and the sent value read the same source, and the multiplier
        // must lie in 0 to 16.
        x = addBalanceUpdateButton("Set Mult", x, row, 66, 18, "natural.multiplier", () -> balanceNaturalMultiplierBox == null ? balanceNaturalMultiplier : balanceNaturalMultiplierBox.getValue(), () -> validateDoubleRange(balanceNaturalMultiplierBox == null ? balanceNaturalMultiplier : balanceNaturalMultiplierBox.getValue(), 0.0D, 16.0D, "Natural multiplier"), "Apply natural multiplier: 0 disables, 1 normal, 2 twice.") + gap;
        balanceNaturalRarityBox = balanceBox(x, row, balanceNaturalRarity, "Rarity denominator. Higher = rarer; 1 is normal.");
        balanceNaturalRarityBox.setResponder(value -> balanceNaturalRarity = value);
        addRenderableWidget(balanceNaturalRarityBox);
        x += 54 + gap;
        // Set Rar is only added if it fits; rarity must be a whole number from 1 to 4096.
        if (x + 62 <= right)
            addBalanceUpdateButton("Set Rar", x, row, 62, 18, "natural.rarity", () -> balanceNaturalRarityBox == null ? balanceNaturalRarity : balanceNaturalRarityBox.getValue(), () -> validateIntRange(balanceNaturalRarityBox == null ? balanceNaturalRarity : balanceNaturalRarityBox.getValue(), 1, 4096, "Rarity"), "Apply natural rarity. Higher values make natural RC rarer.");

        row += 22;
        x = left;
        // Cycling the category reloads its multiplier from the current balance data, replacing any
        // value typed but not applied.
        x = addButton("Cat " + balanceNaturalCategory, x, row, 94, 18, true, "Cycle the natural category multiplier to edit.", () -> cycleOption(GENERATION_CATEGORIES, balanceNaturalCategory, value -> {
            balanceNaturalCategory = value;
            balanceNaturalCategoryMultiplier = currentBalanceCategoryMultiplier(value);
        })) + gap;
        balanceNaturalCategoryMultiplierBox = balanceBox(x, row, balanceNaturalCategoryMultiplier, "Category multiplier: 0 off, 1 normal, 2 twice.");
        balanceNaturalCategoryMultiplierBox.setResponder(value -> balanceNaturalCategoryMultiplier = value);
        addRenderableWidget(balanceNaturalCategoryMultiplierBox);
        x += 54 + gap;
        // The key includes the category selected when the controls were built, for example
        // "natural.category.rare".
        addBalanceUpdateButton("Set Cat", x, row, 66, 18, "natural.category." + balanceNaturalCategory, () -> balanceNaturalCategoryMultiplierBox == null ? balanceNaturalCategoryMultiplier : balanceNaturalCategoryMultiplierBox.getValue(), () -> validateDoubleRange(balanceNaturalCategoryMultiplierBox == null ? balanceNaturalCategoryMultiplier : balanceNaturalCategoryMultiplierBox.getValue(), 0.0D, 16.0D, "Category multiplier"), "Apply multiplier for only the selected natural category.");
    }

    private void addBalanceSaplingControls(int left, int row, int right, int gap)
    {
        Optional<BrowserResponseMessage.Balance> balance = response.balance();
        int x = left;
        x = addBalanceUpdateButton(balance.map(BrowserResponseMessage.Balance::saplingsEnabled).orElse(true) ? "Enabled" : "Disabled", x, row, 76, 18, "saplings.enabled", () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::saplingsEnabled).orElse(true)), Optional::empty, "Toggle whether sapling growth can be replaced by RC trees.") + gap;
        balanceSaplingTriggerBox = balanceBox(x, row, balanceSaplingTrigger, "Trigger chance: 0 off, 1 every eligible growth.");
        balanceSaplingTriggerBox.setResponder(value -> balanceSaplingTrigger = value);
        addRenderableWidget(balanceSaplingTriggerBox);
        x += 54 + gap;
        // The trigger is a chance, so it is checked against 0 to 1.
        x = addBalanceUpdateButton("Trigger", x, row, 62, 18, "saplings.trigger", () -> balanceSaplingTriggerBox == null ? balanceSaplingTrigger : balanceSaplingTriggerBox.getValue(), () -> validateDoubleRange(balanceSaplingTriggerBox == null ? balanceSaplingTrigger : balanceSaplingTriggerBox.getValue(), 0.0D, 1.0D, "Sapling trigger"), "Apply sapling trigger chance.") + gap;
        balanceSaplingWeightBox = balanceBox(x, row, balanceSaplingWeight, "Base weight: higher = RC saplings win more often.");
        balanceSaplingWeightBox.setResponder(value -> balanceSaplingWeight = value);
        addRenderableWidget(balanceSaplingWeightBox);
        x += 54 + gap;
        // Sapling weight accepts 0 to 100000, and the button is only added if 60 px fit.
        if (x + 60 <= right)
            addBalanceUpdateButton("Weight", x, row, 60, 18, "saplings.weight", () -> balanceSaplingWeightBox == null ? balanceSaplingWeight : balanceSaplingWeightBox.getValue(), () -> validateDoubleRange(balanceSaplingWeightBox == null ? balanceSaplingWeight : balanceSaplingWeightBox.getValue(), 0.0D, 100000.0D, "Sapling weight"), "Apply sapling base weight.");
    }

    private void addBalanceDecorationControls(int left, int row, int right, int gap)
    {
        Optional<BrowserResponseMessage.Balance> balance = response.balance();
        int x = left;
        x = addBalanceUpdateButton(balance.map(BrowserResponseMessage.Balance::decorationsEnabled).orElse(true) ? "Enabled" : "Disabled", x, row, 76, 18, "decorations.enabled", () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::decorationsEnabled).orElse(true)), Optional::empty, "Toggle whether vanilla decorators can be replaced by RC structures.") + gap;
        balanceDecorationTreeChunkChanceBox = balanceBox(x, row, balanceDecorationTreeChunkChance, "Tree chunk chance: 0 off, 0.1 about 10% of eligible chunks, 1 current capped behavior.");
        balanceDecorationTreeChunkChanceBox.setResponder(value -> balanceDecorationTreeChunkChance = value);
        addRenderableWidget(balanceDecorationTreeChunkChanceBox);
        x += 54 + gap;
        x = addBalanceUpdateButton("Tree %", x, row, 62, 18, "decorations.treeChunkChance", () -> balanceDecorationTreeChunkChanceBox == null ? balanceDecorationTreeChunkChance : balanceDecorationTreeChunkChanceBox.getValue(), () -> validateDoubleRange(balanceDecorationTreeChunkChanceBox == null ? balanceDecorationTreeChunkChance : balanceDecorationTreeChunkChanceBox.getValue(), 0.0D, 1.0D, "Tree chunk chance"), "Apply RC tree chunk chance for vanilla decoration replacement.") + gap;
        // Cycling the type reloads its weight from the current balance data, replacing any typed
        // value.
        x = addButton("Type " + balanceDecorationType, x, row, 102, 18, true, "Cycle the decoration weight to edit.", () -> cycleOption(DECORATION_TYPES, balanceDecorationType, value -> {
            balanceDecorationType = value;
            balanceDecorationWeight = currentBalanceDecorationWeight(value);
        })) + gap;
        balanceDecorationWeightBox = balanceBox(x, row, balanceDecorationWeight, "Base weight: higher = RC decorators win more often.");
        balanceDecorationWeightBox.setResponder(value -> balanceDecorationWeight = value);
        addRenderableWidget(balanceDecorationWeightBox);
        x += 54 + gap;
        // The key is built from the type selected at layout time, for example "decorations.tree".
        // The weight range is 0 to 100000.
        if (x + 60 <= right)
            addBalanceUpdateButton("Weight", x, row, 60, 18, "decorations." + balanceDecorationType, () -> balanceDecorationWeightBox == null ? balanceDecorationWeight : balanceDecorationWeightBox.getValue(), () -> validateDoubleRange(balanceDecorationWeightBox == null ? balanceDecorationWeight : balanceDecorationWeightBox.getValue(), 0.0D, 100000.0D, "Decoration weight"), "Apply selected decoration base weight.");
    }

    private void addBalanceVillageControls(
            int left,
            int row,
            int right,
            int buttonGap) {
        // The balance snapshot is captured once. Each toggle's label and its sent value both read
        // it with the same default (true for villages), so the button always sends the opposite of
        // what it shows, even when the server sent no balance.
        Optional<BrowserResponseMessage.Balance> balance = response.balance();
        // Both boxes are cleared first because the budget box is only rebuilt when the row has
        // room. Without the reset, the "Budget" supplier could read a box from an earlier layout.
        balanceVillageAttemptChanceBox = null;
        balanceVillageBudgetBox = null;
        int x = left;

        // Toggle buttons send the negation of the current server-side value.
        x = addBalanceUpdateButton(
                balance.map(BrowserResponseMessage.Balance::villagesEnabled).orElse(true) ? "Enabled" : "Disabled",
                x,
                row,
                76,
                18,
                "villages.enabled",
                () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::villagesEnabled).orElse(true)),
                Optional::empty,
                "Toggle the bounded RC village-piece bridge.") + buttonGap;

        balanceVillageAttemptChanceBox = balanceBox(
                x,
                row,
                balanceVillageAttemptChance,
                "Chance that an eligible village chunk attempts RC village-piece selection.");
        // The responder copies every edit into the string field, so typed text survives a widget
        // rebuild and seeds the next box.
        balanceVillageAttemptChanceBox.setResponder(value -> balanceVillageAttemptChance = value);
        addRenderableWidget(balanceVillageAttemptChanceBox);
        // Moves x past the text box plus the gap so the next button starts after it.
        x += 54 + buttonGap;
        x = addBalanceUpdateButton(
                "Attempt",
                x,
                row,
                68,
                18,
                "villages.attempt",
                () -> balanceVillageAttemptChanceBox == null
                        ? balanceVillageAttemptChance
                        : balanceVillageAttemptChanceBox.getValue(),
                () -> validateDoubleRange(
                        balanceVillageAttemptChanceBox == null ? balanceVillageAttemptChance : balanceVillageAttemptChanceBox.getValue(),
                        0.0D,
                        1.0D,
                        "Village attempt chance"),
                "Apply village attempt chance.") + buttonGap;

        balanceVillageWeightBox = balanceBox(x, row, balanceVillageWeight, "Base weight: higher = RC village pieces win more often.");
        balanceVillageWeightBox.setResponder(value -> balanceVillageWeight = value);
        addRenderableWidget(balanceVillageWeightBox);
        x += 54 + buttonGap;
        x = addBalanceUpdateButton(
                "Weight",
                x,
                row,
                60,
                18,
                "villages.weight",
                () -> balanceVillageWeightBox == null ? balanceVillageWeight : balanceVillageWeightBox.getValue(),
                () -> validateDoubleRange(
                        balanceVillageWeightBox == null ? balanceVillageWeight : balanceVillageWeightBox.getValue(),
                        0.0D,
                        100000.0D,
                        "Village weight"),
                "Apply village base weight.") + buttonGap;

        // The budget box and button are built only if enough width remains. Otherwise
        // balanceVillageBudgetBox stays null and balanceVillageBudget keeps its last typed value.
        if (x + 112 <= right) {
            balanceVillageBudgetBox = balanceBox(x, row, balanceVillageBudget, "Per-village RC budget. Each piece costs at least 1; larger pieces cost more.");
            balanceVillageBudgetBox.setResponder(value -> balanceVillageBudget = value);
            addRenderableWidget(balanceVillageBudgetBox);
            x += 54 + buttonGap;
            addBalanceUpdateButton(
                    "Budget",
                    x,
                    row,
                    60,
                    18,
                    "villages.budget",
                    () -> balanceVillageBudgetBox == null ? balanceVillageBudget : balanceVillageBudgetBox.getValue(),
                    () -> validateDoubleRange(
                            balanceVillageBudgetBox == null ? balanceVillageBudget : balanceVillageBudgetBox.getValue(),
                            0.0D,
                            100000.0D,
                            "Village budget"),
                    "Apply per-village RC budget.");
        }
    }

    private void addBalanceSpacingControls(
            int left,
            int row,
            int right,
            int buttonGap) {
        // Spacing toggles default to false when no balance is present, unlike the village toggle,
        // which defaults to true. The label and the sent value share that default, so they stay
        // opposite.
        Optional<BrowserResponseMessage.Balance> balance = response.balance();
        int x = left;
        x = addBalanceUpdateButton(
                balance.map(BrowserResponseMessage.Balance::spacingEnabled).orElse(false) ? "Enabled" : "Disabled",
                x,
                row,
                76,
                18,
                "spacing.enabled",
                () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::spacingEnabled).orElse(false)),
                Optional::empty,
                "Toggle optional minimum distance between RC natural structures.") + buttonGap;

        balanceSpacingDistanceBox = balanceBox(x, row, balanceSpacingDistance, "Global spacing distance in chunks. 0 disables.");
        balanceSpacingDistanceBox.setResponder(value -> balanceSpacingDistance = value);
        addRenderableWidget(balanceSpacingDistanceBox);
        x += 54 + buttonGap;
        x = addBalanceUpdateButton(
                "Distance",
                x,
                row,
                68,
                18,
                "spacing.distance",
                () -> balanceSpacingDistanceBox == null ? balanceSpacingDistance : balanceSpacingDistanceBox.getValue(),
                () -> validateIntRange(
                        balanceSpacingDistanceBox == null ? balanceSpacingDistance : balanceSpacingDistanceBox.getValue(),
                        0,
                        4096,
                        "Spacing distance"),
                "Apply the global spacing distance in chunks.") + buttonGap;

        // The decoration toggle is added only when its 78-wide button fits.
        if (x + 78 <= right) {
            addBalanceUpdateButton(
                    balance.map(BrowserResponseMessage.Balance::spacingIncludeDecoration).orElse(false) ? "Decor on" : "Decor off",
                    x,
                    row,
                    78,
                    18,
                    "spacing.includeDecoration",
                    () -> Boolean.toString(!balance.map(BrowserResponseMessage.Balance::spacingIncludeDecoration).orElse(false)),
                    Optional::empty,
                    "Include natural structures in the decoration category in spacing checks.");
        }

        // The category override gets its own row, 22 pixels below.
        row += 22;
        x = left;
        x = addButton(
                "Cat " + balanceSpacingCategory,
                x,
                row,
                94,
                18,
                true,
                "Cycle the category-specific spacing override to edit. -1 inherits global.",
                () -> cycleOption(GENERATION_CATEGORIES, balanceSpacingCategory, value -> {
                    balanceSpacingCategory = value;
                    // Switching category reloads that category's current distance, so the box
                    // never shows the previous category's number under the new label.
                    balanceSpacingCategoryDistance = currentBalanceSpacingCategoryDistance(value);
                })) + buttonGap;
        balanceSpacingCategoryDistanceBox = balanceBox(
                x,
                row,
                balanceSpacingCategoryDistance,
                "Category spacing chunks. -1 inherits global; 0 disables this category.");
        balanceSpacingCategoryDistanceBox.setResponder(value -> balanceSpacingCategoryDistance = value);
        addRenderableWidget(balanceSpacingCategoryDistanceBox);
        x += 54 + buttonGap;
        addBalanceUpdateButton(
                "Set Cat",
                x,
                row,
                66,
                18,
                "spacing.category." + balanceSpacingCategory,
                () -> balanceSpacingCategoryDistanceBox == null ? balanceSpacingCategoryDistance : balanceSpacingCategoryDistanceBox.getValue(),
                () -> validateIntRange(
                        balanceSpacingCategoryDistanceBox == null ? balanceSpacingCategoryDistance : balanceSpacingCategoryDistanceBox.getValue(),
                        -1,
                        4096,
                        "Category spacing"),
                "Apply spacing override for only the selected category.");
    }

    private void addGenerationControls(int left, int top, int right, int buttonGap) {
        // Off the structures tab, or for a structure with no generation metadata, no editor is
        // built. The shared box fields are nulled so suppliers do not read stale widgets.
        if (tab != BrowserRequestMessage.Tab.STRUCTURES || response.detail().flatMap(BrowserResponseMessage.Detail::generation).isEmpty()) {
            shiftXBox = null;
            shiftYBox = null;
            shiftZBox = null;
            naturalWeightBox = null;
            naturalBaselineBox = null;
            saplingWeightBox = null;
            decorationWeightBox = null;
            return;
        }

        // Both orElseThrow calls cannot fail, because the check above returned when detail or
        // generation was absent.
        BrowserResponseMessage.Detail detail = response.detail().orElseThrow();
        BrowserResponseMessage.Generation metadata = detail.generation().orElseThrow();
        boolean editable = metadata.editable();
        int y = top;
        int x = left;
        // The replacement box belongs to the FIX page only; other pages must not keep a reference
        // to it.
        if (generationEditorPage != GenerationEditorPage.FIX) {
            missingReplacementBox = null;
        }

        // Each page button starts where the previous one ended, wrapping between left and right. A
        // trailing " *" marks the active page. Display order differs from the enum order.
        LayoutCursor cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.NATURAL ? "Nat *" : "Nat", x, y, left, right, buttonGap, 38, 18, true,
                "Natural structures: edit category, weight, baseline, dimension, and presets.",
                () -> switchGenerationEditorPage(GenerationEditorPage.NATURAL));
        cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.TRIGGER ? "Trig *" : "Trig", cursor.x(), cursor.y(), left, right, buttonGap, 42, 18, true,
                "Sapling and decoration triggers: edit types, weights, and anchor shift.",
                () -> switchGenerationEditorPage(GenerationEditorPage.TRIGGER));
        cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.VILLAGE ? "Vil *" : "Vil", cursor.x(), cursor.y(), left, right, buttonGap, 34, 18, true,
                "Village pieces: tune the bounded village bridge metadata.",
                () -> switchGenerationEditorPage(GenerationEditorPage.VILLAGE));
        cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.EXPRESSION ? "Rules *" : "Rules", cursor.x(), cursor.y(), left, right, buttonGap, 52, 18, true,
                "Rules: simple biome/dimension allow and block controls. Raw expression commands still exist.",
                () -> switchGenerationEditorPage(GenerationEditorPage.EXPRESSION));
        cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.TRANSFORM ? "Xform *" : "Xform", cursor.x(), cursor.y(), left, right, buttonGap, 50, 18, true,
                "Transformers: presets plus supported blend, air, preserve-air, and ruins detail fields.",
                () -> switchGenerationEditorPage(GenerationEditorPage.TRANSFORM));
        cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.METADATA ? "Meta *" : "Meta", cursor.x(), cursor.y(), left, right, buttonGap, 46, 18, true,
                "Make editable copies and edit authors, comment, and weblink.",
                () -> switchGenerationEditorPage(GenerationEditorPage.METADATA));
        cursor = addWrappedButton(generationEditorPage == GenerationEditorPage.FIX ? "Fix *" : "Fix", cursor.x(), cursor.y(), left, right, buttonGap, 36, 18, true,
                "Missing blocks: Set Global affects every structure; Apply Here repairs this editable file.",
                () -> switchGenerationEditorPage(GenerationEditorPage.FIX));
        // Page controls start one 20-pixel row below the last row the tab buttons wrapped onto.
        y = cursor.y() + 20;

        // Each page builds its own controls and returns. NATURAL is the fall-through default.
        if (generationEditorPage == GenerationEditorPage.FIX) {
            addMissingControls(left, y, right, buttonGap, detail, editable);
            return;
        }
        if (generationEditorPage == GenerationEditorPage.TRANSFORM) {
            addTransformerControls(left, y, buttonGap, editable);
            return;
        }
        if (generationEditorPage == GenerationEditorPage.METADATA) {
            addMetadataControls(left, y, right, buttonGap, detail, metadata, editable);
            return;
        }
        if (generationEditorPage == GenerationEditorPage.VILLAGE) {
            addVillageControls(left, y, right, buttonGap, editable);
            return;
        }
        if (generationEditorPage == GenerationEditorPage.EXPRESSION) {
            addExpressionControls(left, y, right, buttonGap, editable);
            return;
        }
        if (generationEditorPage == GenerationEditorPage.TRIGGER) {
            addTriggerControls(left, y, right, buttonGap, editable);
            return;
        }

        addNaturalControls(left, y, right, buttonGap, metadata, editable);
    }

    private void addNaturalControls(
            int left,
            int y,
            int right,
            int buttonGap,
            BrowserResponseMessage.Generation metadata,
            boolean editable) {
        // Boxes owned by other pages are nulled so that only this page's widgets are referenced
        // after a rebuild.
        missingReplacementBox = null;
        copyStructureBox = null;
        metadataAuthorsBox = null;
        metadataCommentBox = null;
        metadataWeblinkBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;
        saplingWeightBox = null;
        decorationWeightBox = null;

        int x = left;
        int row = y;
        x = addButton("Cat " + generationCategory, x, row, 74, 18, true,
                "Cycle the natural generation category.",
                () -> cycleOption(GENERATION_CATEGORIES, generationCategory, value -> generationCategory = value));
        x += buttonGap;
        x = addActionButton("Set Cat", x, row, 58, 18, editable, editTooltip(editable, "write only the natural generation category."), BrowserActionMessage.Action.STRUCTURE_NATURAL_CATEGORY) + buttonGap;
        // The dimension button shrinks to the remaining width instead of overflowing right.
        addButton("Dim " + naturalDimension, x, row, Math.min(78, right - x), 18, true,
                "Cycle the natural dimension preset.",
                () -> cycleOption(DIMENSION_PRESETS, naturalDimension, value -> naturalDimension = value));

        row += 20;
        x = left;
        naturalWeightBox = smallTextBox(x, row, naturalWeight);
        naturalWeightBox.setResponder(value -> naturalWeight = value);
        naturalWeightBox.setTooltip(Tooltip.create(Component.literal("Natural generation weight.")));
        addRenderableWidget(naturalWeightBox);
        x += 30 + buttonGap;
        x = addActionButton("Weight", x, row, 56, 18, editable, editTooltip(editable, "write only the natural generation weight."), BrowserActionMessage.Action.STRUCTURE_NATURAL_WEIGHT) + buttonGap;

        naturalBaselineBox = smallTextBox(x, row, naturalBaseline);
        naturalBaselineBox.setResponder(value -> naturalBaseline = value);
        naturalBaselineBox.setTooltip(Tooltip.create(Component.literal("Natural generation baseline Y.")));
        addRenderableWidget(naturalBaselineBox);
        x += 30 + buttonGap;
        x = addActionButton("Base", x, row, 44, 18, editable, editTooltip(editable, "write only the natural generation baseline."), BrowserActionMessage.Action.STRUCTURE_NATURAL_BASELINE) + buttonGap;
        // Trailing buttons on a row are added only when they fit; narrow screens simply drop them.
        if (x + 42 <= right) {
            addActionButton("Dim", x, row, 42, 18, editable, editTooltip(editable, "write only the natural dimension preset."), BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION);
        }

        row += 20;
        x = left;
        x = addActionButton("Surf", x, row, 44, 18, editable, editTooltip(editable, "apply an Overworld surface natural-generation preset."), BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_SURFACE) + buttonGap;
        x = addActionButton("Under", x, row, 50, 18, editable, editTooltip(editable, "apply an underground natural-generation preset."), BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_UNDERGROUND) + buttonGap;
        x = addActionButton("Nether", x, row, 54, 18, editable, editTooltip(editable, "apply a Nether surface natural-generation preset."), BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_NETHER_SURFACE) + buttonGap;
        if (x + 44 <= right) {
            // The check is read-only, so it stays active even when the structure is not editable.
            addActionButton("Valid", x, row, 44, 18, true, "Run a read-only generation readiness check.", BrowserActionMessage.Action.STRUCTURE_GEN_VALIDATE);
        }

        row += 20;
        x = left;
        x = addActionButton("Clear", x, row, 48, 18, editable, editTooltip(editable, "remove generation metadata from this structure."), BrowserActionMessage.Action.STRUCTURE_GEN_CLEAR) + buttonGap;
        x = addActionButton(metadata.rotatable() ? "Rot on" : "Rot off", x, row, 54, 18, editable, editTooltip(editable, "toggle whether worldgen may rotate this structure."), BrowserActionMessage.Action.STRUCTURE_FLAG_ROTATABLE) + buttonGap;
        x = addActionButton(metadata.mirrorable() ? "Mir on" : "Mir off", x, row, 54, 18, editable, editTooltip(editable, "toggle whether worldgen may mirror this structure."), BrowserActionMessage.Action.STRUCTURE_FLAG_MIRRORABLE) + buttonGap;
        if (x + 50 <= right) {
            addActionButton(metadata.blocking() ? "Block" : "NoBlk", x, row, 50, 18, editable, editTooltip(editable, "toggle the RC blocking metadata flag for this structure."), BrowserActionMessage.Action.STRUCTURE_FLAG_BLOCKING);
        }
    }

    private void addMissingControls(
            int left,
            int y,
            int right,
            int buttonGap,
            BrowserResponseMessage.Detail detail,
            boolean editable) {
        copyStructureBox = null;
        metadataAuthorsBox = null;
        metadataCommentBox = null;
        metadataWeblinkBox = null;
        naturalWeightBox = null;
        naturalBaselineBox = null;
        saplingWeightBox = null;
        decorationWeightBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;

        int x = left;
        int row = y;
        // The panel is treated as at least 120 wide even if right - left is smaller, so controls
        // may extend past right.
        int panelWidth = Math.max(120, right - left);
        List<BrowserResponseMessage.MissingBlockRow> missingRows = detail.missingBlocks().map(BrowserResponseMessage.MissingBlocks::rows).orElse(List.of());
        // The index is clamped before selection so that a shorter list from a newer response
        // cannot index past its end. With an empty list nothing is selected.
        clampMissingBlockIndex(missingRows);
        Optional<BrowserResponseMessage.MissingBlockRow> selected = selectedMissingBlockRow(missingRows);
        boolean hasMissingRows = selected.isPresent();

        int navWidth = 24;
        // The selector fills the width left after two 24-wide arrows and two gaps, with a minimum
        // of 48. For example, a panel of 200 with a gap of 4 gives 200 - 48 - 8 = 144.
        int selectorWidth = Math.max(48, panelWidth - navWidth * 2 - buttonGap * 2);
        String selectorLabel = selected
                .map(missingRow -> missingBlockSelectorLabel(missingRow, missingBlockIndex + 1, missingRows.size(), selectorWidth))
                .orElse("No missing fallbacks");
        String selectorTooltip = selected.map(RCStructureBrowserScreen::missingBlockTooltip)
                .orElse("No missing block fallbacks for this structure.");

        // Arrows are enabled only when there is more than one row to step between.
        x = addButton("<", x, row, navWidth, 18, missingRows.size() > 1, "Previous missing block.", () -> selectMissingBlockIndex(missingRows, missingBlockIndex - 1));
        x += buttonGap;
        // The selector only displays the current row and its tooltip; clicking it does nothing.
        x = addButton(selectorLabel, x, row, selectorWidth, 18, hasMissingRows, selectorTooltip, () -> {
        });
        x += buttonGap;
        addButton(">", x, row, navWidth, 18, missingRows.size() > 1, "Next missing block.", () -> selectMissingBlockIndex(missingRows, missingBlockIndex + 1));

        row += 20;
        int textBoxWidth = Math.min(320, panelWidth);
        missingReplacementBox = new EditBox(font, left, row, textBoxWidth, 18, Component.literal("modern blockstate"));
        missingReplacementBox.setMaxLength(TEXT_MAX_LENGTH);
        // When there are no rows the box shows empty and is disabled. The responder is attached
        // only after setValue, so this empty seed does not overwrite the stored
        // missingReplacement.
        missingReplacementBox.setValue(hasMissingRows ? missingReplacement : "");
        missingReplacementBox.setResponder(value -> missingReplacement = value);
        missingReplacementBox.setTooltip(Tooltip.create(Component.literal("Modern block id/state, like calcite or oak_log[axis=y].")));
        missingReplacementBox.active = hasMissingRows;
        addRenderableWidget(missingReplacementBox);

        row += 20;
        x = left;
        int globalWidth = 72;
        int applyWidth = 76;
        int clearWidth = 88;
        x = addActionButton("Set Global", x, row, globalWidth, 18, hasMissingRows,
                "Global rule: this missing legacy block resolves to the typed block in every structure. This file is not changed.",
                BrowserActionMessage.Action.MISSING_REPLACEMENT_SET) + buttonGap;
        // Rewriting the file needs both a selected row and an editable structure; otherwise the
        // tooltip points to making a copy.
        x = addActionButton("Apply Here", x, row, applyWidth, 18, hasMissingRows && editable,
                editable
                        ? "Rewrite this editable .rcst only. Other structures are not affected."
                        : "Make editable copy first.",
                BrowserActionMessage.Action.MISSING_REPLACEMENT_APPLY) + buttonGap;
        if (x + clearWidth <= right) {
            addActionButton("Clear Global", x, row, clearWidth, 18, hasMissingRows,
                    "Remove the selected global rule. Without another rule, this missing block becomes air again.",
                    BrowserActionMessage.Action.MISSING_REPLACEMENT_CLEAR);
        }
    }

    /**
     * Copies the row's replacement into the editor. A blank row replacement keeps the current
     * text, and if that is also blank it falls back to minecraft:calcite. This way the box is
     * never left empty.
     */
    private void selectMissingBlockRow(BrowserResponseMessage.MissingBlockRow row) {
        missingBlockKey = row.key();
        if (!row.replacement().isBlank()) {
            missingReplacement = row.replacement();
        } else if (missingReplacement.isBlank()) {
            missingReplacement = "minecraft:calcite";
        }
        // The box only exists while the panel that shows it is built.
        if (missingReplacementBox != null) {
            missingReplacementBox.setValue(missingReplacement);
        }
    }

    /**
     * Selects a row by index. An out-of-range index is clamped to the nearest end rather than
     * rejected. Example: with 3 rows, index -1 gives 0 and index 7 gives 2. An empty list leaves
     * everything unchanged.
     */
    private void selectMissingBlockIndex(List<BrowserResponseMessage.MissingBlockRow> rows, int index) {
        if (rows.isEmpty()) {
            return;
        }
        missingBlockIndex = Math.max(0, Math.min(index, rows.size() - 1));
        selectMissingBlockRow(rows.get(missingBlockIndex));
        // The rebuild comes after the field updates, so the new widgets show the new selection.
        rebuildScreen();
    }

    /**
     * An empty list resets the index to 0, so a later non-empty list starts at its first row.
     */
    private void clampMissingBlockIndex(List<BrowserResponseMessage.MissingBlockRow> rows) {
        if (rows.isEmpty()) {
            missingBlockIndex = 0;
            return;
        }
        missingBlockIndex = Math.max(0, Math.min(missingBlockIndex, rows.size() - 1));
    }

    /**
     * Also clamps the stored index as a side effect. After this call, missingBlockIndex is valid
     * for the given list.
     */
    private Optional<BrowserResponseMessage.MissingBlockRow> selectedMissingBlockRow(List<BrowserResponseMessage.MissingBlockRow> rows) {
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        clampMissingBlockIndex(rows);
        return Optional.of(rows.get(missingBlockIndex));
    }

    /**
     * A blank replacement is shown as "air". Example: key k, count 3, blank replacement gives "k
     * x3 -> air".
     */
    private static String missingBlockLine(BrowserResponseMessage.MissingBlockRow row) {
        String replacement = row.replacement().isBlank() ? "air" : row.replacement();
        return row.key() + " x" + row.count() + " -> " + replacement;
    }

    /**
     * Index and total are printed exactly as passed, and the caller decides whether they are zero-
     * or one-based.
     */
    private static String missingBlockSelectorLabel(BrowserResponseMessage.MissingBlockRow row,
                                                    int index,
                                                    int total,
                                                    int width) {
        // Allows about 6 px per character after an 8 px margin, with a floor of 8 characters.
        // Example: width 200 gives (200 - 8) / 6 = 32 characters. Width 40 would give 5, which is
        // raised to 8.
        int maxChars = Math.max(8, (width - 8) / 6);
        return trim(index + "/" + total + ": " + missingBlockLine(row), maxChars);
    }

    /**
     * Uses the same blank-means-air rule as missingBlockLine, but with longer wording.
     */
    private static String missingBlockTooltip(BrowserResponseMessage.MissingBlockRow row) {
        String replacement = row.replacement().isBlank() ? "air fallback" : row.replacement();
        return "Selected missing state: " + row.key() + " (" + row.count() + " positions) -> " + replacement
                + ". Use arrows to choose another missing state.";
    }

    /**
     * Builds three rows: sapling/decoration presets, the two weights, then the X/Y/Z spawn shift.
     * Each row is 20 px apart for 18 px-high widgets.
     */
    private void addTriggerControls(int left, int top, int right, int gap, boolean editable) {
        // Boxes owned by other panels are nulled, so no leftover widget from an earlier build is
        // read as if it were on screen.
        this.missingReplacementBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        int row = top;
        int x = left;
        // Each add call returns the next free x. Adding gap to it places the following widget.
        x = addButton("Sap " + this.saplingType,
                x,
                row,
                58,
                18,
                true,
                "Cycle the sapling type for the sapling generation preset.",
                () -> cycleOption(SAPLING_TYPES, this.saplingType, value -> this.saplingType = value)) + gap;
        x = addButton("Pat " + this.saplingPattern,
                x,
                row,
                54,
                18,
                true,
                "Cycle the sapling pattern: one sapling or a 2x2 group.",
                () -> cycleOption(SAPLING_PATTERNS, this.saplingPattern, value -> this.saplingPattern = value)) + gap;
        // Trailing buttons are dropped rather than drawn past the right edge when the panel is
        // narrow.
        if (x + 54 <= right) {
            addActionButton("Sapling", x, row, 54, 18, editable,
                    editTooltip(editable, "apply a sapling-growth generation preset using the selected sapling options."),
                    BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_SAPLING);
        }
        row += 20;

        x = left;
        x = addButton("Dec " + this.decorationType,
                x,
                row,
                74,
                18,
                true,
                "Cycle the vanilla decoration replacement type.",
                () -> cycleOption(DECORATION_TYPES, this.decorationType, value -> this.decorationType = value)) + gap;
        x = addActionButton("Decor",
                x,
                row,
                54,
                18,
                editable,
                editTooltip(editable, "apply a vanilla decoration replacement preset using the selected decoration type."),
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_DECORATION) + gap;
        if (x + 44 <= right) {
            // Validation is always enabled, even when editing is not, because it only reads.
            addActionButton("Valid", x, row, 44, 18, true,
                    "Run a read-only generation readiness check.",
                    BrowserActionMessage.Action.STRUCTURE_GEN_VALIDATE);
        }
        row += 20;

        x = left;
        this.saplingWeightBox = smallTextBox(x, row, this.saplingWeight);
        this.saplingWeightBox.setResponder(value -> this.saplingWeight = value);
        this.saplingWeightBox.setTooltip(Tooltip.create(Component.literal("Sapling generation weight.")));
        addRenderableWidget(this.saplingWeightBox);
        x += gap;
        // The weight box takes the 30 px at x, so the button starts 30 px further right.
        x = addActionButton("Sap Wt", x + 30, row, 54, 18, editable,
                editTooltip(editable, "write only the sapling generation weight."),
                BrowserActionMessage.Action.STRUCTURE_SAPLING_WEIGHT) + gap;
        this.decorationWeightBox = smallTextBox(x, row, this.decorationWeight);
        this.decorationWeightBox.setResponder(value -> this.decorationWeight = value);
        this.decorationWeightBox.setTooltip(Tooltip.create(Component.literal("Decoration generation weight.")));
        addRenderableWidget(this.decorationWeightBox);
        x += 30 + gap;
        if (x + 54 <= right) {
            addActionButton("Dec Wt", x, row, 54, 18, editable,
                    editTooltip(editable, "write only the decoration generation weight."),
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_WEIGHT);
        }
        row += 20;

        x = left;
        // The shift row is all-or-nothing. Its boxes are built together or, in the else branch,
        // all nulled, so readers never see a partial set.
        if (x + 128 <= right) {
            this.shiftXBox = smallTextBox(x, row, this.shiftX);
            this.shiftXBox.setResponder(value -> this.shiftX = value);
            this.shiftXBox.setTooltip(Tooltip.create(Component.literal("Sapling/decoration spawn shift X.")));
            addRenderableWidget(this.shiftXBox);
            x += 30 + gap;
            this.shiftYBox = smallTextBox(x, row, this.shiftY);
            this.shiftYBox.setResponder(value -> this.shiftY = value);
            this.shiftYBox.setTooltip(Tooltip.create(Component.literal("Sapling/decoration spawn shift Y.")));
            addRenderableWidget(this.shiftYBox);
            x += 30 + gap;
            this.shiftZBox = smallTextBox(x, row, this.shiftZ);
            this.shiftZBox.setResponder(value -> this.shiftZ = value);
            this.shiftZBox.setTooltip(Tooltip.create(Component.literal("Sapling/decoration spawn shift Z.")));
            addRenderableWidget(this.shiftZBox);
            x += 30 + gap;
            addActionButton("Shift", x, row, 38, 18, editable,
                    editTooltip(editable, "write the X/Y/Z sapling or decoration spawn shift to this structure."),
                    BrowserActionMessage.Action.STRUCTURE_GEN_SHIFT);
        } else {
            this.shiftXBox = null;
            this.shiftYBox = null;
            this.shiftZBox = null;
        }
    }

    /**
     * Builds four rows: biome and front selectors, weight and cap, the X/Y/Z shift, then the
     * preset and update buttons.
     */
    private void addVillageControls(int left, int top, int right, int gap, boolean editable) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        this.naturalBiomeWeightBox = null;
        this.naturalDimensionWeightBox = null;
        this.decorationBiomeWeightBox = null;
        this.decorationDimensionWeightBox = null;
        int row = top;
        int x = left;
        x = addButton("Bio " + this.villageBiome,
                x,
                row,
                72,
                18,
                true,
                "Cycle the village biome preset for the Village/Biome buttons.",
                () -> cycleOption(VILLAGE_BIOMES, this.villageBiome, value -> this.villageBiome = value)) + gap;
        // The return value is not kept, because nothing else shares this row.
        addButton("Front " + this.villageFront,
                x,
                row,
                78,
                18,
                true,
                "Cycle the village front direction.",
                () -> cycleOption(VILLAGE_FRONTS, this.villageFront, value -> this.villageFront = value));
        row += 20;

        x = left;
        this.villageWeightBox = smallTextBox(x, row, this.villageWeight);
        this.villageWeightBox.setResponder(value -> this.villageWeight = value);
        this.villageWeightBox.setTooltip(Tooltip.create(Component.literal("Village generation weight for the bounded bridge.")));
        addRenderableWidget(this.villageWeightBox);
        x += 30 + gap;
        x = addActionButton("Weight", x, row, 58, 18, editable,
                editTooltip(editable, "write the village generation weight."),
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_WEIGHT) + gap;
        this.villageCapBox = smallTextBox(x, row, this.villageCap);
        this.villageCapBox.setResponder(value -> this.villageCap = value);
        this.villageCapBox.setTooltip(Tooltip.create(Component.literal("Maximum accepted placements per detected village.")));
        addRenderableWidget(this.villageCapBox);
        x += 30 + gap;
        addActionButton("Cap", x, row, 42, 18, editable,
                editTooltip(editable, "write the per-village placement cap."),
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_CAP);
        row += 20;

        x = left;
        this.villageShiftXBox = smallTextBox(x, row, this.villageShiftX);
        this.villageShiftXBox.setResponder(value -> this.villageShiftX = value);
        this.villageShiftXBox.setTooltip(Tooltip.create(Component.literal("Village spawn shift X.")));
        addRenderableWidget(this.villageShiftXBox);
        x += 30 + gap;
        this.villageShiftYBox = smallTextBox(x, row, this.villageShiftY);
        this.villageShiftYBox.setResponder(value -> this.villageShiftY = value);
        this.villageShiftYBox.setTooltip(Tooltip.create(Component.literal("Village spawn shift Y.")));
        addRenderableWidget(this.villageShiftYBox);
        x += 30 + gap;
        this.villageShiftZBox = smallTextBox(x, row, this.villageShiftZ);
        this.villageShiftZBox.setResponder(value -> this.villageShiftZ = value);
        this.villageShiftZBox.setTooltip(Tooltip.create(Component.literal("Village spawn shift Z.")));
        addRenderableWidget(this.villageShiftZBox);
        x += 30 + gap;
        addActionButton("Shift", x, row, 44, 18, editable,
                editTooltip(editable, "write the village spawn shift."),
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_SHIFT);
        row += 20;

        x = left;
        x = addActionButton("Village", x, row, 58, 18, editable,
                editTooltip(editable, "apply a default village-piece preset using the selected biome."),
                BrowserActionMessage.Action.STRUCTURE_GEN_PRESET_VILLAGE) + gap;
        x = addActionButton("Biome", x, row, 52, 18, editable,
                editTooltip(editable, "update only the village biome preset."),
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME) + gap;
        x = addActionButton("Front", x, row, 48, 18, editable,
                editTooltip(editable, "update only the village front direction."),
                BrowserActionMessage.Action.STRUCTURE_VILLAGE_FRONT) + gap;
        if (x + 44 <= right) {
            addActionButton("Valid", x, row, 44, 18, true,
                    "Run a read-only generation readiness check.",
                    BrowserActionMessage.Action.STRUCTURE_GEN_VALIDATE);
        }
    }

    /**
     * Draws one button per expression mode, then the editor for the selected mode on the next row.
     */
    private void addExpressionControls(int left, int top, int right, int gap, boolean editable) {
        this.shiftXBox = null;
        this.shiftYBox = null;
        this.shiftZBox = null;
        this.naturalWeightBox = null;
        this.naturalBaselineBox = null;
        this.saplingWeightBox = null;
        this.decorationWeightBox = null;
        this.villageWeightBox = null;
        this.villageCapBox = null;
        this.villageShiftXBox = null;
        this.villageShiftYBox = null;
        this.villageShiftZBox = null;
        this.copyStructureBox = null;
        this.metadataAuthorsBox = null;
        this.metadataCommentBox = null;
        this.metadataWeblinkBox = null;
        int row = top;
        int x = left;
        // Mode buttons wrap onto new rows through the cursor. The active mode is marked with " *".
        for (String mode : EXPRESSION_MODES) {
            int width = "dependency".equals(mode) ? 48 : 38;
            LayoutCursor cursor = addWrappedButton(this.expressionMode.equals(mode) ? shortExpressionMode(mode) + " *" : shortExpressionMode(mode),
                    x,
                    row,
                    left,
                    right,
                    gap,
                    width,
                    18,
                    true,
                    "Switch expression editor target to " + mode + ".",
                    () -> switchExpressionMode(mode));
            x = cursor.x();
            row = cursor.y();
        }
        row += 20;
        // Any unknown mode value falls back to the dependency editor.
        switch (this.expressionMode) {
            case "natural" -> addNaturalExpressionControls(left, row, right, gap, editable);
            case "decoration" -> addDecorationExpressionControls(left, row, right, gap, editable);
            case "village" -> addVillageExpressionControls(left, row, right, gap, editable);
            default -> addDependencyExpressionControls(left, row, right, gap, editable);
        }
    }

    /**
     * The dependency field is at least 80 px wide. It normally leaves 104 px on the right for the
     * Set and Show buttons.
     */
    private void addDependencyExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int available = Math.max(80, right - left);
        // Example: span 300 gives 196. Span 150 gives 80, because 46 is below the floor. Span 60
        // is raised to 80, so the field is 80 even though that exceeds the span.
        int fieldWidth = Math.min(available, Math.max(80, available - 104));
        this.dependencyExpressionBox = expressionBox(left, row, fieldWidth, this.dependencyExpression,
                "Optional mod dependency. Examples: quark, !biomesoplenty, quark|supplementaries.");
        this.dependencyExpressionBox.setResponder(value -> this.dependencyExpression = value);
        addRenderableWidget(this.dependencyExpressionBox);
        int x = left + fieldWidth + gap;

        // Set (42) and Show (48) need 94 px past the field. If they don't fit, they move to their
        // own row under it.
        if (x + 94 > right) {
            row += 20;
            x = left;
        }
        x = addActionButton("Set",
                x,
                row,
                42,
                18,
                editable,
                editTooltip(editable, "write the dependency expression. Blank means no dependency."),
                BrowserActionMessage.Action.STRUCTURE_DEPENDENCY_EXPRESSION) + gap;
        addActionButton("Show",
                x,
                row,
                48,
                18,
                true,
                "Print full expression metadata details to chat.",
                BrowserActionMessage.Action.STRUCTURE_EXPR_SHOW);
    }

    /**
     * Builds two rule rows, biome then dimension. Each row's Allow/Block/Clr buttons wrap under
     * the field when there is no room beside it.
     */
    private void addNaturalExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int fieldWidth = ruleFieldWidth(left, right);
        this.naturalBiomeExpressionBox = expressionBox(left, row, fieldWidth, this.naturalBiomeExpression,
                biomeRuleTooltip("Natural"));
        this.naturalBiomeExpressionBox.setResponder(value -> this.naturalBiomeExpression = value);
        addRenderableWidget(this.naturalBiomeExpressionBox);
        int x = left + fieldWidth + gap;

        // The threshold of 134 covers Allow (46), Block (46) and Clr (34) plus spacing.
        if (x + 134 > right) {
            row += 20;
            x = left;
        }
        x = addActionButton("Allow",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "allow this natural structure in the typed biome/tag. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_ALLOW) + gap;
        x = addActionButton("Block",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "block this natural structure in the typed biome/tag. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_DENY) + gap;
        addActionButton("Clr",
                x,
                row,
                34,
                18,
                editable,
                editTooltip(editable, "clear natural biome rules."),
                BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_CLEAR);
        // The dimension field always starts one row below the biome row. If the biome buttons
        // wrapped, it starts below that wrapped row.
        row += 20;
        this.naturalDimensionExpressionBox = expressionBox(left, row, fieldWidth, this.naturalDimensionExpression,
                dimensionRuleTooltip("Natural"));
        this.naturalDimensionExpressionBox.setResponder(value -> this.naturalDimensionExpression = value);
        addRenderableWidget(this.naturalDimensionExpressionBox);

        x = left + fieldWidth + gap;
        if (x + 134 > right) {
            row += 20;
            x = left;
        }
        x = addActionButton("Allow",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "allow this natural structure in the typed dimension. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_ALLOW) + gap;
        x = addActionButton("Block",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "block this natural structure in the typed dimension. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_BLOCK) + gap;
        addActionButton("Clr",
                x,
                row,
                34,
                18,
                editable,
                editTooltip(editable, "clear natural dimension rules."),
                BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_CLEAR);
    }

    private void addDecorationExpressionControls(int left, int row, int right, int gap, boolean editable) {
        int fieldWidth = ruleFieldWidth(left, right);
        this.decorationBiomeExpressionBox = expressionBox(left, row, fieldWidth, this.decorationBiomeExpression,
                biomeRuleTooltip("Decoration"));
        this.decorationBiomeExpressionBox.setResponder(value -> this.decorationBiomeExpression = value);
        addRenderableWidget(this.decorationBiomeExpressionBox);
        int x = left + fieldWidth + gap;

        if (x + 134 > right) {
            row += 20;
            x = left;
        }
        x = addActionButton("Allow",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "allow this decoration replacement in the typed biome/tag. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_ALLOW) + gap;
        x = addActionButton("Block",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "block this decoration replacement in the typed biome/tag. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_DENY) + gap;
        addActionButton("Clr",
                x,
                row,
                34,
                18,
                editable,
                editTooltip(editable, "clear decoration biome rules."),
                BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_CLEAR);
        row += 20;

        this.decorationDimensionExpressionBox = expressionBox(left, row, fieldWidth, this.decorationDimensionExpression,
                dimensionRuleTooltip("Decoration"));
        this.decorationDimensionExpressionBox.setResponder(value -> this.decorationDimensionExpression = value);
        addRenderableWidget(this.decorationDimensionExpressionBox);

        x = left + fieldWidth + gap;
        if (x + 134 > right) {
            row += 20;
            x = left;
        }
        x = addActionButton("Allow",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "allow this decoration replacement in the typed dimension. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_ALLOW) + gap;
        x = addActionButton("Block",
                x,
                row,
                46,
                18,
                editable,
                editTooltip(editable, "block this decoration replacement in the typed dimension. Block rules win over allow rules."),
                BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_BLOCK) + gap;
        addActionButton("Clr",
                x,
                row,
                34,
                18,
                editable,
                editTooltip(editable, "clear decoration dimension rules."),
                BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_CLEAR);
    }

    private void addVillageExpressionControls(int left, int row, int right, int gap, boolean editable) {
        // The field is at least 80 wide and aims to leave 52 pixels for the gap and the 42-wide
        // Set button. With right - left = 200 it is 148 wide; with 100 it is 90; with 50 it is 80,
        // even though that passes right.
        int available = Math.max(80, right - left);
        int fieldWidth = Math.min(available, Math.max(90, available - 52));
        // The value comes from villageBiomeExpression, so text typed but not yet set is kept
        // across rebuilds.
        villageBiomeExpressionBox = expressionBox(left, row, fieldWidth, villageBiomeExpression, "Village biome rule. Use any, plains, desert, minecraft:plains, #minecraft:is_forest, or advanced expressions.");
        villageBiomeExpressionBox.setResponder(value -> villageBiomeExpression = value);
        addRenderableWidget(villageBiomeExpressionBox);

        int x = left + fieldWidth + gap;
        // If the Set button would end past right, it moves to the start of the next row, 20 pixels
        // lower.
        if (x + 42 > right) {
            row += 20;
            x = left;
        }
        addActionButton("Set", x, row, 42, 18, editable, editTooltip(editable, "write a simple village biome rule. Use any, a preset, a biome id, tag, or expression."), BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME_RULE);
    }

    /**
     * Only the transformer boxes are reset here. The generation and metadata boxes are cleared by
     * their callers.
     */
    private void clearTransformerBoxes() {
        transformBlendDistanceBox = null;
        transformBlendRandomizationBox = null;
        transformBlendSourceBox = null;
        transformBlendDestBox = null;
        transformNaturalAirDistanceBox = null;
        transformNaturalAirRandomizationBox = null;
        transformNaturalAirSourceBox = null;
        transformNaturalAirDestBox = null;
        transformPreserveAirSourceBox = null;
        transformPreserveAirDestBox = null;
        transformRuinsValueBox = null;
    }

    /**
     * Every box field that is not part of the transformer layout is nulled first, so after a
     * rebuild only the boxes this page creates hold a widget and no reference from an earlier
     * layout survives.
     */
    private void addTransformerControls(int left, int top, int gap, boolean editable) {
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;
        naturalWeightBox = null;
        naturalBaselineBox = null;
        saplingWeightBox = null;
        decorationWeightBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;
        copyStructureBox = null;
        metadataAuthorsBox = null;
        metadataCommentBox = null;
        metadataWeblinkBox = null;
        // Transformer boxes are cleared as well, so only the sub-page built below leaves its own
        // boxes non-null.
        clearTransformerBoxes();

        int row = top;
        int x = left;
        // One tab button per transformer page; the active page is marked with "*".
        for (String page : TRANSFORM_PAGES) {
            String label = switch (page) {
                case "blend" -> "Blend";
                case "air" -> "Air";
                case "ruins" -> "Ruins";
                default -> "Sum";
            };
            // Tabs are laid out up to width - 12, and each call returns the next x for the
            // following tab.
            x = addWrappedButton(transformPage.equals(page) ? label + " *" : label, x, row, left, width - 12, gap, 50, 18, true, transformPageTooltip(page), () -> switchTransformPage(page)).x();
        }
        row += 20;

        // Any transformPage value other than blend, air or ruins falls back to the summary page.
        switch (transformPage) {
            case "blend" -> addBlendTransformerControls(left, row, width - 12, gap, editable);
            case "air" -> addAirTransformerControls(left, row, width - 12, gap, editable);
            case "ruins" -> addRuinsTransformerControls(left, row, width - 12, gap, editable);
            default -> addTransformerSummaryControls(left, row, width - 12, gap, editable);
        }
    }

    /**
     * Unknown page names get the summary tooltip, matching the summary fallback in
     * addTransformerControls.
     */
    private static String transformPageTooltip(String page) {
        return switch (page) {
            case "blend" -> "Edit terrain-blend distance, randomization, source, and destination expressions.";
            case "air" -> "Edit natural-air cleanup and preserve-air source/destination expressions.";
            case "ruins" -> "Edit ruins decay direction, gravity, and numeric decay details.";
            default -> "Add, show, and clear supported transformer presets.";
        };
    }

    /**
     * Unknown targets show as All, matching the all_supported default.
     */
    private static String shortTransformClearTarget(String target) {
        return switch (target) {
            case "blend" -> "Blend";
            case "natural_air" -> "NatAir";
            case "preserve_air" -> "KeepAir";
            case "ruins" -> "Ruins";
            default -> "All";
        };
    }

    private static String clearTransformTooltip(String target) {
        return switch (target) {
            case "blend" -> "Remove only the supported terrain-blend transformer.";
            case "natural_air" -> "Remove only the supported natural-air transformer.";
            case "preserve_air" -> "Remove only the supported preserve-air transformer.";
            case "ruins" -> "Remove only the supported ruins transformer.";
            default -> "Remove all supported transformer presets while preserving unknown old transformer data.";
        };
    }

    private static String shortAirField(String field) {
        return switch (field) {
            case "air_dest" -> "AirDst";
            case "keep_source" -> "KeepSrc";
            case "keep_dest" -> "KeepDst";
            default -> "AirSrc";
        };
    }

    /**
     * The destination expressions may be left blank, which the tooltips state.
     */
    private static String airFieldTooltip(String field) {
        return switch (field) {
            case "air_dest" -> "Natural-air destination expression. Blank is supported.";
            case "keep_source" -> "Preserve-air source expression.";
            case "keep_dest" -> "Preserve-air destination expression. Blank is supported.";
            default -> "Natural-air source expression.";
        };
    }

    /**
     * Fields starting with keep_ belong to preserve_air; all others, including air_source, belong
     * to natural_air. For example, keep_dest maps to preserve_air and dest.
     */
    private static String airTransformType(String field) {
        return field.startsWith("keep_") ? "preserve_air" : "natural_air";
    }

    private static String airTransformField(String field) {
        return field.endsWith("_dest") ? "dest" : "source";
    }

    /**
     * These three switches must stay in step with AIR_DETAIL_FIELDS. The default branch handles
     * air_source and also any unknown value.
     */
    private String selectedAirExpressionValue() {
        return switch (transformAirField) {
            case "air_dest" -> transformNaturalAirDest;
            case "keep_source" -> transformPreserveAirSource;
            case "keep_dest" -> transformPreserveAirDest;
            default -> transformNaturalAirSource;
        };
    }

    private void setSelectedAirExpressionValue(String value) {
        switch (transformAirField) {
            case "air_dest" -> transformNaturalAirDest = value;
            case "keep_source" -> transformPreserveAirSource = value;
            case "keep_dest" -> transformPreserveAirDest = value;
            default -> transformNaturalAirSource = value;
        }
    }

    private void assignSelectedAirExpressionBox(EditBox box) {
        switch (transformAirField) {
            case "air_dest" -> transformNaturalAirDestBox = box;
            case "keep_source" -> transformPreserveAirSourceBox = box;
            case "keep_dest" -> transformPreserveAirDestBox = box;
            default -> transformNaturalAirSourceBox = box;
        }
    }

    private void addTransformerSummaryControls(int left, int row, int right, int gap, boolean editable) {
        int x = left;
        x = addActionButton("Blend", x, row, 48, 18, editable, editTooltip(editable, "add terrain-blending transformer metadata for natural-floor marker blocks."), BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_BLEND) + gap;
        x = addActionButton("NatAir", x, row, 52, 18, editable, editTooltip(editable, "add natural-air cleanup metadata for natural-air marker blocks."), BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR) + gap;
        // KeepAir is only added if it fits on this row; it is never wrapped. With left 0 and gap
        // 4, x is 108 here, so right must be at least 166.
        if (x + 58 <= right) {
            addActionButton("KeepAir", x, row, 58, 18, editable, editTooltip(editable, "preserve ordinary exported air instead of clearing existing world blocks."), BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR);
        }
        row += 20;

        x = left;
        x = addButton("Ruin " + ruinsStrength, x, row, 82, 18, true, "Cycle ruins preset strength for the Set Ruin button.", () -> cycleOption(RUINS_STRENGTHS, ruinsStrength, value -> ruinsStrength = value)) + gap;
        x = addActionButton("Set Ruin", x, row, 66, 18, editable, editTooltip(editable, "apply the selected ruins decay preset."), BrowserActionMessage.Action.STRUCTURE_TRANSFORM_PRESET_RUINS) + gap;
        // Show is left out rather than wrapped when it would end past right.
        if (x + 44 <= right) {
            addActionButton("Show", x, row, 44, 18, true, "Print transformer metadata details to chat.", BrowserActionMessage.Action.STRUCTURE_TRANSFORM_SHOW);
        }
        row += 20;

        x = left;
        x = addButton("Clear " + shortTransformClearTarget(transformClearTarget), x, row, 90, 18, true, "Cycle which supported transformer metadata will be cleared.", () -> cycleOption(TRANSFORM_CLEAR_TARGETS, transformClearTarget, value -> transformClearTarget = value)) + gap;
        // The lambda reads transformClearTarget when pressed, but the tooltip text is fixed when
        // the layout is built.
        addButton("Clear", x, row, 50, 18, editable, editTooltip(editable, clearTransformTooltip(transformClearTarget)), () -> sendTransformClear(transformClearTarget));
    }

    private void addBlendTransformerControls(int left, int row, int right, int gap, boolean editable) {
        int x = left;
        transformBlendDistanceBox = smallTextBox(x, row, transformBlendDistance);
        transformBlendDistanceBox.setResponder(value -> transformBlendDistance = value);
        transformBlendDistanceBox.setTooltip(Tooltip.create(Component.literal("Terrain blend distance. Non-negative number.")));
        addRenderableWidget(transformBlendDistanceBox);
        // This steps past the small text box, which is taken as 30 wide, plus the gap.
        x += 30 + gap;
        // The supplier reads the box when pressed, so unapplied typing is sent as it stands.
        x = addTransformEditButton("Dist", x, row, 42, 18, editable, "blend", "distance", () -> transformBlendDistanceBox.getValue(), "Apply blend distance.") + gap;

        transformBlendRandomizationBox = smallTextBox(x, row, transformBlendRandomization);
        transformBlendRandomizationBox.setResponder(value -> transformBlendRandomization = value);
        transformBlendRandomizationBox.setTooltip(Tooltip.create(Component.literal("Terrain blend randomization. Non-negative number.")));
        addRenderableWidget(transformBlendRandomizationBox);
        x += 30 + gap;
        addTransformEditButton("Rand", x, row, 46, 18, editable, "blend", "randomization", () -> transformBlendRandomizationBox.getValue(), "Apply blend randomization.");
        row += 20;

        addTransformerExpressionEdit(left, row, right, gap, editable, "blend", "source", transformBlendSource, box -> transformBlendSourceBox = box, value -> transformBlendSource = value, "Src", "Source expression for blocks that seed terrain blending.");
        row += 20;

        addTransformerExpressionEdit(left, row, right, gap, editable, "blend", "dest", transformBlendDest, box -> transformBlendDestBox = box, value -> transformBlendDest = value, "Dest", "Destination expression for blocks blend may replace.");
    }

    private void addAirTransformerControls(int left, int row, int right, int gap, boolean editable) {
        int x = left;
        transformNaturalAirDistanceBox = smallTextBox(x, row, transformNaturalAirDistance);
        transformNaturalAirDistanceBox.setResponder(value -> transformNaturalAirDistance = value);
        transformNaturalAirDistanceBox.setTooltip(Tooltip.create(Component.literal("Natural-air cleanup distance. Non-negative number.")));
        addRenderableWidget(transformNaturalAirDistanceBox);
        x += 30 + gap;
        x = addTransformEditButton("Dist", x, row, 42, 18, editable, "natural_air", "distance", () -> transformNaturalAirDistanceBox.getValue(), "Apply natural-air distance.") + gap;

        transformNaturalAirRandomizationBox = smallTextBox(x, row, transformNaturalAirRandomization);
        transformNaturalAirRandomizationBox.setResponder(value -> transformNaturalAirRandomization = value);
        transformNaturalAirRandomizationBox.setTooltip(Tooltip.create(Component.literal("Natural-air randomization. Non-negative number.")));
        addRenderableWidget(transformNaturalAirRandomizationBox);
        x += 30 + gap;
        addTransformEditButton("Rand", x, row, 46, 18, editable, "natural_air", "randomization", () -> transformNaturalAirRandomizationBox.getValue(), "Apply natural-air randomization.");
        row += 20;

        x = left;
        x = addButton(shortAirField(transformAirField), x, row, 74, 18, true, airFieldTooltip(transformAirField) + " Click to choose another air expression.", () -> cycleOption(AIR_DETAIL_FIELDS, transformAirField, value -> transformAirField = value)) + gap;
        // The transform type and field are fixed when the layout is built. The value is read from
        // the selected field when pressed, and the box responder keeps that field current.
        addTransformEditButton("Set", x, row, 42, 18, editable, airTransformType(transformAirField), airTransformField(transformAirField), this::selectedAirExpressionValue, "Apply the selected air expression.");
        row += 20;

        // A single expression box edits whichever air expression is currently selected.
        int fieldWidth = Math.max(120, right - left);
        // One box edits whichever air expression is selected. Its responder writes back to that
        // same field, and the box reference goes to the matching field.
        EditBox box = expressionBox(left, row, fieldWidth, selectedAirExpressionValue(), airFieldTooltip(transformAirField));
        box.setResponder(this::setSelectedAirExpressionValue);
        assignSelectedAirExpressionBox(box);
        addRenderableWidget(box);
    }

    private void addRuinsTransformerControls(int left, int row, int right, int gap, boolean editable) {
        int x = left;
        x = addButton("Dir " + transformRuinsDirection, x, row, 82, 18, true, "Cycle ruins decay direction.", () -> cycleOption(RUINS_DIRECTIONS, transformRuinsDirection, value -> transformRuinsDirection = value)) + gap;
        x = addTransformEditButton("Set Dir", x, row, 58, 18, editable, "ruins", "direction", () -> transformRuinsDirection, "Apply ruins decay direction.") + gap;
        // The label shows the current state, and pressing sends the opposite value. The press does
        // not change transformRuinsGravity itself.
        addTransformEditButton("Grav " + ("true".equals(transformRuinsGravity) ? "on" : "off"), x, row, 68, 18, editable, "ruins", "gravity", () -> Boolean.toString(!Boolean.parseBoolean(transformRuinsGravity)), "Toggle whether ruins decay obeys gravity.");
        row += 20;

        x = left;
        // The label shows the field selected when the layout was built.
        x = addButton("Field " + transformRuinsField, x, row, 110, 18, true, "Cycle ruins numeric field to edit.", () -> cycleOption(RUINS_DETAIL_FIELDS, transformRuinsField, value -> {
            transformRuinsField = value;
            // Load the stored value of the newly selected field.
            currentGeneration().ifPresent(generation -> transformRuinsValue = currentRuinsDetailValue(generation.editState(), transformRuinsField));
        })) + gap;
        // This box is built directly at width 52, so the x step below uses 52 rather than 30.
        transformRuinsValueBox = new EditBox(font, x, row, 52, 18, Component.literal("ruins value"));
        transformRuinsValueBox.setValue(transformRuinsValue);
        transformRuinsValueBox.setResponder(value -> transformRuinsValue = value);
        transformRuinsValueBox.setTooltip(Tooltip.create(Component.literal("Ruins numeric value, 0.0 to 1.0.")));
        addRenderableWidget(transformRuinsValueBox);
        x += 52 + gap;
        // The field sent is the one selected when this layout was built.
        addTransformEditButton("Set", x, row, 42, 18, editable, "ruins", transformRuinsField, () -> transformRuinsValueBox.getValue(), "Apply selected ruins numeric field.");
    }

    // The value is read from the supplier when the button is pressed.
    private int addTransformEditButton(String label, int x, int y, int width, int height, boolean active, String type, String field, Supplier<String> valueSupplier, String tooltip) {
        Button button = Button.builder(Component.literal(label), ignored -> sendTransformEdit(type, field, valueSupplier.get())).bounds(x, y, width, height).build();
        // Inactive buttons still get a tooltip, only different text.
        button.active = active;
        button.setTooltip(Tooltip.create(Component.literal(active ? tooltip : "Make an editable copy first.")));
        addRenderableWidget(button);
        return x + width;
    }

    private void addTransformerExpressionEdit(int left, int row, int right, int gap, boolean editable, String type, String field, String value, Consumer<EditBox> boxSetter, Consumer<String> valueSetter, String buttonLabel, String tooltip) {
        int buttonWidth = 56;
        // The button is 56 wide. For right - left = 300 and gap 4, the field is 240 wide. The
        // field is never narrower than 88, so the button may pass right.
        int fieldWidth = Math.max(88, right - left - buttonWidth - gap);
        EditBox box = expressionBox(left, row, fieldWidth, value, tooltip);
        box.setResponder(valueSetter);
        boxSetter.accept(box);
        addRenderableWidget(box);
        // The tooltip is built from the field name, for example "Apply source expression."
        addTransformEditButton(buttonLabel, left + fieldWidth + gap, row, buttonWidth, 18, editable, type, field, box::getValue, "Apply " + field + " expression.");
    }

    /**
     * Only the generation boxes are nulled here, because the copy and metadata boxes are
     * reassigned below.
     */
    private void addMetadataControls(int left, int top, int right, int gap, BrowserResponseMessage.Detail detail, BrowserResponseMessage.Generation generation, boolean editable) {
        shiftXBox = null;
        shiftYBox = null;
        shiftZBox = null;
        naturalWeightBox = null;
        naturalBaselineBox = null;
        saplingWeightBox = null;
        decorationWeightBox = null;
        villageWeightBox = null;
        villageCapBox = null;
        villageShiftXBox = null;
        villageShiftYBox = null;
        villageShiftZBox = null;

        int row = top;
        // The field width is clamped to 78..120, leaving about 84 for the button. Right - left =
        // 250 gives 120; 150 gives 78.
        int fieldWidth = Math.max(78, Math.min(120, right - left - 84));
        int buttonX = left + fieldWidth + gap;

        // The default id is filled in only while the box is blank, so a typed id survives
        // rebuilds.
        if (copyStructureId.isBlank()) {
            // The default copy id is derived from the id of the structure shown.
            copyStructureId = defaultCopyId(detail.id());
        }
        copyStructureBox = new EditBox(font, left, row, fieldWidth, 18, Component.literal("editable copy id"));
        copyStructureBox.setMaxLength(TEXT_MAX_LENGTH);
        copyStructureBox.setValue(copyStructureId);
        copyStructureBox.setResponder(value -> copyStructureId = value);
        copyStructureBox.setTooltip(Tooltip.create(Component.literal("New config structure id for a safe editable copy.")));
        addRenderableWidget(copyStructureBox);
        // This button is always active, since it is how a read-only structure becomes editable.
        // Only the label depends on generation.editable().
        addActionButton(generation.editable() ? "Duplicate" : "Make edit", buttonX, row, Math.max(74, right - buttonX), 18, true, "Make a safe config copy, then edit Gen, Rules, Xform, and Meta fields.", BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG);
        // Metadata rows are 22 apart, while transformer rows are 20 apart.
        row += 22;

        metadataAuthorsBox = metadataBox(left, row, fieldWidth, metadataAuthors, "authors");
        metadataAuthorsBox.setResponder(value -> metadataAuthors = value);
        addRenderableWidget(metadataAuthorsBox);
        addActionButton("Authors", buttonX, row, Math.max(68, right - buttonX), 18, editable, editTooltip(editable, "write the authors metadata field on this structure."), BrowserActionMessage.Action.STRUCTURE_METADATA_AUTHORS);
        row += 22;

        metadataCommentBox = metadataBox(left, row, fieldWidth, metadataComment, "comment");
        metadataCommentBox.setResponder(value -> metadataComment = value);
        addRenderableWidget(metadataCommentBox);
        addActionButton("Comment", buttonX, row, Math.max(68, right - buttonX), 18, editable, editTooltip(editable, "write the comment metadata field on this structure."), BrowserActionMessage.Action.STRUCTURE_METADATA_COMMENT);
        row += 22;

        metadataWeblinkBox = metadataBox(left, row, fieldWidth, metadataWeblink, "weblink");
        metadataWeblinkBox.setResponder(value -> metadataWeblink = value);
        addRenderableWidget(metadataWeblinkBox);
        addActionButton("Weblink", buttonX, row, Math.max(68, right - buttonX), 18, editable, editTooltip(editable, "write the weblink metadata field on this structure."), BrowserActionMessage.Action.STRUCTURE_METADATA_WEBLINK);
    }

    private int addButton(String text, int x, int y, int width, int height, boolean active, Runnable action)
    {
        return addButton(text, x, y, width, height, active, null, action);
    }

    private int addButton(String text, int x, int y, int width, int height, boolean active, String tooltip, Runnable action)
    {
        Button button = Button.builder(Component.literal(text), ignored -> action.run())
                .bounds(x, y, width, height)
                .build();
        setTooltip(button, tooltip);
        button.active = active;
        addRenderableWidget(button);
        // Returns the right edge so callers can chain buttons along a row.
        return x + width;
    }

    private static void setTooltip(Button button, String tooltip)
    {
        // Null or blank clears any earlier tooltip, which matters when updateActionButtons resets
        // a button.
        if (tooltip == null || tooltip.isBlank())
        {
            button.setTooltip(null);
            return;
        }
        button.setTooltip(Tooltip.create(Component.literal(tooltip)));
    }

    private LayoutCursor addWrappedButton(
            String text,
            int x,
            int y,
            int leftX,
            int rightX,
            int gap,
            int width,
            int height,
            boolean active,
            String tooltip,
            Runnable action
    )
    {
        // Width is capped to the row span, but never below 24 px even if the span is narrower.
        int drawWidth = Math.min(width, Math.max(24, rightX - leftX));
        // Wraps only when the button is not already at the row start. A button wider than the span
        // therefore stays on its own row rather than wrapping forever. Example: leftX 12, rightX
        // 200, x 180, width 40 wraps to x 12, one row (height + 2) lower.
        if (x > leftX && x + drawWidth > rightX)
        {
            x = leftX;
            y += height + 2;
        }
        // The returned cursor points past the button plus gap, on the row actually used.
        return new LayoutCursor(addButton(text, x, y, drawWidth, height, active, tooltip, action) + gap, y);
    }

    private int addActionButton(String text, int x, int y, int width, int height, boolean enabled, String tooltip, BrowserActionMessage.Action action)
    {
        return addActionButton(text, x, y, width, height, enabled, tooltip, () -> { }, action);
    }

    private String editTooltip(boolean authorEditable, String action)
    {
        // The prefix is added only when the structure is not author-editable.
        return authorEditable ? action : "Make editable copy first in Gen -> Meta; then " + action;
    }

    private int addActionButton(
            String text,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            String tooltip,
            Runnable beforeSend,
            BrowserActionMessage.Action action
    )
    {
        Button button = Button.builder(Component.literal(text), ignored -> {
            beforeSend.run();
            sendAction(action);
        })
                .bounds(x, y, width, height)
                .build();
        setTooltip(button, tooltip);
        // The initial state must match updateActionButtons, which reapplies the same rule every
        // frame.
        button.active = enabled && validationForAction(action).isEmpty();
        // baseActive is kept separately so per-frame validation can re-enable a button without
        // overriding a caller's explicit disable.
        actionButtons.add(new ActionButton(button, enabled, action, tooltip));
        addRenderableWidget(button);
        return x + width;
    }

    private int addBalanceUpdateButton(
            String text,
            int x,
            int y,
            int width,
            int height,
            String key,
            Supplier<String> valueSupplier,
            Supplier<Optional<String>> validationSupplier,
            String tooltip
    )
    {
        // Validation is repeated on click because state can change between the last frame and the
        // press. A failure is shown as a status instead of sending the update.
        Button button = Button.builder(Component.literal(text), ignored -> {
            Optional<String> validation = validationSupplier.get();
            if (validation.isPresent())
            {
                acceptStatus(new BrowserStatusMessage(false, validation.get()));
                return;
            }
            sendBalanceUpdate(key, valueSupplier.get());
        })
                .bounds(x, y, width, height)
                .build();
        setTooltip(button, tooltip);
        button.active = validationSupplier.get().isEmpty();
        // The supplier is stored so updateActionButtons can re-run it each frame.
        balanceButtons.add(new BalanceButton(button, validationSupplier, tooltip));
        addRenderableWidget(button);
        return x + width;
    }

    private void updateActionButtons()
    {
        for (ActionButton actionButton : actionButtons)
        {
            Optional<String> validation = validationForAction(actionButton.action());
            boolean valid = actionButton.baseActive() && validation.isEmpty();
            actionButton.button().active = valid;
            // The "Cannot yet" tooltip appears only for buttons that would otherwise be enabled.
            // Buttons disabled by the caller keep their own tooltip.
            if (actionButton.baseActive() && validation.isPresent())
            {
                setTooltip(actionButton.button(), "Cannot yet: " + validation.get());
            }
            else
            {
                setTooltip(actionButton.button(), actionButton.tooltip());
            }
        }
        for (BalanceButton balanceButton : balanceButtons)
        {
            Optional<String> validation = balanceButton.validation().get();
            balanceButton.button().active = validation.isEmpty();
            setTooltip(balanceButton.button(), validation.map(value -> "Cannot yet: " + value).orElse(balanceButton.tooltip()));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks)
    {
        // drawTrimmed appends a hover entry every frame, so the list must be reset first or stale
        // and duplicate entries pile up.
        trimmedTextHovers.clear();
        // Runs before any widget renders so active flags and tooltips reflect this frame's state.
        updateActionButtons();
        graphics.text(font, title, 12, 10, opaqueTextColor(0xFFFFFF));

        boolean authoring = tab == BrowserRequestMessage.Tab.AUTHORING;
        boolean balance = tab == BrowserRequestMessage.Tab.BALANCE;
        boolean restingGenerationEditor = generationPanelOpen && tab == BrowserRequestMessage.Tab.STRUCTURES;
        if (authoring)
        {
            renderAuthoringHeader(graphics);
        }
        else if (balance)
        {
            renderBalanceHeader(graphics);
        }
        else
        {
            graphics.text(font,
                    Component.literal("Page " + response.page() + "/" + response.pageCount() + " (" + response.total() + " total)"),
                    12,
                    44,
                    opaqueTextColor(0xC8C8C8));
            // With the generation editor open, the status moves to the bottom edge and is trimmed,
            // presumably so it does not overlap the editor.
            int statusY = restingGenerationEditor ? height - 10 : height - 28;
            if (restingGenerationEditor)
            {
                drawTrimmed(graphics, status, 12, statusY, statusSuccess ? 0xB7F7B7 : 0xFF9090, Math.max(80, width - 24));
            }
            else
            {
                graphics.text(font, Component.literal(status), 12, statusY, opaqueTextColor(statusSuccess ? 0xB7F7B7 : 0xFF9090));
            }
        }
        // Authoring and balance return early, so the browser row outline and detail panel are
        // never drawn on those tabs.
        if (tab == BrowserRequestMessage.Tab.AUTHORING)
        {
            renderAuthoringPanel(graphics, 12, 56, 204, 56);
            renderWidgets(graphics, mouseX, mouseY, partialTicks);
            renderTrimmedTextTooltip(graphics, mouseX, mouseY);
            return;
        }
        if (tab == BrowserRequestMessage.Tab.BALANCE)
        {
            renderBalancePanel(graphics, 12, 56);
            renderWidgets(graphics, mouseX, mouseY, partialTicks);
            renderTrimmedTextTooltip(graphics, mouseX, mouseY);
            return;
        }

        int detailX = 204;
        int detailY = 54;
        Optional<BrowserResponseMessage.Detail> detail = response.detail();
        if (detail.isPresent())
        {
            BrowserResponseMessage.Detail value = detail.get();
            if (tab == BrowserRequestMessage.Tab.STRUCTURES && generationPanelOpen && value.generation().isPresent())
            {
                renderGenerationEditor(graphics, detailX, detailY, value, value.generation().get());
            }
            else
            {
                drawTrimmed(graphics, value.title(), detailX, detailY, 0xFFFFFF, detailTextWidth(detailX));
                int y = detailY + 14;
                for (String line : value.lines())
                {
                    drawTrimmed(graphics, line, detailX, y, 0xD8D8D8, detailTextWidth(detailX));
                    y += 11;
                    // Stops once the next line would start below the detail area. The first line
                    // is always drawn.
                    if (y > detailTextBottom())
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            String hint = tab == BrowserRequestMessage.Tab.STRUCTURES
                    ? "Select a structure: Check/Audit are read-only; Preview shows a ghost before Confirm."
                    : "Select a schematic: Preview imports safely; Convert saves it as an editable .rcst.";
            drawTrimmed(graphics, hint, detailX, detailY, 0xB8D8FF, detailTextWidth(detailX));
        }

        // Widgets first, then the outline on top of the rows, and the hover tooltip last.
        renderWidgets(graphics, mouseX, mouseY, partialTicks);
        renderSelectedBrowserRowOutline(graphics);
        renderTrimmedTextTooltip(graphics, mouseX, mouseY);
    }

    private void renderWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks)
    {
        for (Renderable renderable : this.renderables)
        {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Only the first row whose id matches is outlined, and only among rows within
     * visibleRowCapacity.
     */
    private void renderSelectedBrowserRowOutline(GuiGraphicsExtractor graphics)
    {
        if (tab == BrowserRequestMessage.Tab.AUTHORING || tab == BrowserRequestMessage.Tab.BALANCE)
        {
            return;
        }
        String selected = selectedId();
        if (selected.isBlank())
        {
            return;
        }
        // These row metrics are fixed here. The outline lines up only if the row buttons use the
        // same top, height and width.
        int left = 12;
        int top = 52;
        int rowHeight = 14;
        int rowWidth = 178;
        int rows = Math.min(response.rows().size(), visibleRowCapacity());
        for (int i = 0; i < rows; i++)
        {
            BrowserResponseMessage.Row row = response.rows().get(i);
            if (row.id().equals(selected))
            {
                // Height is rowHeight - 2, leaving a 2 px gap so adjacent outlines do not touch.
                drawOutline(graphics, left, top + i * rowHeight, rowWidth, rowHeight - 2, 0xFFB6D7F0);
                return;
            }
        }
    }

    /**
     * Draws four 1 px strips inside the rectangle: top, bottom, left, right.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color)
    {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private int visibleRowCapacity()
    {
        // Rows are whatever fits below 178 px of chrome, at least 4. Example: height 290 gives
        // (290 - 178) / 14 = 8.
        return Math.max(4, (height - 178) / 14);
    }

    private void renderAuthoringHeader(GuiGraphicsExtractor graphics)
    {
        String heading = "Authoring workflow";
        int statusX = 12 + font.width(heading) + 14;
        int color = 0xC8C8C8;
        // A page-specific message takes priority over the general status.
        PageMessage pageMessage = authorPageMessage().orElse(null);
        String text = authorHeaderStatus(pageMessage != null ? pageMessage.text() : status);
        int textColor = pageMessage != null ? pageMessage.color() : (statusSuccess ? 0xB7F7B7 : 0xFF9090);
        // When there is no text, only the heading is drawn.
        if (text == null || text.isBlank())
        {
            graphics.text(font, Component.literal(heading), 12, 44, opaqueTextColor(color));
            return;
        }
        int statusW = width - statusX - 12;
        // Below 72 px of room beside the heading, the heading is dropped and the status uses the
        // full width instead.
        if (statusW < 72)
        {
            drawTrimmed(graphics, text, 12, 44, textColor, width - 24);
            return;
        }
        graphics.text(font, Component.literal(heading), 12, 44, opaqueTextColor(color));
        drawTrimmed(graphics, text, statusX, 44, textColor, statusW);
    }

    private void renderBalanceHeader(GuiGraphicsExtractor graphics)
    {
        String heading = "Worldgen balance";
        int statusX = 12 + font.width(heading) + 14;
        graphics.text(font, Component.literal(heading), 12, 44, opaqueTextColor(0xC8C8C8));
        int statusW = width - statusX - 12;
        // The balance status is hidden entirely when less than 80 px remain beside the heading.
        if (statusW >= 80)
        {
            drawTrimmed(graphics, status, statusX, 44, statusSuccess ? 0xB7F7B7 : 0xFF9090, statusW);
        }
    }

    private void renderBalancePanel(GuiGraphicsExtractor graphics, int leftX, int leftY)
    {
        Optional<BrowserResponseMessage.Balance> balanceOptional = response.balance();
        if (balanceOptional.isEmpty())
        {
            graphics.text(font, Component.literal("Balance state unavailable."), leftX, leftY, opaqueTextColor(0xFF9090));
            return;
        }

        BrowserResponseMessage.Balance balance = balanceOptional.get();
        int drawWidth = Math.max(80, width - leftX - 24);
        // drawWidth is at least 80 px even on very narrow screens.
        drawTrimmed(graphics, "0 disables, 1 normal, 2 twice, 0.5 half.", leftX, leftY, 0xB8D8FF, drawWidth);
        drawTrimmed(graphics, "Rarity is the old denominator: higher = rarer.", leftX, leftY + 12, 0xB8D8FF, drawWidth);
        drawTrimmed(graphics, "Config: " + balance.configPath(), leftX, leftY + 24, 0xD8D8D8, drawWidth);
        int y = leftY + 44;
        switch (balancePage)
        {
            case NATURAL -> {
                drawTrimmed(graphics, "Natural: enabled=" + balance.naturalEnabled()
                        + ", bundled=" + balance.includeBundledStructures()
                        + ", rarity=" + balance.naturalRarity()
                        + ", multiplier=" + balance.naturalMultiplier(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Categories: decoration=" + balance.categoryDecoration()
                        + ", frequent=" + balance.categoryFrequent()
                        + ", adventure=" + balance.categoryAdventure(), leftX, y + 12, 0xD8D8D8, drawWidth);
                drawTrimmed(graphics, "rare=" + balance.categoryRare()
                        + ", ultrarare=" + balance.categoryUltrarare(), leftX, y + 24, 0xD8D8D8, drawWidth);
            }
            case SAPLINGS -> {
                drawTrimmed(graphics, "Saplings: enabled=" + balance.saplingsEnabled()
                        + ", trigger=" + balance.saplingTrigger()
                        + ", weight=" + balance.saplingWeight(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Trigger controls whether RC can try; weight controls whether RC wins.", leftX, y + 12, 0xD8D8D8, drawWidth);
            }
            case DECORATIONS -> {
                drawTrimmed(graphics, "Decorations: enabled=" + balance.decorationsEnabled()
                        + ", treeChance=" + balance.decorationTreeChunkChance(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "tree=" + balance.decorationTree()
                        + ", mushroom=" + balance.decorationBigMushroom()
                        + ", cactus=" + balance.decorationCactus(), leftX, y + 12, 0xD8D8D8, drawWidth);
                drawTrimmed(graphics, "desert well=" + balance.decorationDesertWell()
                        + ", fossil=" + balance.decorationFossil(), leftX, y + 24, 0xD8D8D8, drawWidth);
            }
            case VILLAGES -> {
                drawTrimmed(graphics, "Villages: enabled=" + balance.villagesEnabled()
                        + ", attempt=" + balance.villageAttemptChance()
                        + ", baseWeight=" + balance.villageWeight()
                        + ", budget=" + balance.villageBudget(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Attempt gates chunks; weight controls wins; budget is the safety cap.", leftX, y + 12, 0xD8D8D8, drawWidth);
            }
            case SPACING -> {
                drawTrimmed(graphics, "Spacing: enabled=" + balance.spacingEnabled()
                        + ", distance=" + balance.spacingDistance()
                        + ", decor=" + balance.spacingIncludeDecoration(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Category overrides: decoration=" + balance.spacingDecoration()
                        + ", frequent=" + balance.spacingFrequent()
                        + ", adventure=" + balance.spacingAdventure(), leftX, y + 12, 0xD8D8D8, drawWidth);
                drawTrimmed(graphics, "rare=" + balance.spacingRare()
                        + ", ultrarare=" + balance.spacingUltrarare()
                        + ", skips=" + balance.spacingSkips(), leftX, y + 24, 0xD8D8D8, drawWidth);
            }
            default -> {
            }
        }
    }

    private int authorLeftColumnWidth(int leftX, int rightX)
    {
        // Column widths never go below 48 px.
        return Math.max(48, rightX - leftX - 12);
    }

    private int authorRightColumnWidth(int rightX)
    {
        return Math.max(48, width - rightX - 12);
    }

    private void drawTrimmed(GuiGraphicsExtractor graphics, String text, int x, int y, int color, int maxPixels)
    {
        // Null is drawn as empty text.
        String value = text == null ? "" : text;
        String displayed = trimToWidth(value, maxPixels);
        graphics.text(font, Component.literal(displayed), x, y, opaqueTextColor(color));
        // Remember trimmed text so the full value can be shown on hover.
        if (!displayed.equals(value) && !displayed.isEmpty())
        {
            // Hover width is the drawn width, capped at maxPixels.
            trimmedTextHovers.add(new TrimmedTextHover(x, y, Math.min(maxPixels, font.width(displayed)), font.lineHeight, value));
        }
    }

    /**
     * Adds full alpha only when the top byte is zero, e.g. 0xB7F7B7 becomes 0xFFB7F7B7. A value
     * that already carries alpha, such as 0xFFB6D7F0, passes through unchanged.
     */
    private static int opaqueTextColor(int color)
    {
        return (color & ~0xFFFFFF) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Returns "" for null, empty input or a non-positive width. Text that fits is returned
     * unchanged; otherwise it returns the longest prefix plus "..." that fits in maxPixels. If
     * even "..." alone does not fit, it returns "".
     */
    private String trimToWidth(String value, int maxPixels)
    {
        if (value == null || value.isEmpty() || maxPixels <= 0)
        {
            return "";
        }
        if (font.width(value) <= maxPixels)
        {
            return value;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        if (maxPixels <= suffixWidth)
        {
            return "";
        }
        // Binary search for the longest prefix that still fits next to the suffix.
        int low = 0;
        int high = value.length();
        int available = maxPixels - suffixWidth;
        while (low < high)
        {
            // The upper middle keeps the loop moving: with low = mid on success, a lower middle
            // would stall once high = low + 1. The invariant is that value.substring(0, low)
            // always fits in the available width.
            int mid = (low + high + 1) / 2;
            if (font.width(value.substring(0, mid)) <= available)
            {
                low = mid;
            }
            else
            {
                high = mid - 1;
            }
        }
        // low may be 0, so a very narrow width can yield just "...".
        return value.substring(0, low) + suffix;
    }

    private int detailTextWidth(int left)
    {
        return Math.max(80, width - left - 12);
    }

    private void renderTrimmedTextTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY)
    {
        // Skipped when the mouse is over a widget so the widget's own tooltip wins.
        if (getChildAt(mouseX, mouseY).isPresent())
        {
            return;
        }
        // Searches newest first, so the text drawn last wins where areas overlap.
        for (int i = trimmedTextHovers.size() - 1; i >= 0; i--)
        {
            TrimmedTextHover hover = trimmedTextHovers.get(i);
            if (hover.contains(mouseX, mouseY))
            {
                graphics.setTooltipForNextFrame(font, Component.literal(hover.text()), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Shortens known long status prefixes to fit the header. Other text passes unchanged, and null
     * becomes "".
     */
    private String authorHeaderStatus(String value)
    {
        if (value == null)
        {
            return "";
        }
        if (value.startsWith("Select pos1 and pos2"))
        {
            return "Select pos1 + pos2 first.";
        }
        if (value.startsWith("Complete pos1 and pos2"))
        {
            return "Select pos1 + pos2 first.";
        }
        if (value.startsWith("Typed script fields are unapplied"))
        {
            return "Script fields need Apply.";
        }
        if (value.startsWith("Typed selection fields need"))
        {
            return "Selection fields need Apply.";
        }
        return value;
    }

    private Optional<PageMessage> authorPageMessage()
    {
        // The dirty-field info is consulted only when no listed action fails validation, because
        // Optional.or runs its supplier only on empty.
        return switch (authoringPage)
        {
            // These pages have no page message, so the header falls back to the general status.
            case TOOLS, MARKERS -> Optional.empty();
            case SELECT -> firstInvalid(
                    BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS1,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS2,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS1,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_MOVE,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE)
                    .or(() -> authorSelectionDirty()
                            ? Optional.of(PageMessage.info("Typed selection fields need Set/Move/Grow/Shrink."))
                            : Optional.empty());
            case CLIPBOARD -> firstInvalid(BrowserActionMessage.Action.AUTHOR_EXPORT_RCST, BrowserActionMessage.Action.AUTHOR_EXPORT_SCHEM);
            case SCRIPTS -> firstInvalid(
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_LOOK,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_ADD,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_UPDATE,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_REMOVE,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_LIST_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SHIFT,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_FRONT,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_TRANSFORM)
                    .or(() -> authorScriptDirty()
                            ? Optional.of(PageMessage.info("Typed script fields are unapplied. Press Set/Shift/Front/Xform."))
                            : Optional.empty());
            case LOOT -> firstInvalid(
                    BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_SET,
                    BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_LOOK,
                    BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_RCIG,
                    BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_VANILLA,
                    BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_CREATE,
                    BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_RANGE,
                    BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_ADD,
                    BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_UPDATE,
                    BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_REMOVE);
        };
    }

    /**
     * Message shown on a generation page. Errors use a red tone and info hints use a blue tone.
     */
    private record PageMessage(String text, int color) {
        static PageMessage error(String text) {
            return new PageMessage(text, 0xFF9090);
        }

        static PageMessage info(String text) {
            return new PageMessage(text, 0xB8D8FF);
        }
    }

    /**
     * If the response carries no authoring state, only the notice is drawn and no page panel is
     * rendered.
     */
    private void renderAuthoringPanel(GuiGraphicsExtractor graphics, int leftX, int leftY, int rightX, int rightY)
    {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty())
        {
            graphics.text(font, Component.literal("Authoring state unavailable."), leftX, leftY, opaqueTextColor(0xFF9090));
            return;
        }
        BrowserResponseMessage.Authoring authoring = state.get();
        // This is a switch statement with no default. An AuthoringPage constant without a case
        // here renders nothing and raises no error.
        switch (authoringPage)
        {
            case TOOLS -> renderAuthorToolsPanel(graphics, leftX, leftY, rightX);
            case SELECT -> renderAuthorSelectionPanel(graphics, authoring, leftX, leftY, rightX);
            case CLIPBOARD -> renderAuthorClipboardPanel(graphics, authoring, leftX, leftY, rightX, rightY);
            case MARKERS -> renderAuthorMarkersPanel(graphics, authoring, leftX, leftY, rightX);
            case SCRIPTS -> renderAuthorScriptsPanel(graphics, authoring, leftX, leftY, rightX);
            case LOOT -> renderAuthorLootPanel(graphics, authoring, leftX, leftY, rightX);
        }
    }

    private void renderAuthorSelectionPanel(GuiGraphicsExtractor graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX)
    {
        // Column width is rounded down to a multiple of 6 pixels after a 12-pixel gap. For
        // example, a 200-pixel span gives 188 / 6 = 31, so text is trimmed at 186 pixels. The
        // floor of 22 keeps the width at 132 pixels or more.
        int maxLeft = Math.max(22, (rightX - leftX - 12) / 6);
        // The heading sits at leftY, and the rows follow at +14, +26, +38 and +50. The first gap
        // is 2 pixels larger than the usual 12-pixel step.
        graphics.text(font, Component.literal("Selection precision"), leftX, leftY, opaqueTextColor(0xFFFFFF));
        graphics.text(font, Component.literal("pos1: " + authoring.pos1().map(Vec3i::toShortString).orElse("unset")), leftX, leftY + 14, opaqueTextColor(0xD8D8D8));
        graphics.text(font, Component.literal("pos2: " + authoring.pos2().map(Vec3i::toShortString).orElse("unset")), leftX, leftY + 26, opaqueTextColor(0xD8D8D8));
        if (authoring.complete())
        {
            drawTrimmed(graphics, authoring.selectionDescription(), leftX, leftY + 38, 0xD8D8D8, Math.max(60, maxLeft * 6));
            // Green when the selection is within the volume limit, red when it exceeds it.
            graphics.text(font, Component.literal("volume: " + authoring.selectionVolume() + " / " + authoring.maxVolume()), leftX, leftY + 50, opaqueTextColor(authoring.selectionWithinLimit() ? 0xB7F7B7 : 0xFF9090));
        }
        else
        {
            graphics.text(font, Component.literal("Set both corners. Cuboids are inclusive."), leftX, leftY + 38, opaqueTextColor(0xFFB070));
            graphics.text(font, Component.literal("Look buttons can select air targets."), leftX, leftY + 50, opaqueTextColor(0xD8D8D8));
        }
        // The right column here is aligned to leftY. Only the clipboard panel uses rightY.
        graphics.text(font, Component.literal("Look range: " + selectionLookRange), rightX, leftY, opaqueTextColor(0xB8D8FF));
        graphics.text(font, Component.literal("Move fields: X Y Z"), rightX, leftY + 14, opaqueTextColor(0xD8D8D8));
        graphics.text(font, Component.literal("Resize face: " + selectionResizeFace), rightX, leftY + 26, opaqueTextColor(0xD8D8D8));
    }

    private void renderAuthorToolsPanel(GuiGraphicsExtractor graphics, int leftX, int leftY, int rightX)
    {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        graphics.text(font, Component.literal("Authoring tools"), leftX, leftY, opaqueTextColor(0xFFFFFF));
        drawTrimmed(graphics, "Selectors edit your RC selection; Inspector reads block and marker data.", leftX, leftY + 14, 0xD8D8D8, leftWidth);
        drawTrimmed(graphics, "Loot marker items stay in Auth -> Loot so they get useful generator data.", leftX, leftY + 28, 0xD8D8D8, leftWidth);
    }

    private void renderAuthorClipboardPanel(GuiGraphicsExtractor graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX, int rightY)
    {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        drawTrimmed(graphics, "Selection", leftX, leftY, 0xFFFFFF, leftWidth);
        if (authoring.complete())
        {
            drawTrimmed(graphics, authoring.selectionDescription(), leftX, leftY + 14, 0xD8D8D8, leftWidth);
            drawTrimmed(graphics, authoring.selectionVolume() + " / " + authoring.maxVolume() + " blocks", leftX, leftY + 26, authoring.selectionWithinLimit() ? 0xB7F7B7 : 0xFF9090, leftWidth);
        }
        else
        {
            drawTrimmed(graphics, "Select pos1 + pos2 first.", leftX, leftY + 14, 0xFFB070, leftWidth);
            drawTrimmed(graphics, "Use Select or selector items.", leftX, leftY + 26, 0xD8D8D8, leftWidth);
        }
        // The clipboard block is drawn even when the selection is incomplete, because the two
        // columns are independent.
        drawTrimmed(graphics, "Clipboard", rightX, rightY, 0xFFFFFF, rightWidth);
        if (authoring.clipboardPresent())
        {
            drawTrimmed(graphics, authoring.clipboardDescription(), rightX, rightY + 14, 0xD8D8D8, rightWidth);
            drawTrimmed(graphics, authoring.clipboardWidth() + "x" + authoring.clipboardHeight() + "x" + authoring.clipboardLength() + ", " + authoring.clipboardVolume() + " blocks", rightX, rightY + 26, 0xD8D8D8, rightWidth);
        }
        else
        {
            drawTrimmed(graphics, "No clipboard yet.", rightX, rightY + 14, 0xFFB070, rightWidth);
            drawTrimmed(graphics, "Copy a complete selection first.", rightX, rightY + 26, 0xD8D8D8, rightWidth);
        }
    }

    private void renderAuthorMarkersPanel(GuiGraphicsExtractor graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX)
    {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        drawTrimmed(graphics, "Marker painting", leftX, leftY, 0xFFFFFF, leftWidth);
        if (authoring.complete())
        {
            drawTrimmed(graphics, authoring.selectionDescription(), leftX, leftY + 14, 0xD8D8D8, leftWidth);
        }
        else
        {
            drawTrimmed(graphics, "Select before painting markers.", leftX, leftY + 14, 0xFFB070, leftWidth);
        }
        // Drawn whether or not a selection exists, so the row at +26 is always filled.
        drawTrimmed(graphics, "Marker fills are undoable.", leftX, leftY + 26, 0xB8D8FF, leftWidth);
        drawTrimmed(graphics, "Nat air clears; Nat floor blends.", rightX, leftY, 0xD8D8D8, rightWidth);
        drawTrimmed(graphics, "Neg space preserves world blocks.", rightX, leftY + 14, 0xD8D8D8, rightWidth);
    }

    private void renderAuthorScriptsPanel(GuiGraphicsExtractor graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX)
    {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        String s;
        // Each of these switches needs its default arm so that the local string is definitely
        // assigned. The default only runs if ScriptPage gains a constant not listed here, and in
        // that case rendering throws.
        switch (scriptPage)
        {
            case TARGET -> s = "Script target";
            case COMMANDS -> s = "Command entries";
            case SPAWNER -> s = "Structure spawner";
            case POOL -> s = "Weighted child pool";
            case XFORM ->
                    s = "Spawner transform";
            default -> throw new IllegalStateException();
        }
        drawTrimmed(graphics, s, leftX, leftY, 0xFFFFFF, leftWidth);
        String s1;
        switch (scriptPage)
        {
            case TARGET -> s1 = authoring.scriptTarget().map(Vec3i::toShortString).orElse("unset");
            case COMMANDS -> s1 = authoring.scriptCommands().isEmpty()
                    ? "No command entries."
                    : "Command " + scriptCommandIndex + " / " + authoring.scriptCommands().size();
            case SPAWNER -> s1 = "Mode: " + authoring.scriptStructureMode();
            // Example: a selected list with 3 members, 2 of them dependency-eligible, reads
            // "custom_pool: 3 member(s), 2 eligible". With no selected list, the label shows the
            // typed poolListId instead.
            case POOL -> s1 = selectedPoolList()
                    .map(summary -> summary.listId()
                            + ": " + summary.members().size()
                            + " member(s), " + summary.members().stream().filter(BrowserResponseMessage.StructureListMemberSummary::dependencyEligible).count()
                            + " eligible")
                    .orElse("New list: " + poolListId);
            case XFORM -> s1 = "Shift " + authoring.scriptStructureShiftX() + "," + authoring.scriptStructureShiftY() + "," + authoring.scriptStructureShiftZ();
            default -> throw new IllegalStateException();
        }
        drawTrimmed(graphics, s1, leftX, leftY + 14, 0xD8D8D8, leftWidth);
        String s2;
        switch (scriptPage)
        {
            case TARGET -> s2 = "Pick the marker block to edit.";
            case COMMANDS -> s2 = "Add, update, remove, or clear.";
            case SPAWNER -> s2 = "Simple child or weighted list.";
            case POOL -> s2 = "Membership lives inside each child .rcst.";
            case XFORM -> s2 = "Front, shift, rotate, mirror, triggers.";
            default -> throw new IllegalStateException();
        }
        drawTrimmed(graphics, s2, leftX, leftY + 26, 0xB8D8FF, leftWidth);
        // On the pool page the right column describes the selected membership instead of the
        // current marker.
        if (scriptPage == ScriptPage.POOL)
        {
            drawTrimmed(graphics, "Selected membership", rightX, leftY, 0xFFFFFF, rightWidth);
            Optional<BrowserResponseMessage.StructureListMemberSummary> member = selectedPoolMember();
            drawTrimmed(graphics, member.map(this::poolMemberLabel).orElse("No member yet; type ids and Add."), rightX, leftY + 14, member.isPresent() ? 0xD8D8D8 : 0xFFB070, rightWidth);
            // Blue only when the member is both editable and dependency-eligible, orange
            // otherwise. With no member, the hint stays blue.
            drawTrimmed(graphics, member.map(this::poolMemberAvailabilityLabel).orElse("A list is created by its first member."), rightX, leftY + 26, member.map(value -> value.editable() && value.dependencyEligible() ? 0xB8D8FF : 0xFFB070).orElse(0xB8D8FF), rightWidth);
        }
        else
        {
            drawTrimmed(graphics, "Current marker", rightX, leftY, 0xFFFFFF, rightWidth);
            int color = authoring.scriptMarkerPresent() ? 0xD8D8D8 : 0xFFB070;
            drawTrimmed(graphics, shortScriptSummary(authoring), rightX, leftY + 14, color, rightWidth);
            drawTrimmed(graphics, "Spawn=" + authoring.scriptSpawnTriggerable() + ", redstone=" + authoring.scriptRedstoneTriggerable(), rightX, leftY + 26, 0xD8D8D8, rightWidth);
        }
    }

    private void renderAuthorLootPanel(GuiGraphicsExtractor graphics, BrowserResponseMessage.Authoring authoring, int leftX, int leftY, int rightX)
    {
        int leftWidth = authorLeftColumnWidth(leftX, rightX);
        int rightWidth = authorRightColumnWidth(rightX);
        String s;
        // As with the script switches, the default exists for definite assignment. A new LootPage
        // constant throws here before the right column is reached.
        switch (lootPage)
        {
            case BOX -> s = "Container loot";
            case VANILLA -> s = "Vanilla loot";
            case GENERATOR -> s = "RCIG generator";
            case ENTRY -> s = "RCIG entry";
            default ->
                    throw new IllegalStateException();
        }
        drawTrimmed(graphics, s, leftX, leftY, 0xFFFFFF, leftWidth);
        String s1;
        switch (lootPage)
        {
            // Container pages show the server's loot target. Generator pages show the locally
            // typed generator id, not server data.
            case BOX, VANILLA -> s1 = authoring.lootTarget().map(Vec3i::toShortString).orElse("unset");
            case GENERATOR, ENTRY -> s1 = "id: " + lootGeneratorId;
            default -> throw new IllegalStateException();
        }
        drawTrimmed(graphics, s1, leftX, leftY + 14, 0xD8D8D8, leftWidth);
        String s2;
        switch (lootPage)
        {
            case BOX -> s2 = "Assign an RCIG marker.";
            case VANILLA -> s2 = "Assign a datapack loot table.";
            case GENERATOR -> s2 = "Create/delete and set range.";
            case ENTRY -> s2 = "Add/update weighted items.";
            default -> throw new IllegalStateException();
        }
        drawTrimmed(graphics, s2, leftX, leftY + 26, 0xB8D8FF, leftWidth);
        String s3;
        switch (lootPage)
        {
            case BOX, VANILLA -> s3 = "Target summary";
            case GENERATOR -> s3 = "Generator range";
            case ENTRY -> s3 = "Entry editor";
            default -> throw new IllegalStateException();
        }
        drawTrimmed(graphics, s3, rightX, leftY, 0xFFFFFF, rightWidth);
        // This statement switch has no default. Each page writes its own two right-column rows.
        switch (lootPage)
        {
            case BOX ->
            {
                int color = authoring.lootContainerPresent() ? 0xD8D8D8 : 0xFFB070;
                drawTrimmed(graphics, authoring.lootSummary(), rightX, leftY + 14, color, rightWidth);
                drawTrimmed(graphics, "Mode=" + lootRcigMode + ", RCIG=" + blank(authoring.lootRcigKey(), lootRcigId), rightX, leftY + 26, 0xD8D8D8, rightWidth);
            }
            case VANILLA ->
            {
                int color = authoring.lootContainerPresent() ? 0xD8D8D8 : 0xFFB070;
                drawTrimmed(graphics, authoring.lootSummary(), rightX, leftY + 14, color, rightWidth);
                drawTrimmed(graphics, "Table=" + blank(authoring.lootVanillaTable(), lootVanillaTable), rightX, leftY + 26, 0xD8D8D8, rightWidth);
            }
            case GENERATOR ->
            {
                drawTrimmed(graphics, lootGeneratorRangeSummary(), rightX, leftY + 14, 0xD8D8D8, rightWidth);
                // A blank warning counts as no warning, and the .rcig count is shown in blue
                // instead. A non-blank warning replaces it in orange.
                String warning = lootGeneratorEditWarning();
                drawTrimmed(graphics, warning.isBlank() ? rcigFoundSummary() : warning, rightX, leftY + 26, warning.isBlank() ? 0xB8D8FF : 0xFFB070, rightWidth);
            }
            case ENTRY ->
            {
                drawTrimmed(graphics, selectedLootEntryLabel(), rightX, leftY + 14, 0xD8D8D8, rightWidth);
                String warning = lootGeneratorEditWarning();
                drawTrimmed(graphics, warning.isBlank() ? "Arrows select; fields edit visible entry." : warning, rightX, leftY + 26, warning.isBlank() ? 0xB8D8FF : 0xFFB070, rightWidth);
            }
        }
    }

    private String rcigFoundSummary()
    {
        int count = lootGeneratorIds().size();
        // Zero files gets its own wording. For example, 3 files reads "Found 3 .rcig file(s); use
        // arrows to pick."
        if (count == 0)
        {
            return "No .rcig files found yet.";
        }
        return "Found " + count + " .rcig file(s); use arrows to pick.";
    }

    private void renderGenerationEditor(GuiGraphicsExtractor graphics, int x, int y, BrowserResponseMessage.Detail detail, BrowserResponseMessage.Generation generation)
    {
        int maxPixels = detailTextWidth(x);
        // Optional lines are drawn only while at least 10 pixels remain above the controls. For
        // example, with lineY 80 and controlsTop 92 the gap is 12, so the line is drawn; at lineY
        // 85 the gap is 7, so it is skipped.
        int controlsTop = generationControlsTop();
        drawTrimmed(graphics, "Generation Editor: " + detail.id(), x, y, 0xFFFFFF, maxPixels);
        drawTrimmed(graphics, "Source: " + generation.sourceKind() + (generation.editable() ? " (editable)" : " (read-only)"), x, y + 14, generation.editable() ? 0xB7F7B7 : 0xFFB070, maxPixels);
        int lineY = y + 26;
        // The read-only notice pushes every later line down by 12 pixels.
        if (!generation.editable())
        {
            drawTrimmed(graphics, "Export or convert a config copy before editing.", x, lineY, 0xFFB070, maxPixels);
            lineY += 12;
        }
        String pageHint = generationEditorHint();
        if (controlsTop - lineY >= 10)
        {
            drawTrimmed(graphics, pageHint, x, lineY, 0xB8D8FF, maxPixels);
            lineY += 12;
        }
        // The Types line and each page's first line are drawn without the room check. Only the
        // lines after them are gated.
        drawTrimmed(graphics, "Types: " + generation.generationTypes(), x, lineY, 0xD8D8D8, maxPixels);
        lineY += 12;
        if (generationEditorPage == GenerationEditorPage.FIX)
        {
            // Without missing-block data, a placeholder with no rows is used, so the summary is
            // drawn grey instead of orange.
            BrowserResponseMessage.MissingBlocks missing = detail.missingBlocks()
                    .orElse(new BrowserResponseMessage.MissingBlocks("No missing block data.", List.of()));
            drawTrimmed(graphics, missing.summary(), x, lineY, missing.rows().isEmpty() ? 0xD8D8D8 : 0xFFB070, maxPixels);
            lineY += 12;
            if (controlsTop - lineY >= 10)
            {
                drawTrimmed(graphics, "Set Global=all structures; Apply Here=this .rcst.", x, lineY, 0xB8D8FF, maxPixels);
            }
        }
        else if (generationEditorPage == GenerationEditorPage.TRANSFORM)
        {
            String s;
            // Any transformPage value not listed here, including the initial "summary", gets the
            // "Transformers" label.
            switch (transformPage) {
                case "blend" -> s = "Blend detail";
                case "air" -> s = "Air detail";
                case "ruins" -> s = "Ruins detail";
                default -> {
                    s = "Transformers";
                }
            }
            String prefix = s;
            drawTrimmed(graphics, prefix + ": " + compactTransformerSummary(generation.editState()), x, lineY, 0xB8D8FF, maxPixels);
        }
        else if (generationEditorPage == GenerationEditorPage.TRIGGER)
        {
            drawTrimmed(graphics, "Sapling: " + generation.saplingSummary(), x, lineY, 0xD8D8D8, maxPixels);
            lineY += 12;
            if (controlsTop - lineY >= 10)
            {
                drawTrimmed(graphics, "Decoration: " + generation.decorationSummary(), x, lineY, 0xD8D8D8, maxPixels);
            }
        }
        else if (generationEditorPage == GenerationEditorPage.METADATA)
        {
            drawTrimmed(graphics, "Authors: " + blank(generation.authors(), "none"), x, lineY, 0xD8D8D8, maxPixels);
            lineY += 12;
            if (controlsTop - lineY >= 10)
            {
                drawTrimmed(graphics, "Comment: " + blank(generation.comment(), "none"), x, lineY, 0xD8D8D8, maxPixels);
            }
        }
        else if (generationEditorPage == GenerationEditorPage.VILLAGE)
        {
            drawTrimmed(graphics, "Village: " + generation.villageSummary(), x, lineY, 0xD8D8D8, maxPixels);
            lineY += 12;
            if (controlsTop - lineY >= 10)
            {
                drawTrimmed(graphics, "Bridge: bounded deferred village pieces", x, lineY, 0xB8D8FF, maxPixels);
            }
        }
        else if (generationEditorPage == GenerationEditorPage.EXPRESSION)
        {
            BrowserResponseMessage.GenerationEditState state = generation.editState();
            String s;
            // "dependency", the initial mode, and any unrecognised mode fall through to the
            // dependency summary.
            switch (expressionMode) {
                case "natural" -> s = "Nat: " + compactRuleSummary(state.naturalBiomeSummary(), state.naturalDimensionSummary());
                case "decoration" -> s = "Dec: " + compactRuleSummary(state.decorationBiomeSummary(), state.decorationDimensionSummary());
                case "village" -> s = "Village biome: " + blank(state.villageBiomeExpression(), "any");
                default -> {
                    s = compactDependencySummary(state.dependencySummary());
                }
            }
            String summary = s;
            if (controlsTop - lineY >= 10)
            {
                drawTrimmed(graphics, summary, x, lineY, 0xD8D8D8, maxPixels);
                lineY += 12;
            }
            // Examples are drawn in order until one no longer fits, and the remaining ones are
            // dropped.
            for (String example : rulesExampleLines())
            {
                if (controlsTop - lineY < 10)
                {
                    break;
                }
                drawTrimmed(graphics, example, x, lineY, 0xB8D8FF, maxPixels);
                lineY += 12;
            }
        }
        else
        {
            drawTrimmed(graphics, "Natural: " + generation.naturalSummary(), x, lineY, 0xD8D8D8, maxPixels);
            lineY += 12;
            if (controlsTop - lineY >= 10)
            {
                drawTrimmed(graphics, "Dimension field: " + naturalDimension, x, lineY, 0xB8D8FF, maxPixels);
            }
        }
        // The lambda below cannot capture lineY because it is reassigned, so a final copy is
        // taken.
        final int finalLineY = lineY;
        generationPageMessage(generation).ifPresent(message -> {
            // The message is pinned 10 pixels above the controls. It is skipped when that spot
            // lies above the last line drawn, so it never overwrites page text.
            int messageY = controlsTop - 10;
            if (messageY >= finalLineY)
            {
                drawTrimmed(graphics, message.text(), x, messageY, message.color(), maxPixels);
            }
        });
    }

    private String generationEditorHint()
    {
        String s;
        // The default only runs for a GenerationEditorPage constant missing from this list, and in
        // that case it throws.
        switch (generationEditorPage) {
            case NATURAL -> s = "Nat: where and how often natural structures spawn.";
            case TRIGGER -> s = "Trig: saplings/decorators and their anchor shift.";
            case EXPRESSION -> s = "Rules: simple biome/dimension targeting.";
            case TRANSFORM -> s = "Xform: blend, air, preserve-air, and ruins.";
            case VILLAGE -> s = "Village: bounded village-piece settings.";
            case METADATA -> s = "Meta: make editable copies and edit notes.";
            case FIX -> s = "Fix: replace missing blocks globally or here.";
            default ->
                    throw new IllegalStateException();
        }
        return s;
    }

    private List<String> rulesExampleLines() {
        return switch (expressionMode) {
            // Natural and decoration share biome and dimension examples. Village has biomes only,
            // and any other mode shows the dependency syntax.
            case "natural", "decoration" -> List.of("Biome: forest, plains, #minecraft:is_forest", "Dim: overworld, nether, end, all");
            case "village" -> List.of("Biome: any, plains, desert, #minecraft:is_forest");
            default -> List.of("Dependency: mod id, !, &, |");
        };
    }

    private static String compactTransformerSummary(BrowserResponseMessage.GenerationEditState state) {
        List<String> active = new ArrayList<>();
        if (state.transformBlend()) active.add("Blend");
        if (state.transformNaturalAir()) active.add("NatAir");
        if (state.transformPreserveAir()) active.add("KeepAir");
        if (state.transformRuins()) active.add("Ruins");
        // With no transformer enabled the summary is "none" rather than an empty string.
        return active.isEmpty() ? "none" : String.join(", ", active);
    }

    private static String compactRuleSummary(String biomeSummary, String dimensionSummary) {
        return "biome " + compactRulePart(biomeSummary) + ", dim " + compactDimensionSummary(dimensionSummary);
    }

    private static String compactRulePart(String summary) {
        String clean = blank(summary, "any").trim();
        // "allow forest" shortens to "forest". Block rules keep their "block " prefix so they stay
        // distinguishable from allow rules.
        if (clean.startsWith("allow ")) return clean.substring("allow ".length());
        if (clean.startsWith("block ")) return "block " + clean.substring("block ".length());
        return clean;
    }

    private static String compactDimensionSummary(String summary) {
        String clean = compactRulePart(summary);
        // Examples: "preset=overworld, any" gives "overworld", "preset=nether, minecraft:x" gives
        // "nether + minecraft:x", and "preset=end" gives "end". The "allow " prefix is already
        // stripped by compactRulePart.
        if (clean.startsWith("preset=")) {
            int comma = clean.indexOf(',');
            String preset = comma >= 0 ? clean.substring("preset=".length(), comma).trim() : clean.substring("preset=".length()).trim();
            String rules = comma >= 0 ? clean.substring(comma + 1).trim() : "";
            return "any".equals(rules) || rules.isBlank() ? preset : preset + " + " + rules;
        }
        return clean;
    }

    private static String compactDependencySummary(String summary) {
        String clean = blank(summary, "dependency: none (matches)").trim();
        // The "none" summary is matched ignoring case and shortened to "Dependency: none".
        if (clean.equalsIgnoreCase("dependency: none (matches)")) {
            return "Dependency: none";
        }
        // Only the lowercase prefix is recognised. It is re-emitted capitalised, e.g. "dependency:
        // a & b" gives "Dependency: a & b".
        if (clean.startsWith("dependency: ")) {
            return "Dependency: " + clean.substring("dependency: ".length());
        }
        return clean;
    }

    private static String biomeRuleTooltip(String kind) {
        return kind + " biome rule. Use aliases like forest/desert, biome ids like minecraft:plains, tags like #minecraft:is_forest, or old RC expressions.";
    }

    private static String dimensionRuleTooltip(String kind) {
        return kind + " dimension rule. Use overworld, nether, end, all, explicit dimension ids, or old RC expressions.";
    }

    private Optional<PageMessage> generationPageMessage(BrowserResponseMessage.Generation generation) {
        BrowserResponseMessage.GenerationEditState state = generation.editState();
        // Validation errors win over the unapplied-values hint: or() only evaluates the dirty
        // check when no action is invalid.
        return switch (generationEditorPage) {
            case NATURAL -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_NATURAL_CATEGORY,
                            BrowserActionMessage.Action.STRUCTURE_NATURAL_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_NATURAL_BASELINE,
                            BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION)
                    .or(() -> generationNaturalDirty(state) ? Optional.of(PageMessage.info("Typed Nat values are unapplied. Press the matching button.")) : Optional.empty());
            case TRIGGER -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_SAPLING_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_DECORATION_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_GEN_SHIFT)
                    .or(() -> generationTriggerDirty(state) ? Optional.of(PageMessage.info("Typed Trig values are unapplied. Press preset, weight, or shift.")) : Optional.empty());
            case EXPRESSION -> generationRulesPageMessage(state);
            case TRANSFORM -> generationTransformDirty(state) ? Optional.of(PageMessage.info("Typed Xform values are unapplied. Press matching button.")) : Optional.empty();
            case VILLAGE -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_VILLAGE_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_CAP,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_SHIFT,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_FRONT)
                    .or(() -> generationVillageDirty(state) ? Optional.of(PageMessage.info("Typed Village values are unapplied. Press the matching button.")) : Optional.empty());
            case METADATA -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG)
                    .or(() -> metadataDirty(generation) ? Optional.of(PageMessage.info("Typed Meta values are unapplied. Press Authors, Comment, or Weblink.")) : Optional.empty());
            // The fix page is only validated while a missing-block row exists. With no rows it
            // shows no message.
            case FIX -> hasSelectedMissingBlockRow() ? firstInvalid(BrowserActionMessage.Action.MISSING_REPLACEMENT_SET,
                            BrowserActionMessage.Action.MISSING_REPLACEMENT_APPLY,
                            BrowserActionMessage.Action.MISSING_REPLACEMENT_CLEAR)
                    : Optional.empty();
        };
    }

    private boolean hasSelectedMissingBlockRow() {
        return response.detail()
                .flatMap(BrowserResponseMessage.Detail::missingBlocks)
                .map(missing -> !missing.rows().isEmpty())
                .orElse(false);
    }

    private Optional<PageMessage> generationRulesPageMessage(BrowserResponseMessage.GenerationEditState state) {
        // Unknown modes fall back to the dependency check, matching the default branch of
        // rulesExampleLines.
        Optional<PageMessage> invalid = switch (expressionMode) {
            case "natural" -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_DENY,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_BLOCK);
            case "decoration" -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_DENY,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_BLOCK);
            case "village" -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME_RULE);
            default -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_DEPENDENCY_EXPRESSION);
        };
        return invalid.or(() -> generationExpressionDirty(state) ? Optional.of(PageMessage.info("Typed Rules values are unapplied. Press the matching button.")) : Optional.empty());
    }

    /**
     * Arguments are checked in order and only the first failure is reported, so argument order
     * sets priority. With no actions the result is empty.
     */
    private Optional<PageMessage> firstInvalid(BrowserActionMessage.Action... actions) {
        for (BrowserActionMessage.Action action : actions) {
            Optional<String> validation = validationForAction(action);
            if (validation.isPresent()) {
                return Optional.of(PageMessage.error(validation.get()));
            }
        }
        return Optional.empty();
    }

    private boolean generationNaturalDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(generationCategory, state.naturalCategory())
                || differs(naturalWeight, state.naturalWeight())
                || differs(naturalBaseline, state.naturalBaseline())
                || differs(naturalDimension, state.naturalDimension());
    }

    private boolean generationTriggerDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(saplingType, state.saplingType())
                || differs(saplingPattern, state.saplingPattern())
                || differs(saplingWeight, state.saplingWeight())
                || differs(decorationType, state.decorationType())
                || differs(decorationWeight, state.decorationWeight())
                || differs(shiftX, sharedTriggerShift(state.saplingShiftX(), state.decorationShiftX(), shiftX))
                || differs(shiftY, sharedTriggerShift(state.saplingShiftY(), state.decorationShiftY(), shiftY))
                || differs(shiftZ, sharedTriggerShift(state.saplingShiftZ(), state.decorationShiftZ(), shiftZ));
    }

    private boolean generationVillageDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(villageBiome, state.villageBiome())
                || differs(villageFront, state.villageFront())
                || differs(villageWeight, state.villageWeight())
                || differs(villageCap, state.villageCap())
                || differs(villageShiftX, state.villageShiftX())
                || differs(villageShiftY, state.villageShiftY())
                || differs(villageShiftZ, state.villageShiftZ());
    }

    private boolean generationExpressionDirty(BrowserResponseMessage.GenerationEditState state) {
        // Natural and decoration rule modes never report unapplied values. Only their invalid
        // state is shown.
        return switch (expressionMode) {
            case "dependency" -> differs(dependencyExpression, state.dependencyExpression());
            case "village" -> differsVillageBiomeExpression(villageBiomeExpression, state.villageBiomeExpression());
            default -> false;
        };
    }

    /**
     * Same as differs, but "any" rather than "" is the fallback given to blank on both sides.
     */
    private static boolean differsVillageBiomeExpression(String left, String right) {
        return !blank(left, "any").trim().equals(blank(right, "any").trim());
    }

    private boolean metadataDirty(BrowserResponseMessage.Generation generation) {
        return differs(metadataAuthors, generation.authors())
                || differs(metadataComment, generation.comment())
                || differs(metadataWeblink, generation.weblink());
    }

    private boolean generationTransformDirty(BrowserResponseMessage.GenerationEditState state) {
        // Only fields of the open transform subpage are compared. "summary" and any other page
        // never count as dirty.
        return switch (transformPage) {
            case "blend" -> differs(transformBlendDistance, state.transformBlendDistance())
                    || differs(transformBlendRandomization, state.transformBlendRandomization())
                    || differs(transformBlendSource, state.transformBlendSource())
                    || differs(transformBlendDest, state.transformBlendDest());
            case "air" -> differs(transformNaturalAirDistance, state.transformNaturalAirDistance())
                    || differs(transformNaturalAirRandomization, state.transformNaturalAirRandomization())
                    || differs(transformNaturalAirSource, state.transformNaturalAirSource())
                    || differs(transformNaturalAirDest, state.transformNaturalAirDest())
                    || differs(transformPreserveAirSource, state.transformPreserveAirSource())
                    || differs(transformPreserveAirDest, state.transformPreserveAirDest());
            case "ruins" -> differs(transformRuinsDirection, state.transformRuinsDirection())
                    || differs(transformRuinsGravity, state.transformRuinsGravity())
                    || differs(transformRuinsValue, currentRuinsDetailValue(state, transformRuinsField));
            default -> false;
        };
    }

    /**
     * A missing pos1 or pos2 contributes false, so an unset corner never marks the selection
     * dirty.
     */
    private boolean authorSelectionDirty() {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            return false;
        }
        BrowserResponseMessage.Authoring authoring = state.get();
        return authoring.pos1()
                .map(pos -> differs(selectionPos1X, Integer.toString(pos.getX()))
                        || differs(selectionPos1Y, Integer.toString(pos.getY()))
                        || differs(selectionPos1Z, Integer.toString(pos.getZ())))
                .orElse(false)
                || authoring.pos2()
                .map(pos -> differs(selectionPos2X, Integer.toString(pos.getX()))
                        || differs(selectionPos2Y, Integer.toString(pos.getY()))
                        || differs(selectionPos2Z, Integer.toString(pos.getZ())))
                .orElse(false);
    }

    /**
     * Without a script target nothing is dirty, whatever the typed coordinates say.
     */
    private boolean authorScriptDirty() {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            return false;
        }
        return state.get().scriptTarget()
                .map(pos -> differs(scriptTargetX, Integer.toString(pos.getX()))
                        || differs(scriptTargetY, Integer.toString(pos.getY()))
                        || differs(scriptTargetZ, Integer.toString(pos.getZ())))
                .orElse(false);
    }

    /**
     * Both sides are trimmed before comparing, so " 1 " and "1" do not count as a change.
     */
    private static boolean differs(String left, String right) {
        return !blank(left, "").trim().equals(blank(right, "").trim());
    }

    public void acceptResponse(BrowserResponseMessage message) {
        // Captured before selectedId is overwritten, so the comparison below can tell a new
        // selection from a refresh.
        String previousSelected = selectedId;
        response = message;
        tab = message.tab();
        filter = message.filter();
        page = message.page();
        // With no detail the selection becomes "", so a later detail for any id counts as a
        // change.
        selectedId = message.detail().map(BrowserResponseMessage.Detail::id).orElse("");
        // Runs after selectedId is updated, so it sees the new selection.
        syncConvertIdWithSelectedSchematic();
        // Typed copy id and missing-block choice are cleared only when the selected entry changes.
        // A refresh of the same entry keeps what the user typed.
        if (!selectedId.equals(previousSelected)) {
            copyStructureId = "";
            missingBlockKey = "";
            missingBlockIndex = 0;
        }
        message.detail().flatMap(BrowserResponseMessage.Detail::generation).ifPresent(generation -> {
            // Every response carrying generation detail overwrites the metadata fields.
            // metadataDirty can therefore only report edits made since the last response.
            metadataAuthors = generation.authors();
            metadataComment = generation.comment();
            metadataWeblink = generation.weblink();
            // This is reached with a blank id right after a selection change, so a new entry gets
            // the default id and a refreshed entry keeps the typed one.
            if (copyStructureId.isBlank()) {
                copyStructureId = defaultCopyId(selectedId);
            }
            syncGenerationEditState(generation.editState());
        });
        message.detail()
                .flatMap(BrowserResponseMessage.Detail::missingBlocks)
                .ifPresent(missingBlocks -> {
                    List<BrowserResponseMessage.MissingBlockRow> rows = missingBlocks.rows();
                    // With no rows both the key and the index are reset, so a later non-empty list
                    // starts at row 0.
                    if (rows.isEmpty()) {
                        missingBlockKey = "";
                        missingBlockIndex = 0;
                        return;
                    }
                    int selectedIndex = -1;
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).key().equals(missingBlockKey)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    // Keep the row whose key matches the previous selection. If that key is gone,
                    // clamp the old index to the last row, e.g. index 5 with 3 rows becomes 2.
                    // rows is non-empty here, so size - 1 is at least 0.
                    missingBlockIndex = selectedIndex >= 0 ? selectedIndex : Math.min(missingBlockIndex, rows.size() - 1);
                    selectedMissingBlockRow(rows).ifPresent(row -> {
                        missingBlockKey = row.key();
                        // A blank replacement in the row keeps whatever replacement was last
                        // typed.
                        if (!row.replacement().isBlank()) {
                            missingReplacement = row.replacement();
                        }
                    });
                });
        // Status is assigned after all field syncs and just before rebuildScreen, so the rebuilt
        // screen shows this response's status.
        message.authoring().ifPresent(this::syncSelectionFields);
        message.balance().ifPresent(this::syncBalanceFields);
        status = message.status();
        statusSuccess = message.success();
        rebuildScreen();
    }

    private void syncBalanceFields(BrowserResponseMessage.Balance balance) {
        // The current value is passed to blank as the fallback for each server value.
        balanceNaturalRarity = blank(balance.naturalRarity(), balanceNaturalRarity);
        balanceNaturalMultiplier = blank(balance.naturalMultiplier(), balanceNaturalMultiplier);
        // The category multiplier, decoration weight and spacing category distance are looked up
        // by the locally chosen category or type, not copied from a single balance field.
        balanceNaturalCategoryMultiplier = currentBalanceCategoryMultiplier(balanceNaturalCategory);
        balanceSaplingTrigger = blank(balance.saplingTrigger(), balanceSaplingTrigger);
        balanceSaplingWeight = blank(balance.saplingWeight(), balanceSaplingWeight);
        balanceDecorationTreeChunkChance = blank(balance.decorationTreeChunkChance(), balanceDecorationTreeChunkChance);
        balanceDecorationWeight = currentBalanceDecorationWeight(balanceDecorationType);
        balanceVillageAttemptChance = blank(balance.villageAttemptChance(), balanceVillageAttemptChance);
        balanceVillageWeight = blank(balance.villageWeight(), balanceVillageWeight);
        balanceVillageBudget = blank(balance.villageBudget(), balanceVillageBudget);
        balanceSpacingDistance = blank(balance.spacingDistance(), balanceSpacingDistance);
        balanceSpacingCategoryDistance = currentBalanceSpacingCategoryDistance(balanceSpacingCategory);
    }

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
        box.setMaxLength(TEXT_MAX_LENGTH);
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
        box.setMaxLength(TEXT_MAX_LENGTH);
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

    /**
     * Empty when there is no detail, or when the detail has no generation.
     */
    private java.util.Optional<BrowserResponseMessage.Generation> currentGeneration() {
        return response.detail().flatMap(BrowserResponseMessage.Detail::generation);
    }

    private void cycleOption(java.util.List<String> values, String current, java.util.function.Consumer<String> setter) {
        int index = values.indexOf(current);
        // indexOf gives -1 when the current value is not in the list, so the step lands on the
        // first option. An empty list would throw ArithmeticException from floorMod.
        setter.accept(values.get(Math.floorMod(index + 1, values.size())));
        rebuildScreen();
    }

    private void switchGenerationEditorPage(GenerationEditorPage page) {
        // Returning early skips a rebuild when the page is already shown.
        if (generationEditorPage == page)
            return;
        generationEditorPage = page;
        rebuildScreen();
    }

    private void switchExpressionMode(String mode) {
        if (expressionMode.equals(mode))
            return;
        expressionMode = mode;
        rebuildScreen();
    }

    /**
     * Unknown modes are shown unchanged.
     */
    private static String shortExpressionMode(String mode) {
        return switch (mode) {
            case "dependency" -> "Dep";
            case "natural" -> "Nat";
            case "decoration" -> "Dec";
            case "village" -> "Vil";
            default -> mode;
        };
    }

    private void switchAuthoringPage(AuthoringPage page) {
        if (authoringPage == page)
            return;
        authoringPage = page;
        rebuildScreen();
    }

    private void switchScriptPage(ScriptPage page) {
        if (scriptPage == page)
            return;
        // Called while the old page is still current, before the switch.
        rememberOriginFields();
        scriptPage = page;
        rebuildScreen();
    }

    private void switchLootPage(LootPage page) {
        if (lootPage == page)
            return;
        rememberOriginFields();
        lootPage = page;
        // Only these two pages show generator and entry fields, so BOX and VANILLA keep their
        // typed values.
        if (lootPage == LootPage.GENERATOR || lootPage == LootPage.ENTRY)
            syncSelectedLootGeneratorFields();
        rebuildScreen();
    }

    private void selectScriptCommand(int index) {
        java.util.Optional<BrowserResponseMessage.Authoring> authoring = response.authoring();
        // Without authoring data the count is 0 and nothing changes.
        int count = authoring.map(value -> value.scriptCommands().size()).orElse(0);
        if (count <= 0)
            return;
        rememberOriginFields();
        // Wrap around at both ends of the command list
        int normalized = index < 1 ? count : (index > count ? 1 : index);
        scriptCommandIndex = normalized;
        // The index is 1-based, so one is subtracted for the list lookup.
        BrowserResponseMessage.ScriptCommandEntry entry = authoring.get().scriptCommands().get(normalized - 1);
        scriptCommand = entry.command();
        // A blank weight shows as 1.
        scriptCommandWeight = blank(entry.weight(), "1");
        rebuildScreen();
    }

    private java.util.List<String> structureListIds() {
        return response.authoring().map(BrowserResponseMessage.Authoring::structureListIds).orElse(java.util.List.of());
    }

    private java.util.List<BrowserResponseMessage.StructureListSummary> structureListSummaries() {
        return response.authoring().map(BrowserResponseMessage.Authoring::structureListSummaries).orElse(java.util.List.of());
    }

    private java.util.Optional<BrowserResponseMessage.StructureListSummary> selectedPoolList() {
        // Matching ignores case, and the first of any duplicate ids wins.
        return structureListSummaries().stream()
                .filter(summary -> summary.listId().equalsIgnoreCase(poolListValue()))
                .findFirst();
    }

    private java.util.Optional<BrowserResponseMessage.StructureListMemberSummary> selectedPoolMember() {
        return selectedPoolList().flatMap(summary -> {
            if (summary.members().isEmpty()) return java.util.Optional.empty();
            // A stale index is clamped into 1..size without storing it. For example, 5 with 3
            // members reads member 3, and 0 reads member 1.
            int index = Math.max(1, Math.min(poolMemberIndex, summary.members().size()));
            return java.util.Optional.of(summary.members().get(index - 1));
        });
    }

    private void syncSelectedPoolMemberFields() {
        // The inner Math.max keeps the index at 1 rather than 0 when the list has no members.
        selectedPoolList().ifPresent(summary -> poolMemberIndex = Math.max(1, Math.min(poolMemberIndex, Math.max(1, summary.members().size()))));
        selectedPoolMember().ifPresent(member -> {
            poolChildId = member.childId();
            poolWeight = blank(member.weight(), "1");
            poolShiftX = blank(member.shiftX(), "0");
            poolShiftY = blank(member.shiftY(), "0");
            poolShiftZ = blank(member.shiftZ(), "0");
            // Lower-cased so it compares with the lower-case front names such as "north".
            poolFront = blank(member.front(), "north").toLowerCase(java.util.Locale.ROOT);
        });
    }

    private String selectedPoolMemberLabel() {
        java.util.Optional<BrowserResponseMessage.StructureListSummary> summary = selectedPoolList();
        // With no summary loaded, a typed list id is treated as a new list.
        if (summary.isEmpty()) return "0/0: new list";
        int count = summary.get().members().size();
        if (count == 0) return "0/0: no members";
        // The same clamping as selectedPoolMember. The stored index is left unchanged.
        BrowserResponseMessage.StructureListMemberSummary member = summary.get().members().get(Math.max(1, Math.min(poolMemberIndex, count)) - 1);
        return Math.max(1, Math.min(poolMemberIndex, count)) + "/" + count + ": " + member.childId();
    }

    private String selectedPoolMemberTooltip() {
        java.util.Optional<BrowserResponseMessage.StructureListMemberSummary> member = selectedPoolMember();
        if (member.isEmpty()) {
            return "No separate list file exists. Type a list id and child id, then Add the first member.";
        }
        return poolMemberLabel(member.get()) + ". Internal key " + member.get().entryKey() + ". "
                + "Use arrows to browse imported duplicates safely. "
                + (member.get().editable() ? "This config child is editable. " : "This bundled member is read-only. ")
                + poolMemberDependencyTooltip(member.get()) + " "
                + "Dependencies apply to the child in every pool; edit them under Structs -> Gen -> Expr -> Dep "
                + "or with /rc gen expr dependency <childId> <expression>.";
    }

    private String poolMemberLabel(BrowserResponseMessage.StructureListMemberSummary member) {
        return member.childId() + " w" + member.weight() + " shift " + member.shiftX() + "," + member.shiftY() + "," + member.shiftZ() + " " + member.front();
    }

    private String poolMemberAvailabilityLabel(BrowserResponseMessage.StructureListMemberSummary member) {
        String access = member.editable() ? "Editable" : "Read-only";
        // A blank expression counts as eligible before anything else. An unsupported expression is
        // reported as excluded no matter what dependencyMatches holds.
        if (member.dependencyExpression().isBlank()) return access + " · eligible (no dependency)";
        if (!member.dependencySupported()) return access + " · excluded: unsupported dependency";
        return access + (member.dependencyMatches() ? " · dependency matched" : " · excluded: dependency unmatched");
    }

    private String poolMemberDependencyTooltip(BrowserResponseMessage.StructureListMemberSummary member) {
        if (member.dependencyExpression().isBlank()) {
            return "No dependency expression; this member is eligible here.";
        }
        if (!member.dependencySupported()) {
            return "Dependency '" + member.dependencyExpression() + "' is unsupported and excluded here"
                    + (member.dependencyWarnings().isEmpty() ? "." : ": " + String.join("; ", member.dependencyWarnings()) + ".");
        }
        return "Dependency '" + member.dependencyExpression() + "' "
                + (member.dependencyMatches() ? "matches; this member is eligible here." : "does not match; this member is excluded here.");
    }

    private void selectScriptList(int direction) {
        java.util.List<String> ids = structureListIds();
        if (ids.isEmpty()) return;
        rememberOriginFields();
        int index = indexOfIgnoreCase(ids, scriptListId);
        // An id missing from the list is placed so that one step forward lands on the first id (-1
        // + 1 = 0) and one step back lands on the last (floorMod(0 - 1, 4) = 3 for four ids).
        if (index < 0) index = direction >= 0 ? -1 : 0;
        scriptListId = ids.get(Math.floorMod(index + direction, ids.size()));
        rebuildScreen();
    }

    private void selectPoolList(int direction) {
        java.util.List<String> ids = structureListIds();
        if (ids.isEmpty()) return;
        rememberOriginFields();
        int index = indexOfIgnoreCase(ids, poolListId);
        if (index < 0) index = direction >= 0 ? -1 : 0;
        poolListId = ids.get(Math.floorMod(index + direction, ids.size()));
        // The member index is reset before syncing so that the first member of the new list is
        // loaded.
        poolMemberIndex = 1;
        syncSelectedPoolMemberFields();
        rebuildScreen();
    }

    private void selectPoolMember(int direction) {
        java.util.Optional<BrowserResponseMessage.StructureListSummary> summary = selectedPoolList();
        if (summary.isEmpty() || summary.get().members().isEmpty()) return;
        rememberOriginFields();
        int count = summary.get().members().size();
        // The index is 1-based, so it is shifted to 0-based for floorMod and back. With 3 members,
        // 3 + 1 wraps to 1 and 1 - 1 wraps to 3.
        poolMemberIndex = Math.floorMod(poolMemberIndex - 1 + direction, count) + 1;
        syncSelectedPoolMemberFields();
        rebuildScreen();
    }

    private java.util.List<String> lootGeneratorIds() {
        return response.authoring().map(BrowserResponseMessage.Authoring::lootGeneratorIds).orElse(java.util.List.of());
    }

    private java.util.List<BrowserResponseMessage.LootGeneratorSummary> lootGeneratorSummaries() {
        return response.authoring().map(BrowserResponseMessage.Authoring::lootGeneratorSummaries).orElse(java.util.List.of());
    }

    private java.util.Optional<BrowserResponseMessage.LootGeneratorSummary> selectedLootGeneratorSummary() {
        return lootGeneratorSummaries().stream()
                .filter(summary -> summary.id().equalsIgnoreCase(lootGeneratorId))
                .findFirst();
    }

    private java.util.Optional<BrowserResponseMessage.LootEntrySummary> selectedLootEntrySummary() {
        return selectedLootGeneratorSummary().flatMap(summary -> {
            if (summary.entries().isEmpty()) return java.util.Optional.empty();
            int index = Math.max(1, Math.min(lootEntryIndex, summary.entries().size()));
            return java.util.Optional.of(summary.entries().get(index - 1));
        });
    }

    private void syncSelectedLootGeneratorFields() {
        selectedLootGeneratorSummary().ifPresent(summary -> {
            // Blank range values keep whatever is already in the fields, not a fixed default.
            lootRangeMin = blank(summary.minItems(), lootRangeMin);
            lootRangeMax = blank(summary.maxItems(), lootRangeMax);
            int count = summary.entries().size();
            lootEntryIndex = Math.max(1, Math.min(lootEntryIndex, Math.max(1, count)));
            syncSelectedLootEntryFields();
        });
    }

    private void syncSelectedLootEntryFields() {
        selectedLootEntrySummary().ifPresent(entry -> {
            lootEntryItem = entry.itemId();
            lootEntryMin = blank(entry.minCount(), "1");
            // A missing max falls back to the min read just above, which gives a fixed count. The
            // min must be assigned first.
            lootEntryMax = blank(entry.maxCount(), lootEntryMin);
            lootEntryWeight = blank(entry.weight(), "1");
        });
    }

    private String lootGeneratorRangeSummary() {
        return selectedLootGeneratorSummary()
                .map(summary -> "Range " + summary.minItems() + "-" + summary.maxItems() + ", " + summary.entries().size() + " entries")
                .orElse("No matching .rcig loaded.");
    }

    private String lootGeneratorEditWarning() {
        return selectedLootGeneratorSummary().map(BrowserResponseMessage.LootGeneratorSummary::editWarning).orElse("");
    }

    private String selectedLootEntryLabel() {
        java.util.Optional<BrowserResponseMessage.LootGeneratorSummary> summary = selectedLootGeneratorSummary();
        if (summary.isEmpty()) return "No .rcig selected";
        int count = summary.get().entries().size();
        if (count == 0) return "0/0: no entries";
        BrowserResponseMessage.LootEntrySummary entry = summary.get().entries().get(Math.max(1, Math.min(lootEntryIndex, count)) - 1);
        return Math.max(1, Math.min(lootEntryIndex, count)) + "/" + count + ": " + lootEntryLabel(entry);
    }

    private String selectedLootEntryTooltip() {
        java.util.Optional<BrowserResponseMessage.LootGeneratorSummary> summary = selectedLootGeneratorSummary();
        if (summary.isEmpty()) return "Pick or type a .rcig generator first.";
        int count = summary.get().entries().size();
        if (count == 0) return "This .rcig has no entries yet. Use Add to create one.";
        BrowserResponseMessage.LootEntrySummary entry = summary.get().entries().get(Math.max(1, Math.min(lootEntryIndex, count)) - 1);
        String notes = entry.notes().isBlank() ? "" : " (" + entry.notes() + ")";
        String warning = summary.get().editWarning().isBlank() ? "" : " " + summary.get().editWarning();
        return "Entry " + Math.max(1, Math.min(lootEntryIndex, count)) + " of " + count + ": " + lootEntryLabel(entry) + notes + ". Use arrows to choose another entry." + warning;
    }

    private static String lootEntryLabel(BrowserResponseMessage.LootEntrySummary entry) {
        return entry.itemId() + " x" + entry.minCount() + "-" + entry.maxCount() + " w" + entry.weight();
    }

    private void selectLootGenerator(int direction) {
        java.util.List<String> ids = lootGeneratorIds();
        if (ids.isEmpty()) return;
        rememberOriginFields();
        // The BOX page edits lootRcigId and the other pages edit lootGeneratorId. Both are set to
        // the choice below so every loot page shows the same generator.
        String current = lootPage == LootPage.BOX ? lootRcigId : lootGeneratorId;
        int index = indexOfIgnoreCase(ids, current);
        if (index < 0) index = direction >= 0 ? -1 : 0;
        String selected = ids.get(Math.floorMod(index + direction, ids.size()));
        lootRcigId = selected;
        lootGeneratorId = selected;
        // A different generator starts again at its first entry.
        lootEntryIndex = 1;
        syncSelectedLootGeneratorFields();
        rebuildScreen();
    }

    private void selectLootEntry(int direction) {
        java.util.Optional<BrowserResponseMessage.LootGeneratorSummary> summary = selectedLootGeneratorSummary();
        if (summary.isEmpty() || summary.get().entries().isEmpty()) return;
        rememberOriginFields();
        int count = summary.get().entries().size();
        lootEntryIndex = Math.floorMod(lootEntryIndex - 1 + direction, count) + 1;
        syncSelectedLootEntryFields();
        rebuildScreen();
    }

    /**
     * Returns -1 for a null target. The match ignores case and returns the first hit.
     */
    private static int indexOfIgnoreCase(java.util.List<String> values, String target) {
        if (target == null) return -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).equalsIgnoreCase(target)) return i;
        }
        return -1;
    }

    private void switchBalancePage(BalancePage page) {
        if (balancePage == page)
            return;
        balancePage = page;
        rebuildScreen();
    }

    private int detailTextBottom() {
        return height - 112;
    }

    private int generationControlsTop() {
        // Clamps height - 126 into 118..140. Height 240 gives 118, height 260 gives 134 and height
        // 300 gives 140.
        return Math.max(118, Math.min(140, height - 126));
    }

    private int authorControlsTop() {
        // Clamps height - 117 into 116..144. Height 250 gives 133.
        return Math.max(116, Math.min(144, height - 117));
    }

    private static BrowserResponseMessage emptyResponse(BrowserRequestMessage.Tab tab) {
        // Serves as the starting response, so the screen has a non-null value before any reply
        // arrives.
        return new BrowserResponseMessage(tab, "", 1, 1, 0, java.util.List.of(), java.util.Optional.empty(), true, "");
    }

    /**
     * Only IllegalArgumentException becomes a message. Any other exception from the exporter
     * propagates.
     */
    private static java.util.Optional<String> validateExportId(String value, String label) {
        try {
            LegacyStructureExporter.normalizeExportId(value);
            return java.util.Optional.empty();
        } catch (IllegalArgumentException e) {
            return java.util.Optional.of(label + ": " + e.getMessage());
        }
    }

    /**
     * Putting both positions at 0 shows the start of long text with nothing selected.
     */
    private static void showEditBoxStart(EditBox box) {
        box.setCursorPosition(0);
        box.setHighlightPos(0);
    }

    private static java.util.Optional<String> validateSchematicName(String value, String label) {
        try {
            LegacySchematicLibrary.normalizeName(value);
            return java.util.Optional.empty();
        } catch (IllegalArgumentException e) {
            return java.util.Optional.of(label + ": " + e.getMessage());
        }
    }

    private static java.util.Optional<String> validateOption(String value, java.util.List<String> options, String label) {
        // The match is exact and case-sensitive.
        return options.contains(value) ? java.util.Optional.empty() : java.util.Optional.of(label + " must be one of " + String.join(", ", options));
    }

    private static java.util.Optional<String> validateNonBlank(String value, String label) {
        // Text made only of whitespace counts as blank.
        return value != null && !value.trim().isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(label + " must not be blank");
    }

    /**
     * The expression is checked first, and the weight is checked only if it passes.
     */
    private static java.util.Optional<String> validateWeightedExpression(String expression, String weight, String label) {
        java.util.Optional<String> expressionError = validateNonBlank(expression, label + " expression");
        if (expressionError.isPresent()) return expressionError;
        return validateNonNegativeDouble(weight, label + " weight");
    }

    /**
     * Stops at the first failing axis, checked in the order X, Y, Z.
     */
    private static java.util.Optional<String> validateTriplet(String x, String y, String z, String label, boolean allowNegative, boolean requirePositive) {
        java.util.Optional<String> xError = validateInt(x, label + " X", allowNegative, requirePositive);
        if (xError.isPresent()) return xError;
        java.util.Optional<String> yError = validateInt(y, label + " Y", allowNegative, requirePositive);
        if (yError.isPresent()) return yError;
        return validateInt(z, label + " Z", allowNegative, requirePositive);
    }

    private static java.util.Optional<String> validateInt(String value, String label) {
        return validateInt(value, label, true, false);
    }

    private static java.util.Optional<String> validateNonNegativeInt(String value, String label) {
        return validateInt(value, label, false, false);
    }

    private static java.util.Optional<String> validatePositiveInt(String value, String label) {
        return validateInt(value, label, false, true);
    }

    private static java.util.Optional<String> validateInt(String value, String label, boolean allowNegative, boolean requirePositive) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty())
            return java.util.Optional.of(label + " must be an integer");
        try {
            int parsed = Integer.parseInt(text);
            // This check runs before the sign check, so a negative value with requirePositive
            // reports "greater than zero". Values outside the int range fail in parseInt and
            // report "must be an integer".
            if (requirePositive && parsed <= 0)
                return java.util.Optional.of(label + " must be greater than zero");
            if (!allowNegative && parsed < 0)
                return java.util.Optional.of(label + " must be non-negative");
            return java.util.Optional.empty();
        } catch (NumberFormatException e) {
            return java.util.Optional.of(label + " must be an integer");
        }
    }

    private static java.util.Optional<String> validateNonNegativeDouble(String value, String label) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty())
            return java.util.Optional.of(label + " must be a number");
        try {
            double parsed = Double.parseDouble(text);
            // Double.parseDouble accepts "NaN" and "Infinity". NaN would also pass the negative
            // check below, because NaN < 0.0 is false.
            if (!Double.isFinite(parsed))
                return java.util.Optional.of(label + " must be finite");
            if (parsed < 0.0)
                return java.util.Optional.of(label + " must be non-negative");
            return java.util.Optional.empty();
        } catch (NumberFormatException e) {
            return java.util.Optional.of(label + " must be a number");
        }
    }

    private static java.util.Optional<String> validatePositiveDouble(String value, String label) {
        java.util.Optional<String> number = validateNonNegativeDouble(value, label);
        if (number.isPresent())
            return number;
        // Re-parsing cannot throw here, because the value was already trimmed, parsed and found
        // finite. "-0.0" also ends up here and is rejected.
        if (Double.parseDouble(value.trim()) <= 0.0)
            return java.util.Optional.of(label + " must be greater than zero");
        return java.util.Optional.empty();
    }

    private static java.util.Optional<String> validateOptionalLong(String value, String label) {
        String text = value == null ? "" : value.trim();
        // A null or blank value is accepted, because the field is optional.
        if (text.isEmpty())
            return java.util.Optional.empty();
        try {
            Long.parseLong(text);
            return java.util.Optional.empty();
        } catch (NumberFormatException e) {
            return java.util.Optional.of(label + " must be a long integer");
        }
    }

    private java.util.Optional<String> validateLootEntry(boolean requireIndex) {
        // The edit box text is preferred once the widgets exist. The stored fields are used before
        // the screen has built them.
        java.util.Optional<String> id = validateNonBlank(lootGeneratorIdBox == null ? lootGeneratorId : lootGeneratorIdBox.getValue(), "Inventory generator id");
        if (id.isPresent()) return id;
        if (requireIndex) {
            // The index is checked only when requireIndex is true. Index 0 is rejected.
            java.util.Optional<String> index = validatePositiveInt(lootEntryIndexBox == null ? Integer.toString(lootEntryIndex) : lootEntryIndexBox.getValue(), "Loot entry index");
            if (index.isPresent()) return index;
        }
        // Each check in the or chain only runs if the previous one passed, so the first error in
        // the order item, min, max, weight is reported. Min is never compared with max.
        return validateNonBlank(lootEntryItemBox == null ? lootEntryItem : lootEntryItemBox.getValue(), "Loot item id")
                .or(() -> validatePositiveInt(lootEntryMinBox == null ? lootEntryMin : lootEntryMinBox.getValue(), "Loot min count"))
                .or(() -> validatePositiveInt(lootEntryMaxBox == null ? lootEntryMax : lootEntryMaxBox.getValue(), "Loot max count"))
                .or(() -> validatePositiveDouble(lootEntryWeightBox == null ? lootEntryWeight : lootEntryWeightBox.getValue(), "Loot entry weight"));
    }

    // Returns the first validation error of the structure-list membership inputs, if any.
    private Optional<String> validatePoolMembership(boolean requireChild) {
        Optional<String> list = validateNonBlank(poolListValue(), "Structure list id");
        if (list.isPresent()) {
            return list;
        }
        if (requireChild) {
            Optional<String> child = validateNonBlank(poolChildValue(), "Child structure id");
            if (child.isPresent()) {
                return child;
            }
        }
        // Optional.or runs each later check only when every earlier one passed, so only the first
        // failing input is reported, in the order weight, shift, front.
        return validatePositiveDouble(poolWeightValue(), "Structure-list weight")
                .or(() -> validateTriplet(poolShiftXValue(), poolShiftYValue(), poolShiftZValue(), "Structure-list shift", true, false))
                .or(() -> validateOption(poolFront, VILLAGE_FRONTS, "Structure-list front"));
    }

    /**
     * Before the edit boxes exist, the stored field value stands in, so validation also works when
     * no widgets have been built.
     */
    private String poolListValue() {
        return poolListIdBox == null ? poolListId : poolListIdBox.getValue();
    }

    private String poolChildValue() {
        return poolChildIdBox == null ? poolChildId : poolChildIdBox.getValue();
    }

    private String poolWeightValue() {
        return poolWeightBox == null ? poolWeight : poolWeightBox.getValue();
    }

    private String poolShiftXValue() {
        return poolShiftXBox == null ? poolShiftX : poolShiftXBox.getValue();
    }

    private String poolShiftYValue() {
        return poolShiftYBox == null ? poolShiftY : poolShiftYBox.getValue();
    }

    private String poolShiftZValue() {
        return poolShiftZBox == null ? poolShiftZ : poolShiftZBox.getValue();
    }

    private static Optional<String> validateIntRange(String value, int min, int max, String label) {
        Optional<String> integer = validateInt(value, label, min < 0, false);
        if (integer.isPresent()) {
            return integer;
        }
        // This parse relies on validateInt having already rejected null and anything
        // Integer.parseInt cannot read; without that check first, it would throw.
        int parsed = Integer.parseInt(value.trim());
        if (parsed < min || parsed > max) {
            return Optional.of(label + " must be between " + min + " and " + max);
        }
        return Optional.empty();
    }

    private static Optional<String> validateDoubleRange(String value, double min, double max, String label) {
        // Null counts as empty and gets the same "must be a number" message.
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return Optional.of(label + " must be a number");
        }
        try {
            double parsed = Double.parseDouble(text);
            // NaN fails every comparison, so only the isFinite check stops NaN, as well as
            // infinity, from passing as in range.
            if (!Double.isFinite(parsed) || parsed < min || parsed > max) {
                return Optional.of(label + " must be between " + min + " and " + max);
            }
            return Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.of(label + " must be a number");
        }
    }

    private static Optional<String> validateTransformEdit(String type, String field, String value) {
        String normalizedType = blank(type, "").trim();
        String normalizedField = blank(field, "").trim();
        if (normalizedType.isBlank() || normalizedField.isBlank()) {
            return Optional.of("Transformer edit target is missing");
        }
        String label = normalizedType + " " + normalizedField;
        // The field name alone picks the rule; the type only goes into the label.
        if ("distance".equals(normalizedField) || "randomization".equals(normalizedField)) {
            return validateNonNegativeDouble(value, label);
        }
        if ("source".equals(normalizedField)) {
            return validateNonBlank(value, label);
        }
        // Any destination value is accepted, including blank or null.
        if ("dest".equals(normalizedField)) {
            return Optional.empty();
        }
        if ("direction".equals(normalizedField)) {
            // Direction and gravity are compared after trimming and lower-casing, so "North" and "
            // TRUE " pass.
            return validateOption(blank(value, "").trim().toLowerCase(Locale.ROOT), RUINS_DIRECTIONS, "Ruins direction");
        }
        if ("gravity".equals(normalizedField)) {
            return validateOption(blank(value, "").trim().toLowerCase(Locale.ROOT), List.of("true", "false"), "Ruins gravity");
        }
        if (RUINS_DETAIL_FIELDS.contains(normalizedField)) {
            return validateDoubleRange(value, 0.0D, 1.0D, "Ruins " + normalizedField);
        }
        // Unknown fields are reported as errors instead of being accepted.
        return Optional.of("Unsupported transformer field " + normalizedField);
    }

    private static Optional<String> validateRotation(String value, String label) {
        Optional<String> integer = validateInt(value, label, false, false);
        if (integer.isPresent()) {
            return integer;
        }
        int parsed = Integer.parseInt(value.trim());
        return parsed >= 0 && parsed <= 3
                ? Optional.empty()
                : Optional.of(label + " must be 0, 1, 2, or 3");
    }

    // Shortens text longer than max, marking the cut with "...".
    private static String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        // The result can be up to two characters longer than max: "abcdefgh" with max 5 becomes
        // "abcd...". With max 0 it is just "...".
        return value.substring(0, Math.max(0, max - 1)) + "...";
    }

    private static int parsePositiveOrCurrent(String value, int current) {
        try {
            // Blank input falls back to current, and the result is never below 1: "0" gives 1.
            // Unparsable text with current 4 gives 4.
            return Math.max(1, Integer.parseInt(blank(value, Integer.toString(current)).trim()));
        } catch (RuntimeException e) {
            // A current value of zero or less is also raised to 1.
            return Math.max(1, current);
        }
    }

    private static String shortScriptSummary(BrowserResponseMessage.Authoring authoring) {
        if (!authoring.scriptMarkerPresent()) {
            return authoring.scriptSummary();
        }
        // Command entries take precedence over the structure mode when both are present.
        if (!authoring.scriptCommands().isEmpty()) {
            return "command entries=" + authoring.scriptCommands().size();
        }
        if ("list".equals(authoring.scriptStructureMode())) {
            return "struc list=" + blank(authoring.scriptStructureListId(), "(empty)");
        }
        if ("simple".equals(authoring.scriptStructureMode())) {
            return "child=" + blank(authoring.scriptStructureChildId(), "(empty)");
        }
        return authoring.scriptSummary();
    }

    private static String blank(String value, String fallback) {
        // Whitespace-only strings count as missing, just like null.
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Generation editor pages; only one page's controls are built at a time.
     */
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

    /**
     * The POOL page causes pool member fields to be refreshed on sync.
     */
    private enum ScriptPage {
        TARGET,
        COMMANDS,
        SPAWNER,
        POOL,
        XFORM
    }

    /**
     * Selects which loot sub-page is built under the tab row. Only one page's widgets exist at a
     * time.
     *
     * The GENERATOR and ENTRY pages cause generator fields to be refreshed on sync.
     */
    private enum LootPage {
        BOX,
        VANILLA,
        GENERATOR,
        ENTRY
    }

    /**
     * Declaration order matches the left-to-right order of the tab buttons.
     */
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
            // Both edges are inclusive, so the area extends one pixel past width and height.
            // Both edges are inclusive, so the hover area spans width + 1 by height + 1 pixels.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
