/*
 * Pins down, by example values, two generation rules: the chance a structure category gets to
 * attempt generation, and the rejection of a new structure that lands too near an earlier one of
 * the same category.
 */
package elvinor.reccomplex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules natural generation rests on: category chances and weights, and spacing between accepted structures. */
class WorldgenRulesTest
{
    @Test
    void categoryChanceScalesWithWeightUpToTheCapAndDividesByRarity()
    {
        // Weight 5 at rarity 1 is expected to give 0.02.
        assertEquals(0.02, LegacyNaturalGenerationSelector.categoryAttemptChance("frequent", 5, 1), 1e-9);
        // A weight of 1000 gives only 0.04, so 0.04 is the cap on the chance.
        assertEquals(0.04, LegacyNaturalGenerationSelector.categoryAttemptChance("frequent", 1000, 1), 1e-9);
        // Rarity 4 divides the capped 0.04 down to 0.01.
        assertEquals(0.01, LegacyNaturalGenerationSelector.categoryAttemptChance("frequent", 1000, 4), 1e-9);
        // Zero weight must give exactly zero, so no tolerance is passed.
        assertEquals(0.0, LegacyNaturalGenerationSelector.categoryAttemptChance("frequent", 0, 1));
        // An unknown category falls back to the same spawn chance as decoration.
        assertEquals(LegacyNaturalGenerationSelector.categorySpawnChance("decoration"), LegacyNaturalGenerationSelector.categorySpawnChance("nosuch"));
        // With the extra arguments 2 and 1, the five-argument form expects the capped 0.04 doubled
        // to 0.08.
        assertEquals(0.08, LegacyNaturalGenerationSelector.categoryAttemptChance("frequent", 1000, 1, 2, 1), 1e-9);
        // A negative fourth argument must give exactly zero rather than a negative chance.
        assertEquals(0.0, LegacyNaturalGenerationSelector.categoryAttemptChance("frequent", 1000, 1, -1, 1));
    }

    @Test
    void spacingRejectsOnlyTheSameCategoryWithinTheDistance()
    {
        // One frequent record at the origin serves as the earlier structure for each check below.
        List<LegacyWorldgenSpacing.Record> records = List.of(new LegacyWorldgenSpacing.Record("a", "frequent", 0, 0));
        // An offset of 7 is inside a spacing of 8, so it is rejected.
        assertTrue(LegacyWorldgenSpacing.tooCloseForTests(records, "frequent", 7, 0, 8));
        // At exactly 8 it passes, so the spacing distance is exclusive.
        assertFalse(LegacyWorldgenSpacing.tooCloseForTests(records, "frequent", 8, 0, 8));
        // A record of another category is not compared, even 1 away.
        assertFalse(LegacyWorldgenSpacing.tooCloseForTests(records, "rare", 1, 0, 8));
        // A spacing of 0 turns the check off.
        assertFalse(LegacyWorldgenSpacing.tooCloseForTests(records, "frequent", 1, 0, 0));
        // Category names match after trimming spaces and ignoring case.
        assertTrue(LegacyWorldgenSpacing.tooCloseForTests(List.of(new LegacyWorldgenSpacing.Record("a", "decoration", 0, 0)), " Decoration ", 1, 0, 8));
    }
}
