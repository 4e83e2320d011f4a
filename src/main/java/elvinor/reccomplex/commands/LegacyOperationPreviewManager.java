/*
 * Holds at most one pending place, paste or generate operation per player in a singleton's
 * concurrent map. Confirm, cancel and undo actions refer back to that entry. Creating an operation
 * reads the structure's block collection and computes its transformed size. It then builds a ghost
 * preview from a seeded placement plan and snapshots the structure with copied world data.
 * put(ServerPlayer) and clearAndSync send the resulting preview, or an empty one, to the client.
 * The UUID-only methods change the map without syncing. Logout drops the entry.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementPlan;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.network.OperationPreviewSyncMessage;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.RCExplicitNaturalGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "reccomplex")
final class LegacyOperationPreviewManager {

    /**
     * Upper bound on ghost blocks sent in one preview. Larger plans are down-sampled by
     * GhostPreview.capped rather than cut off.
     */
    static final int GHOST_BLOCK_CAP = 4096;

    static final LegacyOperationPreviewManager INSTANCE = new LegacyOperationPreviewManager();

    /**
     * Keyed by player UUID. A new put replaces any operation the player already had pending.
     */
    private final Map<UUID, PendingOperation> operations = new ConcurrentHashMap<>();

    void put(ServerPlayer player, PendingOperation operation) {
        put(player.getUUID(), operation);
        sync(player);
    }

    /**
     * Does not sync. Callers using this overload must call sync themselves if the client should
     * see the change.
     */
    void put(UUID playerId, PendingOperation operation) {
        operations.put(playerId, operation);
    }

    Optional<PendingOperation> get(UUID playerId) {
        return Optional.ofNullable(operations.get(playerId));
    }

    /**
     * Returns the removed operation, if any, so the caller can still act on it. No message is
     * sent.
     */
    Optional<PendingOperation> clear(UUID playerId) {
        return Optional.ofNullable(operations.remove(playerId));
    }

    void clearAndSync(ServerPlayer player) {
        clear(player.getUUID());
        sync(player);
    }

    OperationPreviewSyncMessage syncMessage(UUID playerId) {
        // With nothing pending, the client is sent OperationPreviewSyncMessage.empty() instead of
        // a preview.
        return get(playerId).map(PendingOperation::syncMessage).orElseGet(OperationPreviewSyncMessage::empty);
    }

    void sync(ServerPlayer player) {
        RCNetwork.sendOperationPreview(player, syncMessage(player.getUUID()));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the map entry is removed here. No sync is attempted for a player who is leaving.
        if (event.getEntity() instanceof ServerPlayer player) {
            INSTANCE.clear(player.getUUID());
        }
    }

    /**
     * The transformed bounding box of a structure; the block count is that of the
     * untransformed source volume.
     */
    static Dimensions transformedDimensions(int width, int height, int length, LegacyPlacementSettings settings) {
        // Width and length are each derived from both horizontal sizes, and height passes through
        // unchanged. blockCount is the plain product, e.g. 3x2x5 gives 30 under any transform.
        return new Dimensions(
            settings.transform().outputWidth(width, length),
            height,
            settings.transform().outputLength(width, length),
            width * height * length);
    }

    static PendingOperation create(Type type, LegacyStructure structure, String dimension, BlockPos origin, LegacyPlacementSettings settings) throws LegacyStructureLoadException {
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        Dimensions dimensions = transformedDimensions(blockCollection.width(), blockCollection.height(), blockCollection.length(), settings);
        GhostPreview ghostPreview = buildGhostPreview(structure, blockCollection, settings, origin, dimension, GHOST_BLOCK_CAP);
        // The snapshot holds worldData().copy() rather than the source structure's own world data
        // object.
        LegacyStructure snapshot = new LegacyStructure(structure.source(), structure.id(), structure.structureJson(), structure.worldData().copy());
        return new PendingOperation(type, snapshot, dimension, origin, settings, dimensions, ghostPreview);
    }

    static PendingOperation createGenerate(LegacyStructure structure, String dimension, RCExplicitNaturalGenerator.PlannedGeneration planned) throws LegacyStructureLoadException {
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        // A generate operation always uses compatibility mode, with the transform chosen by the
        // planned generation.
        LegacyPlacementSettings settings = new LegacyPlacementSettings(
            LegacyPlacementSettings.Mode.COMPATIBILITY,
            planned.transform(),
            "natural");
        Dimensions dimensions = transformedDimensions(blockCollection.width(), blockCollection.height(), blockCollection.length(), settings);
        GhostPreview ghostPreview = buildGhostPreview(structure, blockCollection, settings, planned.origin(), dimension, GHOST_BLOCK_CAP);
        LegacyStructure snapshot = new LegacyStructure(structure.source(), structure.id(), structure.structureJson(), structure.worldData().copy());
        // Only this factory passes the planned generation. The canonical constructor drops it for
        // every other type.
        return new PendingOperation(Type.GENERATE, snapshot, dimension, planned.origin(), settings, dimensions, ghostPreview, planned);
    }

    static GhostPreview buildGhostPreview(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyPlacementSettings settings, BlockPos origin, String dimension, int cap) {
        LegacyConversionReport report = new LegacyConversionReport();
        // The seed depends only on structure id, dimension and origin, so repeated previews of the
        // same request build the same plan.
        LegacyPlacementPlan plan = LegacyPlacementPlan.create(
            structure,
                blockCollection,
                new VanillaLegacyBlockStateResolver(),
                settings,
                report,
                previewPlacementSeed(structure, dimension, origin));
        List<OperationPreviewSyncMessage.GhostBlock> blocks = new ArrayList<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            // Only non-air SET_BLOCK operations become ghosts. Other operation kinds and air are
            // skipped.
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK || operation.state().isAir()) {
                continue;
            }
            BlockPos localPos = operation.localPos();
            BlockState state = operation.state();
            // Identity transforms skip the remapping. Otherwise the position is remapped using the
            // untransformed width and length, and the state is transformed to match.
            if (!settings.transform().isIdentity()) {
                localPos = settings.transform().local(localPos, blockCollection.width(), blockCollection.length());
                state = settings.transform().blockState(state);
            }
            blocks.add(new OperationPreviewSyncMessage.GhostBlock(localPos, state, operation.fallback()));
        }
        return GhostPreview.capped(blocks, cap);
    }

    private static long previewPlacementSeed(LegacyStructure structure, String dimension, BlockPos origin) {
        // The constants are mixed in by XOR. A null dimension hashes as "" and a null origin as
        // BlockPos.ZERO, so the seed is always defined.
        long seed = 5927686341504552001L;
        // hashCode is widened to long before the multiply, so the product uses the full 64 bits.
        seed ^= structure.id().hashCode() * -7046029254386353131L;
        seed ^= (dimension == null ? "" : dimension).hashCode() * -4417276706812531889L;
        seed ^= (origin == null ? BlockPos.ZERO : origin).asLong();
        return seed;
    }

    enum Type {
        PLACE("place"),
        PASTE("paste"),
        GENERATE("generate");

        private final String label;

        Type(String label) {
            this.label = label;
        }
    }

    record Dimensions(int width, int height, int length, int blockCount) {
    }

    record GhostPreview(List<OperationPreviewSyncMessage.GhostBlock> blocks, int omittedBlocks) {
        GhostPreview {
            // A null list becomes empty, and List.copyOf makes the stored list immutable.
            blocks = blocks == null ? List.of() : List.copyOf(blocks);
            // A negative omitted count is clamped to 0.
            omittedBlocks = Math.max(0, omittedBlocks);
        }

        static GhostPreview empty() {
            return new GhostPreview(List.of(), 0);
        }

        /**
         * Deterministically down-samples blocks above the cap by an even stride, so
         * the ghost keeps the structure's shape, and records how many were omitted.
         */
        static GhostPreview capped(List<OperationPreviewSyncMessage.GhostBlock> blocks, int cap) {
            List<OperationPreviewSyncMessage.GhostBlock> safeBlocks = blocks == null ? List.of() : blocks;
            int safeCap = Math.max(0, cap);
            // Lists within the cap pass through whole with nothing omitted. A negative cap is
            // treated as 0.
            if (safeBlocks.size() <= safeCap) {
                return new GhostPreview(safeBlocks, 0);
            }
            // A zero cap sends no blocks and counts all of them as omitted. It also keeps the
            // division below from dividing by zero.
            if (safeCap == 0) {
                return new GhostPreview(List.of(), safeBlocks.size());
            }
            List<OperationPreviewSyncMessage.GhostBlock> sampled = new ArrayList<>(safeCap);
            // Example with n = 10 and k = 4: the indices are 0, 2, 5 and 7, and 6 blocks are
            // omitted. The long cast keeps i * n from overflowing int.
            for (int i = 0; i < safeCap; i++) {
                // index = floor(i * n / k): strictly increasing, spread across the whole list.
                sampled.add(safeBlocks.get((int) ((long) i * safeBlocks.size() / safeCap)));
            }
            return new GhostPreview(sampled, safeBlocks.size() - sampled.size());
        }
    }

    record PendingOperation(
            Type type,
            LegacyStructure structure,
            String dimension,
            BlockPos origin,
            LegacyPlacementSettings settings,
            Dimensions dimensions,
            GhostPreview ghostPreview,
            RCExplicitNaturalGenerator.PlannedGeneration explicitGeneration) {
        /**
         * Convenience forms for operations without a ghost preview or planned generation. The
         * canonical constructor fills in the defaults.
         */
        PendingOperation(Type type, LegacyStructure structure, String dimension, BlockPos origin, LegacyPlacementSettings settings, Dimensions dimensions) {
            this(type, structure, dimension, origin, settings, dimensions, GhostPreview.empty(), null);
        }

        PendingOperation(Type type, LegacyStructure structure, String dimension, BlockPos origin, LegacyPlacementSettings settings, Dimensions dimensions, GhostPreview ghostPreview) {
            this(type, structure, dimension, origin, settings, dimensions, ghostPreview, null);
        }

        /**
         * Null type, origin, settings, dimension and ghost preview are replaced with defaults, so
         * syncMessage and describe never see them as null. structure and dimensions are not
         * defaulted.
         */
        PendingOperation {
            if (type == null) {
                type = Type.PLACE;
            }
            if (origin == null) {
                origin = BlockPos.ZERO;
            }
            if (settings == null) {
                settings = LegacyPlacementSettings.compatibility();
            }
            if (dimension == null) {
                dimension = "";
            }
            if (ghostPreview == null) {
                ghostPreview = GhostPreview.empty();
            }
            if (type != Type.GENERATE) {
                explicitGeneration = null;
            }
        }

        OperationPreviewSyncMessage syncMessage() {
            // Always wraps a Preview in Optional.of. The "no preview" message comes only from
            // OperationPreviewSyncMessage.empty in syncMessage(UUID).
            return new OperationPreviewSyncMessage(Optional.of(new OperationPreviewSyncMessage.Preview(
                type.label,
                structure.id(),
                settings.describe(),
                dimension,
                origin,
                dimensions.width(),
                dimensions.height(),
                dimensions.length(),
                dimensions.blockCount(),
                ghostPreview.blocks(),
                ghostPreview.omittedBlocks())));
        }

        String describe() {
            String generationDetails = "";
            // Generation details are appended only for GENERATE with a plan, using the anchor's x
            // and z and the plan's chunk span text.
            if (type == Type.GENERATE && explicitGeneration != null) {
                generationDetails = ", anchor=" + explicitGeneration.anchor().getX() + " " + explicitGeneration.anchor().getZ()
                    + ", chunks=" + explicitGeneration.chunkSpanText();
            }
            // Example: "place 'id' at 0, 64, 0 (3x2x5, 30 source blocks, mode=...)".
            return type.label + " '" + structure.id() + "' at " + origin.toShortString()
                + " (" + dimensions.width() + "x" + dimensions.height() + "x" + dimensions.length()
                + ", " + dimensions.blockCount() + " source blocks, mode=" + settings.describe() + generationDetails + ")";
        }
    }
}
