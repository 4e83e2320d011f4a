package elvinor.reccomplex.client;

import elvinor.reccomplex.network.OperationPreviewSyncMessage;

/**
 * Holds the last operation preview the server synced to this client. It starts empty, with no
 * preview.
 */
public final class LegacyOperationPreviewClientState {
    private static OperationPreviewSyncMessage preview = OperationPreviewSyncMessage.empty();

    private LegacyOperationPreviewClientState() {
    }

    /**
     * Each sync replaces the whole preview; a null message clears it.
     */
    public static void set(OperationPreviewSyncMessage message) {
        preview = message == null ? OperationPreviewSyncMessage.empty() : message;
    }

    public static OperationPreviewSyncMessage get() {
        return preview;
    }
}
