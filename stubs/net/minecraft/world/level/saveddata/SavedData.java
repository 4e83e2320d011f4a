// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.saveddata;

/** Data a level keeps beside its chunks; marked dirty when it changed and needs writing. */
public abstract class SavedData
{
    private boolean dirty;

    public void setDirty()
    {
        dirty = true;
    }

    public boolean isDirty()
    {
        return dirty;
    }
}
