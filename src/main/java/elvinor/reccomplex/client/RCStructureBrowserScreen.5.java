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

public final class RCStructureBrowserScreen extends Screen
{
    /**
     * List order sets the order in which cycleOption steps through the categories.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");

    /**
     * Starts as an empty response until a real one replaces it, so balance-dependent controls fall
     * back to their defaults.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);
    private BalancePage balancePage = BalancePage.NATURAL;
    private String lootRcigId = "AbandonedChest";
    private String lootRcigMode = "multi";
    private String lootGeneratorId = "TestLoot";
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

    /**
     * The boxes are recreated on each layout. The String fields above hold what was typed, through
     * the responders, so values carry over when the boxes are rebuilt.
     */
    private EditBox convertBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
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
    private EditBox authorXBox;
    private EditBox authorYBox;
    private EditBox authorZBox;
    private EditBox exportStructureBox;
    private EditBox exportSchematicBox;
    private EditBox copyStructureBox;
    private EditBox metadataAuthorsBox;
    private EditBox metadataCommentBox;
    private EditBox metadataWeblinkBox;
    private EditBox lootRcigIdBox;
    private EditBox lootGeneratorIdBox;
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

    /**
     * Declaration order matches the left-to-right order of the tab buttons.
     */
    private enum BalancePage
    {
        NATURAL, SAPLINGS, DECORATIONS, VILLAGES, SPACING
    }
}
