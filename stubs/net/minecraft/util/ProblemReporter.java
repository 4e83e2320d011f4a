// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.util;

/** Collects problems met while reading or writing saved data; the discarding one drops them. */
public interface ProblemReporter
{
    ProblemReporter DISCARDING = new ProblemReporter()
    {
        @Override
        public void report(String problem)
        {
        }
    };

    void report(String problem);
}
