/*
 * Sets selection corners at a point floating in the air along the player's view, instead of at a
 * clicked block. Both useOn and use pass the inherited select a position from target, which
 * combines the eye position, the look vector and a range stored on the stack. The range is kept in
 * the stack's custom data under "selectionRange" and clamped by FloatingSelectorRange. When the
 * key is absent or the stack is empty, the range defaults to 2.0. adjustSelectionRange moves the
 * range by half a block per scroll unit and writes it back. The tooltip shows the current range to
 * one decimal place.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.commands.LegacyAuthoringTools;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FloatingBlockSelectorItem extends BlockSelectorItem {
    public FloatingBlockSelectorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        // The clicked block position is ignored, so clicking a block and clicking air pick the
        // same floating point.
        return select(player, selectionPoint(player), target(player, context.getItemInHand()));
    }

    /**
     * Covers right-clicks that hit no block. The result of select is reduced to FAIL or
     * SUCCESS_SERVER.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        return select(serverPlayer, selectionPoint(serverPlayer), target(serverPlayer, stack)) == InteractionResult.FAIL
                ? InteractionResult.FAIL
                : InteractionResult.SUCCESS_SERVER;
    }

    /**
     * With an empty stack the range falls back to the default 2.0.
     */
    public static BlockPos target(Player player) {
        return target(player, ItemStack.EMPTY);
    }

    // The selected position floats along the look direction at the stack's selection range.
    public static BlockPos target(Player player, ItemStack stack) {
        // A partial tick of 1.0 takes the eye position at the end of the current tick.
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getLookAngle();
        return LegacyAuthoringTools.floatingSelectionPosition(eye, look, getSelectionRange(stack));
    }

    public static float getSelectionRange(ItemStack stack) {
        if (stack.isEmpty()) {
            return 2.0F;
        }
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // The presence check comes first, so a stack without the key gets 2.0 rather than a
        // clamped 0.0.
        if (data.contains("selectionRange")) {
            return FloatingSelectorRange.clamp(data.copyTag().getFloatOr("selectionRange", 0.0F));
        }
        return 2.0F;
    }

    public static void setSelectionRange(ItemStack stack, float range) {
        if (stack.isEmpty()) {
            // An empty stack is left untouched, so no custom data is written to it.
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
                tag.putFloat("selectionRange", FloatingSelectorRange.clamp(range)));
    }

    public static float adjustSelectionRange(ItemStack stack, double scrollDelta) {
        // Each scroll unit moves the range by 0.5: from 2.0, a delta of +1.0 gives 2.5 and a delta
        // of -2.0 gives 1.0, before clamping. The value is clamped here for the return and clamped
        // again when it is stored.
        float next = FloatingSelectorRange.clamp(getSelectionRange(stack) + (float) scrollDelta * 0.5F);
        setSelectionRange(stack, next);
        return next;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        // Locale.ROOT always formats with a dot as the decimal mark, so a range of 2.5 shows as
        // "2.5" in every client locale.
        tooltip.accept(Component.translatable(
                "item.reccomplex.block_selector_floating.range",
                String.format(Locale.ROOT, "%.1f", getSelectionRange(stack))
        ));
        tooltip.accept(Component.translatable("item.reccomplex.block_selector_floating.tooltip.1"));
        tooltip.accept(Component.translatable("item.reccomplex.block_selector_floating.tooltip.2"));
        tooltip.accept(Component.translatable("item.reccomplex.block_selector_floating.tooltip.3"));
        tooltip.accept(Component.translatable("item.reccomplex.block_selector_floating.tooltip.4"));
    }
}
