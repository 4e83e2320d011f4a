// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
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
        // Always 0 in this stub, so getEyePosition gives the feet position; Minecraft takes the
        // eye height from the entity's dimensions and pose.
        return 0.0;
    }

    public Vec3 getEyePosition()
    {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public boolean isShiftKeyDown()
    {
        // Always false here, while Minecraft reads the entity's crouching flag.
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

    private static final Codec<List<Double>> POSITION_CODEC = Codec.DOUBLE.listOf();
    private static final Codec<float[]> ROTATION_CODEC = Codec.of(Entity::encodeRotation, Entity::decodeRotation, "Rotation");
    private EntityType<?> type;

    protected Entity(EntityType<?> type, Level level)
    {
        this(level);
        this.type = type;
    }

    public EntityType<?> getType()
    {
        return type;
    }

    public Vec3 getEyePosition(float partialTick)
    {
        // partialTick is ignored here, while Minecraft interpolates between the previous and
        // current tick positions.
        return getEyePosition();
    }

    public AABB getBoundingBox()
    {
        double halfWidth = (type == null ? 0.6F : type.getWidth()) / 2.0;
        return new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + (type == null ? 1.8F : type.getHeight()), z + halfWidth);
    }

    /** Writes the type id and the entity's data; false for a removed entity or a type that is not saved. */
    public boolean save(ValueOutput output)
    {
        EntityType<?> entityType = getType();
        if (removed || entityType == null || !entityType.canSerialize())
        {
            return false;
        }
        output.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entityType)));
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output)
    {
        output.store("Pos", POSITION_CODEC, List.of(x, y, z));
        output.store("Rotation", ROTATION_CODEC, new float[] {yRot, xRot});
        output.putIntArray("UUID", UUIDUtil.uuidToIntArray(uuid));
        addAdditionalSaveData(output);
    }

    /**
     * Reads only position, rotation and UUID, then the subclass data; Minecraft's load also
     * restores motion, fall distance, fire, air and other flags.
     */
    public void load(ValueInput input)
    {
        input.read("Pos", POSITION_CODEC).filter(pos -> pos.size() == 3).ifPresent(pos -> setPos(pos.get(0), pos.get(1), pos.get(2)));
        input.read("Rotation", ROTATION_CODEC).ifPresent(rotation ->
        {
            setYRot(rotation[0]);
            setXRot(rotation[1]);
        });
        input.getIntArray("UUID").filter(ints -> ints.length == 4).ifPresent(ints -> setUUID(UUIDUtil.uuidFromIntArray(ints)));
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output)
    {
    }

    protected void readAdditionalSaveData(ValueInput input)
    {
    }

    private static <T> T encodeRotation(DynamicOps<T> ops, float[] rotation)
    {
        return ops.createList(java.util.stream.Stream.of(ops.createNumeric(rotation[0]), ops.createNumeric(rotation[1])));
    }

    private static <T> DataResult<float[]> decodeRotation(DynamicOps<T> ops, T input)
    {
        return ops.getStream(input).map(stream -> stream.map(value -> ops.getNumberValue(value).result().map(Number::floatValue).orElse(0.0F)).toList())
                .flatMap(values -> values.size() == 2 ? DataResult.success(new float[] {values.get(0), values.get(1)}) : DataResult.error(() -> "Rotation needs two values"));
    }

    /** The yaw after the entity is turned with a structure; the caller sets it. */
    public float rotate(Rotation rotation)
    {
        float yaw = Mth.wrapDegrees(getYRot());
        return switch (rotation)
        {
            case CLOCKWISE_180 -> yaw + 180.0F;
            case COUNTERCLOCKWISE_90 -> yaw + 270.0F;
            case CLOCKWISE_90 -> yaw + 90.0F;
            default -> yaw;
        };
    }

    /** The yaw after the entity is mirrored with a structure; the caller sets it. */
    public float mirror(Mirror mirror)
    {
        float yaw = Mth.wrapDegrees(getYRot());
        return switch (mirror)
        {
            case FRONT_BACK -> -yaw;
            case LEFT_RIGHT -> 180.0F - yaw;
            default -> yaw;
        };
    }

    public void setYHeadRot(float yHeadRot)
    {
    }

    public void setYBodyRot(float yBodyRot)
    {
    }
}
