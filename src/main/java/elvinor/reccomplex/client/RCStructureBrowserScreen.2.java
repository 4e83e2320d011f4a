package elvinor.reccomplex.client;

import elvinor.reccomplex.item.RCAuthoringToolGifts;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class RCStructureBrowserScreen extends Screen {
    private enum AuthoringPage {TOOLS, SELECT, CLIPBOARD, MARKERS, SCRIPTS, LOOT}

    /**
     * View state is kept in fields so it survives each rebuild of the widgets.
     */
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private int rotate = 0;
    private boolean mirror = false;
    private boolean raw = false;
    private boolean exactOrigin = false;
    private AuthoringPage authoringPage = AuthoringPage.TOOLS;

    private String convertId = "";
    private EditBox convertBox;

    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private EditBox shiftXBox;
    private EditBox shiftYBox;
    private EditBox shiftZBox;
    private EditBox villageWeightBox;
    private EditBox villageCapBox;
    private EditBox villageShiftXBox;
    private EditBox villageShiftYBox;
    private EditBox villageShiftZBox;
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
            graphics.item(icon, getX() + 4, getY() + (getHeight() - 16) / 2);
            // The label starts 24 px in to clear the icon and is drawn grey while the button is
            // inactive.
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
     */
    private record LayoutCursor(int x, int y) {}
}
