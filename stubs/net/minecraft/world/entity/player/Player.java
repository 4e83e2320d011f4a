// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity
{
    private final String name;
    private boolean shiftKeyDown;

    protected Player(Level level, String name)
    {
        super(level);
        this.name = name;
    }

    public String getPlainTextName()
    {
        return name;
    }

    public Component getName()
    {
        return Component.literal(name);
    }

    @Override
    public double getEyeHeight()
    {
        return 1.62;
    }

    @Override
    public boolean isShiftKeyDown()
    {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown)
    {
        this.shiftKeyDown = shiftKeyDown;
    }

    public abstract void sendSystemMessage(Component message);
}
