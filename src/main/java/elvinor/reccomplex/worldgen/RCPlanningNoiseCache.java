/*
 * Caches BlendedNoise results for one thread during planning in a fixed table of 16384 slots. The
 * table is keyed by noise instance and block coordinates, and a colliding entry simply replaces
 * the old one. open() binds the cache to the current thread and returns a Scope whose close
 * restores the previous binding. The static lookup and remember methods consult whichever cache is
 * bound and do nothing when none is. The parallel arrays are allocated on the first put.
 */
package elvinor.reccomplex.worldgen;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Single-thread memo of blended noise values during planning.
 * Entries are keyed by noise identity and coordinates; colliding entries overwrite each other.
 * Only the vanilla {@link NoiseBasedChunkGenerator} is supported.
 */
public final class RCPlanningNoiseCache
{
    private static final int CAPACITY = 1 << 14;
    private static final ThreadLocal<RCPlanningNoiseCache> ACTIVE = new ThreadLocal<>();

    /**
     * Captured at construction; open activates the cache only when called from this same thread.
     */
    private final Thread owner = Thread.currentThread();
    private final boolean supportedGenerator;
    private Object[] noises;
    private long[] xs;
    private long[] ys;
    private long[] zs;
    private double[] values;

    RCPlanningNoiseCache(ChunkGenerator generator)
    {
        // Exact class match, so a subclass of NoiseBasedChunkGenerator leaves the cache
        // unsupported.
        supportedGenerator = generator.getClass() == NoiseBasedChunkGenerator.class;
    }

    RCPlanningNoiseCache(boolean supportedGenerator)
    {
        this.supportedGenerator = supportedGenerator;
    }

    Scope open()
    {
        RCPlanningNoiseCache previous = ACTIVE.get();
        // A nested open, an unsupported generator or a foreign thread clears the binding instead.
        // In those cases no cache is active until the returned scope closes and restores the
        // previous one.
        if (previous == null && supportedGenerator && Thread.currentThread() == owner)
            ACTIVE.set(this);
        else
            ACTIVE.remove();
        return new Scope(previous);
    }

    /** Returns a memoized value, or {@code null} when inactive or for an unsupported noise or context. */
    public static Double lookup(BlendedNoise noise, DensityFunction.FunctionContext context)
    {
        RCPlanningNoiseCache cache = ACTIVE.get();
        if (cache == null || !supported(noise, context)) return null;
        return cache.find(noise, context.blockX(), context.blockY(), context.blockZ());
    }

    public static void remember(BlendedNoise noise, DensityFunction.FunctionContext context, double value)
    {
        RCPlanningNoiseCache cache = ACTIVE.get();
        if (cache != null && supported(noise, context))
            cache.put(noise, context.blockX(), context.blockY(), context.blockZ(), value);
    }

    private static boolean supported(BlendedNoise noise, DensityFunction.FunctionContext context)
    {
        // Exact class checks on both the noise and the context. Any other pair bypasses the cache,
        // so lookup returns null and remember stores nothing.
        return noise.getClass() == BlendedNoise.class
                && (context.getClass() == NoiseChunk.class
                        || context.getClass() == DensityFunction.SinglePointContext.class);
    }

    Double find(Object noise, int x, int y, int z)
    {
        if (noises == null) return null;
        long xBits = bits(x), yBits = bits(y), zBits = bits(z);
        int slot = slot(noise, xBits, yBits, zBits);
        // A hit needs the same noise reference plus all three coordinate bit patterns. Anything
        // else, including a slot overwritten by a collision, reads as a miss.
        return noises[slot] == noise && xs[slot] == xBits && ys[slot] == yBits && zs[slot] == zBits
                ? Double.valueOf(values[slot]) : null;
    }

    void put(Object noise, int x, int y, int z, double value)
    {
        // The arrays stay null until the first store, and find treats that as an empty cache.
        if (noises == null)
        {
            noises = new Object[CAPACITY];
            xs = new long[CAPACITY];
            ys = new long[CAPACITY];
            zs = new long[CAPACITY];
            values = new double[CAPACITY];
        }
        long xBits = bits(x), yBits = bits(y), zBits = bits(z);
        int slot = slot(noise, xBits, yBits, zBits);
        noises[slot] = noise;
        xs[slot] = xBits;
        ys[slot] = yBits;
        zs[slot] = zBits;
        values[slot] = value;
    }

    /**
     * Compares the raw bits of the coordinate widened to double, so 3 and 3.0 yield the same key.
     */
    private static long bits(int coordinate) { return Double.doubleToRawLongBits(coordinate); }

    private static int slot(Object noise, long x, long y, long z)
    {
        // Rotating y and z apart keeps transposed coordinates from cancelling in the xor, and the
        // identity hash separates noise instances. Three xor-shift-multiply rounds then spread the
        // bits. Masking with CAPACITY - 1 works because CAPACITY is a power of two, giving a slot
        // in 0..16383.
        long hash = (x ^ Long.rotateLeft(y, 21) ^ Long.rotateLeft(z, 42))
                + System.identityHashCode(noise) * -7046029254386353131L;
        hash = (hash ^ (hash >>> 30)) * -4658895280553007687L;
        hash = (hash ^ (hash >>> 27)) * -7723592293110705685L;
        return (int) (hash ^ (hash >>> 31)) & (CAPACITY - 1);
    }

    final class Scope implements AutoCloseable
    {
        private final RCPlanningNoiseCache previous;
        private boolean closed;

        private Scope(RCPlanningNoiseCache previous) { this.previous = previous; }

        @Override public void close()
        {
            // Closing twice is a no-op, so a repeated close cannot reinstate a stale binding after
            // another scope has changed it.
            if (closed) return;
            closed = true;
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
    }
}
