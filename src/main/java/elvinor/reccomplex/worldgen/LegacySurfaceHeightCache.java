/*
 * Memoizes surface heights per block column so repeated queries for the same column reuse the
 * first computed value. Base heights are keyed only by column and ocean-floor flag. Full heights
 * also key on the ray kind and destination expression taken from the generation info.
 */
package elvinor.reccomplex.worldgen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/** Memoized surface heights keyed by column and surface query. */
final class LegacySurfaceHeightCache
{
    private final Map<Query, Integer> heights = new HashMap<>();
    private final Map<BaseQuery, Integer> baseHeights = new HashMap<>();

    int baseHeight(boolean oceanFloor, int x, int z, IntSupplier calculate)
    {
        return baseHeights.computeIfAbsent(new BaseQuery(x, z, oceanFloor), ignored -> calculate.getAsInt()).intValue();
    }

    private record BaseQuery(int x, int z, boolean oceanFloor) {}

    int height(LegacyNaturalGenerationInfo info, int x, int z, IntSupplier calculate)
    {
        // The calculate supplier runs only on a miss. Two infos with the same ray kind and
        // destination, where both are or both aren't underwater-floor placements, share one entry
        // for a column.
        Query query = new Query(x, z, info.placementKind() == LegacyNaturalGenerationInfo.PlacementKind.UNDERWATER_FLOOR,
                info.surfaceRayKind(), info.surfaceDestExpression());
        return heights.computeIfAbsent(query, ignored -> calculate.getAsInt()).intValue();
    }

    private record Query(int x, int z, boolean oceanFloor, LegacyNaturalGenerationInfo.SurfaceRayKind ray, String destination) {}
}
