package elvinor.reccomplex.legacy;

import net.minecraft.nbt.CompoundTag;

/**
 * One loaded legacy structure: where it came from, its display id, the raw structure.json text
 * and the worldData compound. The compound is not copied; callers that change it copy it first.
 */
public record LegacyStructure(String source, String id, String structureJson, CompoundTag worldData) {
}
