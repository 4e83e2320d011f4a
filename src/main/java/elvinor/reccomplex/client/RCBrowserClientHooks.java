package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;

import net.minecraft.client.Minecraft;

/**
 * Client-side entrypoints for the browser screen. Responses and status updates are only
 * forwarded when the browser screen is the one currently open.
 */
public final class RCBrowserClientHooks {
    private RCBrowserClientHooks() {
    }

    /**
     * A new screen is built on every call, so no earlier browser state carries over.
     */
    public static void openBrowser() {
        Minecraft.getInstance().setScreen(new RCStructureBrowserScreen());
    }

    /**
     * Responses arriving after the browser was closed or replaced are dropped, not queued for a
     * later open.
     */
    public static void handleResponse(BrowserResponseMessage response) {
        if (Minecraft.getInstance().screen instanceof RCStructureBrowserScreen browser) {
            browser.acceptResponse(response);
        }
    }

    public static void handleStatus(BrowserStatusMessage status) {
        if (Minecraft.getInstance().screen instanceof RCStructureBrowserScreen browser) {
            browser.acceptStatus(status);
        }
    }
}
