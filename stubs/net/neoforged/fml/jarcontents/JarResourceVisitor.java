// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.jarcontents;

@FunctionalInterface
public interface JarResourceVisitor
{
    void visit(String relativePath, JarResource resource);
}
