// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** The server's structure template store; the stand-in keeps no templates. */
public class StructureTemplateManager
{
}
