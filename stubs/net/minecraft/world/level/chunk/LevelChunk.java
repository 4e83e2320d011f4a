// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16 x height x 16 column of block states in 16-high sections (absent section: all air) and its block entities. */
public class LevelChunk extends ChunkAccess
{
    private final Level level;
    private final ChunkPos pos;
    private final BlockState[][] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos)
    {
        this.level = level;
        this.pos = pos;
        this.sections = new BlockState[level.getHeight() >> 4][];
    }

    public ChunkPos getPos()
    {
        return pos;
    }

    public Level getLevel()
    {
        return level;
    }

    private static int index(int x, int y, int z)
    {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    public BlockState getBlockState(BlockPos pos)
    {
        int section = (pos.getY() - level.getMinY()) >> 4;
        if (section < 0 || section >= sections.length || sections[section] == null)
        {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = sections[section][index(pos.getX(), pos.getY(), pos.getZ())];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Returns the previous state, or null when the position is outside the build height. */
    public BlockState setBlockState(BlockPos pos, BlockState state)
    {
        int section = (pos.getY() - level.getMinY()) >> 4;
        if (section < 0 || section >= sections.length)
        {
            return null;
        }
        if (sections[section] == null)
        {
            if (state.isAir())
            {
                return state;
            }
            sections[section] = new BlockState[4096];
        }
        int index = index(pos.getX(), pos.getY(), pos.getZ());
        BlockState previous = sections[section][index];
        sections[section][index] = state;
        return previous == null ? Blocks.AIR.defaultBlockState() : previous;
    }

    /** The y above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z)
    {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = level.getMaxY(); y >= level.getMinY(); y--)
        {
            if (!getBlockState(cursor.set(x, y, z)).isAir())
            {
                return y + 1;
            }
        }
        return level.getMinY();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities()
    {
        return blockEntities;
    }
}
