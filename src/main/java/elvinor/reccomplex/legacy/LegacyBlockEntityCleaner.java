/*
 * Removes a block entity at a position from a level and from every pending store of its chunk, so
 * nothing is restored later. The ServerLevel overload removes the live entity first; both
 * overloads then clear the chunk's own entry, a ProtoChunk's stored block entity NBT, and a
 * "pendingBlockEntities" field reached by reflection. The field is looked up once when the class
 * loads; if it cannot be found the reflective step does nothing, and errors while using it are
 * swallowed.
 */
package elvinor.reccomplex.legacy;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

final class LegacyBlockEntityCleaner {
    /**
     * Null when the field is absent or cannot be made accessible, which turns
     * removePendingViaReflection into a no-op.
     */
    private static final Field PENDING_BLOCK_ENTITIES_FIELD = findPendingBlockEntitiesField();

    private LegacyBlockEntityCleaner() {
    }

    static void discard(ServerLevel level, BlockPos pos) {
        level.removeBlockEntity(pos);
        discardPending(level.getChunkAt(pos), pos);
    }

    /**
     * A WorldGenLevel has no level-wide removal here, so only the chunk's stores are cleared.
     */
    static void discard(WorldGenLevel level, BlockPos pos) {
        discardPending(level.getChunk(pos), pos);
    }

    static void discardPending(ChunkAccess chunk, BlockPos pos) {
        chunk.removeBlockEntity(pos);
        if (chunk instanceof ProtoChunk protoChunk) {
            protoChunk.getBlockEntityNbts().remove(pos);
        }
        removePendingViaReflection(chunk, pos);
    }

    private static void removePendingViaReflection(ChunkAccess chunk, BlockPos pos) {
        if (PENDING_BLOCK_ENTITIES_FIELD == null) {
            return;
        }
        try {
            Object value = PENDING_BLOCK_ENTITIES_FIELD.get(chunk);
            // The instanceof check skips a null or non-map value instead of failing.
            if (value instanceof Map<?, ?> rawMap) {
                rawMap.remove(pos);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static Field findPendingBlockEntitiesField() {
        try {
            Field field = ChunkAccess.class.getDeclaredField("pendingBlockEntities");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
