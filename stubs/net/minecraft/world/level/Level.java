// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/** Block states and block entities by chunk, generated on first access, and the entities in it. */
public abstract class Level implements LevelAccessor
{
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension, boolean clientSide)
    {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension()
    {
        return dimension;
    }

    public boolean isClientSide()
    {
        return clientSide;
    }

    public RandomSource getRandom()
    {
        return random;
    }

    /**
     * These bounds and the sea level below are fixed for every dimension here. In the game the
     * dimension type sets them, so the nether spans 0 to 255 and has a sea level of 32.
     */
    public int getMinY()
    {
        return -64;
    }

    public int getHeight()
    {
        return 384;
    }

    public int getMaxY()
    {
        return getMinY() + getHeight() - 1;
    }

    public int getSeaLevel()
    {
        return 63;
    }

    public boolean isOutsideBuildHeight(BlockPos pos)
    {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    /** Fills a new chunk; the stand-in server generates flat terrain and then its structures and features. */
    protected abstract void generateChunk(LevelChunk chunk);

    public LevelChunk getChunk(int chunkX, int chunkZ)
    {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null)
        {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            generateChunk(chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos)
    {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkIfLoaded(int chunkX, int chunkZ)
    {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos)
    {
        return getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public BlockState getBlockState(BlockPos pos)
    {
        return getChunkAt(pos).getBlockState(pos);
    }

    /** Sets a state; the block entity of an entity block is made anew when the block changes. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags)
    {
        // The flags are ignored, so no neighbour updates, client sync or place and remove
        // callbacks run; in the game, flag 3 starts all of these.
        if (isOutsideBuildHeight(pos))
        {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState previous = chunk.setBlockState(pos, state);
        if (previous == null)
        {
            return false;
        }
        BlockPos key = pos.immutable();
        if (previous.getBlock() != state.getBlock())
        {
            chunk.getBlockEntities().remove(key);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && !chunk.getBlockEntities().containsKey(key))
        {
            BlockEntity blockEntity = entityBlock.newBlockEntity(key, state);
            if (blockEntity != null)
            {
                blockEntity.setLevel(this);
                chunk.getBlockEntities().put(key, blockEntity);
            }
        }
        return previous != state;
    }

    /** Tells the six neighbours of a position that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, net.minecraft.world.level.block.Block block)
    {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values())
        {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, null, false);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state)
    {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving)
    {
        // The block always becomes air here, but the game leaves the block's fluid, so a
        // waterlogged block becomes water.
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos)
    {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntities().get(pos.immutable());
    }

    public void setBlockEntity(BlockEntity blockEntity)
    {
        blockEntity.setLevel(this);
        getChunkAt(blockEntity.getBlockPos()).getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos)
    {
        getChunkAt(pos).getBlockEntities().remove(pos.immutable());
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags)
    {
    }

    public int getHeight(Heightmap.Types type, int x, int z)
    {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    public boolean addFreshEntity(Entity entity)
    {
        // Every entity is accepted, even one whose UUID is already present, which the game's
        // server refuses.
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public List<Entity> getAllEntities()
    {
        return entities;
    }

    public abstract List<? extends Player> players();

    /** The entities whose box meets the given box, but the excepted one. */
    public List<Entity> getEntities(Entity except, net.minecraft.world.phys.AABB bounds, java.util.function.Predicate<? super Entity> filter)
    {
        return entities.stream()
                .filter(entity -> entity != except && entity.getBoundingBox().intersects(bounds) && filter.test(entity))
                .toList();
    }

    public Entity getEntity(java.util.UUID uuid)
    {
        return entities.stream().filter(entity -> entity.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** The integrated server of the stand-in host runs command blocks. */
    public boolean isCommandBlockEnabled()
    {
        return true;
    }

    /** True when a neighbour is a redstone block or a powered state. */
    public boolean hasNeighborSignal(BlockPos pos)
    {
        // The game asks each neighbour for the signal it sends this way, but here torches,
        // redstone wire and every other source without a powered property give nothing.
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values())
        {
            BlockState neighbor = getBlockState(pos.relative(direction));
            if (BuiltInRegistries.BLOCK.getKey(neighbor.getBlock()).getPath().equals("redstone_block")
                    || neighbor.getProperties().stream().anyMatch(property -> property.getName().equals("powered") && Boolean.TRUE.equals(neighbor.getValue(property))))
            {
                return true;
            }
        }
        return false;
    }

    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long gameTime;

    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay)
    {
        // Each call adds a tick, and due ticks run in the order they were added. The game ignores
        // a second tick for the same block and position, and it orders ticks by time and priority.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** Advances the level one tick and runs the block ticks that are due. */
    public void tickScheduled()
    {
        gameTime++;
        List<ScheduledTick> due = scheduledTicks.stream().filter(tick -> tick.time() <= gameTime).toList();
        scheduledTicks.removeAll(due);
        for (ScheduledTick tick : due)
        {
            BlockState state = getBlockState(tick.pos());
            if (state.getBlock() == tick.block() && this instanceof net.minecraft.server.level.ServerLevel serverLevel)
            {
                state.tick(serverLevel, tick.pos(), random);
            }
        }
    }

    private record ScheduledTick(BlockPos pos, net.minecraft.world.level.block.Block block, long time)
    {
    }

    /** Each stand-in dimension is one biome everywhere: plains, nether wastes in the nether, the end in the end. */
    public Holder<Biome> getBiome(BlockPos pos)
    {
        return BuiltInRegistries.BIOME.getOrThrow(NETHER.equals(dimension) ? Biomes.NETHER_WASTES : END.equals(dimension) ? Biomes.THE_END : Biomes.PLAINS);
    }

    /** Every registry of BuiltInRegistries, the data-driven ones (biomes, structures) included. */
    public RegistryAccess registryAccess()
    {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.all().forEach(registries::add);
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }
}
