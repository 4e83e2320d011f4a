// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player using the item in a hand on the face of a block. */
public class UseOnContext
{
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockPos clickedPos;
    private final Direction clickedFace;

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockPos clickedPos, Direction clickedFace)
    {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.clickedPos = clickedPos.immutable();
        this.clickedFace = clickedFace;
    }

    public Level getLevel()
    {
        return level;
    }

    public Player getPlayer()
    {
        return player;
    }

    public InteractionHand getHand()
    {
        return hand;
    }

    public ItemStack getItemInHand()
    {
        return itemStack;
    }

    public BlockPos getClickedPos()
    {
        return clickedPos;
    }

    public Direction getClickedFace()
    {
        return clickedFace;
    }
}
