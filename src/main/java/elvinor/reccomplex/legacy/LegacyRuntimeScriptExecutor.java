/*
 * Runs a legacy block entity's scripts at a live world position by wrapping it as a one-tile
 * structure and passing it to a shared scripted placer with compatibility settings. The seed
 * depends only on the world seed and the position, so repeated triggers at one block get the same
 * seed.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

public final class LegacyRuntimeScriptExecutor {
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final LegacyScriptedStructurePlacer PLACER = new LegacyScriptedStructurePlacer(
            new VanillaLegacyBlockStateResolver(),
            LIBRARY
    );

    private LegacyRuntimeScriptExecutor() {
    }

    public static LegacyStructurePlacer.PlacementResult execute(ServerLevel level,
                                                                BlockPos origin,
                                                                CompoundTag legacyBlockEntity,
                                                                LegacyConversionReport report,
                                                                boolean redstoneTrigger) {
        // The copy leaves the caller's tag untouched, and placing the tile at local zero makes the
        // origin the block itself.
        CompoundTag runtimeBlockEntity = legacyBlockEntity.copy();
        runtimeBlockEntity.putInt("x", 0);
        runtimeBlockEntity.putInt("y", 0);
        runtimeBlockEntity.putInt("z", 0);
        ListTag tileEntities = new ListTag();
        tileEntities.add(runtimeBlockEntity);

        CompoundTag worldData = new CompoundTag();
        worldData.put("tileEntities", tileEntities);
        LegacyStructure runtimeStructure = new LegacyStructure("runtime", "runtime_script", "{}", worldData);
        return PLACER.runScriptsOnly(
                runtimeStructure,
                LegacyPlacementTarget.server(level),
                origin,
                LegacyPlacementSettings.compatibility(),
                report,
                stableSeed(level, origin),
                redstoneTrigger
        );
    }

    /**
     * The multiplier is odd, so the product is distinct for each packed position, and after the
     * XOR distinct positions in one world get distinct seeds.
     */
    private static long stableSeed(ServerLevel level, BlockPos origin) {
        long seed = 5927686345766095184L;
        seed ^= level.getSeed();
        seed ^= origin.asLong() * -7046029254386353131L;
        return seed;
    }
}
