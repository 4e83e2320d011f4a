/*
 * Lets a player who may edit selections set one corner of a cuboid selection by right-clicking a
 * block. useOn acts only on the server with a ServerPlayer; it picks corner 1 or 2 from the crouch
 * state and passes the clicked position to select. select checks permission, stores the point
 * through LegacyAuthoringTools and reports the change in chat. A subclass reuses select and
 * selectionPoint with a different target position.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.commands.LegacyAuthoringTools;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

public class BlockSelectorItem extends Item {
    public BlockSelectorItem(Properties properties) {
        // The stack size is capped at one, so each selector sits alone in a slot.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success and changes nothing; the server-side call does the
        // selection.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A null or non-server player gets PASS, which leaves the interaction to other handlers.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        return select(player, selectionPoint(player), context.getClickedPos());
    }

    /**
     * The permission check runs first, so a denied player gets a chat message and FAIL and the
     * stored selection stays unchanged. On success the set message is sent before the status line.
     */
    protected InteractionResult select(ServerPlayer player, int point, BlockPos pos) {
        if (!LegacyAuthoringTools.canEditSelection(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to edit RC selections."));
            return InteractionResult.FAIL;
        }

        LegacyAuthoringTools.SelectionUpdate update = LegacyAuthoringTools.setSelectionPoint(player, point, pos);
        player.sendSystemMessage(update.setMessage());
        player.sendSystemMessage(update.status());
        return InteractionResult.SUCCESS;
    }

    // Crouching sets the second corner, otherwise the first.
    protected static int selectionPoint(Player player) {
        return player.isShiftKeyDown() ? 2 : 1;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Three fixed translation keys are shown in order, whatever the stack holds.
        tooltip.accept(Component.translatable("item.reccomplex.block_selector.tooltip.1"));
        tooltip.accept(Component.translatable("item.reccomplex.block_selector.tooltip.2"));
        tooltip.accept(Component.translatable("item.reccomplex.block_selector.tooltip.3"));
    }
}
