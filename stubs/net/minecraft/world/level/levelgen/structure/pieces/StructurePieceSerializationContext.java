// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

/** What saving or loading a structure piece may look up. */
public record StructurePieceSerializationContext(RegistryAccess registryAccess)
{
}
