// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity
{
    private final String name;
    private boolean shiftKeyDown;

    protected Player(Level level, String name)
    {
        super(level);
        this.name = name;
    }

    public String getPlainTextName()
    {
        return name;
    }

    public Component getName()
    {
        return Component.literal(name);
    }

    @Override
    public double getEyeHeight()
    {
        // Fixed at the standing value, while in Minecraft the eye height changes with pose, such
        // as when crouching or swimming.
        return 1.62;
    }

    @Override
    public boolean isShiftKeyDown()
    {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown)
    {
        this.shiftKeyDown = shiftKeyDown;
    }

    public abstract void sendSystemMessage(Component message);

    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);

    @Override
    public EntityType<?> getType()
    {
        return EntityType.PLAYER;
    }

    public ItemStack getItemInHand(InteractionHand hand)
    {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack)
    {
        hands.put(hand, stack);
    }

    public ItemStack getMainHandItem()
    {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new InventoryMenu();

    public Inventory getInventory()
    {
        return inventory;
    }

    /** Drops the stack as an item entity at the player's feet; null for an empty stack. */
    public Entity drop(ItemStack stack, boolean includeThrowerName)
    {
        if (stack.isEmpty() || level() == null)
        {
            return null;
        }
        // includeThrowerName is ignored, and the item appears at the feet with no motion, unlike
        // Minecraft, which throws it from just below the eyes.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:item");
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        tag.put("Item", ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow());
        Entity item = EntityType.create(tag, level(), EntitySpawnReason.TRIGGERED).orElse(null);
        if (item != null)
        {
            level().addFreshEntity(item);
        }
        return item;
    }
}
