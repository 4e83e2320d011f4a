package elvinor.reccomplex.commands;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacySchematicReader;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.LegacyUndoManager;
import elvinor.reccomplex.worldgen.RCExplicitNaturalGenerator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Command handlers for the /rc tree. Each returns a Brigadier result count: 0 signals failure, and
 * every success path returns at least 1.
 */
public final class RecurrentComplexCommands {
    /**
     * Parsed form of a place-style command tail. explicitTarget records whether the user gave a
     * position, so callers can tell a typed target from a default one.
     */
    private record ParsedPlaceLegacyTail(
            String id,
            BlockPos target,
            boolean explicitTarget,
            LegacyPlacementSettings settings
    ) {
    }

    /**
     * Stages a schematic as a pending PLACE operation for the player. Nothing is written to the
     * world until /rc confirm. getPlayerOrException throws for non-player sources, and that
     * exception is caught below.
     */
    static int previewSchematicAt(CommandSourceStack source, String name, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }

            // The current dimension id is stored with the operation so that confirmPreview can
            // refuse to apply it in a different dimension.
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PLACE, loaded.get(), source.getLevel().dimension().identifier().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing RC schematic import: " + operation.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to import it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | com.mojang.brigadier.exceptions.CommandSyntaxException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to preview RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * Accepts exactly two whitespace-separated tokens. For example, "  old_house   my_house "
     * yields name "old_house" and id "my_house". "old_house" alone, or "a b c", gets the usage
     * message.
     */
    static int convertSchematicTail(CommandSourceStack source, String tail) {
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String name = readWhitespaceToken(reader);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        skipWhitespace(reader);
        // After the final skipWhitespace, canRead() is true only if a third token follows, so
        // trailing arguments are rejected rather than ignored.
        if (name.isBlank() || id.isBlank() || reader.canRead()) {
            source.sendFailure(Component.literal("Usage: /rc schem convert <name> <id>"));
            return 0;
        }
        return convertSchematic(source, name, id);
    }

    /**
     * Loads a schematic and writes it as an RC structure under structureRoot(). No preview step
     * and no undo entry are involved.
     */
    static int convertSchematic(CommandSourceStack source, String name, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }

            // The normalized id is used for the display id, the default JSON and the file path, so
            // all three agree.
            String exportId = LegacyStructureExporter.normalizeExportId(id);
            LegacyStructure converted = new LegacyStructure(
                    "schematic-convert:" + name,
                    displayId(exportId),
                    LegacySchematicReader.defaultStructureJson(exportId, name),
                    loaded.get().worldData().copy()
            );
            Path path = LegacyStructureExporter.exportPath(structureRoot(), exportId);
            new LegacyStructureWriter().write(converted, path);
            // Runs after the write so that later /rc list, check and preview calls can see the new
            // structure.
            invalidateLegacyCatalogs();

            source.sendSuccess(() -> Component.literal("Converted schematic '" + name + "' to RC structure '" + exportId + "' at " + path.toAbsolutePath().normalize() + "."), true);
            source.sendSuccess(() -> Component.literal("Try /rc list " + exportId + ", /rc check " + exportId + ", or /rc preview place " + exportId + "."), false);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Converted RC schematic '{}' to structure '{}' for {} at {}", name, exportId, source.getTextName(), path.toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to convert RC schematic: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to convert RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to convert RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * Writes the player's selection as a Sponge schematic under schematicRoot(). It requires a
     * complete selection and pushes no undo entry.
     */
    static int exportSchematic(CommandSourceStack source, String name) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty()) {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            // 262144 is 64 × 64 × 64 blocks. The volume is checked here so oversized selections
            // fail with a clear message before any export work begins.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume() + " exceeds the schematic export limit of 262144 blocks."));
                return 0;
            }

            // The same 262144 limit is passed to the writer, so it must stay in step with the
            // check above.
            LegacySchematicWriter.Result result = schematicWriter().export(source.getLevel(), selection.get(), name, schematicRoot(), 262144);
            source.sendSuccess(() -> Component.literal("Exported Sponge schematic '" + result.exportName() + "' to " + result.path().toAbsolutePath().normalize()
                    + " (" + selection.get().describe() + ", " + result.blockEntities() + " block entities, "
                    + result.entities() + " entities)."), true);
            source.sendSuccess(() -> Component.literal("It is now available to /rc schem list and /rc schem preview as '" + result.exportName() + "'."), false);
            RecurrentComplex.LOGGER.info("Exported RC schematic '{}' for {} to {}", result.exportName(), source.getTextName(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to export RC schematic: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to export RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to export RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * A null result from parsePlaceLegacyTail means the tail was not usable, and this method
     * returns 0 without adding a message of its own.
     */
    private static int previewPlaceTail(CommandSourceStack source, String tail) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, "preview place");
        if (parsed == null) {
            return 0;
        }
        ServerPlayer player = source.getPlayerOrException();
        // Without an explicit target, preview two blocks in front of the player.
        BlockPos origin = parsed.explicitTarget() ? parsed.target() : player.blockPosition().relative(player.getDirection(), 2);
        return previewPlaceAt(source, parsed.id(), origin, parsed.settings());
    }

    /**
     * Stages a legacy structure as a pending PLACE operation. It mirrors previewSchematicAt but
     * loads from legacyStructureLibrary().
     */
    static int previewPlaceAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown legacy RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PLACE, loaded.get(), source.getLevel().dimension().identifier().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing RC placement: " + operation.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to place it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.sendFailure(Component.literal("Failed to preview legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview legacy RC structure '{}'", id, e);
            return 0;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to preview legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Stages the player's clipboard as a PASTE operation. Unlike the place previews, it creates no
     * conversion report.
     */
    static int previewClipboard(CommandSourceStack source, BlockPos origin, LegacyPlacementSettings settings) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyClipboardManager.Clipboard> clipboard = clipboardManager().get(player.getUUID());
            if (clipboard.isEmpty()) {
                source.sendFailure(Component.literal("No RC clipboard. Use /rc copy first."));
                return 0;
            }
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PASTE, clipboard.get().structure(), source.getLevel().dimension().identifier().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing RC clipboard paste: " + operation.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to paste it, or /rc cancel to clear the preview."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to preview RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC clipboard for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Applies the player's pending preview. GENERATE operations are queued for deferred placement.
     * PLACE and PASTE are placed immediately and pushed onto the undo stack.
     */
    static int confirmPreview(CommandSourceStack source) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyOperationPreviewManager.PendingOperation> pending = operationPreviewManager().get(player.getUUID());
            if (pending.isEmpty()) {
                source.sendFailure(Component.literal("No RC preview is pending. Use /rc preview place <id>, /rc preview paste, or /rc generate <id> first."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = pending.get();
            String currentDimension = source.getLevel().dimension().identifier().toString();
            // Coordinates are only meaningful in the dimension where the preview was made. The
            // preview stays pending, so the player can return there or cancel it.
            if (!operation.dimension().equals(currentDimension)) {
                source.sendFailure(Component.literal("RC preview belongs to " + operation.dimension() + "; return to that dimension or use /rc cancel."));
                // Re-sends the still-pending preview to the player after the refusal.
                operationPreviewManager().sync(player);
                return 0;
            }

            // Generation is only queued, never placed here, so no undo entry is captured on this
            // branch.
            if (operation.type() == LegacyOperationPreviewManager.Type.GENERATE) {
                RCExplicitNaturalGenerator.PlannedGeneration planned = operation.explicitGeneration();
                if (planned == null) {
                    source.sendFailure(Component.literal("The pending generate preview is missing its planned placement. Use /rc cancel and preview it again."));
                    operationPreviewManager().sync(player);
                    return 0;
                }
                RCExplicitNaturalGenerator.QueueResult queued =
                        RCExplicitNaturalGenerator.enqueue(source.getLevel(), planned);
                // On a full queue the preview is kept and only re-synced, so the player can
                // confirm again later.
                if (!queued.queued()) {
                    source.sendFailure(Component.literal("Could not queue explicit RC generation for '" + operation.structure().id() + "' at " + planned.origin().toShortString() + "; the deferred placement queue/store is full."));
                    operationPreviewManager().sync(player);
                    return 0;
                }
                // Cleared only after a successful enqueue. A failure earlier leaves the preview in
                // place.
                operationPreviewManager().clearAndSync(player);
                sendGenerateQueued(source, operation.structure(), planned, queued, true);
                RecurrentComplex.LOGGER.info("Confirmed explicit RC generation preview '{}' for {} at {} via {}",
                        operation.structure().id(), source.getTextName(), planned.origin().toShortString(), queued.pathLabel());
                return 1;
            }

            // Placement goes through the capture target so the undo entry built from it records
            // what the placement overwrote. That is why pushUndo has to follow place.
            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.getLevel());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(operation.structure(), target, operation.origin(), operation.settings(), report);
            pushUndo(source, player, target.entry("confirm " + operation.type().name().toLowerCase(Locale.ROOT) + " '" + operation.structure().id() + "' at " + operation.origin().toShortString()));
            // Only PLACE records a footprint. Clipboard pastes confirmed here do not.
            if (operation.type() == LegacyOperationPreviewManager.Type.PLACE) {
                recordRcFootprint(source, operation.structure(), operation.origin(), operation.settings(), "confirmed-preview", result);
            }
            operationPreviewManager().clearAndSync(player);
            source.sendSuccess(() -> Component.literal("Confirmed RC preview: " + operation.describe()
                    + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced() + " air, " + result.missingBlocksReplaced() + " fallback blocks)."), true);
            sendPlacementDetails(source, result);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Confirmed RC preview '{}' for {} with {} report entries", operation.structure().id(), source.getTextName(), report.entries().size());
            // Air counts toward the result. A structure that changes nothing still returns 1 so
            // Brigadier treats it as a success.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to confirm RC preview: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to confirm RC preview for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Sync runs whether or not anything was cleared, so the player's view is refreshed either way.
     */
    static int cancelPreview(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyOperationPreviewManager.PendingOperation> cleared = operationPreviewManager().clear(player.getUUID());
            operationPreviewManager().sync(player);
            if (cleared.isEmpty()) {
                source.sendFailure(Component.literal("No RC preview is pending."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Cancelled RC preview: " + cleared.get().describe() + "."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to cancel RC preview: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Restores the most recent undo entry for the player. The switch must cover every status,
     * because it supplies the method's return value.
     */
    static int undoLatest(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            LegacyUndoManager.RestoreResult result = undoManager().restoreLatest(source.getLevel(), player.getUUID());
            return switch (result.status()) {
                case EMPTY -> {
                    source.sendFailure(Component.literal("No RC undo history. Preview creation, selection edits, export, metadata, and worldgen are not undoable."));
                    yield 0;
                }
                case DIMENSION_MISMATCH -> {
                    source.sendFailure(Component.literal("Latest RC undo is '" + result.entry().label() + "' in " + result.entry().dimension() + ", but you are in " + result.currentDimension() + ". Return to that dimension or use /rc undo clear."));
                    yield 0;
                }
                case CHUNK_UNLOADED -> {
                    // firstUnloaded may be empty. BlockPos.ZERO only fills in the message and is
                    // not a real location.
                    BlockPos pos = result.firstUnloaded().orElse(BlockPos.ZERO);
                    source.sendFailure(Component.literal("Cannot undo '" + result.entry().label() + "' yet because chunk around " + pos.toShortString() + " is not loaded. Move near the edited area and try again."));
                    yield 0;
                }
                case RESTORED -> {
                    // Read after the restore, so the count excludes the entry just undone.
                    int remaining = undoManager().size(player.getUUID());
                    source.sendSuccess(() -> Component.literal("Undid RC operation '" + result.entry().label() + "': restored " + result.blocksRestored()
                            + " block(s), removed " + result.entitiesRemoved() + " spawned entity/entities"
                            + (result.entitiesMissing() > 0 ? " (" + result.entitiesMissing() + " already gone)" : "")
                            + ". Undo history: " + remaining + " entr" + (remaining == 1 ? "y" : "ies") + "."), true);
                    yield 1;
                }
            };
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to undo RC operation: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to undo RC operation for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Reports the latest entry and the stack size. An empty history is sent as a success message
     * but still returns 0.
     */
    private static int showUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyUndoManager.Entry> latest = undoManager().peek(player.getUUID());
            int count = undoManager().size(player.getUUID());
            if (latest.isEmpty()) {
                source.sendSuccess(() -> Component.literal("No RC undo history."), false);
                return 0;
            }
            LegacyUndoManager.Entry entry = latest.get();
            source.sendSuccess(() -> Component.literal("Latest RC undo: '" + entry.label() + "' in " + entry.dimension()
                    + " (" + entry.blocks().size() + " captured block(s), " + entry.spawnedEntities().size()
                    + " spawned entity/entities). Stack: " + count + "/10."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to show RC undo history: " + e.getMessage()));
            return 0;
        }
    }

    private static int clearUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Read before clear, because afterwards the size would be 0.
            int count = undoManager().size(player.getUUID());
            undoManager().clear(player.getUUID());
            source.sendSuccess(() -> Component.literal("Cleared " + count + " RC undo entr" + (count == 1 ? "y" : "ies") + "."), false);
            // Clearing an already empty history still returns 1.
            return Math.max(1, count);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to clear RC undo history: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Pastes the clipboard immediately without a preview. The paste is captured and pushed onto
     * the undo stack like a confirmed preview.
     */
    private static int pasteClipboard(CommandSourceStack source, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyClipboardManager.Clipboard> clipboard = clipboardManager().get(player.getUUID());
            if (clipboard.isEmpty()) {
                source.sendFailure(Component.literal("No RC clipboard. Use /rc copy first."));
                return 0;
            }

            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.getLevel());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(clipboard.get().structure(), target, origin, settings, report);
            pushUndo(source, player, target.entry("paste clipboard at " + origin.toShortString()));
            source.sendSuccess(() -> Component.literal("Pasted RC clipboard at " + origin.toShortString()
                    + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced() + " air, "
                    + result.blockEntitiesApplied() + " block entities, " + result.entitiesPlaced()
                    + " entities, mode=" + settings.describe() + ")."), true);
            sendReport(source, report);
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to paste RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to paste RC clipboard for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Fills every block of the selection with markerState. The limit is the same 262144 blocks as
     * export.
     */
    private static int markSelection(CommandSourceStack source, String markerName, BlockState markerState) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty()) {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume() + " exceeds the marker fill limit of 262144 blocks."));
                return 0;
            }

            ServerLevel level = source.getLevel();
            // The snapshot must be taken before the loop changes anything. Otherwise undo would
            // restore the marker blocks.
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(level, selection.get(), "mark " + markerName + " selection");
            int placed = 0;
            for (BlockPos pos : BlockPos.betweenClosed(selection.get().lower(), selection.get().upper())) {
                BlockState previous = level.getBlockState(pos);
                // Flag 3 is Block.UPDATE_ALL, meaning neighbour updates plus client sync. setBlock
                // returns false when the state is already there, so placed counts only real
                // changes.
                if (level.setBlock(pos, markerState, 3)) {
                    level.sendBlockUpdated(pos, previous, markerState, 3);
                    placed++;
                }
            }

            int total = placed;
            // A fill that changed nothing pushes no undo entry, so the stack does not fill with
            // no-op entries.
            if (placed > 0) {
                pushUndo(source, player, undoEntry);
            }
            source.sendSuccess(() -> Component.literal("Filled RC selection with " + markerName + " marker blocks: " + total + " block(s)."), true);
            // Returns 1 even when every block already held the marker.
            return Math.max(1, placed);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to fill RC marker blocks: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to fill RC marker blocks for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Smart floor marking. floorExpansion is passed through unchanged to paintNaturalFloor.
     */
    private static int markSmartFloor(CommandSourceStack source, int floorExpansion) {
        return markSmartSelection(source, "smart_floor", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion));
    }

    private static int markSmartSpace(CommandSourceStack source, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart_space", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides));
    }

    /**
     * Runs the floor pass and then the space pass on the same area and palette, and combines their
     * results with plus.
     */
    private static int markSmart(CommandSourceStack source, int floorExpansion, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion)
                        .plus(LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides)));
    }

    /**
     * Uses the plain fill path, so it has the same volume limit and undo behaviour as
     * markSelection.
     */
    static int markNegativeSpace(CommandSourceStack source) {
        return markSelection(source, "negative_space", genericSpaceState(0));
    }

}
