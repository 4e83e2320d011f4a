/*
 * Prints diagnostics about a clicked block to the player's chat and changes nothing in the world.
 * On the server, useOn calls inspect, which sends the position, registry id and full state, then
 * the block entity type or "none". It then sends a marker description built by
 * InspectorDescriptions from the block id and a metadata number. That number is read from the TYPE
 * property of the generic space or solid marker blocks. For a script block entity it adds one more
 * line that summarizes the scripts parsed by LegacyWorldScriptParser.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.legacy.LegacyWorldScriptParser;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class InspectorItem extends Item {
    public InspectorItem(Properties properties) {
        // The stack size is capped at one.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Only a ServerPlayer receives output. Any other caller still gets SUCCESS, with no
        // messages.
        if (context.getPlayer() instanceof ServerPlayer player) {
            inspect(player, context.getLevel(), context.getClickedPos());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.reccomplex.inspector.tooltip.1"));
        tooltip.accept(Component.translatable("item.reccomplex.inspector.tooltip.2"));
        tooltip.accept(Component.translatable("item.reccomplex.inspector.tooltip.3"));
    }

    private static void inspect(ServerPlayer player, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // When the registry lookup returns null, Objects.toString puts "<unknown>" in its place.
        String blockId = Objects.toString(BuiltInRegistries.BLOCK.getKey(state.getBlock()), "<unknown>");
        player.sendSystemMessage(Component.literal("RC Inspector block " + pos.toShortString() + ": " + blockId + " " + state));

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            String blockEntityId = Objects.toString(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()), "<unknown>");
            player.sendSystemMessage(Component.literal("Block entity: " + blockEntityId));
        } else {
            player.sendSystemMessage(Component.literal("Block entity: none"));
        }

        // This line is sent for every block, not only markers; a block without either TYPE
        // property is described with metadata 0.
        player.sendSystemMessage(Component.literal(InspectorDescriptions.describeInternalMarker(blockId, markerMetadata(state))));

        if (blockEntity instanceof LegacyScriptBlockEntity script) {
            player.sendSystemMessage(Component.literal(describeScriptMarker(script)));
        }
    }

    /**
     * The space block's TYPE is checked first, so a state that had both properties would report
     * the space value.
     */
    private static int markerMetadata(BlockState state) {
        if (state.hasProperty(LegacyGenericSpaceBlock.TYPE)) {
            return state.getValue(LegacyGenericSpaceBlock.TYPE);
        }
        if (state.hasProperty(LegacyGenericSolidBlock.TYPE)) {
            return state.getValue(LegacyGenericSolidBlock.TYPE);
        }
        return 0;
    }

    /**
     * When no script parses, a short line is returned without the kind list or trigger flags.
     */
    private static String describeScriptMarker(LegacyScriptBlockEntity script) {
        List<LegacyWorldScriptParser.Script> scripts = LegacyWorldScriptParser.parse(script.legacyRuntimeBlockEntity());
        if (scripts.isEmpty()) {
            return "RC script marker: " + script.legacyBlockEntityId() + ", supported scripts=0";
        }

        // Kinds keep the parse order and are joined with commas, for example "holder, command:2".
        String kinds = scripts.stream()
                .map(InspectorItem::scriptKind)
                .collect(Collectors.joining(", "));
        return "RC script marker: " + script.legacyBlockEntityId()
                + ", supported scripts=" + scripts.size()
                + " [" + kinds + "]"
                + ", spawnTriggerable=" + script.spawnTriggerable()
                + ", redstoneTriggerable=" + script.redstoneTriggerable();
    }

    /**
     * Each script maps to a short label. A structure script with a blank list id shows its count
     * of direct names, so three names give "strucGen:3 direct". A command script shows its entry
     * count. Any other script type shows "unknown".
     */
    private static String scriptKind(LegacyWorldScriptParser.Script script) {
        if (script instanceof LegacyWorldScriptParser.MazeScript maze) {
            return "mazeGen:" + maze.mazeId();
        }
        if (script instanceof LegacyWorldScriptParser.StructureScript structure) {
            return "strucGen:" + (structure.structureListId().isBlank() ? structure.structureNames().size() + " direct" : structure.structureListId());
        }
        if (script instanceof LegacyWorldScriptParser.CommandScript command) {
            return "command:" + command.entries().size();
        }
        if (script instanceof LegacyWorldScriptParser.HolderScript) {
            return "holder";
        }
        return "unknown";
    }
}
