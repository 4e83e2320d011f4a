package elvinor.reccomplex.client;

import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client screen that keeps the browser selections and edit values as strings. Each change of page
 * or selection calls rebuildScreen.
 */
public final class RCStructureBrowserScreen extends Screen {
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private AuthoringPage authoringPage = AuthoringPage.TOOLS;
    private ScriptPage scriptPage = ScriptPage.TARGET;
    private LootPage lootPage = LootPage.BOX;
    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;
    private BalancePage balancePage = BalancePage.NATURAL;
    private String expressionMode = "dependency";
    /**
     * This index, poolMemberIndex and lootEntryIndex are 1-based.
     */
    private int scriptCommandIndex = 1;
    private String scriptCommand = "say hello";
    private String scriptCommandWeight = "1";
    private String scriptListId = "stone_maze";
    private String poolListId = "custom_pool";
    private int poolMemberIndex = 1;
    private String poolChildId = "SmallFortRuins";
    private String poolWeight = "1";
    private String poolShiftX = "0";
    private String poolShiftY = "0";
    private String poolShiftZ = "0";
    private String poolFront = "north";
    private String lootRcigId = "AbandonedChest";
    private String lootGeneratorId = "TestLoot";
    private String lootRangeMin = "1";
    private String lootRangeMax = "3";
    private int lootEntryIndex = 1;
    private String lootEntryItem = "minecraft:apple";
    private String lootEntryMin = "1";
    private String lootEntryMax = "1";
    private String lootEntryWeight = "1";
    private EditBox lootGeneratorIdBox;
    private EditBox lootEntryIndexBox;
    private EditBox lootEntryItemBox;
    private EditBox lootEntryMinBox;
    private EditBox lootEntryMaxBox;
    private EditBox lootEntryWeightBox;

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

}
