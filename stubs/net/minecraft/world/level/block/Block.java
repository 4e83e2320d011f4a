// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour
{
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
