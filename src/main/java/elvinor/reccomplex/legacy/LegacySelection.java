/*
 * Immutable box of blocks spanned by two corner positions given in any order. Bounds, sizes and
 * volume are recomputed from the corners on every call. Each transform returns a new selection and
 * leaves this one unchanged. Sizes are inclusive, so a selection whose corners coincide measures
 * 1x1x1.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record LegacySelection(BlockPos first, BlockPos second) {
    /**
     * Rejects null corners up front so every method below can read coordinates without checks; the
     * corners need not be ordered.
     */
    public LegacySelection(BlockPos first, BlockPos second) {
        if (first == null || second == null) {
            throw new IllegalArgumentException("Selection points must not be null");
        }

        this.first = first;
        this.second = second;
    }

    /**
     * Per-axis minimum of the two corners; e.g. corners (5,1,-2) and (2,4,3) give lower (2,1,-2)
     * and upper (5,4,3).
     */
    public BlockPos lower() {
        return new BlockPos(
                Math.min(first.getX(), second.getX()),
                Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ())
        );
    }

    public BlockPos upper() {
        return new BlockPos(
                Math.max(first.getX(), second.getX()),
                Math.max(first.getY(), second.getY()),
                Math.max(first.getZ(), second.getZ())
        );
    }

    /**
     * The +1 counts both bounding blocks: x from 2 to 5 is 4 blocks wide.
     */
    public int width() {
        return upper().getX() - lower().getX() + 1;
    }

    public int height() {
        return upper().getY() - lower().getY() + 1;
    }

    public int length() {
        return upper().getZ() - lower().getZ() + 1;
    }

    /**
     * Each factor is widened to long before multiplying, so very large selections give the right
     * product instead of an int overflow.
     */
    public long volume() {
        return (long) width() * (long) height() * (long) length();
    }

    public boolean withinVolumeLimit(long maxVolume) {
        return volume() <= maxVolume;
    }

    /**
     * Works from the ordered bounds rather than the raw corners, so expanding x 2..5 by 1 gives
     * 1..6 whichever corner was first.
     */
    public LegacySelection expanded(int x, int y, int z) {
        return new LegacySelection(lower().offset(-x, -y, -z), upper().offset(x, y, z));
    }

    /**
     * Shifts both stored corners, so their original order is kept.
     */
    public LegacySelection moved(int x, int y, int z) {
        return new LegacySelection(first.offset(x, y, z), second.offset(x, y, z));
    }

    /**
     * Pulls every face inward; e.g. x bounds 0..4 shrunk by 2 become 2..2 (one block), while
     * shrinking by 3 gives min 3 above max 1 and throws.
     */
    public LegacySelection shrunk(int x, int y, int z) {
        BlockPos min = lower().offset(x, y, z);
        BlockPos max = upper().offset(-x, -y, -z);
        if (min.getX() > max.getX() || min.getY() > max.getY() || min.getZ() > max.getZ()) {
            throw new IllegalArgumentException("Shrink would invert or erase the selection");
        }
        return new LegacySelection(min, max);
    }

    /**
     * Moves only the named face: WEST, DOWN and NORTH lower the minimum by amount, EAST, UP and
     * SOUTH raise the maximum, so a negative amount pulls that face inward; e.g. x 0..3 resized
     * EAST by -4 gives max -1 below min 0 and throws.
     */
    public LegacySelection resized(Direction face, int amount) {
        if (face == null) {
            throw new IllegalArgumentException("Selection face must not be null");
        }

        BlockPos min = lower();
        BlockPos max = upper();
        int minX = min.getX();
        int minY = min.getY();
        int minZ = min.getZ();
        int maxX = max.getX();
        int maxY = max.getY();
        int maxZ = max.getZ();

        switch (face) {
            case WEST -> minX -= amount;
            case EAST -> maxX += amount;
            case DOWN -> minY -= amount;
            case UP -> maxY += amount;
            case NORTH -> minZ -= amount;
            case SOUTH -> maxZ += amount;
        }

        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Resize would invert or erase the selection");
        }

        return new LegacySelection(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * For corners (5,1,-2) and (2,4,3) this yields "2, 1, -2 -> 5, 4, 3 (4x4x6, 96 blocks)".
     */
    public String describe() {
        BlockPos min = lower();
        BlockPos max = upper();
        return min.toShortString() +
                " -> " +
                max.toShortString() +
                " (" +
                width() +
                "x" +
                height() +
                "x" +
                length() +
                ", " +
                volume() +
                " blocks)";
    }
}
