package elvinor.reccomplex.client;

import elvinor.reccomplex.item.FloatingBlockSelectorItem;
import elvinor.reccomplex.item.RCItems;
import elvinor.reccomplex.network.FloatingSelectorRangeMessage;
import elvinor.reccomplex.network.KeybindActionMessage;
import elvinor.reccomplex.network.RCNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Polls the client key mappings: the browser key opens the browser screen locally, and the
 * confirm/cancel/undo keys are forwarded to the server as keybind actions.
 */
@EventBusSubscriber(modid = "reccomplex", value = Dist.CLIENT)
public final class RCKeyInputHandler {
    private RCKeyInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is handled without a player and level, or while any screen is open, including
        // the browser itself.
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // The loop drains every click counted since the last tick. Repeated clicks just replace
        // the screen again.
        while (RCKeyMappings.OPEN_BROWSER.consumeClick()) {
            RCBrowserClientHooks.openBrowser();
        }

        // Authoring keys are only handled while no screen is open.
        sendWhileClicked(RCKeyMappings.CONFIRM_PREVIEW, KeybindActionMessage.Action.CONFIRM);
        sendWhileClicked(RCKeyMappings.CANCEL_PREVIEW, KeybindActionMessage.Action.CANCEL);
        sendWhileClicked(RCKeyMappings.UNDO, KeybindActionMessage.Action.UNDO);
    }

    /**
     * Each queued click sends its own message, so two presses within one tick reach the server as
     * two actions.
     */
    private static void sendWhileClicked(KeyMapping keyMapping, KeybindActionMessage.Action action) {
        while (keyMapping.consumeClick()) {
            RCNetwork.sendKeybindAction(action);
        }
    }

    /**
     * Ctrl-scroll with the floating selector in a hand changes its range: the client's copy at
     * once, and the server's through FloatingSelectorRangeMessage. The main hand is tried first.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.screen != null || !minecraft.hasControlDown()) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = minecraft.player.getItemInHand(hand);
            if (stack.is(RCItems.BLOCK_SELECTOR_FLOATING.get())) {
                float range = FloatingBlockSelectorItem.adjustSelectionRange(stack, event.getScrollDeltaY());
                RCNetwork.sendFloatingSelectorRange(new FloatingSelectorRangeMessage(hand, range));
                event.setCanceled(true);
                return;
            }
        }
    }
}
