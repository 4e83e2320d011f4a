// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item
{
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties)
    {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    public int getDefaultMaxStackSize()
    {
        return maxStackSize;
    }

    /** The components a new stack of this item starts with. */
    void applyDefaultComponents(ItemStack stack)
    {
        stack.set(DataComponents.MAX_STACK_SIZE, maxStackSize);
        if (maxDamage > 0)
        {
            stack.set(DataComponents.MAX_DAMAGE, maxDamage);
            stack.set(DataComponents.DAMAGE, 0);
        }
    }

    /** Whether a component is one of this item's defaults with the default value, so a saved stack leaves it out. */
    boolean isDefaultComponent(DataComponentType<?> type, Object value)
    {
        if (type == DataComponents.MAX_STACK_SIZE)
        {
            return value.equals(maxStackSize);
        }
        if (type == DataComponents.MAX_DAMAGE)
        {
            return maxDamage > 0 && value.equals(maxDamage);
        }
        if (type == DataComponents.DAMAGE)
        {
            return maxDamage > 0 && value.equals(0);
        }
        return false;
    }

    public ItemStack getDefaultInstance()
    {
        return new ItemStack(this);
    }

    public InteractionResult useOn(UseOnContext context)
    {
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag)
    {
    }

    public Component getName(ItemStack stack)
    {
        net.minecraft.resources.Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString()
    {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties
    {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(int size)
        {
            this.maxStackSize = size;
            return this;
        }

        /** A damageable item stacks to one. */
        public Properties durability(int maxDamage)
        {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }
    }

    /** Where a tooltip is shown; the stand-in has no world-specific tooltip data. */
    public interface TooltipContext
    {
        TooltipContext EMPTY = new TooltipContext()
        {
        };

        static TooltipContext of(Level level)
        {
            return EMPTY;
        }
    }
}
