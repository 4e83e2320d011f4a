/*
 * Carries a single keybind action (confirm, cancel or undo) as a network payload, encoded as the
 * enum's ordinal. A null action becomes CONFIRM in the compact constructor, so encode always has a
 * value to write.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record KeybindActionMessage(Action action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<KeybindActionMessage> TYPE = RCNetwork.payloadType("keybind_action");
    public static final StreamCodec<RegistryFriendlyByteBuf, KeybindActionMessage> STREAM_CODEC = StreamCodec.ofMember(KeybindActionMessage::encode, KeybindActionMessage::decode);

    public KeybindActionMessage {
        action = action == null ? Action.CONFIRM : action;
    }

    @Override
    public CustomPacketPayload.Type<KeybindActionMessage> type() {
        return TYPE;
    }

    static void encode(KeybindActionMessage message, FriendlyByteBuf buffer) {
        buffer.writeEnum(message.action());
    }

    static KeybindActionMessage decode(FriendlyByteBuf buffer) {
        return new KeybindActionMessage(buffer.readEnum(Action.class));
    }

    /**
     * Each constant's position is its wire value, so reordering or inserting constants changes
     * what a sent number decodes to.
     */
    public enum Action {
        CONFIRM,
        CANCEL,
        UNDO
    }
}
