/*
 * Declares the mod's custom world-generation types under the "reccomplex" namespace, namely one
 * feature, one structure type and one structure piece type, and exposes holders for them. The
 * holders resolve only after register has attached the deferred registers to the mod event bus and
 * the registry events have run.
 */
package elvinor.reccomplex.worldgen;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RCWorldgenRegistry {
    public static final String LEGACY_CANARY_STRUCTURE_ID = "legacy_canary_structure";
    public static final String NATURAL_STRUCTURE_ID = "natural_structure";
    public static final String NATURAL_MARKER_ID = "natural_marker";

    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(BuiltInRegistries.FEATURE, "reccomplex");
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES = DeferredRegister.create(Registries.STRUCTURE_TYPE, "reccomplex");
    private static final DeferredRegister<StructurePieceType> STRUCTURE_PIECE_TYPES = DeferredRegister.create(Registries.STRUCTURE_PIECE, "reccomplex");

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> LEGACY_CANARY_STRUCTURE =
            FEATURES.register(LEGACY_CANARY_STRUCTURE_ID, () -> new LegacyCanaryStructureFeature(NoneFeatureConfiguration.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<RCNaturalStructure>> NATURAL_STRUCTURE =
            STRUCTURE_TYPES.register(NATURAL_STRUCTURE_ID, () -> () -> RCNaturalStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> NATURAL_MARKER =
            STRUCTURE_PIECE_TYPES.register(NATURAL_MARKER_ID, () -> RCNaturalStructurePiece::new);

    private RCWorldgenRegistry() {
    }

    /**
     * Must be called once during mod construction, before registry events fire, or none of these
     * entries are registered and the holders never resolve.
     */
    public static void register(IEventBus modEventBus) {
        FEATURES.register(modEventBus);
        STRUCTURE_TYPES.register(modEventBus);
        STRUCTURE_PIECE_TYPES.register(modEventBus);
    }
}
