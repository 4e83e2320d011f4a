/*
 * Registers the mod's authoring items under the "reccomplex" namespace through a NeoForge deferred
 * register, and lists them in the Tools & Utilities creative tab. The three tool items are built
 * by their own classes, which receive the Properties made by registerItem. The five generation tag
 * items are plain items with default properties. register has to be called with the mod event bus,
 * and the holders resolve only after registration has run.
 */
package elvinor.reccomplex.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RCItems {
    /**
     * Entries added here are only queued. They reach the game registry when the register is
     * attached to the mod bus in register.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("reccomplex");

    public static final DeferredHolder<Item, Item> BLOCK_SELECTOR = ITEMS.registerItem(
            RCAuthoringItemIds.BLOCK_SELECTOR,
            BlockSelectorItem::new
    );
    public static final DeferredHolder<Item, Item> BLOCK_SELECTOR_FLOATING = ITEMS.registerItem(
            RCAuthoringItemIds.BLOCK_SELECTOR_FLOATING,
            FloatingBlockSelectorItem::new
    );
    public static final DeferredHolder<Item, Item> INSPECTOR = ITEMS.registerItem(
            RCAuthoringItemIds.INSPECTOR,
            InspectorItem::new
    );

    /**
     * These items have no behaviour of their own and serve only as plain registered items.
     */
    public static final DeferredHolder<Item, Item> INVENTORY_GENERATION_TAG = ITEMS.registerSimpleItem(RCAuthoringItemIds.INVENTORY_GENERATION_TAG);
    public static final DeferredHolder<Item, Item> INVENTORY_GENERATION_SINGLE_TAG = ITEMS.registerSimpleItem(RCAuthoringItemIds.INVENTORY_GENERATION_SINGLE_TAG);
    public static final DeferredHolder<Item, Item> INVENTORY_GENERATION_COMPONENT_TAG = ITEMS.registerSimpleItem(RCAuthoringItemIds.INVENTORY_GENERATION_COMPONENT_TAG);
    public static final DeferredHolder<Item, Item> BOOK_GENERATION_TAG = ITEMS.registerSimpleItem(RCAuthoringItemIds.BOOK_GENERATION_TAG);
    public static final DeferredHolder<Item, Item> ARTIFACT_GENERATION_TAG = ITEMS.registerSimpleItem(RCAuthoringItemIds.ARTIFACT_GENERATION_TAG);

    private RCItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        // The listener runs once for every creative tab being built, so addCreativeTabContents
        // filters by tab key.
        modEventBus.addListener(RCItems::addCreativeTabContents);
    }

    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Only Tools & Utilities gets the items, and they appear in the order they are accepted
        // here.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(BLOCK_SELECTOR.get());
            event.accept(BLOCK_SELECTOR_FLOATING.get());
            event.accept(INSPECTOR.get());
            event.accept(INVENTORY_GENERATION_TAG.get());
            event.accept(INVENTORY_GENERATION_SINGLE_TAG.get());
            event.accept(INVENTORY_GENERATION_COMPONENT_TAG.get());
            event.accept(BOOK_GENERATION_TAG.get());
            event.accept(ARTIFACT_GENERATION_TAG.get());
        }
    }
}
