/*
 * Turns a legacy structure's block collection into an unmodifiable list of placement operations
 * plus a summary of their counts. create walks the blocks in collection order and gives each one
 * operation, taken from the first step that applies: a replace rule (compatibility mode only), the
 * internal-block policy, plain-air preservation, or a resolved block state. Resolved states are
 * cached per legacy id, metadata and state key, so the resolver runs once per distinct block.
 * Three repair passes then rewrite the states of split door halves, adjacent single chests and
 * double plant halves. Summary counts the repaired list.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public final class LegacyPlacementPlan
{
    /**
     * Copied with List.copyOf in the constructor, so callers of operations() cannot change the
     * plan's contents.
     */
    private final List<Operation> operations;
    private final Summary summary;

    private LegacyPlacementPlan(List<Operation> operations, Summary summary)
    {
        this.operations = List.copyOf(operations);
        this.summary = summary;
    }

    /**
     * Uses a placement seed of 0, so every plan built through this overload hands the replace
     * rules the same seed.
     */
    public static LegacyPlacementPlan create(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyBlockStateResolver blockStateResolver, LegacyPlacementSettings settings, LegacyConversionReport report)
    {
        return create(structure, blockCollection, blockStateResolver, settings, report, 0L);
    }

    /**
     * resolvedStates lets each distinct key reach the resolver, and so the report, only once.
     * uniqueLegacyStates counts the source keys of every block, including blocks that a replace
     * rule later swaps out.
     */
    public static LegacyPlacementPlan create(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyBlockStateResolver blockStateResolver, LegacyPlacementSettings settings, LegacyConversionReport report, long placementSeed)
    {
        Map<BlockKey, LegacyBlockStateResolver.ResolvedBlockState> resolvedStates = new HashMap<>();
        Set<BlockKey> uniqueLegacyStates = new HashSet<>();
        List<Operation> operations = new ArrayList<>(blockCollection.size());
        LegacyTransformerSemantics transformerSemantics = LegacyTransformerSemantics.parse(structure);
        LegacyReplaceTransformer.Rules replaceRules = LegacyReplaceTransformer.parse(structure, report);
        LegacyPropertyReplaceTransformer.Rules propertyRules = LegacyPropertyReplaceTransformer.parse(structure, report);
        Set<BlockPos> scriptMarkerBlockEntities = scriptMarkerBlockEntityPositions(structure);

        // Unsupported rules are reported once per rule, before any block is visited and whatever
        // the mode, under a key built from the rule kind and the structure id.
        replaceRules.rules().stream()
                .filter(rule -> !rule.supported())
                .forEach(rule -> report.recordUnresolvedNbt("replace:" + structure.id(), rule.unsupportedReason()));
        propertyRules.rules().stream()
                .filter(rule -> !rule.supported())
                .forEach(rule -> report.recordUnresolvedNbt("propertyReplace:" + structure.id(), rule.unsupportedReason()));

        // Each block goes through the steps in a fixed order: replacement, internal policy, plain
        // air, normal resolution. The first step that matches adds the block's only operation and
        // moves on with continue.
        for (int i = 0; i < blockCollection.size(); i++)
        {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            BlockKey key = blockKey(mapping, metadata);
            uniqueLegacyStates.add(key);
            BlockPos localPos = new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i));

            // Replace rules apply only in COMPATIBILITY mode. In any other mode the Optional is
            // empty and this step is skipped.
            Optional<LegacyReplaceTransformer.Destination> replacement = settings.mode() == LegacyPlacementSettings.Mode.COMPATIBILITY
                    ? replaceRules.replacementFor(mapping.blockId(), metadata, localPos, placementSeed)
                    : Optional.empty();
            if (replacement.isPresent())
            {
                LegacyReplaceTransformer.Destination destination = replacement.get();
                // The key has an empty state key, so a destination shares its cache entry with any
                // unreplaced block of the same id and metadata that has no state tag. The resolver
                // gets no state in either case.
                BlockKey replacementKey = new BlockKey(destination.blockId(), destination.metadata(), "");
                LegacyBlockStateResolver.ResolvedBlockState resolved = resolvedStates.computeIfAbsent(replacementKey, ignored -> blockStateResolver.resolve(destination.blockId(), destination.metadata(), Optional.empty(), report));
                // Property rules are matched against the source block's id and metadata, not the
                // destination's. explicitState is false, so the chest and double plant repairs may
                // still change this state.
                BlockState state = propertyRules.apply(mapping.blockId(), metadata, resolved.state());
                operations.add(Operation.setBlock(localPos, destination.blockId(), destination.metadata(), state, resolved.fallback(), false));
                continue;
            }

            // The last argument is true only when no RC-internal or scripted block entity sits at
            // this local position, as gathered by scriptMarkerBlockEntityPositions.
            Optional<LegacyRcInternalBlockPolicy.Decision> internalDecision = LegacyRcInternalBlockPolicy.decide(mapping.blockId(), metadata, settings, report, !scriptMarkerBlockEntities.contains(localPos));
            if (internalDecision.isPresent())
            {
                operations.add(Operation.internal(localPos, mapping.blockId(), metadata, internalDecision.get()));
                continue;
            }
            // Keeps whatever the world already has in place of legacy air, either "air" or
            // "minecraft:air" after trimming and lowercasing, when the structure's transformers
            // ask for plain air to be preserved.
            if (transformerSemantics.preservesPlainAir(settings) && isLegacyAir(mapping.blockId()))
            {
                operations.add(Operation.preserveWorld(localPos, mapping.blockId(), metadata));
                continue;
            }

            // The cache key includes the state key, so one id and metadata with different explicit
            // property sets resolves separately.
            LegacyBlockStateResolver.ResolvedBlockState resolved = resolvedStates.computeIfAbsent(key, ignored -> blockStateResolver.resolve(mapping.blockId(), metadata, mapping.state(), report));
            BlockState state = settings.mode() == LegacyPlacementSettings.Mode.COMPATIBILITY
                    ? propertyRules.apply(mapping.blockId(), metadata, resolved.state())
                    : resolved.state();
            // explicitState is true only when the mapping's state tag holds a "properties"
            // compound. The chest and double plant repairs skip such operations.
            operations.add(Operation.setBlock(localPos, mapping.blockId(), metadata, state, resolved.fallback(), mapping.state().map(tag -> LegacyNbtCompat.contains(tag, "properties", Tag.TAG_COMPOUND)).orElse(false)));
        }

        // Each repair pass returns its input list unchanged when it finds nothing to pair. Doors
        // are repaired first, then chests, then double plants.
        List<Operation> finalOperations = repairLegacyDoorPairStates(operations, blockCollection);
        finalOperations = repairLegacyChestPairStates(finalOperations);
        finalOperations = repairLegacyDoublePlantPairStates(finalOperations);
        return new LegacyPlacementPlan(finalOperations, Summary.from(finalOperations, uniqueLegacyStates.size()));
    }

    public List<Operation> operations()
    {
        return operations;
    }

    public Summary summary()
    {
        return summary;
    }

    /**
     * Only SET_BLOCK and SET_INTERNAL_AIR operations carry a block state. Operations built here
     * with any other kind have a null state.
     */
    public enum OperationKind
    {
        SET_BLOCK,
        SET_INTERNAL_AIR,
        CLEAR_TO_AIR,
        PRESERVE_WORLD,
        NATURAL_FILL,
        SKIP_INTERNAL
    }

    /**
     * fallback reports the resolver's flag for the placed state. explicitState marks operations
     * whose state came from a legacy properties compound.
     */
    public record Operation(OperationKind kind, BlockPos localPos, String legacyBlockId, int metadata, BlockState state, boolean fallback, boolean explicitState)
    {
        private static Operation setBlock(BlockPos localPos, String legacyBlockId, int metadata, BlockState state, boolean fallback, boolean explicitState)
        {
            return new Operation(OperationKind.SET_BLOCK, localPos, legacyBlockId, metadata, state, fallback, explicitState);
        }

        private static Operation preserveWorld(BlockPos localPos, String legacyBlockId, int metadata)
        {
            return new Operation(OperationKind.PRESERVE_WORLD, localPos, legacyBlockId, metadata, null, false, false);
        }

        private static Operation internal(BlockPos localPos, String legacyBlockId, int metadata, LegacyRcInternalBlockPolicy.Decision decision)
        {
            OperationKind kind = switch (decision.action())
            {
                case SET_AIR_RAW -> OperationKind.SET_INTERNAL_AIR;
                case CLEAR_TO_AIR -> OperationKind.CLEAR_TO_AIR;
                case PRESERVE_WORLD -> OperationKind.PRESERVE_WORLD;
                case NATURAL_FILL -> OperationKind.NATURAL_FILL;
                case SKIP_INTERNAL -> OperationKind.SKIP_INTERNAL;
            };
            // Only raw internal air gets a concrete state, which is plain air; every other
            // internal kind is left for the placer to handle by its kind.
            BlockState state = kind == OperationKind.SET_INTERNAL_AIR ? Blocks.AIR.defaultBlockState() : null;
            return new Operation(kind, localPos, legacyBlockId, metadata, state, false, false);
        }

        /**
         * Plain translation with no rotation or mirroring. For example, origin (100, 64, 200) and
         * local position (1, 2, 3) give (101, 66, 203).
         */
        public BlockPos target(BlockPos origin)
        {
            return origin.offset(localPos);
        }
    }

    /**
     * Candidates are SET_BLOCK operations with a door legacy id whose collection entry has no
     * state tag at all; unlike the other repairs, this check reads the collection and not
     * explicitState. Each candidate's position maps to its list index.
     */
    private static List<Operation> repairLegacyDoorPairStates(List<Operation> operations, LegacyBlockCollection blockCollection)
    {
        Map<BlockPos, Integer> doorOperations = new HashMap<>();
        for (int i = 0; i < operations.size(); i++)
        {
            Operation operation = operations.get(i);
            if (operation.kind() == OperationKind.SET_BLOCK && isLegacyDoorBlockId(operation.legacyBlockId()) && !hasExplicitLegacyState(blockCollection, operation.localPos()))
                doorOperations.put(operation.localPos(), i);
        }
        if (doorOperations.isEmpty())
            return operations;

        // Edits go into a copy, so the lookups below keep reading the unrepaired operations.
        List<Operation> repaired = new ArrayList<>(operations);
        Set<BlockPos> repairedPositions = new HashSet<>();
        for (Operation lower : operations)
        {
            // Metadata bit 8 marks the upper half of a legacy door
            if (!doorOperations.containsKey(lower.localPos()) || (lower.metadata() & 8) != 0 || repairedPositions.contains(lower.localPos()))
                continue;

            // The upper half must sit directly above the lower half, have bit 8 set, and resolve
            // to the same door id after renaming.
            Integer upperIndex = doorOperations.get(lower.localPos().above());
            if (upperIndex == null)
                continue;
            Operation upper = operations.get(upperIndex);
            if ((upper.metadata() & 8) == 0 || !sameLegacyDoorBlock(lower.legacyBlockId(), upper.legacyBlockId()))
                continue;

            int lowerIndex = doorOperations.get(lower.localPos());
            // Both halves get one merged state: facing and open come from the lower half's
            // metadata, hinge and powered from the upper half's. For example, lower 4 with upper 9
            // gives open true (bit 4), a right hinge (upper bit 1) and not powered (upper bit 2
            // clear).
            repaired.set(lowerIndex, withState(lower, mergedDoorState(lower.state(), lower.metadata(), upper.metadata(), DoubleBlockHalf.LOWER)));
            repaired.set(upperIndex, withState(upper, mergedDoorState(upper.state(), lower.metadata(), upper.metadata(), DoubleBlockHalf.UPPER)));
            // Recording both positions stops a lower half already used in a pair from being paired
            // again.
            repairedPositions.add(lower.localPos());
            repairedPositions.add(upper.localPos());
        }
        return repaired;
    }

    /**
     * Candidates are single chests without an explicit state. Fewer than two cannot form a pair,
     * so the list is returned as is.
     */
    private static List<Operation> repairLegacyChestPairStates(List<Operation> operations)
    {
        Map<BlockPos, Integer> candidates = new HashMap<>();
        for (int i = 0; i < operations.size(); i++)
        {
            Operation operation = operations.get(i);
            if (operation.kind() == OperationKind.SET_BLOCK
                    && !operation.explicitState()
                    && operation.state().getBlock() instanceof ChestBlock
                    && operation.state().hasProperty(ChestBlock.TYPE)
                    && operation.state().getValue(ChestBlock.TYPE) == ChestType.SINGLE)
            {
                candidates.put(operation.localPos(), i);
            }
        }
        if (candidates.size() < 2)
            return operations;

        List<Operation> repaired = new ArrayList<>(operations);
        Set<BlockPos> paired = new HashSet<>();
        for (Operation operation : operations)
        {
            if (!candidates.containsKey(operation.localPos()) || paired.contains(operation.localPos()))
                continue;

            // The clockwise side is tried before the counterclockwise side. The neighbor must be
            // the same chest block with the same facing. For example, a north-facing chest at
            // (0,0,0) pairs first with one at (1,0,0), the east side: it becomes LEFT and the
            // neighbor RIGHT.
            Direction facing = operation.state().getValue(ChestBlock.FACING);
            for (Direction direction : List.of(facing.getClockWise(), facing.getCounterClockWise()))
            {
                BlockPos neighborPos = operation.localPos().relative(direction);
                Integer neighborIndex = candidates.get(neighborPos);
                if (neighborIndex == null || paired.contains(neighborPos))
                    continue;

                Operation neighbor = operations.get(neighborIndex);
                if (!neighbor.state().is(operation.state().getBlock()) || neighbor.state().getValue(ChestBlock.FACING) != facing)
                    continue;

                ChestType type = direction == facing.getClockWise() ? ChestType.LEFT : ChestType.RIGHT;
                int currentIndex = candidates.get(operation.localPos());
                repaired.set(currentIndex, withState(operation, operation.state().setValue(ChestBlock.TYPE, type)));
                repaired.set(neighborIndex, withState(neighbor, neighbor.state().setValue(ChestBlock.TYPE, type.getOpposite())));
                paired.add(operation.localPos());
                paired.add(neighborPos);
                // Stops after the first match, and together with paired this puts each chest in at
                // most one pair.
                break;
            }
        }
        return repaired;
    }

    /**
     * Candidates are SET_BLOCK operations without an explicit state whose legacy id normalizes to
     * "minecraft:double_plant" and that resolved to a DoublePlantBlock. A lower half (bit 8 clear)
     * pairs with a candidate directly above it that has bit 8 set.
     */
    private static List<Operation> repairLegacyDoublePlantPairStates(List<Operation> operations)
    {
        Map<BlockPos, Integer> candidates = new HashMap<>();
        for (int i = 0; i < operations.size(); i++)
        {
            Operation operation = operations.get(i);
            if (operation.kind() == OperationKind.SET_BLOCK
                    && !operation.explicitState()
                    && "minecraft:double_plant".equals(normalizeBlockId(operation.legacyBlockId()))
                    && operation.state().getBlock() instanceof DoublePlantBlock)
            {
                candidates.put(operation.localPos(), i);
            }
        }
        if (candidates.size() < 2)
            return operations;

        List<Operation> repaired = new ArrayList<>(operations);
        for (Operation lower : operations)
        {
            // Operations with bit 8 set are upper halves, so each pair is handled once, from its
            // lower half.
            if (!candidates.containsKey(lower.localPos()) || (lower.metadata() & 8) != 0)
                continue;

            Integer upperIndex = candidates.get(lower.localPos().above());
            if (upperIndex == null)
                continue;
            Operation upper = operations.get(upperIndex);
            if ((upper.metadata() & 8) == 0)
                continue;

            int lowerIndex = candidates.get(lower.localPos());
            // The lower half keeps all of its resolved state except HALF, which is forced to
            // LOWER.
            BlockState lowerState = lower.state().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER);
            // The upper half takes the plant type from the lower half
            BlockState upperState = lower.state().getBlock().defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
            repaired.set(lowerIndex, withState(lower, lowerState));
            repaired.set(upperIndex, withState(upper, upperState));
        }
        return repaired;
    }

    /**
     * Copies every field except the state, so kind, position, metadata and flags stay the same
     * through the repair passes.
     */
    private static Operation withState(Operation operation, BlockState state)
    {
        return new Operation(operation.kind(), operation.localPos(), operation.legacyBlockId(), operation.metadata(), state, operation.fallback(), operation.explicitState());
    }

    private static BlockState mergedDoorState(BlockState state, int lowerMetadata, int upperMetadata, DoubleBlockHalf half)
    {
        // The lower half's metadata gives facing and open, and the upper half's gives hinge and
        // powered. Every set goes through setIfPresent, so a state that lacks a door property, or
        // is null, comes back without that change.
        Direction facing = VanillaLegacyBlockStateResolver.doorDirectionFromLegacyMetadata(lowerMetadata);
        DoorHingeSide hinge = (upperMetadata & 0x1) != 0 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
        state = setIfPresent(state, DoorBlock.HALF, half);
        state = setIfPresent(state, DoorBlock.FACING, facing);
        state = setIfPresent(state, DoorBlock.OPEN, (lowerMetadata & 0x4) != 0);
        state = setIfPresent(state, DoorBlock.HINGE, hinge);
        return setIfPresent(state, DoorBlock.POWERED, (upperMetadata & 0x2) != 0);
    }

    /**
     * Positions outside the collection's width, height or length count as having no explicit state
     * instead of reaching index().
     */
    private static boolean hasExplicitLegacyState(LegacyBlockCollection blockCollection, BlockPos localPos)
    {
        if (localPos.getX() < 0 || localPos.getX() >= blockCollection.width()
                || localPos.getY() < 0 || localPos.getY() >= blockCollection.height()
                || localPos.getZ() < 0 || localPos.getZ() >= blockCollection.length())
        {
            return false;
        }
        return blockCollection.mappingAt(blockCollection.index(localPos.getX(), localPos.getY(), localPos.getZ())).state().isPresent();
    }

    private static boolean sameLegacyDoorBlock(String first, String second)
    {
        return legacyDoorBlockId(first).equals(legacyDoorBlockId(second));
    }

    private static boolean isLegacyDoorBlockId(String legacyBlockId)
    {
        return !legacyDoorBlockId(legacyBlockId).isEmpty();
    }

    /**
     * Returns the renamed door id, or an empty string for any block that is not one of the listed
     * doors. Two legacy spellings that rename to the same door therefore count as the same door
     * block.
     */
    private static String legacyDoorBlockId(String legacyBlockId)
    {
        String normalized = normalizeBlockId(legacyBlockId);
        String renamed = VanillaLegacyBlockStateResolver.legacyRenamedBlockId(normalized);
        return switch (renamed)
        {
            case "minecraft:oak_door",
                    "minecraft:iron_door",
                    "minecraft:spruce_door",
                    "minecraft:birch_door",
                    "minecraft:jungle_door",
                    "minecraft:acacia_door",
                    "minecraft:dark_oak_door" -> renamed;
            default -> "";
        };
    }

    /**
     * Trims, adds the "minecraft:" namespace when there is no colon, then lowercases. For example,
     * " Double_Plant " becomes "minecraft:double_plant", and null becomes "minecraft:".
     */
    private static String normalizeBlockId(String value)
    {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.contains(":"))
            normalized = "minecraft:" + normalized;
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the state untouched when it is null or lacks the property, so callers can set door
     * properties on any resolved block.
     */
    private static <T extends Comparable<T>> BlockState setIfPresent(BlockState state, Property<T> property, T value)
    {
        return state != null && state.hasProperty(property) ? state.setValue(property, value) : state;
    }

    public record Summary(int setBlocks, int setAirBlocks, int fallbackBlocks, int rawInternalAirBlocks, int airClearingPlaceholders, int preservedPlaceholders, int naturalFillPlaceholders, int skippedInternalMarkers, int uniqueLegacyStates)
    {
        /**
         * SET_BLOCK operations count as air or non-air by their state. fallbackBlocks is counted
         * on top of that split, so a fallback block shows up in two counters.
         */
        private static Summary from(List<Operation> operations, int uniqueLegacyStates)
        {
            int setBlocks = 0;
            int setAirBlocks = 0;
            int fallbackBlocks = 0;
            int rawInternalAirBlocks = 0;
            int airClearingPlaceholders = 0;
            int preservedPlaceholders = 0;
            int naturalFillPlaceholders = 0;
            int skippedInternalMarkers = 0;
            for (Operation operation : operations)
            {
                switch (operation.kind())
                {
                    case SET_BLOCK ->
                    {
                        if (operation.state().isAir())
                            setAirBlocks++;
                        else
                            setBlocks++;
                        if (operation.fallback())
                            fallbackBlocks++;
                    }
                    case SET_INTERNAL_AIR -> rawInternalAirBlocks++;
                    case CLEAR_TO_AIR -> airClearingPlaceholders++;
                    case PRESERVE_WORLD -> preservedPlaceholders++;
                    case NATURAL_FILL -> naturalFillPlaceholders++;
                    case SKIP_INTERNAL -> skippedInternalMarkers++;
                }
            }
            return new Summary(setBlocks, setAirBlocks, fallbackBlocks, rawInternalAirBlocks, airClearingPlaceholders, preservedPlaceholders, naturalFillPlaceholders, skippedInternalMarkers, uniqueLegacyStates);
        }

        /**
         * Adds up the internal and placeholder kinds but leaves out skippedInternalMarkers.
         */
        public int placeholderOperations()
        {
            return rawInternalAirBlocks + airClearingPlaceholders + preservedPlaceholders + naturalFillPlaceholders;
        }
    }

    private static boolean isLegacyAir(String legacyBlockId)
    {
        // Uses normalize, which adds no namespace, so both the bare and the namespaced spelling
        // must be checked.
        return "air".equals(normalize(legacyBlockId)) || "minecraft:air".equals(normalize(legacyBlockId));
    }

    /**
     * Collects the positions of entries in the "tileEntities" list that are RC-internal block
     * entities or carry a supported script. An absent list gives an empty set, and a missing
     * coordinate reads as 0. create compares these positions with local block positions.
     */
    static Set<BlockPos> scriptMarkerBlockEntityPositions(LegacyStructure structure)
    {
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST))
            return Set.of();

        Set<BlockPos> positions = new HashSet<>();
        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        for (int i = 0; i < tileEntities.size(); i++)
        {
            CompoundTag blockEntity = tileEntities.getCompoundOrEmpty(i);
            if (LegacyBlockEntityImporter.isRcInternalBlockEntityId(blockEntity.getStringOr("id", ""))
                    || LegacyWorldScriptParser.hasSupportedScript(blockEntity))
            {
                positions.add(new BlockPos(
                        blockEntity.getIntOr("x", 0),
                        blockEntity.getIntOr("y", 0),
                        blockEntity.getIntOr("z", 0)
                ));
            }
        }
        return positions;
    }

    private static String normalize(String value)
    {
        // Trims and lowercases only. null becomes an empty string, and no namespace is added.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static BlockKey blockKey(LegacyBlockCollection.LegacyBlockMappingEntry mapping, int metadata)
    {
        return new BlockKey(mapping.blockId(), metadata, stateKey(mapping.state()));
    }

    /**
     * Builds a cache key that ignores property order. A missing tag gives "", and a tag without a
     * "properties" compound gives its full string form. Otherwise the result is the sorted
     * key=value pairs, so {properties:{half:"upper",facing:"north"}} becomes
     * "facing=north,half=upper". A non-string value reads as "".
     */
    static String stateKey(Optional<CompoundTag> state)
    {
        if (state.isEmpty())
            return "";
        CompoundTag tag = state.get();
        if (!LegacyNbtCompat.contains(tag, "properties", Tag.TAG_COMPOUND))
            return tag.toString();

        CompoundTag properties = tag.getCompoundOrEmpty("properties");
        List<String> keys = new ArrayList<>(properties.keySet());
        keys.sort(String::compareTo);
        StringBuilder builder = new StringBuilder();
        for (String key : keys)
        {
            if (builder.length() > 0)
                builder.append(',');
            builder.append(key).append('=').append(properties.getStringOr(key, ""));
        }
        return builder.toString();
    }

    /**
     * Record equality over id, metadata and state key makes it usable as the key for
     * resolvedStates and for the set of unique legacy states.
     */
    private record BlockKey(String id, int metadata, String stateKey) {}

}
