/*
 * Calls the worldgen classes directly, not through commands, to pin down their bounds. It checks
 * what each store does at its cap, how requested queue sizes are clamped, when the deferred queue
 * switches to parking, and how biome expressions resolve tags.
 */
package elvinor.reccomplex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;

/** The bounds the worldgen jobs rest on: ledger and store caps, the deferred queue's limits, the footprint index cap; biome tag rules. */
class WorldgenLimitsTest
{
    /**
     * Every ledger entry and parked placement in these tests uses this one chunk bounds value.
     */
    private static final LegacyDeferredWorldgenPlacements.ChunkBounds BOUNDS = new LegacyDeferredWorldgenPlacements.ChunkBounds(-130, 0, -130, 0);

    /**
     * Only the id and x vary between keys, so two calls with the same id and x give keys that are
     * treated as the same root.
     */
    private static LegacyDeferredWorldgenPlacements.Key key(String id, int x)
    {
        return new LegacyDeferredWorldgenPlacements.Key(Level.OVERWORLD, id, new BlockPos(x, 64, 0), LegacyPlacementTransform.NONE, "natural", 0, 0L, Set.of(), List.of());
    }

    @Test
    void generationLedgerRefusesNewRootsAtItsCapAndNeverEvicts()
    {
        LegacyGenerationLedger ledger = new LegacyGenerationLedger();
        // With cap 2, g_a is accepted and a second g_a is refused as a duplicate. g_b then fills
        // the cap and g_c is refused. g_a is still present afterwards, so a full ledger refuses
        // new roots instead of evicting old ones. A cap of 0 refuses even the first root.
        assertTrue(ledger.add(LegacyGenerationLedger.Entry.from(key("g_a", -2080), 10, BOUNDS), 2));
        assertFalse(ledger.add(LegacyGenerationLedger.Entry.from(key("g_a", -2080), 10, BOUNDS), 2));
        assertTrue(ledger.add(LegacyGenerationLedger.Entry.from(key("g_b", -2079), 10, BOUNDS), 2));
        assertFalse(ledger.add(LegacyGenerationLedger.Entry.from(key("g_c", -2078), 10, BOUNDS), 2));
        assertTrue(ledger.contains(key("g_a", -2080)));
        assertFalse(new LegacyGenerationLedger().add(LegacyGenerationLedger.Entry.from(key("g_a", -2080), 10, BOUNDS), 0));
    }

    @Test
    void deferredQueueHoldsItsConfiguredMaximumThenParksUpToTheStoreCap()
    {
        // Requested sizes are bounded: planning gives 256 for 1000 and 0 for a negative request,
        // and decoration gives 128 for 200 and 0 for 0.
        assertEquals(256, LegacyDeferredWorldgenPlacements.effectivePlanningQueueCapacity(1000));
        assertEquals(0, LegacyDeferredWorldgenPlacements.effectivePlanningQueueCapacity(-5));
        assertEquals(128, LegacyDeferredWorldgenPlacements.effectiveDecorationQueueCapacity(200, 1000));
        assertEquals(0, LegacyDeferredWorldgenPlacements.effectiveDecorationQueueCapacity(0, 96));
        // For 10, a backlog of 5 is still admitted and 6 is not.
        assertTrue(LegacyDeferredWorldgenPlacements.readyBacklogAllowsAdmission(10, 5));
        assertFalse(LegacyDeferredWorldgenPlacements.readyBacklogAllowsAdmission(10, 6));
        // The deferred queue is static, so it is emptied before filling and again in finally to
        // keep placements from other tests out.
        LegacyDeferredWorldgenPlacements.clearForTests();
        try
        {
            // Fills exactly to the capacity derived from the configured maximum, so one key more
            // is refused.
            int max = LegacyDeferredWorldgenPlacements.effectivePlanningQueueCapacity(RCConfig.legacyWorldgenMaxPendingPlacements());
            for (int i = 0; i < max; i++)
            {
                assertTrue(LegacyDeferredWorldgenPlacements.enqueueForTests(key("g_q", -3000 - i), 1));
            }
            assertFalse(LegacyDeferredWorldgenPlacements.enqueueForTests(key("g_q", -3000 - max), 1));
            LegacyPlannedWorldgenPlacements store = new LegacyPlannedWorldgenPlacements();
            // Once the queue is full, a placement is parked in the store instead. With a store cap
            // of 1, the first is taken and the next refused. A key with null bounds is not parked
            // even with room for 10, so the count stays at 1.
            assertTrue(LegacyDeferredWorldgenPlacements.enqueueOrParkForTests(key("g_p", -4000), 1, BOUNDS, store, 1));
            assertEquals(1, store.count());
            assertFalse(LegacyDeferredWorldgenPlacements.enqueueOrParkForTests(key("g_p", -4001), 1, BOUNDS, store, 1));
            assertFalse(LegacyDeferredWorldgenPlacements.enqueueOrParkForTests(key("g_p", -4002), 1, null, store, 10));
            assertEquals(1, store.count());
        }
        finally
        {
            LegacyDeferredWorldgenPlacements.clearForTests();
        }
    }

    @Test
    void footprintIndexEvictsTheOldestAtItsCap()
    {
        // With cap 2, g_1, g_2 and then g_1 again keep the size at 2, and the repeat makes g_1 the
        // newer entry. Adding g_3 therefore evicts g_2: -2009, 65, 1 inside g_2's 3x3x3 footprint
        // at -2010 finds nothing, while -1999, 65, 1 still finds g_1.
        RCStructureFootprintIndex index = new RCStructureFootprintIndex();
        index.record("g_1", new BlockPos(-2000, 64, 0), LegacyPlacementTransform.NONE, "natural", 3, 3, 3, 2);
        index.record("g_2", new BlockPos(-2010, 64, 0), LegacyPlacementTransform.NONE, "natural", 3, 3, 3, 2);
        index.record("g_1", new BlockPos(-2000, 64, 0), LegacyPlacementTransform.NONE, "natural", 3, 3, 3, 2);
        index.record("g_3", new BlockPos(-2020, 64, 0), LegacyPlacementTransform.NONE, "natural", 3, 3, 3, 2);
        assertEquals(2, index.size());
        assertTrue(index.entriesAt(new BlockPos(-2009, 65, 1)).isEmpty());
        assertEquals("g_1", index.entriesAt(new BlockPos(-1999, 65, 1)).get(0).structureId());
        // A cap of 0 records nothing and gives an empty result.
        assertTrue(index.record("g_4", new BlockPos(-2030, 64, 0), LegacyPlacementTransform.NONE, "natural", 3, 3, 3, 0).isEmpty());
    }

    @Test
    void biomeTagTokensMatchTheTagsMembersInEveryDimension()
    {
        Holder<Biome> plains = biome(Biomes.PLAINS);
        Holder<Biome> nether = biome(Biomes.NETHER_WASTES);
        Holder<Biome> end = biome(Biomes.THE_END);
        assertTrue(LegacyNaturalGenerationSelector.matchesBiomeExpression(plains, "#minecraft:is_overworld"));
        assertFalse(LegacyNaturalGenerationSelector.matchesBiomeExpression(plains, "#minecraft:is_nether"));
        // A tag token may leave out the minecraft namespace and can be joined with another token
        // by &.
        assertTrue(LegacyNaturalGenerationSelector.matchesBiomeExpression(nether, "#is_nether & $nether"));
        assertFalse(LegacyNaturalGenerationSelector.matchesBiomeExpression(nether, "#minecraft:is_overworld"));
        assertTrue(LegacyNaturalGenerationSelector.matchesBiomeExpression(end, "#minecraft:is_end"));
        // A tag that does not exist matches nothing instead of throwing.
        assertFalse(LegacyNaturalGenerationSelector.matchesBiomeExpression(plains, "#minecraft:nosuch"));
    }

    private static Holder<Biome> biome(ResourceKey<Biome> key)
    {
        return BuiltInRegistries.BIOME.getOrThrow(key);
    }
}
