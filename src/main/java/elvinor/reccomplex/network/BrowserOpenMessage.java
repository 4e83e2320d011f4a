/*
 * Defines a payload with no fields, where the arrival of a message of this type is all it conveys.
 * encode writes nothing, and decode reads nothing and returns a new instance, so the payload has
 * no body of its own.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BrowserOpenMessage() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BrowserOpenMessage> TYPE = RCNetwork.payloadType("browser_open");
    public static final StreamCodec<RegistryFriendlyByteBuf, BrowserOpenMessage> STREAM_CODEC = StreamCodec.ofMember(BrowserOpenMessage::encode, BrowserOpenMessage::decode);

    @Override
    public CustomPacketPayload.Type<BrowserOpenMessage> type() {
        return TYPE;
    }

    static void encode(BrowserOpenMessage message, FriendlyByteBuf buffer) {
    }

    static BrowserOpenMessage decode(FriendlyByteBuf buffer) {
        return new BrowserOpenMessage();
    }
}
