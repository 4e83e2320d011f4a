/*
 * Defines how a legacy block id, its metadata and optional block entity NBT become a modern block
 * state, with problems written to the report. The result flags whether a fallback was used, and
 * the default fallback for unknown blocks is air.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface LegacyBlockStateResolver {
    ResolvedBlockState resolve(String legacyId, int metadata, Optional<CompoundTag> blockEntityNbt, LegacyConversionReport report);

    default BlockState unknownBlockFallback() {
        return Blocks.AIR.defaultBlockState();
    }

    record ResolvedBlockState(BlockState state, boolean fallback) {
        public static ResolvedBlockState converted(BlockState state) {
            return new ResolvedBlockState(state, false);
        }

        public static ResolvedBlockState fallback(BlockState state) {
            return new ResolvedBlockState(state, true);
        }
    }
}
