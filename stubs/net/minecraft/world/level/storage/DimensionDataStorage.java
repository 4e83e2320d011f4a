// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import java.util.HashMap;
import java.util.Map;

/** The saved data of one level, held in memory by type id for as long as the level lives. */
public class DimensionDataStorage
{
    private final Map<String, SavedData> data = new HashMap<>();

    /** The stored data of this type, or a fresh one from the type's constructor, stored from now on. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type)
    {
        return (T) data.computeIfAbsent(type.id(), id -> type.constructor().get());
    }

    /** The stored data of this type, or null when none was made yet. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type)
    {
        return (T) data.get(type.id());
    }
}
