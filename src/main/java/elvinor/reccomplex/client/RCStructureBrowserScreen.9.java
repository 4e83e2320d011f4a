package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RCStructureBrowserScreen extends Screen
{
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private String selectedId = "";

    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);

    private String status = "Loading RC browser...";
    private boolean statusSuccess = true;
    private boolean generationPanelOpen;

    private AuthoringPage authoringPage = AuthoringPage.TOOLS;
    private BalancePage balancePage = BalancePage.NATURAL;

    private final List<ActionButton> actionButtons = new ArrayList<>();
    private final List<TrimmedTextHover> trimmedTextHovers = new ArrayList<>();

    private int addButton(String text, int x, int y, int width, int height, boolean active, Runnable action)
    {
        return addButton(text, x, y, width, height, active, null, action);
    }

    private int addButton(String text, int x, int y, int width, int height, boolean active, String tooltip, Runnable action)
    {
        Button button = Button.builder(Component.literal(text), ignored -> action.run())
                .bounds(x, y, width, height)
                .build();
        setTooltip(button, tooltip);
        button.active = active;
        addRenderableWidget(button);
        // Returns the right edge so callers can chain buttons along a row.
        return x + width;
    }

    private static void setTooltip(Button button, String tooltip)
    {
        // Null or blank clears any earlier tooltip, which matters when updateActionButtons resets
        // a button.
        if (tooltip == null || tooltip.isBlank())
        {
            button.setTooltip(null);
            return;
        }
        button.setTooltip(Tooltip.create(Component.literal(tooltip)));
    }

    private LayoutCursor addWrappedButton(
            String text,
            int x,
            int y,
            int leftX,
            int rightX,
            int gap,
            int width,
            int height,
            boolean active,
            String tooltip,
            Runnable action
    )
    {
        // Width is capped to the row span, but never below 24 px even if the span is narrower.
        int drawWidth = Math.min(width, Math.max(24, rightX - leftX));
        // Wraps only when the button is not already at the row start. A button wider than the span
        // therefore stays on its own row rather than wrapping forever. Example: leftX 12, rightX
        // 200, x 180, width 40 wraps to x 12, one row (height + 2) lower.
        if (x > leftX && x + drawWidth > rightX)
        {
            x = leftX;
            y += height + 2;
        }
        // The returned cursor points past the button plus gap, on the row actually used.
        return new LayoutCursor(addButton(text, x, y, drawWidth, height, active, tooltip, action) + gap, y);
    }

    private int addActionButton(String text, int x, int y, int width, int height, boolean enabled, String tooltip, BrowserActionMessage.Action action)
    {
        return addActionButton(text, x, y, width, height, enabled, tooltip, () -> { }, action);
    }

    private String editTooltip(boolean authorEditable, String action)
    {
        // The prefix is added only when the structure is not author-editable.
        return authorEditable ? action : "Make editable copy first in Gen -> Meta; then " + action;
    }

    private int addActionButton(
            String text,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            String tooltip,
            Runnable beforeSend,
            BrowserActionMessage.Action action
    )
    {
        Button button = Button.builder(Component.literal(text), ignored -> {
            beforeSend.run();
            sendAction(action);
        })
                .bounds(x, y, width, height)
                .build();
        setTooltip(button, tooltip);
        // The initial state must match updateActionButtons, which reapplies the same rule every
        // frame.
        button.active = enabled && validationForAction(action).isEmpty();
        // baseActive is kept separately so per-frame validation can re-enable a button without
        // overriding a caller's explicit disable.
        actionButtons.add(new ActionButton(button, enabled, action, tooltip));
        addRenderableWidget(button);
        return x + width;
    }

    private int addBalanceUpdateButton(
            String text,
            int x,
            int y,
            int width,
            int height,
            String key,
            Supplier<String> valueSupplier,
            Supplier<Optional<String>> validationSupplier,
            String tooltip
    )
    {
        // Validation is repeated on click because state can change between the last frame and the
        // press. A failure is shown as a status instead of sending the update.
        Button button = Button.builder(Component.literal(text), ignored -> {
            Optional<String> validation = validationSupplier.get();
            if (validation.isPresent())
            {
                acceptStatus(new BrowserStatusMessage(false, validation.get()));
                return;
            }
            sendBalanceUpdate(key, valueSupplier.get());
        })
                .bounds(x, y, width, height)
                .build();
        setTooltip(button, tooltip);
        button.active = validationSupplier.get().isEmpty();
        // The supplier is stored so updateActionButtons can re-run it each frame.
        balanceButtons.add(new BalanceButton(button, validationSupplier, tooltip));
        addRenderableWidget(button);
        return x + width;
    }

    private void updateActionButtons()
    {
        for (ActionButton actionButton : actionButtons)
        {
            Optional<String> validation = validationForAction(actionButton.action());
            boolean valid = actionButton.baseActive() && validation.isEmpty();
            actionButton.button().active = valid;
            // The "Cannot yet" tooltip appears only for buttons that would otherwise be enabled.
            // Buttons disabled by the caller keep their own tooltip.
            if (actionButton.baseActive() && validation.isPresent())
            {
                setTooltip(actionButton.button(), "Cannot yet: " + validation.get());
            }
            else
            {
                setTooltip(actionButton.button(), actionButton.tooltip());
            }
        }
        for (BalanceButton balanceButton : balanceButtons)
        {
            Optional<String> validation = balanceButton.validation().get();
            balanceButton.button().active = validation.isEmpty();
            setTooltip(balanceButton.button(), validation.map(value -> "Cannot yet: " + value).orElse(balanceButton.tooltip()));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks)
    {
        // drawTrimmed appends a hover entry every frame, so the list must be reset first or stale
        // and duplicate entries pile up.
        trimmedTextHovers.clear();
        // Runs before any widget renders so active flags and tooltips reflect this frame's state.
        updateActionButtons();
        graphics.text(font, title, 12, 10, opaqueTextColor(0xFFFFFF));

        boolean authoring = tab == BrowserRequestMessage.Tab.AUTHORING;
        boolean balance = tab == BrowserRequestMessage.Tab.BALANCE;
        boolean restingGenerationEditor = generationPanelOpen && tab == BrowserRequestMessage.Tab.STRUCTURES;
        if (authoring)
        {
            renderAuthoringHeader(graphics);
        }
        else if (balance)
        {
            renderBalanceHeader(graphics);
        }
        else
        {
            graphics.text(font,
                    Component.literal("Page " + response.page() + "/" + response.pageCount() + " (" + response.total() + " total)"),
                    12,
                    44,
                    opaqueTextColor(0xC8C8C8));
            // With the generation editor open, the status moves to the bottom edge and is trimmed,
            // presumably so it does not overlap the editor.
            int statusY = restingGenerationEditor ? height - 10 : height - 28;
            if (restingGenerationEditor)
            {
                drawTrimmed(graphics, status, 12, statusY, statusSuccess ? 0xB7F7B7 : 0xFF9090, Math.max(80, width - 24));
            }
            else
            {
                graphics.text(font, Component.literal(status), 12, statusY, opaqueTextColor(statusSuccess ? 0xB7F7B7 : 0xFF9090));
            }
        }
        // Authoring and balance return early, so the browser row outline and detail panel are
        // never drawn on those tabs.
        if (tab == BrowserRequestMessage.Tab.AUTHORING)
        {
            renderAuthoringPanel(graphics, 12, 56, 204, 56);
            renderWidgets(graphics, mouseX, mouseY, partialTicks);
            renderTrimmedTextTooltip(graphics, mouseX, mouseY);
            return;
        }
        if (tab == BrowserRequestMessage.Tab.BALANCE)
        {
            renderBalancePanel(graphics, 12, 56);
            renderWidgets(graphics, mouseX, mouseY, partialTicks);
            renderTrimmedTextTooltip(graphics, mouseX, mouseY);
            return;
        }

        int detailX = 204;
        int detailY = 54;
        Optional<BrowserResponseMessage.Detail> detail = response.detail();
        if (detail.isPresent())
        {
            BrowserResponseMessage.Detail value = detail.get();
            if (tab == BrowserRequestMessage.Tab.STRUCTURES && generationPanelOpen && value.generation().isPresent())
            {
                renderGenerationEditor(graphics, detailX, detailY, value, value.generation().get());
            }
            else
            {
                drawTrimmed(graphics, value.title(), detailX, detailY, 0xFFFFFF, detailTextWidth(detailX));
                int y = detailY + 14;
                for (String line : value.lines())
                {
                    drawTrimmed(graphics, line, detailX, y, 0xD8D8D8, detailTextWidth(detailX));
                    y += 11;
                    // Stops once the next line would start below the detail area. The first line
                    // is always drawn.
                    if (y > detailTextBottom())
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            String hint = tab == BrowserRequestMessage.Tab.STRUCTURES
                    ? "Select a structure: Check/Audit are read-only; Preview shows a ghost before Confirm."
                    : "Select a schematic: Preview imports safely; Convert saves it as an editable .rcst.";
            drawTrimmed(graphics, hint, detailX, detailY, 0xB8D8FF, detailTextWidth(detailX));
        }

        // Widgets first, then the outline on top of the rows, and the hover tooltip last.
        renderWidgets(graphics, mouseX, mouseY, partialTicks);
        renderSelectedBrowserRowOutline(graphics);
        renderTrimmedTextTooltip(graphics, mouseX, mouseY);
    }

    private void renderWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks)
    {
        for (Renderable renderable : this.renderables)
        {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Only the first row whose id matches is outlined, and only among rows within
     * visibleRowCapacity.
     */
    private void renderSelectedBrowserRowOutline(GuiGraphicsExtractor graphics)
    {
        if (tab == BrowserRequestMessage.Tab.AUTHORING || tab == BrowserRequestMessage.Tab.BALANCE)
        {
            return;
        }
        String selected = selectedId();
        if (selected.isBlank())
        {
            return;
        }
        // These row metrics are fixed here. The outline lines up only if the row buttons use the
        // same top, height and width.
        int left = 12;
        int top = 52;
        int rowHeight = 14;
        int rowWidth = 178;
        int rows = Math.min(response.rows().size(), visibleRowCapacity());
        for (int i = 0; i < rows; i++)
        {
            BrowserResponseMessage.Row row = response.rows().get(i);
            if (row.id().equals(selected))
            {
                // Height is rowHeight - 2, leaving a 2 px gap so adjacent outlines do not touch.
                drawOutline(graphics, left, top + i * rowHeight, rowWidth, rowHeight - 2, 0xFFB6D7F0);
                return;
            }
        }
    }

    /**
     * Draws four 1 px strips inside the rectangle: top, bottom, left, right.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color)
    {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private int visibleRowCapacity()
    {
        // Rows are whatever fits below 178 px of chrome, at least 4. Example: height 290 gives
        // (290 - 178) / 14 = 8.
        return Math.max(4, (height - 178) / 14);
    }

    private void renderAuthoringHeader(GuiGraphicsExtractor graphics)
    {
        String heading = "Authoring workflow";
        int statusX = 12 + font.width(heading) + 14;
        int color = 0xC8C8C8;
        // A page-specific message takes priority over the general status.
        PageMessage pageMessage = authorPageMessage().orElse(null);
        String text = authorHeaderStatus(pageMessage != null ? pageMessage.text() : status);
        int textColor = pageMessage != null ? pageMessage.color() : (statusSuccess ? 0xB7F7B7 : 0xFF9090);
        // When there is no text, only the heading is drawn.
        if (text == null || text.isBlank())
        {
            graphics.text(font, Component.literal(heading), 12, 44, opaqueTextColor(color));
            return;
        }
        int statusW = width - statusX - 12;
        // Below 72 px of room beside the heading, the heading is dropped and the status uses the
        // full width instead.
        if (statusW < 72)
        {
            drawTrimmed(graphics, text, 12, 44, textColor, width - 24);
            return;
        }
        graphics.text(font, Component.literal(heading), 12, 44, opaqueTextColor(color));
        drawTrimmed(graphics, text, statusX, 44, textColor, statusW);
    }

    private void renderBalanceHeader(GuiGraphicsExtractor graphics)
    {
        String heading = "Worldgen balance";
        int statusX = 12 + font.width(heading) + 14;
        graphics.text(font, Component.literal(heading), 12, 44, opaqueTextColor(0xC8C8C8));
        int statusW = width - statusX - 12;
        // The balance status is hidden entirely when less than 80 px remain beside the heading.
        if (statusW >= 80)
        {
            drawTrimmed(graphics, status, statusX, 44, statusSuccess ? 0xB7F7B7 : 0xFF9090, statusW);
        }
    }

    private void renderBalancePanel(GuiGraphicsExtractor graphics, int leftX, int leftY)
    {
        Optional<BrowserResponseMessage.Balance> balanceOptional = response.balance();
        if (balanceOptional.isEmpty())
        {
            graphics.text(font, Component.literal("Balance state unavailable."), leftX, leftY, opaqueTextColor(0xFF9090));
            return;
        }

        BrowserResponseMessage.Balance balance = balanceOptional.get();
        int drawWidth = Math.max(80, width - leftX - 24);
        // drawWidth is at least 80 px even on very narrow screens.
        drawTrimmed(graphics, "0 disables, 1 normal, 2 twice, 0.5 half.", leftX, leftY, 0xB8D8FF, drawWidth);
        drawTrimmed(graphics, "Rarity is the old denominator: higher = rarer.", leftX, leftY + 12, 0xB8D8FF, drawWidth);
        drawTrimmed(graphics, "Config: " + balance.configPath(), leftX, leftY + 24, 0xD8D8D8, drawWidth);
        int y = leftY + 44;
        switch (balancePage)
        {
            case NATURAL -> {
                drawTrimmed(graphics, "Natural: enabled=" + balance.naturalEnabled()
                        + ", bundled=" + balance.includeBundledStructures()
                        + ", rarity=" + balance.naturalRarity()
                        + ", multiplier=" + balance.naturalMultiplier(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Categories: decoration=" + balance.categoryDecoration()
                        + ", frequent=" + balance.categoryFrequent()
                        + ", adventure=" + balance.categoryAdventure(), leftX, y + 12, 0xD8D8D8, drawWidth);
                drawTrimmed(graphics, "rare=" + balance.categoryRare()
                        + ", ultrarare=" + balance.categoryUltrarare(), leftX, y + 24, 0xD8D8D8, drawWidth);
            }
            case SAPLINGS -> {
                drawTrimmed(graphics, "Saplings: enabled=" + balance.saplingsEnabled()
                        + ", trigger=" + balance.saplingTrigger()
                        + ", weight=" + balance.saplingWeight(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Trigger controls whether RC can try; weight controls whether RC wins.", leftX, y + 12, 0xD8D8D8, drawWidth);
            }
            case DECORATIONS -> {
                drawTrimmed(graphics, "Decorations: enabled=" + balance.decorationsEnabled()
                        + ", treeChance=" + balance.decorationTreeChunkChance(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "tree=" + balance.decorationTree()
                        + ", mushroom=" + balance.decorationBigMushroom()
                        + ", cactus=" + balance.decorationCactus(), leftX, y + 12, 0xD8D8D8, drawWidth);
                drawTrimmed(graphics, "desert well=" + balance.decorationDesertWell()
                        + ", fossil=" + balance.decorationFossil(), leftX, y + 24, 0xD8D8D8, drawWidth);
            }
            case VILLAGES -> {
                drawTrimmed(graphics, "Villages: enabled=" + balance.villagesEnabled()
                        + ", attempt=" + balance.villageAttemptChance()
                        + ", baseWeight=" + balance.villageWeight()
                        + ", budget=" + balance.villageBudget(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Attempt gates chunks; weight controls wins; budget is the safety cap.", leftX, y + 12, 0xD8D8D8, drawWidth);
            }
            case SPACING -> {
                drawTrimmed(graphics, "Spacing: enabled=" + balance.spacingEnabled()
                        + ", distance=" + balance.spacingDistance()
                        + ", decor=" + balance.spacingIncludeDecoration(), leftX, y, 0xFFFFFF, drawWidth);
                drawTrimmed(graphics, "Category overrides: decoration=" + balance.spacingDecoration()
                        + ", frequent=" + balance.spacingFrequent()
                        + ", adventure=" + balance.spacingAdventure(), leftX, y + 12, 0xD8D8D8, drawWidth);
                drawTrimmed(graphics, "rare=" + balance.spacingRare()
                        + ", ultrarare=" + balance.spacingUltrarare()
                        + ", skips=" + balance.spacingSkips(), leftX, y + 24, 0xD8D8D8, drawWidth);
            }
            default -> {
            }
        }
    }

    private int authorLeftColumnWidth(int leftX, int rightX)
    {
        // Column widths never go below 48 px.
        return Math.max(48, rightX - leftX - 12);
    }

    private int authorRightColumnWidth(int rightX)
    {
        return Math.max(48, width - rightX - 12);
    }

    private void drawTrimmed(GuiGraphicsExtractor graphics, String text, int x, int y, int color, int maxPixels)
    {
        // Null is drawn as empty text.
        String value = text == null ? "" : text;
        String displayed = trimToWidth(value, maxPixels);
        graphics.text(font, Component.literal(displayed), x, y, opaqueTextColor(color));
        // Remember trimmed text so the full value can be shown on hover.
        if (!displayed.equals(value) && !displayed.isEmpty())
        {
            // Hover width is the drawn width, capped at maxPixels.
            trimmedTextHovers.add(new TrimmedTextHover(x, y, Math.min(maxPixels, font.width(displayed)), font.lineHeight, value));
        }
    }

    /**
     * Adds full alpha only when the top byte is zero, e.g. 0xB7F7B7 becomes 0xFFB7F7B7. A value
     * that already carries alpha, such as 0xFFB6D7F0, passes through unchanged.
     */
    private static int opaqueTextColor(int color)
    {
        return (color & ~0xFFFFFF) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Returns "" for null, empty input or a non-positive width. Text that fits is returned
     * unchanged; otherwise it returns the longest prefix plus "..." that fits in maxPixels. If
     * even "..." alone does not fit, it returns "".
     */
    private String trimToWidth(String value, int maxPixels)
    {
        if (value == null || value.isEmpty() || maxPixels <= 0)
        {
            return "";
        }
        if (font.width(value) <= maxPixels)
        {
            return value;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        if (maxPixels <= suffixWidth)
        {
            return "";
        }
        // Binary search for the longest prefix that still fits next to the suffix.
        int low = 0;
        int high = value.length();
        int available = maxPixels - suffixWidth;
        while (low < high)
        {
            // The upper middle keeps the loop moving: with low = mid on success, a lower middle
            // would stall once high = low + 1. The invariant is that value.substring(0, low)
            // always fits in the available width.
            int mid = (low + high + 1) / 2;
            if (font.width(value.substring(0, mid)) <= available)
            {
                low = mid;
            }
            else
            {
                high = mid - 1;
            }
        }
        // low may be 0, so a very narrow width can yield just "...".
        return value.substring(0, low) + suffix;
    }

    private int detailTextWidth(int left)
    {
        return Math.max(80, width - left - 12);
    }

    private void renderTrimmedTextTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY)
    {
        // Skipped when the mouse is over a widget so the widget's own tooltip wins.
        if (getChildAt(mouseX, mouseY).isPresent())
        {
            return;
        }
        // Searches newest first, so the text drawn last wins where areas overlap.
        for (int i = trimmedTextHovers.size() - 1; i >= 0; i--)
        {
            TrimmedTextHover hover = trimmedTextHovers.get(i);
            if (hover.contains(mouseX, mouseY))
            {
                graphics.setTooltipForNextFrame(font, Component.literal(hover.text()), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Shortens known long status prefixes to fit the header. Other text passes unchanged, and null
     * becomes "".
     */
    private String authorHeaderStatus(String value)
    {
        if (value == null)
        {
            return "";
        }
        if (value.startsWith("Select pos1 and pos2"))
        {
            return "Select pos1 + pos2 first.";
        }
        if (value.startsWith("Complete pos1 and pos2"))
        {
            return "Select pos1 + pos2 first.";
        }
        if (value.startsWith("Typed script fields are unapplied"))
        {
            return "Script fields need Apply.";
        }
        if (value.startsWith("Typed selection fields need"))
        {
            return "Selection fields need Apply.";
        }
        return value;
    }

    private Optional<PageMessage> authorPageMessage()
    {
        // The dirty-field info is consulted only when no listed action fails validation, because
        // Optional.or runs its supplier only on empty.
        return switch (authoringPage)
        {
            // These pages have no page message, so the header falls back to the general status.
            case TOOLS, MARKERS -> Optional.empty();
            case SELECT -> firstInvalid(
                    BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS1,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_SET_POS2,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_LOOK_POS1,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_MOVE,
                    BrowserActionMessage.Action.AUTHOR_SELECTION_RESIZE)
                    .or(() -> authorSelectionDirty()
                            ? Optional.of(PageMessage.info("Typed selection fields need Set/Move/Grow/Shrink."))
                            : Optional.empty());
            case CLIPBOARD -> firstInvalid(BrowserActionMessage.Action.AUTHOR_EXPORT_RCST, BrowserActionMessage.Action.AUTHOR_EXPORT_SCHEM);
            case SCRIPTS -> firstInvalid(
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_TARGET_LOOK,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_ADD,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_UPDATE,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_COMMAND_REMOVE,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_LIST_SET,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_SHIFT,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_FRONT,
                    BrowserActionMessage.Action.AUTHOR_SCRIPT_STRUCTURE_TRANSFORM)
                    .or(() -> authorScriptDirty()
                            ? Optional.of(PageMessage.info("Typed script fields are unapplied. Press Set/Shift/Front/Xform."))
                            : Optional.empty());
            case LOOT -> firstInvalid(
                    BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_SET,
                    BrowserActionMessage.Action.AUTHOR_LOOT_TARGET_LOOK,
                    BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_RCIG,
                    BrowserActionMessage.Action.AUTHOR_LOOT_CONTAINER_VANILLA,
                    BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_CREATE,
                    BrowserActionMessage.Action.AUTHOR_LOOT_GENERATOR_RANGE,
                    BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_ADD,
                    BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_UPDATE,
                    BrowserActionMessage.Action.AUTHOR_LOOT_ENTRY_REMOVE);
        };
    }

    private final List<BalanceButton> balanceButtons = new ArrayList<>();

    private record ActionButton(Button button, boolean baseActive, BrowserActionMessage.Action action, String tooltip)
    {
    }

    private record BalanceButton(Button button, Supplier<Optional<String>> validation, String tooltip)
    {
    }

    private record LayoutCursor(int x, int y)
    {
    }

    private record TrimmedTextHover(int x, int y, int width, int height, String text)
    {
        boolean contains(int mouseX, int mouseY)
        {
            // Both edges are inclusive, so the area extends one pixel past width and height.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record PageMessage(String text, int color)
    {
        static PageMessage error(String text)
        {
            return new PageMessage(text, 0xFF9090);
        }

        static PageMessage info(String text)
        {
            return new PageMessage(text, 0xB8D8FF);
        }
    }
}
