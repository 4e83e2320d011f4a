// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i
{
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z)
    {
        super(x, y, z);
    }

    public BlockPos(Vec3i v)
    {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static BlockPos containing(double x, double y, double z)
    {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v)
    {
        return containing(v.x, v.y, v.z);
    }

    public long asLong()
    {
        return asLong(x, y, z);
    }

    public static long asLong(int x, int y, int z)
    {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (XZ_BITS + Y_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    public static BlockPos of(long packed)
    {
        int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public BlockPos offset(int dx, int dy, int dz)
    {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(Vec3i v)
    {
        return offset(v.getX(), v.getY(), v.getZ());
    }

    public BlockPos subtract(Vec3i v)
    {
        return offset(-v.getX(), -v.getY(), -v.getZ());
    }

    public BlockPos relative(Direction direction)
    {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance)
    {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above()
    {
        return relative(Direction.UP);
    }

    public BlockPos above(int n)
    {
        return relative(Direction.UP, n);
    }

    public BlockPos below()
    {
        return relative(Direction.DOWN);
    }

    public BlockPos below(int n)
    {
        return relative(Direction.DOWN, n);
    }

    public BlockPos north()
    {
        return relative(Direction.NORTH);
    }

    public BlockPos south()
    {
        return relative(Direction.SOUTH);
    }

    public BlockPos east()
    {
        return relative(Direction.EAST);
    }

    public BlockPos west()
    {
        return relative(Direction.WEST);
    }

    public BlockPos atY(int newY)
    {
        return new BlockPos(x, newY, z);
    }

    public BlockPos immutable()
    {
        return this;
    }

    public MutableBlockPos mutable()
    {
        return new MutableBlockPos(x, y, z);
    }

    public Vec3 getCenter()
    {
        return Vec3.atCenterOf(this);
    }

    /** Every position in the box, in x, then y, then z order; the same mutable instance is handed out each step. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b)
    {
        int minX = Math.min(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX());
        int maxY = Math.max(a.getY(), b.getY());
        int maxZ = Math.max(a.getZ(), b.getZ());
        return () -> new Iterator<>()
        {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int index;
            private final int sizeX = maxX - minX + 1;
            private final int sizeY = maxY - minY + 1;
            private final long total = (long) sizeX * sizeY * (maxZ - minZ + 1);

            @Override
            public boolean hasNext()
            {
                return index < total;
            }

            @Override
            public BlockPos next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                int i = index++;
                return cursor.set(minX + i % sizeX, minY + (i / sizeX) % sizeY, minZ + i / (sizeX * sizeY));
            }
        };
    }

    public static class MutableBlockPos extends BlockPos
    {
        public MutableBlockPos()
        {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z)
        {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(Vec3i v)
        {
            return set(v.getX(), v.getY(), v.getZ());
        }

        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz)
        {
            return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
        }

        public MutableBlockPos move(Direction direction)
        {
            return move(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        }

        public MutableBlockPos move(int dx, int dy, int dz)
        {
            return set(x + dx, y + dy, z + dz);
        }

        /**
         * Returns nothing in this stub; the game's setY returns the same mutable position so calls
         * can be chained.
         */
        public void setY(int y)
        {
            this.y = y;
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz)
        {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos immutable()
        {
            return new BlockPos(x, y, z);
        }
    }
}
