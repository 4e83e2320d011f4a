package elvinor.reccomplex.client;

import elvinor.reccomplex.network.SelectionSyncMessage;

/**
 * Holds the last selection the server synced to this client. It starts empty, with both corners
 * unset.
 */
public final class LegacySelectionClientState {
    private static SelectionSyncMessage selection = SelectionSyncMessage.empty();

    private LegacySelectionClientState() {
    }

    /**
     * Each sync replaces the whole selection; a null message clears it.
     */
    public static void set(SelectionSyncMessage message) {
        selection = message == null ? SelectionSyncMessage.empty() : message;
    }

    public static SelectionSyncMessage get() {
        return selection;
    }
}
