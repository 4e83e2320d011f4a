package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client screen for browsing structures and authoring lists, script markers and loot. Widgets are
 * recreated on every rebuild, so typed text lives in the String fields below and is copied back
 * into each new EditBox.
 */
public final class RCStructureBrowserScreen extends Screen
{
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> LOOT_MARKER_MODES = List.of("multi", "single", "component");

    /**
     * Starts with an empty STRUCTURES response so that layout code can read the response before
     * any server reply arrives.
     */
    private BrowserResponseMessage response = RCStructureBrowserScreen.emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);

    private LootPage lootPage = LootPage.BOX;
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
    private String lootRcigMode = "multi";
    private String lootVanillaTable = "minecraft:chests/simple_dungeon";
    private String lootVanillaSeed = "";
    private String lootRangeMin = "1";
    private String lootRangeMax = "3";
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
    private EditBox lootVanillaTableBox;
    private EditBox lootVanillaSeedBox;
    private EditBox lootRangeMinBox;
    private EditBox lootRangeMaxBox;

    /**
     * Selects which loot sub-page is built under the tab row. Only one page's widgets exist at a
     * time.
     */
    private enum LootPage
    {
        BOX,
        VANILLA,
        GENERATOR,
        ENTRY;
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
        this.poolListIdBox.setValue(this.poolListId);
        this.poolListIdBox.setResponder(value -> this.poolListId = value);
        this.poolListIdBox.setTooltip(Tooltip.create(Component.literal("Pick an existing list or type a new id. Adding its first child creates the list; there is no separate list file.")));
        this.addRenderableWidget(this.poolListIdBox);
        x += listWidth + gap;
        x = this.addButton(">", x, row, 24, 18, listsFound, "Pick the next discovered structure list.", () -> this.selectPoolList(1)) + gap;

        this.poolChildIdBox = new EditBox(this.font, x, row, childWidth, 18, Component.literal("pool child id"));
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

}
