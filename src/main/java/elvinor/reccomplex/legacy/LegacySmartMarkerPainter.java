/*
 * Paints marker blocks into a selected box. A floor pass scans upward in each column and, at the
 * first OPAQUE block, marks the open cell beneath it and open cells around it as natural floor. A
 * space pass finds open runs in each column and marks them as negative space or natural air. World
 * access goes through AreaAccess; cellAccess wraps it in a CellAreaAccess that sorts block states
 * into CellKind values and maps each Marker to a palette block, so the *Cells methods work on any
 * CellAreaAccess. Each pass returns Counts of only those writes that setMarker reports as
 * successful.
 */
package elvinor.reccomplex.legacy;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacySmartMarkerPainter {
    /**
     * Disc radius for floor markers around each surface block found; the default 1 gives a plus
     * shape.
     */
    public static final int DEFAULT_FLOOR_EXPANSION = 1;
    /**
     * Offset from a stop cell that is not NATURAL_FLOOR to the first scheduled space cell above
     * it; with 3, the two cells directly above stay unmarked.
     */
    public static final int DEFAULT_SPACE_DISTANCE_TO_FLOOR = 3;
    /**
     * An open cell with at least this many of its four horizontal sides closed ends a column scan
     * just as a solid cell does.
     */
    public static final int DEFAULT_SPACE_MAX_CLOSED_SIDES = 3;

    private LegacySmartMarkerPainter() {
    }

    /**
     * The floor pass runs first, so its markers read as NATURAL_FLOOR stops in the space pass,
     * which then starts space one cell above them; the two Counts are summed.
     */
    public static Counts paintSmart(AreaAccess area, LegacySelection selection, MarkerPalette palette) {
        Counts floorCounts = paintNaturalFloor(area, selection, palette, DEFAULT_FLOOR_EXPANSION);
        Counts spaceCounts = paintNaturalSpace(area, selection, palette, DEFAULT_SPACE_DISTANCE_TO_FLOOR, DEFAULT_SPACE_MAX_CLOSED_SIDES);
        return floorCounts.plus(spaceCounts);
    }

    public static Counts paintNaturalFloor(AreaAccess area, LegacySelection selection, MarkerPalette palette, double lowerExpansion) {
        return paintNaturalFloorCells(cellAccess(area, palette), selection, lowerExpansion);
    }

    public static Counts paintNaturalSpace(AreaAccess area, LegacySelection selection, MarkerPalette palette, int floorDistance, int maxClosedSides) {
        return paintNaturalSpaceCells(cellAccess(area, palette), selection, floorDistance, maxClosedSides);
    }

    /**
     * Sweeps the box layer by layer upward. In each column the first cell that is neither air nor
     * generic space stops the column, and only an OPAQUE stop seeds floor markers. Only the
     * naturalFloor count is filled in.
     */
    public static Counts paintNaturalFloorCells(CellAreaAccess area, LegacySelection selection, double lowerExpansion) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(selection, "selection");

        // fillSurface gets a radius 0.01 larger than requested, so the default 1 is used as 1.01.
        lowerExpansion += 0.01;

        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        Set<Column> blockedColumns = new HashSet<>();
        Set<Column> newBlockedColumns = new HashSet<>();
        int added = 0;

        // Starts one layer above the bottom, so pos.below() of any cell reached is still inside
        // the box.
        for (int y = lower.getY() + 1; y <= upper.getY(); y++) {
            for (Column column : columns(selection)) {
                if (blockedColumns.contains(column)) {
                    continue;
                }

                BlockPos pos = column.pos(y);
                CellKind current = area.getCell(pos);

                if (!isAirOrSpace(current)) {
                    newBlockedColumns.add(column);
                    // A NATURAL_FLOOR stop blocks its column without spreading, so markers from
                    // this pass seed no further markers; REPLACEABLE and OTHER_SOLID stops also
                    // block without marking.
                    if (current != CellKind.NATURAL_FLOOR && isOpaqueSurface(current)) {
                        added += setMarkerIfAirInSelection(area, selection, pos.below(), Marker.NATURAL_FLOOR);
                        added += fillSurface(area, selection, lowerExpansion, pos, newBlockedColumns);
                    }
                }
            }

            // Columns blocked in a layer are skipped only from the next layer on, so disc cells
            // marked this layer can still be reached in it; if getCell shows the write, they stop
            // as NATURAL_FLOOR.
            blockedColumns.addAll(newBlockedColumns);
            newBlockedColumns.clear();
        }

        return new Counts(added, 0, 0);
    }

    /**
     * Schedules open cells in each column from two scans, then writes all markers at once. The
     * result fills only the negativeSpace and naturalAir counts.
     */
    public static Counts paintNaturalSpaceCells(CellAreaAccess area, LegacySelection selection, int floorDistance, int maxClosedSides) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(selection, "selection");

        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        Set<BlockPos> scheduled = new HashSet<>();

        for (Column column : columns(selection)) {
            int gapToPlace = lower.getY();

            // Top-down scan: open cells with fewer than maxClosedSides closed sides are skipped,
            // and the first other cell is the stop.
            for (int y = upper.getY(); y >= lower.getY(); y--) {
                BlockPos pos = column.pos(y);
                CellKind current = area.getCell(pos);

                if (isAirOrSpace(current) && sidesClosed(area, selection, pos) < maxClosedSides) {
                    continue;
                }

                boolean floor = current == CellKind.NATURAL_FLOOR;
                // E.g. stone at y=4 with floorDistance 3 gives 7, so y 7 to the top are scheduled;
                // a NATURAL_FLOOR stop at y=4 gives 5 instead. If nothing stops the scan, the
                // bottom y is kept and the whole column is scheduled.
                gapToPlace = y + (floor ? 1 : floorDistance);
                break;
            }

            for (int y = gapToPlace; y <= upper.getY(); y++) {
                scheduled.add(column.pos(y));
            }

            // Bottom-up scan for the lowest stop, whose open cells below are scheduled too; it is
            // skipped when the whole column is already scheduled. It always finds a stop, because
            // the top-down scan found one.
            if (gapToPlace > lower.getY()) {
                for (int y = lower.getY(); y <= upper.getY(); y++) {
                    BlockPos pos = column.pos(y);
                    CellKind current = area.getCell(pos);

                    if (isAirOrSpace(current) && sidesClosed(area, selection, pos) < maxClosedSides) {
                        continue;
                    }

                    // With the same stone as the lowest stop and the bottom at y=0, this gives 3,
                    // so y 0..3 are added and 4..6 stay unscheduled; a stop on the bottom layer
                    // gives bottom-1, so nothing is added.
                    gapToPlace = y - 1;
                    break;
                }
            }

            for (int y = lower.getY(); y <= gapToPlace; y++) {
                scheduled.add(column.pos(y));
            }
        }

        int space = 0;
        int airPocket = 0;
        // Writing waits until every column is scheduled, because isNaturalAirPocket reads
        // neighbouring columns' schedules; the cell kind is not rechecked before the write.
        for (BlockPos pos : scheduled) {
            boolean naturalAirPocket = isNaturalAirPocket(area, selection, scheduled, pos);
            Marker marker = naturalAirPocket
                    ? Marker.NATURAL_AIR
                    : Marker.NEGATIVE_SPACE;
            if (area.setMarker(pos, marker)) {
                if (naturalAirPocket) {
                    airPocket++;
                } else {
                    space++;
                }
            }
        }

        return new Counts(0, space, airPocket);
    }

    /**
     * For each horizontal direction, a side counts as closed if some cell between the selection
     * wall and pos is not air, generic space or replaceable; pos itself and the vertical
     * directions are never checked. E.g. pos at lower.x + 2 checks lower.x and lower.x + 1 on the
     * west side, and a pos on the west wall checks nothing there, so that side is open.
     */
    static int sidesClosed(CellAreaAccess area, LegacySelection selection, BlockPos pos) {
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        int closed = 0;

        if (sideClosed(area, new BlockPos(lower.getX(), pos.getY(), pos.getZ()), pos.getX() - lower.getX(), 1, 0, 0)) {
            closed++;
        }
        if (sideClosed(area, new BlockPos(upper.getX(), pos.getY(), pos.getZ()), upper.getX() - pos.getX(), -1, 0, 0)) {
            closed++;
        }
        if (sideClosed(area, new BlockPos(pos.getX(), pos.getY(), lower.getZ()), pos.getZ() - lower.getZ(), 0, 0, 1)) {
            closed++;
        }
        if (sideClosed(area, new BlockPos(pos.getX(), pos.getY(), upper.getZ()), upper.getZ() - pos.getZ(), 0, 0, -1)) {
            closed++;
        }

        return closed;
    }

    private static boolean sideClosed(CellAreaAccess area, BlockPos start, int iterations, int xStep, int yStep, int zStep) {
        for (int i = 0; i < iterations; i++) {
            BlockPos pos = start.offset(xStep * i, yStep * i, zStep * i);
            if (!isReplaceableLike(area.getCell(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks open cells at the surface block's own level in a disc around it and blocks every disc
     * column for higher layers, whether or not a marker was written; the centre is the surface
     * block itself, which is not open and so is skipped.
     */
    private static int fillSurface(CellAreaAccess area, LegacySelection selection, double expansion, BlockPos pos, Set<Column> newBlockedColumns) {
        int added = 0;
        // ceil(-1.01) is -1, so with the default radius the offsets run -1..1, and x*x + z*z <=
        // 1.0201 keeps the centre and its four edge neighbours but not the corners (distance
        // squared 2).
        for (int x = Mth.ceil(-expansion); x <= expansion; x++) {
            for (int z = Mth.ceil(-expansion); z <= expansion; z++) {
                if (x * x + z * z <= expansion * expansion) {
                    BlockPos surface = pos.offset(x, 0, z);
                    added += setMarkerIfAirInSelection(area, selection, surface, Marker.NATURAL_FLOOR);
                    newBlockedColumns.add(new Column(surface.getX(), surface.getZ()));
                }
            }
        }
        return added;
    }

    /**
     * Writes only inside the box and only over air or generic space, returning 1 for a successful
     * write so callers can sum the results.
     */
    private static int setMarkerIfAirInSelection(CellAreaAccess area, LegacySelection selection, BlockPos pos, Marker marker) {
        if (!contains(selection, pos) || !isAirOrSpace(area.getCell(pos))) {
            return 0;
        }
        return area.setMarker(pos, marker) ? 1 : 0;
    }

    /**
     * A cell becomes NATURAL_AIR only if it is above the bottom layer, the cell below it is not
     * scheduled, the two cells below are air, generic space or replaceable, and all 25 cells of
     * the 5x5 square centred on it at its level are scheduled. Because unscheduled cells outside
     * the box fail that test, cells within two blocks of a side wall always get NEGATIVE_SPACE.
     */
    private static boolean isNaturalAirPocket(CellAreaAccess area, LegacySelection selection, Set<BlockPos> scheduled, BlockPos pos) {
        BlockPos lower = selection.lower();
        if (pos.getY() <= lower.getY()) {
            return false;
        }

        BlockPos down = pos.below();
        BlockPos down2 = down.below();
        if (scheduled.contains(down)) {
            return false;
        }

        if (!isReplaceableLike(area.getCell(down)) || !isReplaceableLike(area.getCell(down2))) {
            return false;
        }

        BlockPos footprintLower = pos.offset(-2, 0, -2);
        BlockPos footprintUpper = pos.offset(2, 0, 2);
        // betweenClosed yields one reused mutable position, so each one is copied before lookup.
        for (BlockPos footprint : BlockPos.betweenClosed(footprintLower, footprintUpper)) {
            if (!scheduled.contains(footprint.immutable())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The order of tests matters: an exact natural-floor state is recognised first, and marker
     * blocks count as GENERIC_SPACE before replaceability or occlusion are tested, so markers
     * already placed read as open space in later scans.
     */
    private static CellAreaAccess cellAccess(AreaAccess area, MarkerPalette palette) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(palette, "palette");

        return new CellAreaAccess() {
            @Override
            public CellKind getCell(BlockPos pos) {
                BlockState state = area.getBlockState(pos);
                if (palette.isNaturalFloor(state)) {
                    return CellKind.NATURAL_FLOOR;
                }
                if (state.isAir()) {
                    return CellKind.AIR;
                }
                if (palette.isGenericSpace(state)) {
                    return CellKind.GENERIC_SPACE;
                }
                if (state.canBeReplaced()) {
                    return CellKind.REPLACEABLE;
                }
                if (state.canOcclude()) {
                    return CellKind.OPAQUE;
                }
                return CellKind.OTHER_SOLID;
            }

            @Override
            public boolean setMarker(BlockPos pos, Marker marker) {
                // Each Marker maps to exactly one palette state; the boolean from setBlock is what
                // the Counts tally.
                return area.setBlock(pos, switch (marker) {
                    case NEGATIVE_SPACE -> palette.negativeSpace();
                    case NATURAL_AIR -> palette.naturalAir();
                    case NATURAL_FLOOR -> palette.naturalFloor();
                });
            }
        };
    }

    /**
     * A fresh set of every (x, z) column in the box; its iteration order is unspecified, so
     * columns are visited in no fixed order.
     */
    private static Set<Column> columns(LegacySelection selection) {
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        Set<Column> columns = new HashSet<>();
        for (int x = lower.getX(); x <= upper.getX(); x++) {
            for (int z = lower.getZ(); z <= upper.getZ(); z++) {
                columns.add(new Column(x, z));
            }
        }
        return columns;
    }

    private static boolean contains(LegacySelection selection, BlockPos pos) {
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        return pos.getX() >= lower.getX()
                && pos.getX() <= upper.getX()
                && pos.getY() >= lower.getY()
                && pos.getY() <= upper.getY()
                && pos.getZ() >= lower.getZ()
                && pos.getZ() <= upper.getZ();
    }

    private static boolean isAirOrSpace(CellKind cell) {
        return cell == CellKind.AIR || cell == CellKind.GENERIC_SPACE;
    }

    /**
     * Unlike isAirOrSpace, this also accepts replaceable blocks, so sideClosed and the air-pocket
     * test see through them.
     */
    private static boolean isReplaceableLike(CellKind cell) {
        return cell == CellKind.AIR || cell == CellKind.GENERIC_SPACE || cell == CellKind.REPLACEABLE;
    }

    private static boolean isOpaqueSurface(CellKind cell) {
        return cell == CellKind.OPAQUE;
    }

    /**
     * Kinds a block state is sorted into; the passes treat only AIR and GENERIC_SPACE as open, and
     * only OPAQUE seeds floor markers.
     */
    public enum CellKind {
        AIR,
        REPLACEABLE,
        GENERIC_SPACE,
        NATURAL_FLOOR,
        OPAQUE,
        OTHER_SOLID
    }

    public enum Marker {
        NEGATIVE_SPACE,
        NATURAL_AIR,
        NATURAL_FLOOR
    }

    public interface CellAreaAccess {
        CellKind getCell(BlockPos pos);

        boolean setMarker(BlockPos pos, Marker marker);
    }

    public interface AreaAccess {
        BlockState getBlockState(BlockPos pos);

        boolean setBlock(BlockPos pos, BlockState state);
    }

    /**
     * isGenericSpace matches the two space marker blocks in any state, while isNaturalFloor needs
     * the exact floor state.
     */
    public record MarkerPalette(BlockState negativeSpace, BlockState naturalAir, BlockState naturalFloor) {
        public MarkerPalette {
            Objects.requireNonNull(negativeSpace, "negativeSpace");
            Objects.requireNonNull(naturalAir, "naturalAir");
            Objects.requireNonNull(naturalFloor, "naturalFloor");
        }

        public boolean isGenericSpace(BlockState state) {
            return state.is(negativeSpace.getBlock()) || state.is(naturalAir.getBlock());
        }

        public boolean isNaturalFloor(BlockState state) {
            return state.equals(naturalFloor);
        }
    }

    /**
     * Per-marker tallies of successful writes; plus adds field by field, and total sums all three.
     */
    public record Counts(int naturalFloor, int negativeSpace, int naturalAir) {
        public Counts plus(Counts other) {
            return new Counts(naturalFloor + other.naturalFloor, negativeSpace + other.negativeSpace, naturalAir + other.naturalAir);
        }

        public int total() {
            return naturalFloor + negativeSpace + naturalAir;
        }
    }

    /**
     * Horizontal column key compared by value, so sets of columns ignore y.
     */
    private record Column(int x, int z) {
        BlockPos pos(int y) {
            return new BlockPos(x, y, z);
        }
    }
}
