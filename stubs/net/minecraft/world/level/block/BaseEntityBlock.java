// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block with a block entity; the entity comes from the registered block entity type that lists the block. */
public abstract class BaseEntityBlock extends Block implements EntityBlock
{
    protected BaseEntityBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    protected abstract MapCodec<? extends BaseEntityBlock> codec();

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return newRegisteredBlockEntity(pos, state);
    }

    static BlockEntity newRegisteredBlockEntity(BlockPos pos, BlockState state)
    {
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE)
        {
            if (type.isValid(state))
            {
                return type.create(pos, state);
            }
        }
        return null;
    }

    /** A codec that makes the block from default properties; the stand-in writes no fields for it. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory)
    {
        return new MapCodec<>()
        {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                return DataResult.success(factory.apply(BlockBehaviour.Properties.of()));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> prefix)
            {
                return DataResult.success(prefix);
            }
        };
    }
}
