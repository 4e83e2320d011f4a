/*
 * Describes the three authoring tools that can be handed out, each with a lookup key, a button
 * label, a display name, an item id string and help text. byKey trims the given key and returns
 * the first tool whose key matches it exactly, with case counting, or an empty result. Tool.stack
 * maps the key to a registered item holder and builds a one-item stack, so the items must already
 * be registered when it is called.
 */
package elvinor.reccomplex.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RCAuthoringToolGifts {
    /**
     * List.of gives an immutable list. tools() returns it as is, so callers see the tools in this
     * order.
     */
    private static final List<Tool> TOOLS = List.of(
            new Tool("selector", "Selector", "Block Selector", "reccomplex:block_selector",
                    "Gives a Block Selector. Purpose: choose the cuboid corners used by RC copy, export, and marker tools. "
                            + "Use: right-click a block for pos1; crouch-right-click a block for pos2."),
            new Tool("floating_selector", "Float Sel", "Floating Block Selector", "reccomplex:block_selector_floating",
                    "Gives a Floating Block Selector. Purpose: choose cuboid corners in air. "
                            + "Use: aim at the preview marker, right-click for pos1, crouch-right-click for pos2, and hold Ctrl while scrolling to change range."),
            new Tool("inspector", "Inspect", "Inspector", "reccomplex:inspector",
                    "Gives an Inspector. Purpose: read block, block entity, and RC marker/script data without editing the world. "
                            + "Use: right-click a block to print details to chat.")
    );

    private RCAuthoringToolGifts() {
    }

    public static List<Tool> tools() {
        return TOOLS;
    }

    public static Optional<Tool> byKey(String key) {
        // A null key becomes "", which matches no tool, so the result is empty.
        String cleanKey = key == null ? "" : key.trim();
        return TOOLS.stream().filter(tool -> tool.key().equals(cleanKey)).findFirst();
    }

    public record Tool(String key, String buttonLabel, String displayName, String itemId, String tooltip) {
        public ItemStack stack() {
            return new ItemStack(item());
        }

        private Item item() {
            // The item is chosen by key, not by the itemId string. stack() throws
            // IllegalStateException for a Tool built with any other key.
            return switch (key) {
                case "selector" -> RCItems.BLOCK_SELECTOR.get();
                case "floating_selector" -> RCItems.BLOCK_SELECTOR_FLOATING.get();
                case "inspector" -> RCItems.INSPECTOR.get();
                default -> throw new IllegalStateException("Unknown RC authoring tool key: " + key);
            };
        }
    }
}
