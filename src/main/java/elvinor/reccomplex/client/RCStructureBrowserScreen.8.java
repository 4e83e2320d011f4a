package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RCStructureBrowserScreen extends Screen {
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
     * This int field is shadowed by the loop variable in addTransformerControls.
     */
    private int page = 1;
    /**
     * These strings hold the typed or chosen values across layout rebuilds, and each new box is
     * seeded from them.
     */
    private String ruinsStrength = "medium";
    private String transformClearTarget = "all_supported";
    private String transformPage = "summary";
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
    private String villageBiomeExpression = "any";
    private String copyStructureId = "";
    private String metadataAuthors = "";
    private String metadataComment = "";
    private String metadataWeblink = "";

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
    private EditBox villageBiomeExpressionBox;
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
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;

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

}
