// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity
{
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;

    protected Entity(Level level)
    {
        this.level = level;
    }

    public Level level()
    {
        return level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    public UUID getUUID()
    {
        return uuid;
    }

    public void setUUID(UUID uuid)
    {
        this.uuid = uuid;
    }

    public void setPos(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public Vec3 position()
    {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition()
    {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot()
    {
        return yRot;
    }

    public void setYRot(float yRot)
    {
        this.yRot = yRot;
    }

    public float getXRot()
    {
        return xRot;
    }

    public void setXRot(float xRot)
    {
        this.xRot = xRot;
    }

    public Direction getDirection()
    {
        return Direction.from2DDataValue(Math.floorMod((int) Math.floor(yRot / 90.0F + 0.5F), 4));
    }

    public Vec3 getLookAngle()
    {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double getEyeHeight()
    {
        return 0.0;
    }

    public Vec3 getEyePosition()
    {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public boolean isShiftKeyDown()
    {
        return false;
    }

    public void discard()
    {
        removed = true;
        if (level != null)
        {
            level.getAllEntities().remove(this);
        }
    }

    public boolean isRemoved()
    {
        return removed;
    }
}
