/*
 * Carries a browser listing request: the tab, a text filter, the page number, the selected entry
 * id and the page size. The compact constructor normalizes each field, and decode builds through
 * it, so received values get the same defaults and bounds as locally built ones. encode and decode
 * share one field order.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BrowserRequestMessage(Tab tab, String filter, int page, String selectedId, int pageSize) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BrowserRequestMessage> TYPE = RCNetwork.payloadType("browser_request");
    public static final StreamCodec<RegistryFriendlyByteBuf, BrowserRequestMessage> STREAM_CODEC = StreamCodec.ofMember(BrowserRequestMessage::encode, BrowserRequestMessage::decode);
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int MAX_PAGE_SIZE = 100;

    public BrowserRequestMessage(Tab tab, String filter, int page, String selectedId) {
        // Supplies the default size of 20 rows, which still passes through the compact
        // constructor's clamping.
        this(tab, filter, page, selectedId, DEFAULT_PAGE_SIZE);
    }

    public BrowserRequestMessage {
        tab = tab == null ? Tab.STRUCTURES : tab;
        filter = clean(filter);
        page = Math.max(1, page);
        selectedId = clean(selectedId);
        // Uses the same bounds as BrowserActionMessage: a page size of 0 becomes 1 and 500 becomes
        // 100.
        pageSize = Math.max(1, Math.min(pageSize, MAX_PAGE_SIZE));
    }

    @Override
    public CustomPacketPayload.Type<BrowserRequestMessage> type() {
        return TYPE;
    }

    static void encode(BrowserRequestMessage message, FriendlyByteBuf buffer) {
        buffer.writeEnum(message.tab());
        buffer.writeUtf(message.filter());
        buffer.writeVarInt(message.page());
        buffer.writeUtf(message.selectedId());
        buffer.writeVarInt(message.pageSize());
    }

    static BrowserRequestMessage decode(FriendlyByteBuf buffer) {
        return new BrowserRequestMessage(buffer.readEnum(Tab.class), buffer.readUtf(), buffer.readVarInt(), buffer.readUtf(), buffer.readVarInt());
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Sent by ordinal through writeEnum and also used by BrowserActionMessage, so the order of the
     * constants matters to both payloads.
     */
    public enum Tab {
        STRUCTURES,
        SCHEMATICS,
        AUTHORING,
        BALANCE
    }
}
