// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.IModFileInfo;

/** The loaded mods by id, filled by the stand-in launcher. */
public final class ModList
{
    private static final ModList INSTANCE = new ModList();
    private final Map<String, JarContents> mods = new LinkedHashMap<>();

    private ModList()
    {
    }

    public static ModList get()
    {
        return INSTANCE;
    }

    public void add(String modId, JarContents contents)
    {
        mods.put(modId, contents);
    }

    public boolean isLoaded(String modId)
    {
        return mods.containsKey(modId) || modId.equals("minecraft") || modId.equals("neoforge");
    }

    public IModFileInfo getModFileById(String modId)
    {
        JarContents contents = mods.get(modId);
        return contents == null ? null : () -> () -> contents;
    }
}
