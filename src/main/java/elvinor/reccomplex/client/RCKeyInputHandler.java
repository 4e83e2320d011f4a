package elvinor.reccomplex.client;

import elvinor.reccomplex.network.KeybindActionMessage;
import elvinor.reccomplex.network.RCNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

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
}
