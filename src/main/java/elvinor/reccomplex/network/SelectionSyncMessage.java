/*
 * Syncs the two selection corners from server to client, each of which may be unset. Each corner
 * is sent as a presence boolean followed by a block position when set. decode reads first and then
 * second in the same order encode wrote them.
 */
package elvinor.reccomplex.network;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SelectionSyncMessage(Optional<BlockPos> first, Optional<BlockPos> second) implements CustomPacketPayload {
    public static final Type<SelectionSyncMessage> TYPE = RCNetwork.payloadType("selection_sync");
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectionSyncMessage> STREAM_CODEC = StreamCodec.ofMember(SelectionSyncMessage::encode, SelectionSyncMessage::decode);

    /**
     * Null Optionals become empty, so the write helper can call isPresent on both corners.
     */
    public SelectionSyncMessage {
        first = first == null ? Optional.empty() : first;
        second = second == null ? Optional.empty() : second;
    }

    public static SelectionSyncMessage empty() {
        return new SelectionSyncMessage(Optional.empty(), Optional.empty());
    }

    @Override
    public Type<SelectionSyncMessage> type() {
        return TYPE;
    }

    /**
     * The order is first, then second; decode's argument order relies on it.
     */
    static void encode(SelectionSyncMessage message, FriendlyByteBuf buffer) {
        writeOptionalBlockPos(buffer, message.first());
        writeOptionalBlockPos(buffer, message.second());
    }

    static SelectionSyncMessage decode(FriendlyByteBuf buffer) {
        return new SelectionSyncMessage(readOptionalBlockPos(buffer), readOptionalBlockPos(buffer));
    }

    /**
     * With first set and second unset, the buffer holds true, the first position, then false.
     */
    private static void writeOptionalBlockPos(FriendlyByteBuf buffer, Optional<BlockPos> pos) {
        buffer.writeBoolean(pos.isPresent());
        pos.ifPresent(buffer::writeBlockPos);
    }

    /**
     * When the flag is false no position bytes follow, so the next read starts right after the
     * flag.
     */
    private static Optional<BlockPos> readOptionalBlockPos(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? Optional.of(buffer.readBlockPos()) : Optional.empty();
    }
}
