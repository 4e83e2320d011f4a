// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour
{
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties)
    {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
    }

    protected final void registerDefaultState(BlockState state)
    {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState()
    {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition()
    {
        return stateDefinition;
    }

    /** A box given in sixteenths of a block, as block shapes are written. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** Whether the shape covers the whole given side of the block. */
    public static boolean isFaceFull(VoxelShape shape, Direction face)
    {
        return shape.coversFace(face);
    }

    /** A slab of the given thickness in sixteenths lying against the given side of the block. */
    protected static VoxelShape sideBox(Direction side, double thickness)
    {
        double[] box = {0.0, 0.0, 0.0, 16.0, 16.0, 16.0};
        int axis = side.getAxis().ordinal();
        if (side.getAxisDirection() == Direction.AxisDirection.POSITIVE)
        {
            box[axis] = 16.0 - thickness;
        }
        else
        {
            box[axis + 3] = thickness;
        }
        return box(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /** Whether the block at pos has a face toward the given side wide enough to hold a post or torch. */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction direction)
    {
        return level.getBlockState(pos).getBlockSupportShape(level, pos).coversCenter(direction);
    }

    /** Blocks that fences, panes and walls do not join even though their faces are full. */
    public static boolean isExceptionForConnection(BlockState state)
    {
        return state.getBlock() instanceof LeavesBlock
                || state.getBlock() instanceof CarvedPumpkinBlock
                || state.getBlock() instanceof ShulkerBoxBlock
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.MELON)
                || state.is(Blocks.PUMPKIN);
    }

    /** A stable number for a state within this run, handed out on first use. */
    public static synchronized int getId(BlockState state)
    {
        return IDS_BY_STATE.computeIfAbsent(state, key -> {
            STATES_BY_ID.add(key);
            return STATES_BY_ID.size() - 1;
        });
    }

    public static synchronized BlockState stateById(int id)
    {
        return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString()
    {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
