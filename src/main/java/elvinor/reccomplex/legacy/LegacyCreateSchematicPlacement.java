/*
 * Places blocks whose legacy id starts with "create:" through a BlockHelper placement method found
 * by reflection, so the mod's own placement logic handles them when it is present. tryPlace
 * resolves the placement method, then builds a block-entity tag from the saved NBT. Runtime keys
 * are stripped from that tag, and when a preparation method is also found the data is run through
 * a freshly created block entity. The tag is then passed to the helper. Both lookups cache their
 * outcome in static volatile fields under a class-level lock. A helper that cannot be resolved or
 * invoked yields an empty result and a report entry recorded at most once, so the caller can use
 * its generic placement instead.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class LegacyCreateSchematicPlacement {
    private static final String BLOCK_HELPER_CLASS = "com.simibubi.create.foundation.utility.BlockHelper";
    private static final String PLACE_METHOD = "placeSchematicBlock";
    private static final String PREPARE_METHOD = "prepareBlockEntityData";
    /** Create BlockEntity snapshot fields that should not carry saved runtime state into world placement. */
    private static final Set<String> CREATE_RUNTIME_NBT_KEYS = Set.of(
            "Speed",
            "Source",
            "Network",
            "NeedsSpeedUpdate",
            "FlowScore"
    );

    /**
     * Lookup state shared by all callers. Each "attempted" flag is written only after its method
     * field, so a thread that reads the flag as true also sees the method, or null, stored before
     * it. The three warning flags limit each kind of report entry to one per loaded class, not one
     * per conversion.
     */
    private static volatile boolean lookupAttempted;
    private static volatile Method placeSchematicBlock;
    private static volatile String unavailableReason;
    private static volatile boolean prepareLookupAttempted;
    private static volatile Method prepareBlockEntityData;
    private static volatile boolean prepareBlockEntityDataTakesLevel;
    private static volatile boolean unavailableWarningRecorded;
    private static volatile boolean invocationWarningRecorded;
    private static volatile boolean prepareWarningRecorded;

    private LegacyCreateSchematicPlacement() {
    }

    /**
     * Returns empty whenever placement must fall back: no level or state, an air state, a
     * non-"create:" id, an unresolved helper, or an exception from the helper. On success the
     * result is handled, and its second flag is true only when a block-entity tag was passed
     * along.
     */
    static Optional<LegacyPlacementTarget.ModernSchematicPlacementResult> tryPlace(
            ServerLevel level,
            BlockPos pos,
            String legacyBlockId,
            BlockState state,
            CompoundTag blockEntityNbt,
            LegacyConversionReport report
    ) {
        if (level == null || state == null || state.isAir() || !isCreateBlock(legacyBlockId)) {
            return Optional.empty();
        }

        Method method = placeMethod();
        if (method == null) {
            recordUnavailableWarning(report);
            return Optional.empty();
        }

        // The tag is null when the legacy block had no saved NBT, and the helper is then called
        // with a null tag.
        CompoundTag tag = prepareBlockEntityTag(level, pos, state, blockEntityNbt, report);
        try {
            // The target method is static, hence the null receiver; the arguments follow the
            // signature resolved in placeMethod, with an empty item stack.
            method.invoke(null, level, state, pos, ItemStack.EMPTY, tag);
            // Debug logging of the final tag is limited to the large water wheel.
            if (isLargeWaterWheel(legacyBlockId)) {
                RecurrentComplex.LOGGER.debug(
                        "RC Create schematic bridge used {}#{}(Level, BlockState, BlockPos, ItemStack, CompoundTag) for {} at {}; final NBT passed to Create: {}",
                        BLOCK_HELPER_CLASS,
                        PLACE_METHOD,
                        legacyBlockId,
                        pos.toShortString(),
                        tag
                );
            }
            return Optional.of(LegacyPlacementTarget.ModernSchematicPlacementResult.handled(true, tag != null));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            recordInvocationWarning(report, e);
            return Optional.empty();
        }
    }

    /**
     * Triggers the lookup on first use, so it can be called before tryPlace to learn whether the
     * helper class and method are loadable.
     */
    static boolean canUseHelper() {
        return placeMethod() != null;
    }

    static boolean isCreateBlock(String blockId) {
        // Whitespace and case are ignored, e.g. " Create:Large_Water_Wheel" counts as a Create
        // block.
        return blockId != null && blockId.trim().toLowerCase(Locale.ROOT).startsWith("create:");
    }

    static boolean isLargeWaterWheel(String blockId) {
        return "create:large_water_wheel".equals(normalized(blockId));
    }

    static boolean isWaterWheelStructure(String blockId) {
        return "create:water_wheel_structure".equals(normalized(blockId));
    }

    /**
     * Mutates the tag in place; keys that are absent are simply skipped.
     */
    static void sanitizeCreateRuntimeNbt(CompoundTag tag) {
        if (tag == null) {
            return;
        }

        for (String key : CREATE_RUNTIME_NBT_KEYS) {
            tag.remove(key);
        }
    }

    /**
     * Null becomes the empty string so the equality checks above return false instead of throwing.
     */
    private static String normalized(String blockId) {
        return blockId == null ? "" : blockId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Works on a copy so the caller's NBT is untouched. Returns null only when there is no saved
     * NBT; otherwise it returns at least the sanitized copy, with x/y/z rewritten to the target
     * position.
     */
    private static CompoundTag prepareBlockEntityTag(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            CompoundTag blockEntityNbt,
            LegacyConversionReport report
    ) {
        if (blockEntityNbt == null) {
            return null;
        }

        CompoundTag modern = blockEntityNbt.copy();
        // Saved coordinates are replaced by the placement position, e.g. a block placed at (10,
        // 64, -3) gets x=10, y=64, z=-3.
        modern.putInt("x", pos.getX());
        modern.putInt("y", pos.getY());
        modern.putInt("z", pos.getZ());
        sanitizeCreateRuntimeNbt(modern);

        Method prepare = prepareMethod();
        // Preparation needs a live block entity, so blocks that cannot create one keep the
        // sanitized copy.
        if (prepare == null || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return modern;
        }

        try {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity == null) {
                return modern;
            }

            // The level is attached before loading, and the sanitized tag is what gets loaded, not
            // the raw saved one.
            blockEntity.setLevel(level);
            LegacyNbtCompat.loadWithComponents(blockEntity, modern, level.registryAccess());

            // The call shape follows whichever overload prepareMethod found; the flag is written
            // before prepareLookupAttempted, so it always matches the cached method.
            Object prepared = prepareBlockEntityDataTakesLevel
                    ? prepare.invoke(null, level, state, blockEntity)
                    : prepare.invoke(null, state, blockEntity);
            // A null or non-compound return means preparation produced nothing usable.
            if (!(prepared instanceof CompoundTag preparedTag)) {
                return modern;
            }

            // The prepared tag is copied and its id restored from the sanitized input when only
            // that side has one. Coordinates and runtime-key stripping are reapplied so the result
            // obeys the same rules as the fallback path.
            CompoundTag copy = preparedTag.copy();
            if (!LegacyNbtCompat.contains(copy, "id", Tag.TAG_STRING)
                    && LegacyNbtCompat.contains(modern, "id", Tag.TAG_STRING)) {
                copy.putString("id", modern.getStringOr("id", ""));
            }
            copy.putInt("x", pos.getX());
            copy.putInt("y", pos.getY());
            copy.putInt("z", pos.getZ());
            sanitizeCreateRuntimeNbt(copy);
            return copy;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            recordPrepareWarning(report, e);
            return modern;
        }
    }

    /**
     * Double-checked lookup: once the first attempt finishes, later calls return the cached method
     * or null without locking. A failed lookup is never retried, and its exception type and
     * message are kept for the warning text.
     */
    private static Method placeMethod() {
        if (!lookupAttempted) {
            synchronized (LegacyCreateSchematicPlacement.class) {
                if (!lookupAttempted) {
                    try {
                        Class<?> helper = Class.forName(BLOCK_HELPER_CLASS);
                        placeSchematicBlock = helper.getMethod(
                                PLACE_METHOD,
                                Level.class,
                                BlockState.class,
                                BlockPos.class,
                                ItemStack.class,
                                CompoundTag.class
                        );
                    } catch (ReflectiveOperationException | LinkageError e) {
                        unavailableReason = e.getClass().getSimpleName() + ": " + e.getMessage();
                    }
                    lookupAttempted = true;
                }
            }
        }
        return placeSchematicBlock;
    }

    /**
     * Prefers the overload taking (Level, BlockState, BlockEntity) and falls back to (BlockState,
     * BlockEntity), recording which one was found. If the class or both overloads are missing, the
     * cached result is null and nothing is reported; like placeMethod it is resolved once.
     */
    private static Method prepareMethod() {
        if (!prepareLookupAttempted) {
            synchronized (LegacyCreateSchematicPlacement.class) {
                if (!prepareLookupAttempted) {
                    try {
                        Class<?> helper = Class.forName(BLOCK_HELPER_CLASS);
                        try {
                            prepareBlockEntityData = helper.getMethod(
                                    PREPARE_METHOD,
                                    Level.class,
                                    BlockState.class,
                                    BlockEntity.class
                            );
                            prepareBlockEntityDataTakesLevel = true;
                        } catch (NoSuchMethodException ignored) {
                            prepareBlockEntityData = helper.getMethod(
                                    PREPARE_METHOD,
                                    BlockState.class,
                                    BlockEntity.class
                            );
                            prepareBlockEntityDataTakesLevel = false;
                        }
                    } catch (NoSuchMethodException ignored) {
                        prepareBlockEntityData = null;
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        prepareBlockEntityData = null;
                    }
                    prepareLookupAttempted = true;
                }
            }
        }
        return prepareBlockEntityData;
    }

    /**
     * Reports the missing helper only on the first call that finds it unavailable, appending the
     * lookup failure reason when one was recorded.
     */
    private static void recordUnavailableWarning(LegacyConversionReport report) {
        if (unavailableWarningRecorded) {
            return;
        }
        unavailableWarningRecorded = true;
        report.recordUnresolvedNbt(
                "create_schematic_placement",
                "Create schematic placement helper is unavailable; falling back to generic RC placement"
                        + (unavailableReason == null ? "" : " (" + unavailableReason + ")")
        );
    }

    private static void recordInvocationWarning(LegacyConversionReport report, Exception e) {
        if (invocationWarningRecorded) {
            return;
        }
        invocationWarningRecorded = true;
        // The exception thrown inside the helper is reported instead of its reflective wrapper;
        // the wrapper itself is used if it carries no cause.
        Throwable cause = e instanceof InvocationTargetException invocation ? invocation.getCause() : e;
        if (cause == null) {
            cause = e;
        }
        report.recordUnresolvedNbt(
                "create_schematic_placement",
                "Create schematic placement helper failed; falling back to generic RC placement: "
                        + cause.getClass().getSimpleName() + ": " + cause.getMessage()
        );
    }

    /**
     * Same once-only reporting and cause unwrapping as the invocation warning, for failures in the
     * preparation step.
     */
    private static void recordPrepareWarning(LegacyConversionReport report, Exception e) {
        if (prepareWarningRecorded) {
            return;
        }
        prepareWarningRecorded = true;
        Throwable cause = e instanceof InvocationTargetException invocation ? invocation.getCause() : e;
        if (cause == null) {
            cause = e;
        }
        report.recordUnresolvedNbt(
                "create_schematic_placement",
                "Create schematic block-entity preparation failed; using sanitized saved NBT: "
                        + cause.getClass().getSimpleName() + ": " + cause.getMessage()
        );
    }
}
