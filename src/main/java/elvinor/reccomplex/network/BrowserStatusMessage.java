/*
 * Carries a success flag and a line of text as a network payload. The constructor turns null text
 * into an empty string and trims the rest, and decode goes through that constructor, so received
 * text is trimmed as well.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BrowserStatusMessage(boolean success, String text) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BrowserStatusMessage> TYPE = RCNetwork.payloadType("browser_status");
    public static final StreamCodec<RegistryFriendlyByteBuf, BrowserStatusMessage> STREAM_CODEC = StreamCodec.ofMember(BrowserStatusMessage::encode, BrowserStatusMessage::decode);

    public BrowserStatusMessage {
        text = text == null ? "" : text.trim();
    }

    @Override
    public CustomPacketPayload.Type<BrowserStatusMessage> type() {
        return TYPE;
    }

    static void encode(BrowserStatusMessage message, FriendlyByteBuf buffer) {
        // The flag is written before the text, and decode reads them in that same order.
        buffer.writeBoolean(message.success());
        buffer.writeUtf(message.text());
    }

    static BrowserStatusMessage decode(FriendlyByteBuf buffer) {
        return new BrowserStatusMessage(buffer.readBoolean(), buffer.readUtf());
    }
}
