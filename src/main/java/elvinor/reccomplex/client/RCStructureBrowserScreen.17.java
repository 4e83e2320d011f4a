package elvinor.reccomplex.client;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class RCStructureBrowserScreen extends Screen {
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_DIRECTIONS = List.of("down", "up", "north", "east", "south", "west");
    private static final List<String> RUINS_DETAIL_FIELDS = List.of("min_decay", "max_decay", "chaos", "density", "erosion", "vines", "cobwebs");

    private String poolListId = "custom_pool";
    private String poolChildId = "SmallFortRuins";
    private String poolWeight = "1";
    private String poolShiftX = "0";
    private String poolShiftY = "0";
    private String poolShiftZ = "0";
    private String poolFront = "north";

    private EditBox poolListIdBox;
    private EditBox poolChildIdBox;
    private EditBox poolWeightBox;
    private EditBox poolShiftXBox;
    private EditBox poolShiftYBox;
    private EditBox poolShiftZBox;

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

    private record ActionButton(Button button, boolean baseActive, BrowserActionMessage.Action action, String tooltip) {
    }

    private record BalanceButton(Button button, Supplier<Optional<String>> validation, String tooltip) {
    }

    private static final class ItemIconButton extends Button {
        private final ItemStack icon;

        private ItemIconButton(int x, int y, int width, int height, Component message, ItemStack icon, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(graphics);
            // The 16-pixel item is centred vertically: a height of 20 puts it at y + 2.
            graphics.item(icon, getX() + 4, getY() + (getHeight() - 16) / 2);
            // Text starts at x + 24, after the 4-pixel inset and the 16-pixel icon; inactive
            // buttons draw it in grey.
            graphics.text(Minecraft.getInstance().font, getMessage(), getX() + 24, getY() + 6,
                    opaqueTextColor(active ? 0xFFFFFF : 0xA0A0A0));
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

    private record LayoutCursor(int x, int y) {
    }

    private record TrimmedTextHover(int x, int y, int width, int height, String text) {
        boolean contains(int mouseX, int mouseY) {
            // Both edges are inclusive, so the hover area spans width + 1 by height + 1 pixels.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record PageMessage(String text, int color) {
        static PageMessage error(String text) {
            return new PageMessage(text, 0xFF9090);
        }

        static PageMessage info(String text) {
            return new PageMessage(text, 0xB8D8FF);
        }
    }
}
