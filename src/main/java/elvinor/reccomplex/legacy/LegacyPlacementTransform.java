/*
 * Describes the eight ways a legacy structure can be placed: zero to three clockwise quarter
 * turns, optionally preceded by a flip of the X axis. Every mapping method flips first and rotates
 * second, so block positions, fractional coordinates, facing directions, block states and maze
 * sides stay consistent with one another. from turns any step count and flip flag into one of the
 * constants, and inverse and candidates build their results through it. local and the transformed
 * methods take the footprint's width and length before transformation, not the output's.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public enum LegacyPlacementTransform {
    NONE(0, false, Rotation.NONE),
    CLOCKWISE_90(1, false, Rotation.CLOCKWISE_90),
    CLOCKWISE_180(2, false, Rotation.CLOCKWISE_180),
    COUNTERCLOCKWISE_90(3, false, Rotation.COUNTERCLOCKWISE_90),
    MIRROR_X(0, true, Rotation.NONE),
    MIRROR_X_CLOCKWISE_90(1, true, Rotation.CLOCKWISE_90),
    MIRROR_X_CLOCKWISE_180(2, true, Rotation.CLOCKWISE_180),
    MIRROR_X_COUNTERCLOCKWISE_90(3, true, Rotation.COUNTERCLOCKWISE_90);

    private final int rotationSteps;
    private final boolean mirrorX;
    private final Rotation rotation;

    LegacyPlacementTransform(int rotationSteps, boolean mirrorX, Rotation rotation) {
        this.rotationSteps = rotationSteps;
        this.mirrorX = mirrorX;
        this.rotation = rotation;
    }

    public boolean isIdentity() {
        return this == NONE;
    }

    public Rotation rotation() {
        return rotation;
    }

    public int rotationSteps() {
        return rotationSteps;
    }

    public boolean mirrorX() {
        return mirrorX;
    }

    /**
     * Builds names such as "rot90" or "mirror_rot180"; only the unmirrored zero-step case becomes
     * "none", so MIRROR_X is "mirror_rot0".
     */
    public String serializedName() {
        String rotationName = switch (rotationSteps) {
            case 0 -> "rot0";
            case 1 -> "rot90";
            case 2 -> "rot180";
            case 3 -> "rot270";
            default -> "rot" + (rotationSteps * 90);
        };
        if (!mirrorX && rotationSteps == 0) {
            return "none";
        }
        return mirrorX ? "mirror_" + rotationName : rotationName;
    }

    /**
     * An unmirrored turn is undone by the opposite count: CLOCKWISE_90 gives from(-1, false),
     * which normalizes to COUNTERCLOCKWISE_90. A flip followed by a rotation is itself a
     * reflection, so each mirrored constant is its own inverse.
     */
    public LegacyPlacementTransform inverse() {
        return from(mirrorX ? rotationSteps : -rotationSteps, mirrorX);
    }

    public int outputWidth(int width, int length) {
        return swapsAxes() ? length : width;
    }

    public int outputLength(int width, int length) {
        return swapsAxes() ? width : length;
    }

    /**
     * Only odd step counts exchange the X and Z extents; with width 3 and length 5, one step gives
     * output width 5 and length 3.
     */
    public boolean swapsAxes() {
        return rotationSteps == 1 || rotationSteps == 3;
    }

    /**
     * Cells are indexed 0 to size - 1, hence width - 1 - x. With width 3, length 5 and one step,
     * (0, y, 0) becomes (4, y, 0), which fits the output width of 5.
     */
    public BlockPos local(BlockPos local, int width, int length) {
        int x = mirrorX ? width - 1 - local.getX() : local.getX();
        return switch (rotationSteps) {
            case 0 -> new BlockPos(x, local.getY(), local.getZ());
            case 1 -> new BlockPos(length - 1 - local.getZ(), local.getY(), x);
            case 2 -> new BlockPos(width - 1 - x, local.getY(), length - 1 - local.getZ());
            case 3 -> new BlockPos(local.getZ(), local.getY(), width - 1 - x);
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    /**
     * Counterpart of local for fractional positions, where edges map to edges, so the flip uses
     * width - x rather than width - 1 - x. Call it together with transformedZ on the same inputs
     * to get one point.
     */
    public double transformedX(double localX, double localZ, int width, int length) {
        double x = mirrorX ? width - localX : localX;
        return switch (rotationSteps) {
            case 0 -> x;
            case 1 -> length - localZ;
            case 2 -> width - x;
            case 3 -> localZ;
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    public double transformedZ(double localX, double localZ, int width, int length) {
        double x = mirrorX ? width - localX : localX;
        return switch (rotationSteps) {
            case 0 -> localZ;
            case 1 -> x;
            case 2 -> length - localZ;
            case 3 -> width - x;
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    /**
     * The flip swaps EAST and WEST and leaves the other directions alone before rotating, in the
     * same order as local.
     */
    public Direction direction(Direction direction) {
        if (mirrorX && direction.getAxis() == Direction.Axis.X) {
            direction = direction.getOpposite();
        }
        return rotation.rotate(direction);
    }

    /**
     * FRONT_BACK mirrors along the X axis, so block states flip the same way positions do before
     * they are rotated.
     */
    public BlockState blockState(BlockState state) {
        if (mirrorX) {
            state = state.mirror(Mirror.FRONT_BACK);
        }
        return state.rotate(rotation);
    }

    /**
     * Each clockwise step moves NORTH to EAST, EAST to SOUTH and so on, and three steps run that
     * cycle backwards.
     */
    public LegacyGeneratorStructureIndex.MazeSide side(LegacyGeneratorStructureIndex.MazeSide side) {
        if (mirrorX) {
            side = switch (side) {
                case NORTH -> LegacyGeneratorStructureIndex.MazeSide.NORTH;
                case SOUTH -> LegacyGeneratorStructureIndex.MazeSide.SOUTH;
                case EAST -> LegacyGeneratorStructureIndex.MazeSide.WEST;
                case WEST -> LegacyGeneratorStructureIndex.MazeSide.EAST;
            };
        }
        return switch (rotationSteps) {
            case 0 -> side;
            case 1 -> switch (side) {
                case NORTH -> LegacyGeneratorStructureIndex.MazeSide.EAST;
                case EAST -> LegacyGeneratorStructureIndex.MazeSide.SOUTH;
                case SOUTH -> LegacyGeneratorStructureIndex.MazeSide.WEST;
                case WEST -> LegacyGeneratorStructureIndex.MazeSide.NORTH;
            };
            case 2 -> side.opposite();
            case 3 -> switch (side) {
                case NORTH -> LegacyGeneratorStructureIndex.MazeSide.WEST;
                case WEST -> LegacyGeneratorStructureIndex.MazeSide.SOUTH;
                case SOUTH -> LegacyGeneratorStructureIndex.MazeSide.EAST;
                case EAST -> LegacyGeneratorStructureIndex.MazeSide.NORTH;
            };
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    /**
     * Maps an output side back to the structure's own side; CLOCKWISE_90 turns EAST back into
     * NORTH.
     */
    public LegacyGeneratorStructureIndex.MazeSide inverseSide(LegacyGeneratorStructureIndex.MazeSide side) {
        return inverse().side(side);
    }

    /**
     * floorMod keeps negative counts valid: -1 becomes 3 and 5 becomes 1, and each normalized step
     * count has both an unmirrored and a mirrored constant.
     */
    public static LegacyPlacementTransform from(int rotationSteps, boolean mirrorX) {
        int normalized = Math.floorMod(rotationSteps, 4);
        for (LegacyPlacementTransform transform : values()) {
            if (transform.rotationSteps == normalized && transform.mirrorX == mirrorX) {
                return transform;
            }
        }
        throw new IllegalArgumentException("No legacy placement transform for rotation " + rotationSteps + " mirrorX=" + mirrorX);
    }

    /**
     * Unmirrored transforms come first and rotations ascend, so index 0 is always NONE. Mirrorable
     * only yields NONE and MIRROR_X; both flags yield all eight.
     */
    public static LegacyPlacementTransform[] candidates(boolean rotatable, boolean mirrorable) {
        if (!rotatable && !mirrorable) {
            return new LegacyPlacementTransform[]{NONE};
        }
        LegacyPlacementTransform[] values = new LegacyPlacementTransform[(rotatable ? 4 : 1) * (mirrorable ? 2 : 1)];
        int index = 0;
        for (boolean mirror : mirrorable ? new boolean[]{false, true} : new boolean[]{false}) {
            for (int rotation = 0; rotation < (rotatable ? 4 : 1); rotation++) {
                values[index++] = from(rotation, mirror);
            }
        }
        return values;
    }
}
