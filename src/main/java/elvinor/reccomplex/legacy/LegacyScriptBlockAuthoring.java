/*
 * Lets commands inspect and edit script marker blocks at a position. Each editing method checks
 * its input and reads the marker's current tag through currentLegacyTag, which
 * LegacyWorldScriptParser turns into command or structure specs. It then builds a replacement tag
 * with commandMarker or structureMarker, both wrapped by root, and passes it to apply. apply
 * places the block through a LegacyUndoManager capture, imports the tag, pushes an undo entry and
 * returns a summary. Every outcome is returned as a Result carrying a user-facing message, and
 * GUI_TARGETS holds one remembered position per player, shared by all callers.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyScriptBlockAuthoring {
    public static final int DEFAULT_LOOK_RANGE = 128;

    /**
     * Remembered edit position per player UUID, filled by setTarget and read by target and
     * targetOrDefault; it is a concurrent map because it is static and reachable from any thread
     * that calls these methods.
     */
    private static final Map<UUID, BlockPos> GUI_TARGETS = new ConcurrentHashMap<>();

    private LegacyScriptBlockAuthoring() {
    }

    /**
     * Returns an empty Optional when no position has been stored for this player.
     */
    public static Optional<BlockPos> target(UUID playerId) {
        return Optional.ofNullable(GUI_TARGETS.get(playerId));
    }

    /**
     * Falls back to the block next to the player's own block position in the direction the player
     * faces; for example, a player at (10, 64, 5) facing north gets (10, 64, 4).
     */
    public static BlockPos targetOrDefault(ServerPlayer player) {
        return target(player.getUUID()).orElseGet(() -> player.blockPosition().relative(player.getDirection()));
    }

    /**
     * A null player id or position is silently ignored. The immutable copy keeps a mutable
     * BlockPos passed in from changing the stored target afterwards.
     */
    public static void setTarget(UUID playerId, BlockPos pos) {
        if (playerId != null && pos != null) {
            GUI_TARGETS.put(playerId, pos.immutable());
        }
    }

    /**
     * Read-only. An unloaded chunk is a failure, but a loaded position without a marker still
     * returns ok with an explanatory message.
     */
    public static Result show(ServerLevel level, BlockPos pos) {
        if (!isChunkLoaded(level, pos)) {
            return Result.fail("Target chunk is not loaded at " + pos.toShortString() + ".");
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script) {
            return Result.ok(summary(script, pos));
        }
        return Result.ok("No RC script marker at " + pos.toShortString() + ".");
    }

    /**
     * Replaces every existing command entry with this single command at weight 1.0. Trigger flags
     * are carried over from the current marker, or take the defaults from triggerSettings when the
     * position is air.
     */
    public static Result setCommand(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            String command
    ) {
        // A null command is treated as empty so it fails the blank check below instead of
        // throwing.
        String trimmed = command == null ? "" : command.trim();
        if (trimmed.isBlank()) {
            return Result.fail("Command must not be blank.");
        }
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(List.of(new CommandSpec(trimmed, 1.0D)), triggerSettings(level, pos)),
                "RC command script marker"
        );
    }

    /**
     * Appends an entry to the current command list. If the position has no marker or no command
     * script, the list starts empty and apply creates a new marker, provided the block is air.
     */
    public static Result addCommand(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            double weight,
            String command
    ) {
        String trimmed = command == null ? "" : command.trim();
        if (trimmed.isBlank()) {
            return Result.fail("Command must not be blank.");
        }
        // Checked here because the CommandSpec constructor would silently turn a negative, NaN or
        // infinite weight into 1.0 and would accept 0.
        if (!Double.isFinite(weight) || weight <= 0.0D) {
            return Result.fail("Command weight must be a positive finite number.");
        }
        List<CommandSpec> commands = new ArrayList<>();
        // Existing entries carry the parser's effective weight, so rewriting the marker keeps the
        // weights the parser resolved.
        currentCommandSpecs(level, pos).ifPresent(commands::addAll);
        commands.add(new CommandSpec(trimmed, weight));
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(commands, triggerSettings(level, pos)),
                "RC command script marker"
        );
    }

    /**
     * Lists entries one per line, e.g. "Command marker at 1, 2, 3 has 2 entries:" followed by "1.
     * weight=1.0 say hi". An absent command script is a failure, while an empty list is ok.
     */
    public static Result listCommands(ServerLevel level, BlockPos pos) {
        Optional<List<CommandSpec>> maybeCommands = currentCommandSpecs(level, pos);
        if (maybeCommands.isEmpty()) {
            return Result.fail("No command script marker at " + pos.toShortString() + ".");
        }
        List<CommandSpec> commands = maybeCommands.get();
        if (commands.isEmpty()) {
            return Result.ok("Command marker at " + pos.toShortString() + " has no command entries.");
        }
        StringBuilder builder = new StringBuilder("Command marker at ")
                .append(pos.toShortString())
                .append(" has ")
                .append(commands.size())
                .append(" entr")
                .append(commands.size() == 1 ? "y" : "ies")
                .append(":");
        for (int i = 0; i < commands.size(); i++) {
            CommandSpec command = commands.get(i);
            // Numbering starts at 1 to match the index argument of updateCommand and
            // removeCommand.
            builder.append("\n").append(i + 1)
                    .append(". weight=").append(command.weight())
                    .append(" ").append(command.command());
        }
        return Result.ok(builder.toString());
    }

    /**
     * Unlike addCommand, this requires an existing command script and never creates a marker. The
     * index is 1-based.
     */
    public static Result updateCommand(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            int index,
            double weight,
            String command
    ) {
        String trimmed = command == null ? "" : command.trim();
        if (trimmed.isBlank()) {
            return Result.fail("Command must not be blank.");
        }
        if (!Double.isFinite(weight) || weight <= 0.0D) {
            return Result.fail("Command weight must be a positive finite number.");
        }
        Optional<List<CommandSpec>> maybeCommands = currentCommandSpecs(level, pos);
        if (maybeCommands.isEmpty()) {
            return Result.fail("No command script marker at " + pos.toShortString() + ".");
        }
        // Copied into an ArrayList because the list from currentCommandSpecs is built with
        // Stream.toList and cannot be modified.
        List<CommandSpec> commands = new ArrayList<>(maybeCommands.get());
        // When the list is empty, every index fails this check.
        if (index < 1 || index > commands.size()) {
            return Result.fail("Command index must be between 1 and " + commands.size() + ".");
        }
        commands.set(index - 1, new CommandSpec(trimmed, weight));
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(commands, triggerSettings(level, pos)),
                "RC command script marker update"
        );
    }

    /**
     * Removing the last entry leaves a marker with an empty command list; the block itself stays.
     */
    public static Result removeCommand(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            int index
    ) {
        Optional<List<CommandSpec>> maybeCommands = currentCommandSpecs(level, pos);
        if (maybeCommands.isEmpty()) {
            return Result.fail("No command script marker at " + pos.toShortString() + ".");
        }
        List<CommandSpec> commands = new ArrayList<>(maybeCommands.get());
        if (index < 1 || index > commands.size()) {
            return Result.fail("Command index must be between 1 and " + commands.size() + ".");
        }
        commands.remove(index - 1);
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(commands, triggerSettings(level, pos)),
                "RC command script marker remove"
        );
    }

    /**
     * Keeps the marker block and its trigger flags but writes an empty command list.
     */
    public static Result clearCommand(ServerLevel level, UUID playerId, BlockPos pos) {
        if (currentCommandSpecs(level, pos).isEmpty()) {
            return Result.fail("No command script marker at " + pos.toShortString() + ".");
        }
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(List.of(), triggerSettings(level, pos)),
                "RC command script marker clear"
        );
    }

    /**
     * A null childExists skips the loadability check. Shift, front, rotation and mirror come from
     * the current structure spec, but the result is always simple mode, so a list id set earlier
     * is dropped.
     */
    public static Result setStructure(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            String childId,
            Predicate<String> childExists
    ) {
        String trimmed = childId == null ? "" : childId.trim();
        if (trimmed.isBlank()) {
            return Result.fail("Child structure id must not be blank.");
        }
        if (childExists != null && !childExists.test(trimmed)) {
            return Result.fail("Child structure '" + trimmed + "' is not loadable.");
        }
        // Without an existing structure script, placement starts at zero shift, facing north,
        // rotation 0 and no mirror.
        StructureSpec existing = currentStructureSpec(level, pos).orElse(new StructureSpec(trimmed, BlockPos.ZERO, "north", 0, false));
        StructureSpec updated = StructureSpec.simple(trimmed, existing.shift(), existing.front(), existing.rotation(), existing.mirror());
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)),
                "RC structure spawner marker"
        );
    }

    /**
     * Mirrors setStructure but switches the marker to list mode and clears the child id. A null
     * listExists skips the existence check.
     */
    public static Result setStructureList(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            String listId,
            Predicate<String> listExists
    ) {
        String trimmed = listId == null ? "" : listId.trim();
        if (trimmed.isBlank()) {
            return Result.fail("Structure list id must not be blank.");
        }
        if (listExists != null && !listExists.test(trimmed)) {
            return Result.fail("Structure list '" + trimmed + "' has no supported entries.");
        }
        // The fallback's child id is irrelevant because StructureSpec.list discards it.
        StructureSpec existing = currentStructureSpec(level, pos).orElse(new StructureSpec("", BlockPos.ZERO, "north", 0, false));
        StructureSpec updated = StructureSpec.list(trimmed, existing.shift(), existing.front(), existing.rotation(), existing.mirror());
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)),
                "RC structure-list spawner marker"
        );
    }

    /**
     * Returns a list-mode marker to simple mode with an empty child, keeping its placement
     * settings. A simple-mode marker or a blank list id is rejected.
     */
    public static Result clearStructureList(ServerLevel level, UUID playerId, BlockPos pos) {
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty()) {
            return Result.fail("No structure spawner marker at " + pos.toShortString() + ".");
        }
        StructureSpec spec = existing.get();
        if (spec.simpleMode() || spec.listId().isBlank()) {
            return Result.fail("Structure spawner marker at " + pos.toShortString() + " is not using list mode.");
        }
        StructureSpec updated = StructureSpec.simple("", spec.shift(), spec.front(), spec.rotation(), spec.mirror());
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)),
                "RC structure-list spawner clear"
        );
    }

    /**
     * Requires an existing structure marker. The x/y/z values are stored as given, replacing the
     * previous shift rather than adding to it.
     */
    public static Result shiftStructure(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            int x,
            int y,
            int z
    ) {
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty()) {
            return Result.fail("No structure spawner marker at " + pos.toShortString()
                    + ". Use /rc script struc set first.");
        }
        StructureSpec spec = existing.get();
        StructureSpec updated = spec.withShift(new BlockPos(x, y, z));
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)),
                "RC structure spawner shift"
        );
    }

    /**
     * The front is validated before the marker lookup, so an invalid direction fails even where no
     * marker exists.
     */
    public static Result frontStructure(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            String front
    ) {
        String normalizedFront = normalizeFront(front);
        if (normalizedFront.isBlank()) {
            return Result.fail("Front must be north, east, south, or west.");
        }
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty()) {
            return Result.fail("No structure spawner marker at " + pos.toShortString()
                    + ". Use /rc script struc set first.");
        }
        StructureSpec spec = existing.get();
        StructureSpec updated = spec.withFront(normalizedFront);
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)),
                "RC structure spawner front"
        );
    }

    /**
     * Values outside 0 to 3 are rejected here even though StructureSpec would wrap them with
     * floorMod.
     */
    public static Result transformStructure(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            int rotation,
            boolean mirror
    ) {
        if (rotation < 0 || rotation > 3) {
            return Result.fail("Rotation must be between 0 and 3.");
        }
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty()) {
            return Result.fail("No structure spawner marker at " + pos.toShortString()
                    + ". Use /rc script struc set first.");
        }
        StructureSpec spec = existing.get();
        StructureSpec updated = spec.withTransform(rotation, mirror);
        return apply(
                level,
                playerId,
                pos,
                RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)),
                "RC structure spawner transform"
        );
    }

    /**
     * Edits the current tag directly instead of rebuilding it from specs, so the script content
     * passes through to apply unchanged and only the flag changes.
     */
    public static Result setTrigger(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            Trigger trigger,
            boolean value
    ) {
        Optional<CompoundTag> current = currentLegacyTag(level, pos);
        if (current.isEmpty()) {
            return Result.fail("No RC script marker at " + pos.toShortString() + ".");
        }
        CompoundTag tag = current.get();
        // Trigger has two values: SPAWN maps to spawnTriggerable, and anything else to
        // redstoneTriggerable.
        tag.putBoolean(trigger == Trigger.SPAWN ? "spawnTriggerable" : "redstoneTriggerable", value);
        // Disabling redstone triggering also resets the stored triggered state.
        if (trigger == Trigger.REDSTONE && !value) {
            tag.putBoolean("redstoneTriggered", false);
        }
        // A weighted command block keeps its block, and any other marker is placed as the spawn
        // script block.
        Block block = level.getBlockState(pos).is(RCBlocks.WEIGHTED_COMMAND_BLOCK.get())
                ? RCBlocks.WEIGHTED_COMMAND_BLOCK.get()
                : RCBlocks.SPAWN_SCRIPT.get();
        return apply(level, playerId, pos, block, tag, "RC script trigger update");
    }

    /**
     * Goes through the undo capture directly rather than apply, because apply always imports a tag
     * and requires the result to still be a marker.
     */
    public static Result clearMarker(ServerLevel level, UUID playerId, BlockPos pos) {
        if (!isChunkLoaded(level, pos)) {
            return Result.fail("Target chunk is not loaded at " + pos.toShortString() + ".");
        }
        if (!(level.getBlockEntity(pos) instanceof LegacyScriptBlockEntity)) {
            return Result.fail("No RC script marker at " + pos.toShortString() + ".");
        }
        LegacyUndoManager.CaptureTarget target = LegacyUndoManager.INSTANCE.captureTarget(level);
        if (!target.setBlock(pos, Blocks.AIR.defaultBlockState())) {
            return Result.fail("Failed to clear script marker at " + pos.toShortString() + ".");
        }
        LegacyUndoManager.INSTANCE.push(playerId, target.entry("RC script marker clear"));
        return Result.ok("Cleared RC script marker at " + pos.toShortString() + ".");
    }

    /**
     * Entries keep their list order. The root tag carries the weighted command block id, and the
     * script compound carries id "command".
     */
    public static CompoundTag commandMarker(List<CommandSpec> commands, TriggerSettings triggers) {
        CompoundTag script = new CompoundTag();
        script.putString("id", "command");
        ListTag list = new ListTag();
        for (CommandSpec command : commands) {
            CompoundTag entry = new CompoundTag();
            entry.putString("command", command.command());
            entry.putDouble("weight", command.weight());
            list.add(entry);
        }
        script.put("commands", list);
        return root("reccomplex:weighted_command_block", script, triggers);
    }

    /**
     * Both "structures" and "structureListID" are always written, with the unused one left empty.
     * Simple mode with a blank child writes an empty structures list.
     */
    public static CompoundTag structureMarker(StructureSpec spec, TriggerSettings triggers) {
        CompoundTag script = new CompoundTag();
        script.putString("id", "strucGen");
        script.putBoolean("simpleMode", spec.simpleMode());
        if (spec.simpleMode()) {
            ListTag structures = new ListTag();
            if (!spec.childId().isBlank()) {
                structures.add(StringTag.valueOf(spec.childId()));
            }
            script.put("structures", structures);
            script.putString("structureListID", "");
        } else {
            script.putString("structureListID", spec.listId());
            script.put("structures", new ListTag());
        }
        script.putInt("structureShift_x", spec.shift().getX());
        script.putInt("structureShift_y", spec.shift().getY());
        script.putInt("structureShift_z", spec.shift().getZ());
        // Any front that is not a horizontal direction name is written as north.
        script.putString("front", normalizeFront(spec.front()).isBlank() ? "north" : normalizeFront(spec.front()));
        // Wraps the rotation into 0 to 3; for example, -1 becomes 3 and 5 becomes 1.
        script.putInt("structureRotation", Math.floorMod(spec.rotation(), 4));
        script.putBoolean("structureMirror", spec.mirror());
        return root("reccomplex:spawn_script", script, triggers);
    }

    /**
     * Public read-only access to the parsed command entries, with the same empty cases as
     * currentCommandSpecs.
     */
    public static Optional<List<CommandSpec>> commandSpecs(ServerLevel level, BlockPos pos) {
        return currentCommandSpecs(level, pos);
    }

    /**
     * Public read-only access to the parsed structure spec, with the same empty cases as
     * currentStructureSpec.
     */
    public static Optional<StructureSpec> structureSpec(ServerLevel level, BlockPos pos) {
        return currentStructureSpec(level, pos);
    }

    /**
     * Wraps a script compound in the outer block-entity tag. The script is copied so later changes
     * to the caller's compound do not reach the returned tag, and x/y/z are written as 0 rather
     * than the target position.
     */
    private static CompoundTag root(String id, CompoundTag script, TriggerSettings triggers) {
        CompoundTag root = new CompoundTag();
        root.putString("id", id);
        root.put("script", script.copy());
        root.putBoolean("spawnTriggerable", triggers.spawnTriggerable());
        root.putBoolean("redstoneTriggerable", triggers.redstoneTriggerable());
        root.putBoolean("redstoneTriggered", triggers.redstoneTriggered());
        root.putInt("x", 0);
        root.putInt("y", 0);
        root.putInt("z", 0);
        return root;
    }

    /**
     * Shared write path for every editor. It checks that the chunk is loaded and that the target
     * is air or a marker, places the block through the capture, imports the tag into the new
     * entity, and records one undo entry under undoLabel.
     */
    private static Result apply(
            ServerLevel level,
            UUID playerId,
            BlockPos pos,
            Block block,
            CompoundTag legacy,
            String undoLabel
    ) {
        if (!isChunkLoaded(level, pos)) {
            return Result.fail("Target chunk is not loaded at " + pos.toShortString() + ".");
        }
        BlockState current = level.getBlockState(pos);
        // A non-air block without a marker entity is refused, so edits never overwrite ordinary
        // blocks.
        if (!current.isAir() && !(level.getBlockEntity(pos) instanceof LegacyScriptBlockEntity)) {
            return Result.fail("Target block at " + pos.toShortString() + " is not air or an existing RC script marker.");
        }
        LegacyUndoManager.CaptureTarget target = LegacyUndoManager.INSTANCE.captureTarget(level);
        // A failed setBlock is tolerated when the position already holds the same block, so an
        // existing marker of that type goes on to the import step.
        if (!target.setBlock(pos, block.defaultBlockState()) && !current.is(block)) {
            return Result.fail("Failed to place script marker block at " + pos.toShortString() + ".");
        }
        // The entity is looked up again after placement because placing a block can replace the
        // entity found earlier.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script) {
            script.importLegacy(legacy);
            target.markBlockUpdated(pos);
            // The undo entry is pushed only after a successful import; the failure branch below
            // pushes nothing.
            LegacyUndoManager.INSTANCE.push(playerId, target.entry(undoLabel));
            return Result.ok(summary(script, pos));
        }
        return Result.fail("Placed block did not create an RC script block entity at " + pos.toShortString() + ".");
    }

    /**
     * Uses the first command script among the parsed scripts. The result is empty when there is no
     * marker or no command script, and entries are converted with their effective weights.
     */
    private static Optional<List<CommandSpec>> currentCommandSpecs(ServerLevel level, BlockPos pos) {
        return currentScripts(level, pos).flatMap(scripts -> {
            for (LegacyWorldScriptParser.Script script : scripts) {
                if (script instanceof LegacyWorldScriptParser.CommandScript commandScript) {
                    return Optional.of(commandScript.entries().stream()
                            .map(entry -> new CommandSpec(entry.command(), entry.effectiveWeight()))
                            .toList());
                }
            }
            return Optional.empty();
        });
    }

    /**
     * Uses the first structure script. Only the first structure name becomes the child id, a null
     * rotation reads as 0, a null mirror as false, and an unrecognised front as north.
     */
    private static Optional<StructureSpec> currentStructureSpec(ServerLevel level, BlockPos pos) {
        return currentScripts(level, pos).flatMap(scripts -> {
            for (LegacyWorldScriptParser.Script script : scripts) {
                if (script instanceof LegacyWorldScriptParser.StructureScript structureScript) {
                    String child = structureScript.structureNames().isEmpty() ? "" : structureScript.structureNames().get(0);
                    return Optional.of(new StructureSpec(
                            child,
                            structureScript.structureListId(),
                            structureScript.simpleMode(),
                            structureScript.structureShift(),
                            normalizeFront(structureScript.front()).isBlank() ? "north" : normalizeFront(structureScript.front()),
                            structureScript.structureRotation() == null ? 0 : structureScript.structureRotation(),
                            structureScript.structureMirror() != null && structureScript.structureMirror()
                    ));
                }
            }
            return Optional.empty();
        });
    }

    /**
     * Parses the marker's current tag. The result is empty when no marker entity sits at the
     * position.
     */
    private static Optional<List<LegacyWorldScriptParser.Script>> currentScripts(ServerLevel level, BlockPos pos) {
        return currentLegacyTag(level, pos).map(LegacyWorldScriptParser::parse);
    }

    /**
     * Returns the entity's runtime tag as-is. setTrigger writes its flag change into this tag
     * before passing it to apply.
     */
    private static Optional<CompoundTag> currentLegacyTag(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script) {
            return Optional.of(script.legacyRuntimeBlockEntity());
        }
        return Optional.empty();
    }

    /**
     * Trigger flags for a rebuilt tag come from the existing marker. A fresh marker defaults to
     * spawn-triggerable, not redstone-triggerable and not yet triggered.
     */
    private static TriggerSettings triggerSettings(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script) {
            return new TriggerSettings(
                    script.spawnTriggerable(),
                    script.redstoneTriggerable(),
                    script.redstoneTriggered()
            );
        }
        return new TriggerSettings(true, false, false);
    }

    /**
     * Summarises the whole marker but adds details for the first parsed script only. For
     * structures it shows the child in simple mode or the list id otherwise, with "(empty)" for
     * blank values.
     */
    private static String summary(LegacyScriptBlockEntity script, BlockPos pos) {
        List<LegacyWorldScriptParser.Script> scripts = LegacyWorldScriptParser.parse(script.legacyRuntimeBlockEntity());
        StringBuilder builder = new StringBuilder("RC script marker at ")
                .append(pos.toShortString())
                .append(": id=").append(script.legacyBlockEntityId())
                .append(", scripts=").append(scripts.size())
                .append(", spawn=").append(script.spawnTriggerable())
                .append(", redstone=").append(script.redstoneTriggerable());
        scripts.stream().findFirst().ifPresent(first -> {
            if (first instanceof LegacyWorldScriptParser.CommandScript command) {
                builder.append(", command entries=").append(command.entries().size());
            } else if (first instanceof LegacyWorldScriptParser.StructureScript structure) {
                builder.append(structure.simpleMode()
                                ? ", child=" + (structure.structureNames().isEmpty() ? "(empty)" : structure.structureNames().get(0))
                                : ", list=" + (structure.structureListId().isBlank() ? "(empty)" : structure.structureListId()))
                        .append(", shift=").append(structure.structureShift().toShortString())
                        .append(", front=").append(structure.front().isBlank() ? "north" : structure.front())
                        .append(", rotate=").append(structure.structureRotation() == null ? 0 : structure.structureRotation())
                        .append(", mirror=").append(structure.structureMirror() != null && structure.structureMirror());
            }
        });
        return builder.toString();
    }

    /**
     * floorDiv maps negative block coordinates to the correct chunk; for example, x = -1 gives
     * chunk -1 where plain division would give 0. getChunkNow returns null for a chunk that is not
     * loaded and does not load it.
     */
    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16)) != null;
    }

    /**
     * Trims and lowercases, so " North " becomes "north". Any non-horizontal value, such as "up",
     * or a null becomes "", which callers treat as invalid or replace with north.
     */
    private static String normalizeFront(String front) {
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "north", "east", "south", "west" -> normalized;
            default -> "";
        };
    }

    public enum Trigger {
        SPAWN,
        REDSTONE
    }

    /**
     * A null command becomes "", and a NaN, infinite or negative weight becomes 1.0, while zero is
     * kept as-is.
     */
    public record CommandSpec(String command, double weight) {
        public CommandSpec {
            command = command == null ? "" : command.trim();
            weight = Double.isFinite(weight) && weight >= 0.0D ? weight : 1.0D;
        }
    }

    /**
     * simpleMode selects which id is meaningful: childId in simple mode, listId otherwise. The
     * factories below clear the other one.
     */
    public record StructureSpec(
            String childId,
            String listId,
            boolean simpleMode,
            BlockPos shift,
            String front,
            int rotation,
            boolean mirror
    ) {
        /**
         * Shorthand for simple mode with no list id.
         */
        public StructureSpec(String childId, BlockPos shift, String front, int rotation, boolean mirror) {
            this(childId, "", true, shift, front, rotation, mirror);
        }

        /**
         * Every construction path, the with-methods included, normalises here: ids are trimmed, a
         * null shift becomes zero, the front defaults to north and the rotation is wrapped into 0
         * to 3.
         */
        public StructureSpec {
            childId = childId == null ? "" : childId.trim();
            listId = listId == null ? "" : listId.trim();
            shift = shift == null ? BlockPos.ZERO : shift.immutable();
            front = normalizeFront(front).isBlank() ? "north" : normalizeFront(front);
            rotation = Math.floorMod(rotation, 4);
        }

        public static StructureSpec simple(
                String childId,
                BlockPos shift,
                String front,
                int rotation,
                boolean mirror
        ) {
            return new StructureSpec(childId, "", true, shift, front, rotation, mirror);
        }

        public static StructureSpec list(
                String listId,
                BlockPos shift,
                String front,
                int rotation,
                boolean mirror
        ) {
            return new StructureSpec("", listId, false, shift, front, rotation, mirror);
        }

        /**
         * Copies every other field unchanged; the new shift is normalised by the canonical
         * constructor.
         */
        public StructureSpec withShift(BlockPos shift) {
            return new StructureSpec(childId, listId, simpleMode, shift, front, rotation, mirror);
        }

        /**
         * An invalid front passed here becomes north through the canonical constructor, not an
         * error.
         */
        public StructureSpec withFront(String front) {
            return new StructureSpec(childId, listId, simpleMode, shift, front, rotation, mirror);
        }

        /**
         * The rotation is wrapped into 0 to 3 by the canonical constructor, e.g. 4 becomes 0.
         */
        public StructureSpec withTransform(int rotation, boolean mirror) {
            return new StructureSpec(childId, listId, simpleMode, shift, front, rotation, mirror);
        }
    }

    /**
     * Trigger flags written by root into the outer tag; redstoneTriggered is the stored triggered
     * state that setTrigger resets.
     */
    public record TriggerSettings(boolean spawnTriggerable, boolean redstoneTriggerable, boolean redstoneTriggered) {
    }

    /**
     * Outcome of every public editor: success tells ok from fail, and message is the text shown to
     * the player in either case.
     */
    public record Result(boolean success, String message) {
        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result fail(String message) {
            return new Result(false, message);
        }
    }
}
