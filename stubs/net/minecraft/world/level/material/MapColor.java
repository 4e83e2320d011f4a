// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.material;

public final class MapColor
{
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(11);
    public final int id;

    private MapColor(int id)
    {
        this.id = id;
    }
}
