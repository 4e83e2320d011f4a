/*
 * Carries an optional operation preview from server to client: a presence flag, then the preview's
 * four strings, origin, sizes, counts and a list of ghost blocks, each sent as a position, a
 * block-state id and a fallback flag. encode and decode must keep exactly the same field order.
 * decode first reads the fixed header into a Preview with an empty ghost list, then reads the
 * ghost entries and builds the final Preview from both. The Preview and GhostBlock constructors
 * replace nulls and clamp negative numbers, so encode never meets a null string, position or list.
 */
package elvinor.reccomplex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record OperationPreviewSyncMessage(Optional<OperationPreviewSyncMessage.Preview> preview) implements CustomPacketPayload {
    public static final Type<OperationPreviewSyncMessage> TYPE = RCNetwork.payloadType("operation_preview_sync");
    public static final StreamCodec<RegistryFriendlyByteBuf, OperationPreviewSyncMessage> STREAM_CODEC = StreamCodec.ofMember(OperationPreviewSyncMessage::encode, OperationPreviewSyncMessage::decode);

    /**
     * A null Optional becomes empty, so encode can call preview().isPresent() without a null
     * check.
     */
    public OperationPreviewSyncMessage {
        preview = preview == null ? Optional.empty() : preview;
    }

    public static OperationPreviewSyncMessage empty() {
        return new OperationPreviewSyncMessage(Optional.empty());
    }

    @Override
    public Type<OperationPreviewSyncMessage> type() {
        return TYPE;
    }

    /**
     * When the flag is false nothing else is written, and decode stops after the flag.
     * omittedGhostBlocks is written before the ghost list, and decode relies on that order.
     */
    static void encode(OperationPreviewSyncMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.preview().isPresent());
        message.preview().ifPresent(preview -> {
            buffer.writeUtf(preview.operationType());
            buffer.writeUtf(preview.label());
            buffer.writeUtf(preview.mode());
            buffer.writeUtf(preview.dimension());
            buffer.writeBlockPos(preview.origin());
            buffer.writeVarInt(preview.width());
            buffer.writeVarInt(preview.height());
            buffer.writeVarInt(preview.length());
            buffer.writeVarInt(preview.blockCount());
            buffer.writeVarInt(preview.omittedGhostBlocks());
            // The count goes ahead of the entries so decode knows how many entries to read.
            buffer.writeVarInt(preview.ghostBlocks().size());
            for (GhostBlock ghostBlock : preview.ghostBlocks()) {
                buffer.writeBlockPos(ghostBlock.localPos());
                buffer.writeVarInt(ghostBlock.stateId());
                buffer.writeBoolean(ghostBlock.fallback());
            }
        });
    }

    static OperationPreviewSyncMessage decode(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return empty();
        }

        // Java evaluates constructor arguments left to right, so these reads run in the order
        // encode wrote them; the last argument reads omittedGhostBlocks, matching its place before
        // the ghost count. The empty list only fills the slot until the ghost blocks are read.
        Preview preview = new Preview(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readBlockPos(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), List.of(), buffer.readVarInt());
        int ghostCount = buffer.readVarInt();
        // The capacity comes straight from the count read off the buffer.
        ArrayList<GhostBlock> ghostBlocks = new ArrayList<>(ghostCount);
        for (int i = 0; i < ghostCount; i++) {
            ghostBlocks.add(new GhostBlock(buffer.readBlockPos(), buffer.readVarInt(), buffer.readBoolean()));
        }
        // Preview is immutable, so the header values are copied into a new instance together with
        // the decoded ghost list.
        return new OperationPreviewSyncMessage(Optional.of(new Preview(
                preview.operationType(), preview.label(), preview.mode(), preview.dimension(), preview.origin(),
                preview.width(), preview.height(), preview.length(), preview.blockCount(), ghostBlocks, preview.omittedGhostBlocks())));
    }

    public record Preview(String operationType, String label, String mode, String dimension, BlockPos origin,
                          int width, int height, int length, int blockCount, List<GhostBlock> ghostBlocks,
                          int omittedGhostBlocks) {
        /**
         * Builds a preview that has no ghost data, with an empty ghost list and zero omitted
         * blocks.
         */
        public Preview(String operationType, String label, String mode, String dimension, BlockPos origin,
                       int width, int height, int length, int blockCount) {
            this(operationType, label, mode, dimension, origin, width, height, length, blockCount, List.of(), 0);
        }

        /**
         * Nulls become empty strings, BlockPos.ZERO or an empty list, and negative numbers become
         * 0. List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the preview.
         */
        public Preview {
            operationType = operationType == null ? "" : operationType;
            label = label == null ? "" : label;
            mode = mode == null ? "" : mode;
            dimension = dimension == null ? "" : dimension;
            origin = origin == null ? BlockPos.ZERO : origin;
            width = Math.max(0, width);
            height = Math.max(0, height);
            length = Math.max(0, length);
            blockCount = Math.max(0, blockCount);
            ghostBlocks = ghostBlocks == null ? List.of() : List.copyOf(ghostBlocks);
            omittedGhostBlocks = Math.max(0, omittedGhostBlocks);
        }

        /**
         * Joins the three sizes as width x height x length; width 3, height 4, length 5 gives
         * "3x4x5".
         */
        public String dimensions() {
            return width + "x" + height + "x" + length;
        }

        /**
         * With 2 ghost blocks and 3 omitted this returns "partial ghost 2/5 block(s)". With 2 and
         * 0 it returns "2 ghost block(s)", and with none of either it returns an empty string.
         */
        public String ghostSummary() {
            if (ghostBlocks.isEmpty() && omittedGhostBlocks == 0) {
                return "";
            }
            if (omittedGhostBlocks == 0) {
                return ghostBlocks.size() + " ghost block(s)";
            }
            return "partial ghost " + ghostBlocks.size() + "/" + (ghostBlocks.size() + omittedGhostBlocks) + " block(s)";
        }
    }

    public record GhostBlock(BlockPos localPos, int stateId, boolean fallback) {
        /**
         * A null position becomes BlockPos.ZERO and a negative state id becomes 0, so encode can
         * always write both fields.
         */
        public GhostBlock {
            localPos = localPos == null ? BlockPos.ZERO : localPos;
            stateId = Math.max(0, stateId);
        }

        /**
         * Stores the state as its numeric id from Block.getId, and a null state is stored as id 0.
         */
        public GhostBlock(BlockPos localPos, BlockState state, boolean fallback) {
            this(localPos, state == null ? 0 : Block.getId(state), fallback);
        }

        /**
         * Looks the id up again through Block.stateById on every call instead of keeping the state
         * object.
         */
        public BlockState state() {
            return Block.stateById(stateId);
        }
    }
}
