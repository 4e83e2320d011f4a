/*
 * Carries a hand and a range value for the floating block selector item and applies them on the
 * server. handle reads the item in the named hand and writes the range onto that stack only when
 * it is the floating selector. For any other item, or for a null player, the message has no
 * effect.
 */
package elvinor.reccomplex.network;

import elvinor.reccomplex.item.FloatingBlockSelectorItem;
import elvinor.reccomplex.item.RCItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record FloatingSelectorRangeMessage(InteractionHand hand, float range) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FloatingSelectorRangeMessage> TYPE = RCNetwork.payloadType("floating_selector_range");
    public static final StreamCodec<RegistryFriendlyByteBuf, FloatingSelectorRangeMessage> STREAM_CODEC = StreamCodec.ofMember(FloatingSelectorRangeMessage::encode, FloatingSelectorRangeMessage::decode);

    @Override
    public CustomPacketPayload.Type<FloatingSelectorRangeMessage> type() {
        return TYPE;
    }

    static void encode(FloatingSelectorRangeMessage message, FriendlyByteBuf buffer) {
        buffer.writeEnum(message.hand());
        buffer.writeFloat(message.range());
    }

    static FloatingSelectorRangeMessage decode(FriendlyByteBuf buffer) {
        return new FloatingSelectorRangeMessage(buffer.readEnum(InteractionHand.class), buffer.readFloat());
    }

    static void handle(FloatingSelectorRangeMessage message, ServerPlayer player) {
        if (player == null) {
            return;
        }

        ItemStack stack = player.getItemInHand(message.hand());
        // The check uses the hand named in the message, so a selector held in the other hand is
        // left unchanged.
        if (stack.is(RCItems.BLOCK_SELECTOR_FLOATING.get())) {
            // The range is passed on exactly as received, with no bound applied in this method.
            FloatingBlockSelectorItem.setSelectionRange(stack, message.range());
        }
    }
}
