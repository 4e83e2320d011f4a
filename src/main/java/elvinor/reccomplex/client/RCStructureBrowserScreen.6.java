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

public final class RCStructureBrowserScreen extends Screen {
    /**
     * Order here is the cycle order of the category buttons. The same list drives both natural and
     * spacing categories.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of(
            "decoration",
            "frequent",
            "adventure",
            "rare",
            "ultrarare");

    /**
     * Cycle order for the natural dimension preset button.
     */
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");

    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;

    /**
     * Editor values are held as raw strings so that unvalidated text survives widget rebuilds.
     * Each field also seeds its box.
     */
    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";

    private String missingReplacement = "minecraft:calcite";
    /**
     * Position in the current missing-block list; it is clamped against each new list before use.
     */
    private int missingBlockIndex = 0;
    private String balanceVillageAttemptChance = "0.35";
    private String balanceVillageWeight = "10";
    private String balanceVillageBudget = "8";
    private String balanceSpacingDistance = "8";
    private String balanceSpacingCategory = "frequent";
    /**
     * -1 matches the "inherit global" value the category spacing box accepts.
     */
    private String balanceSpacingCategoryDistance = "-1";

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

    private EditBox missingReplacementBox;
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;
    private EditBox balanceVillageAttemptChanceBox;
    private EditBox balanceVillageWeightBox;
    private EditBox balanceVillageBudgetBox;
    private EditBox balanceSpacingDistanceBox;
    private EditBox balanceSpacingCategoryDistanceBox;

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

    /**
     * The next free x and y after a wrapped button, so the next button continues the flow.
     */
    private record LayoutCursor(int x, int y) {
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

}
