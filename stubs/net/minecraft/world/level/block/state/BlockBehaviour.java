// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour
{
    protected final Properties properties;

    protected BlockBehaviour(Properties properties)
    {
        this.properties = properties;
    }

    public Properties properties()
    {
        return properties;
    }

    /** Turns every direction-, axis-, side- or 16-step rotation property; blocks with other rules override this. */
    protected BlockState rotate(BlockState state, Rotation rotation)
    {
        // Minecraft's base method returns the state unchanged and leaves turning to each block;
        // this stub turns the matching properties for every block.
        return state.turnProperties(rotation);
    }

    protected BlockState mirror(BlockState state, Mirror mirror)
    {
        // Likewise mirrored here, where Minecraft's base method returns the state unchanged.
        return state.mirrorProperties(mirror);
    }

    /** A waterlogged state holds a water source; every other state holds no fluid. */
    protected FluidState getFluidState(BlockState state)
    {
        // Minecraft's base method always returns the empty fluid, leaving waterlogged blocks to
        // override it; here any state with waterlogged set to true reports a water source.
        return state.getOptionalValue(BlockStateProperties.WATERLOGGED).orElse(false)
                ? Fluids.WATER.getSource(false)
                : Fluids.EMPTY.defaultFluidState();
    }

    /** The outline of the block; a full cube unless the block says otherwise. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return properties.hasCollision ? getShape(state, level, pos) : Shapes.empty();
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return getCollisionShape(state, level, pos);
    }

    /** The state after the neighbour on the given side became neighborState; most blocks keep theirs. */
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        return true;
    }

    protected boolean isSignalSource(BlockState state)
    {
        return false;
    }

    protected RenderShape getRenderShape(BlockState state)
    {
        return RenderShape.MODEL;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston)
    {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
    {
    }

    /** Whether fire can catch on the given face; the stand-in takes the blocks that lava ignites. */
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction direction)
    {
        return properties.ignitedByLava;
    }

    /** What a block is made of, as far as the mod's placement rules ask. */
    public static class Properties
    {
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean ignitedByLava;
        boolean noLootTable;
        /**
         * Minecraft's default map colour is NONE; this stub starts at STONE.
         */
        MapColor mapColor = MapColor.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of()
        {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance)
        {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength)
        {
            return strength(strength, strength);
        }

        public Properties requiresCorrectToolForDrops()
        {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties mapColor(MapColor mapColor)
        {
            this.mapColor = mapColor;
            return this;
        }

        public Properties noLootTable()
        {
            this.noLootTable = true;
            return this;
        }

        public Properties noOcclusion()
        {
            this.canOcclude = false;
            return this;
        }

        public Properties noTerrainParticles()
        {
            // An empty body here; in Minecraft this turns off terrain particles for the block.
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction)
        {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties noCollision()
        {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties air()
        {
            this.isAir = true;
            return this;
        }

        public Properties replaceable()
        {
            this.replaceable = true;
            return this;
        }

        public Properties liquid()
        {
            this.liquid = true;
            return this;
        }

        public Properties ignitedByLava()
        {
            this.ignitedByLava = true;
            return this;
        }
    }
}
