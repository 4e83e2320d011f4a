/*
 * Checks the rename step for old config names. RCConfig.migratePublicConfigNames rewrites a
 * temporary common config in place and reports what it did. It moves keys from legacy sections to
 * their new paths, and it drops legacy sections and any key with no new name. The test then runs
 * it again to show that a migrated file and a missing file both report no change.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RCConfigTest
{
    @Test
    void oldNamesMoveToTheirNewPathsAndOldSectionsAreDropped(@TempDir Path dir) throws Exception
    {
        // The file sits in a per-test temporary directory under the common config file name, so
        // each run starts from exactly this text.
        Path file = dir.resolve(RCConfig.COMMON_CONFIG_FILE);
        Files.writeString(file, """
                [legacyWorldgen]
                rarity = 7
                canaryStructures = ["a"]
                unknownKey = 1
                [legacyVanilla]
                budget = 3.0
                [worldgen]
                enabled = false
                [legacySaplings]
                enabled = false
                [saplings]
                enabled = true
                """);

        RCConfig.ConfigMigrationResult result = RCConfig.migratePublicConfigNames(file);

        assertTrue(result.changed());
        // Each moved key is reported as "old path -> new path".
        assertTrue(result.migratedPaths().contains("legacyWorldgen.canaryStructures -> worldgen.allowedStructureIds"));
        // A key already present under its new name keeps the new value.
        assertFalse(result.migratedPaths().contains("legacySaplings.enabled -> saplings.enabled"));
        // Removed sections are listed in this order, which is not their order in the file, where
        // legacySaplings comes after legacyVanilla.
        assertEquals(List.of("legacyWorldgen", "legacySaplings", "legacyVanilla"), result.removedSections());
        String migrated = Files.readString(file);
        // Values of moved keys survive the move, while unknownKey has no new name and is dropped
        // along with its section.
        assertTrue(migrated.contains("rarity = 7") && migrated.contains("budget = 3.0"), migrated);
        assertFalse(migrated.contains("legacyWorldgen") || migrated.contains("unknownKey"), migrated);

        // A second run over the migrated file finds nothing left to move, and a missing file
        // reports no change instead of throwing.
        assertFalse(RCConfig.migratePublicConfigNames(file).changed());
        assertFalse(RCConfig.migratePublicConfigNames(dir.resolve("missing.toml")).changed());
    }
}
