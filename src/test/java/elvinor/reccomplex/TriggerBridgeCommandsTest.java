/*
 * Exports three small structures and gives each a sapling, decoration or village preset. A single
 * reload then makes all three visible at once. The test reads the status, catalog, probe and
 * inspect output of the three bridge commands to see what each export feeds into.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** rc sapling, rc decoration and rc vanilla show the trigger bridges and what feeds them. */
class TriggerBridgeCommandsTest
{
    @Test
    void saplingDecorationAndVillageBridgesListExportedStructures()
    {
        // The exports sit at x 4100, 4104 and 4108, four blocks apart, so their selections do not
        // overlap.
        StandInHost host = DataAuthoringCommandsTest.export("d_tree", 4100);
        host.run("rc gen preset sapling d_tree birch");
        DataAuthoringCommandsTest.export("d_deco", 4104);
        host.run("rc gen preset decoration tree d_deco");
        DataAuthoringCommandsTest.export("d_vil", 4108);
        host.run("rc gen preset village d_vil desert");
        host.run("rc reload");
        assertTrue(host.run("rc sapling status").startsWith("RC sapling replacement: enabled"));
        assertTrue(host.run("rc sapling catalog").contains("- d_tree complexity=1 weight=1.0 transforms=rotatable+mirrorable"));
        assertTrue(host.run("rc decoration status").startsWith("RC decoration replacement: enabled"));
        assertTrue(host.run("rc decoration catalog").contains("- d_deco type=tree weight=1.0"));
        String probe = host.run("rc decoration probe 4110 64 0");
        // The probe column at 4110 64 0 is in plains, where d_deco gets weight 1.000.
        assertTrue(probe.startsWith("RC decoration replacement probe at 4110 64 0: biome=plains") && probe.contains("d_deco=1.000"), probe);
        assertTrue(host.run("rc vanilla status").startsWith("RC village-piece bridge:"));
        assertTrue(host.run("rc vanilla catalog").contains("- d_vil weight=1.000 front=north shift=0,0,0 biome='type=desert'"));
        assertTrue(host.run("rc vanilla inspect d_vil").startsWith("RC village-piece inspect 'd_vil': present=true, supported=true"));
        String villageProbe = host.run("rc vanilla probe 4110 64 0");
        // The same plains column lists no d_vil, whose village preset was given desert.
        assertTrue(villageProbe.startsWith("RC village-piece probe at 4110 64 0: biome=plains") && !villageProbe.contains("d_vil"), villageProbe);
        // An id that was never exported gets this exact refusal.
        assertEquals("Unknown RC structure 'd_novil'.", host.run("rc vanilla inspect d_novil"));
    }
}
