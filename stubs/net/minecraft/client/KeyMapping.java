// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

/** A named key mapping; each press of its key counts one click until the mod consumes it. */
public class KeyMapping
{
    private final String name;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category)
    {
        this.name = name;
    }

    /** The translation key the mapping was made with. */
    public String getName()
    {
        return name;
    }

    public boolean consumeClick()
    {
        if (clickCount == 0)
        {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Stand-in hook for the host: the player pressed this mapping's key once. */
    public void press()
    {
        clickCount++;
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id)
    {
        public static Category register(Identifier id)
        {
            return new Category(id);
        }
    }
}
