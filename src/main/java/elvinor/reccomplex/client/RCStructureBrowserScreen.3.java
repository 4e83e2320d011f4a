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
 * Every editable value is kept in a String or int field, and each box is seeded from that field
 * and writes back through its responder. When the widgets are rebuilt, new boxes show what was
 * typed before. Numeric fields stay text until used, so partial or invalid input is kept exactly
 * as typed.
 */
public final class RCStructureBrowserScreen extends Screen {
    private enum ScriptPage {
        TARGET,
        COMMANDS,
        SPAWNER,
        POOL,
        XFORM
    }

    /**
     * Order used when cycling the resize face. The default face "east" sits in the middle, so
     * cycling starts from there rather than from "west".
     */
    private static final List<String> SELECTION_RESIZE_FACES = List.of("west", "east", "down", "up", "north", "south");

    /**
     * Starts as an empty structures-tab response, so code reading response before any reply finds
     * no authoring data instead of null.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private ScriptPage scriptPage = ScriptPage.TARGET;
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
    /**
     * Only 1 or -1 is ever assigned, by Grow and Shrink respectively. It is the only thing that
     * distinguishes those two buttons, since both send the same resize action.
     */
    private int selectionResizeSign = 1;
    private String exportStructureId = "TestExport";
    private String exportSchematicName = "TestSchematic";
    private String scriptTargetX = "0";
    private String scriptTargetY = "64";
    private String scriptTargetZ = "0";
    private String scriptLookRange = "128";
    /**
     * 1-based. It is clamped against the current command count each time the command page is
     * built.
     */
    private int scriptCommandIndex = 1;
    private String scriptCommand = "say hello";
    private String scriptCommandWeight = "1";
    private String scriptChildId = "SmallFortRuins";
    private String scriptListId = "stone_maze";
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
    private EditBox scriptTargetXBox;
    private EditBox scriptTargetYBox;
    private EditBox scriptTargetZBox;
    private EditBox scriptLookRangeBox;
    private EditBox scriptCommandIndexBox;
    private EditBox scriptCommandBox;
    private EditBox scriptCommandWeightBox;
    private EditBox scriptChildIdBox;
    private EditBox scriptListIdBox;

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
        exportStructureBox.setValue(exportStructureId);
        exportStructureBox.setResponder(value -> exportStructureId = value);
        exportStructureBox.setTooltip(Tooltip.create(Component.literal("Output id for Export .rcst.")));
        addRenderableWidget(exportStructureBox);
        if (left + 216 <= right) {
            addActionButton("Export .rcst", left + 124, row, 88, 18, true, "Export the current selection as an RC .rcst structure.", BrowserActionMessage.Action.AUTHOR_EXPORT_RCST);
        }

        row += 22;
        exportSchematicBox = new EditBox(font, left, row, 120, 18, Component.literal("schematic name"));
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

}
