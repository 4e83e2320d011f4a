// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource
{
    static RandomSource create()
    {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed)
    {
        Random random = new Random(seed);
        return new RandomSource()
        {
            @Override
            public int nextInt()
            {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound)
            {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong()
            {
                return random.nextLong();
            }

            @Override
            public double nextDouble()
            {
                return random.nextDouble();
            }

            @Override
            public float nextFloat()
            {
                return random.nextFloat();
            }

            @Override
            public boolean nextBoolean()
            {
                return random.nextBoolean();
            }
        };
    }

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound)
    {
        return origin + nextInt(bound - origin);
    }

    long nextLong();

    double nextDouble();

    float nextFloat();

    boolean nextBoolean();
}
