package elvinor.reccomplex.client;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor screen whose widgets are rebuilt for each panel. Typed values live in the String fields
 * below rather than in the widgets. Each box is created from its field and writes back through its
 * responder, so input survives a rebuild.
 */
public final class RCStructureBrowserScreen extends Screen {
    /**
     * Cycle order for the option buttons. Each default field below is the first entry of its list.
     */
    private static final List<String> SAPLING_TYPES = List.of(
            "oak",
            "spruce",
            "birch",
            "jungle",
            "acacia",
            "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of(
            "tree",
            "big_mushroom",
            "cactus",
            "desert_well",
            "fossil");
    private static final List<String> VILLAGE_BIOMES = List.of(
            "any",
            "plains",
            "desert",
            "savanna",
            "taiga",
            "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> EXPRESSION_MODES = List.of(
            "dependency",
            "natural",
            "decoration",
            "village");
    /**
     * Numeric and expression values stay as raw text here. Nothing on this screen parses them, so
     * invalid input is kept as typed.
     */
    private String saplingType = "oak";
    private String saplingPattern = "single";
    private String saplingWeight = "1";
    private String decorationType = "tree";
    private String decorationWeight = "1";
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
    private String naturalDimensionExpression = "$EARTH";
    private String decorationBiomeExpression = "$FOREST";
    private String decorationDimensionExpression = "$EARTH";
    private String missingBlockKey = "";
    private String missingReplacement = "minecraft:calcite";
    /**
     * Position in the missing-block list. It is clamped by the helpers below whenever a list is
     * supplied, because the list can shrink between responses.
     */
    private int missingBlockIndex;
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
    private EditBox missingReplacementBox;
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;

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

    /**
     * Next free x and y after placing a button that may have wrapped to a new row.
     */
    private record LayoutCursor(int x, int y) {}
}
