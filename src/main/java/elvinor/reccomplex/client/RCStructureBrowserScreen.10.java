package elvinor.reccomplex.client;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;

public final class RCStructureBrowserScreen extends Screen
{
    /**
     * The render methods call response.authoring() with no null check, so this field must hold a
     * response before the first frame is drawn.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);

    private AuthoringPage authoringPage = AuthoringPage.TOOLS;
    private ScriptPage scriptPage = ScriptPage.TARGET;
    private LootPage lootPage = LootPage.BOX;
    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;
    private String naturalDimension = "overworld";
    private String transformPage = "summary";
    private String expressionMode = "dependency";
    private String selectionLookRange = "2";
    private String selectionResizeFace = "east";
    /**
     * One-based, so it reads as "Command 1 / n". It is shown as stored and is not checked against
     * the number of command entries.
     */
    private int scriptCommandIndex = 1;
    private String poolListId = "custom_pool";

    private String lootRcigId = "AbandonedChest";
    private String lootRcigMode = "multi";
    private String lootVanillaTable = "minecraft:chests/simple_dungeon";
    private String lootGeneratorId = "TestLoot";


    private enum ScriptPage
    {
        TARGET,
        COMMANDS,
        SPAWNER,
        POOL,
        XFORM
    }

    private enum GenerationEditorPage
    {
        NATURAL,
        TRIGGER,
        EXPRESSION,
        TRANSFORM,
        VILLAGE,
        METADATA,
        FIX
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
            default -> throw new MatchException(null, null);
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
            default -> throw new MatchException(null, null);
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
            default -> throw new MatchException(null, null);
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
                    throw new MatchException(null, null);
        }
        drawTrimmed(graphics, s, leftX, leftY, 0xFFFFFF, leftWidth);
        String s1;
        switch (lootPage)
        {
            // Container pages show the server's loot target. Generator pages show the locally
            // typed generator id, not server data.
            case BOX, VANILLA -> s1 = authoring.lootTarget().map(Vec3i::toShortString).orElse("unset");
            case GENERATOR, ENTRY -> s1 = "id: " + lootGeneratorId;
            default -> throw new MatchException(null, null);
        }
        drawTrimmed(graphics, s1, leftX, leftY + 14, 0xD8D8D8, leftWidth);
        String s2;
        switch (lootPage)
        {
            case BOX -> s2 = "Assign an RCIG marker.";
            case VANILLA -> s2 = "Assign a datapack loot table.";
            case GENERATOR -> s2 = "Create/delete and set range.";
            case ENTRY -> s2 = "Add/update weighted items.";
            default -> throw new MatchException(null, null);
        }
        drawTrimmed(graphics, s2, leftX, leftY + 26, 0xB8D8FF, leftWidth);
        String s3;
        switch (lootPage)
        {
            case BOX, VANILLA -> s3 = "Target summary";
            case GENERATOR -> s3 = "Generator range";
            case ENTRY -> s3 = "Entry editor";
            default -> throw new MatchException(null, null);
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
                    throw new MatchException(null, null);
        }
        return s;
    }

}
