package elvinor.reccomplex.commands;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyUndoManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class RecurrentComplexCommands
{
    /**
     * 1 << 18 = 262,144 blocks, for example a 64x64x64 selection. It is checked here and also
     * passed to the exporter.
     */
    private static final int MAX_EXPORT_VOLUME = 1 << 18;
    /**
     * Same value as the export limit but kept separate, so the two limits can be changed
     * independently.
     */
    private static final int MAX_SMART_MARKER_VOLUME = 1 << 18;

    /**
     * Lets each smart-mark variant share the selection checks, undo handling and reporting in
     * markSmartSelection.
     */
    @FunctionalInterface
    private interface SmartMarkerOperation
    {
        LegacySmartMarkerPainter.Counts apply(
            LegacySmartMarkerPainter.AreaAccess access,
            LegacySelection selection,
            LegacySmartMarkerPainter.MarkerPalette palette
        );
    }

    static int markNaturalAir(CommandSourceStack source)
    {
        // Uses the same visible generic-space state that smartMarkerPalette passes as its second
        // entry.
        return markSelection(source, "natural_air", genericSpaceState(1));
    }

    static int markNaturalFloor(CommandSourceStack source)
    {
        // Uses the same generic-solid state that smartMarkerPalette passes as its third entry.
        return markSelection(source, "natural_floor", genericSolidState(0));
    }

    static int markSmartDefault(CommandSourceStack source)
    {
        return markSmart(source, 1, 3, 3);
    }

    /**
     * Shared body of the smart-mark commands. The steps are: resolve the caller's complete
     * selection, enforce MAX_SMART_MARKER_VOLUME, snapshot for undo, run the operation through
     * live level access, then report the three marker counts. Any exception is reported to the
     * caller and logged, and returns 0.
     */
    private static int markSmartSelection(CommandSourceStack source, String markerName, SmartMarkerOperation operation)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty())
            {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(MAX_SMART_MARKER_VOLUME))
            {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume()
                    + " exceeds the smart marker limit of " + MAX_SMART_MARKER_VOLUME + " blocks."));
                return 0;
            }

            ServerLevel level = source.getLevel();
            // The snapshot must be taken before the operation runs so it holds the blocks as they
            // were. It is built every time but pushed only when something changed.
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(
                level,
                selection.get(),
                "smart mark " + markerName + " selection"
            );
            LegacySmartMarkerPainter.Counts counts = operation.apply(levelAccess(level), selection.get(), smartMarkerPalette());
            // An unchanged selection adds no undo entry, so undo does not restore a run that did
            // nothing.
            if (counts.total() > 0)
            {
                pushUndo(source, player, undoEntry);
            }
            source.sendSuccess(() -> Component.literal("Smart-marked RC selection with " + markerName + ": "
                + counts.naturalFloor() + " natural_floor, "
                + counts.negativeSpace() + " negative_space, "
                + counts.naturalAir() + " natural_air marker block(s)."), true);
            // Success returns at least 1 even when no marker was placed, so a run that changed
            // nothing still counts as successful. 0 is returned only for the failure paths.
            return Math.max(1, counts.total());
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to smart-mark RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to smart-mark RC selection for {}", source.getTextName(), e);
            return 0;
        }
    }

    private static LegacySmartMarkerPainter.AreaAccess levelAccess(ServerLevel level)
    {
        return new LegacySmartMarkerPainter.AreaAccess()
        {
            @Override
            public BlockState getBlockState(BlockPos pos)
            {
                return level.getBlockState(pos);
            }

            @Override
            public boolean setBlock(BlockPos pos, BlockState state)
            {
                // Returns false without writing when the block already has the requested state, so
                // the painter's counts include only positions that actually changed. This is what
                // lets markSmartSelection skip the undo entry when nothing changed.
                BlockState previous = level.getBlockState(pos);
                if (previous.equals(state))
                {
                    return false;
                }
                // Flag 3 is Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS. A write the level
                // refuses also returns false and is not counted.
                if (!level.setBlock(pos, state, 3))
                {
                    return false;
                }
                // Sent after a successful write so clients receive the change even when flags
                // alone would not redraw it.
                level.sendBlockUpdated(pos, previous, state, Block.UPDATE_ALL);
                return true;
            }
        };
    }

    /**
     * The argument order must match the MarkerPalette constructor: space type 0, space type 1,
     * then solid type 0.
     */
    private static LegacySmartMarkerPainter.MarkerPalette smartMarkerPalette()
    {
        return new LegacySmartMarkerPainter.MarkerPalette(
            genericSpaceState(0),
            genericSpaceState(1),
            genericSolidState(0)
        );
    }

    /**
     * Every generic-space marker built here has VISIBLE set to true, whatever its type.
     */
    private static BlockState genericSpaceState(int type)
    {
        return RCBlocks.GENERIC_SPACE.get().defaultBlockState()
            .setValue(LegacyGenericSpaceBlock.TYPE, type)
            .setValue(LegacyGenericSpaceBlock.VISIBLE, true);
    }

    private static BlockState genericSolidState(int type)
    {
        return RCBlocks.GENERIC_SOLID.get().defaultBlockState()
            .setValue(LegacyGenericSolidBlock.TYPE, type);
    }

    static int exportLegacy(CommandSourceStack source, String id)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            // Requires a complete selection, meaning both corners are set. Otherwise the command
            // fails with a hint.
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty())
            {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(MAX_EXPORT_VOLUME))
            {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume()
                    + " exceeds the export limit of " + MAX_EXPORT_VOLUME + " blocks."));
                return 0;
            }
            LegacyStructureExporter.Result result = legacyStructureExporter().export(
                source.getLevel(),
                selection.get(),
                id,
                structureRoot(),
                MAX_EXPORT_VOLUME
            );
            // Cached catalogs are dropped after a successful export, so the new id is visible to
            // /rc list and /rc place. The message at line 190 relies on this.
            invalidateLegacyCatalogs();

            source.sendSuccess(() -> Component.literal("Exported RC structure '" + result.structure().id()
                + "' to " + result.path().toAbsolutePath().normalize()
                + " (" + selection.get().describe()
                + ", " + result.blockEntities() + " block entities"
                + ", " + result.entities() + " entities)."), true);
            // Uses exportId, the name the catalogs list, rather than the structure's own id shown
            // above.
            source.sendSuccess(() -> Component.literal("It is now available to /rc list and /rc place as '"
                + result.exportId() + "'."), false);
            RecurrentComplex.LOGGER.info("Exported RC structure '{}' for {} to {}",
                result.structure().id(), source.getTextName(), result.path().toAbsolutePath().normalize());
            return 1;
        }
        catch (IllegalArgumentException e)
        {
            source.sendFailure(Component.literal("Failed to export RC structure: " + e.getMessage()));
            return 0;
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to export RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to export RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Dry run that loads and analyzes a structure without placing anything. Warnings from both
     * steps collect in one report, which is sent last. Only IO and load exceptions are caught
     * here; any other exception propagates to the command dispatcher.
     */
    static int checkLegacy(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);

            source.sendSuccess(() -> Component.literal("Legacy RC structure '" + structure.id() + "': "
                + analysis.width() + "x" + analysis.height() + "x" + analysis.length()
                + " (" + analysis.volume() + " positions"
                + ", " + analysis.solidBlocks() + " solid"
                + ", " + analysis.airBlocks() + " air"
                + ", " + analysis.fallbackBlocks() + " fallback blocks"
                + ", " + analysis.uniqueLegacyStates() + " unique legacy states)."), false);
            source.sendSuccess(() -> Component.literal("Legacy data: " + analysis.blockEntities() + " block entities and "
                + analysis.entities() + " entities. This is a dry run; nothing was placed."), false);
            source.sendSuccess(() -> Component.literal("Modern NBT: "
                + LegacyModernStructureNbt.summary(structure) + "."), false);
            // Optional lines like this one appear only when their counters are nonzero, to keep
            // chat output short.
            if (analysis.placeholderOperations() > 0 || analysis.internalMarkersSkipped() > 0)
            {
                source.sendSuccess(() -> Component.literal("Placement semantics: "
                    + analysis.placeholderOperations() + " RC placeholder/void operations (" + analysis.placeholdersPreserved()
                    + " preserve, " + analysis.airClearingPlaceholders() + " clear-to-air, " + analysis.naturalFillPlaceholders()
                    + " natural-fill, " + analysis.rawInternalAirBlocks() + " raw-air) and "
                    + analysis.internalMarkersSkipped() + " skipped internal action markers."), false);
            }
            if (!analysis.generationTypes().isEmpty())
            {
                source.sendSuccess(() -> Component.literal("Generation metadata: "
                    + String.join(", ", analysis.generationTypes()) + "."), false);
                if (analysis.generationTypes().contains("mazecomponent"))
                {
                    source.sendSuccess(() -> Component.literal("This is a legacy maze component; direct /rc place shows the raw child piece. Full maze shape comes from a parent mazeGen structure."), false);
                }
            }
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0)
            {
                source.sendSuccess(() -> Component.literal("Legacy scripts: "
                    + analysis.legacyScriptSummary()
                    + (analysis.requiresLegacyGenerator() ? ". Bounded legacy generator expansion is active for mazeGen and strucGen." : ".")), false);
            }
            if (analysis.ruinsTransformer())
            {
                source.sendSuccess(() -> Component.literal("Ruins transformer: "
                    + analysis.ruinsSummary()
                    + ". Decay and erosion subset is active"
                    + (analysis.ruinsGravity() ? "; gravity collapse is active." : ".")), false);
            }
            if (analysis.ensureBlocksRules() > 0 || analysis.replaceRules() > 0 || analysis.propertyReplaceRules() > 0)
            {
                source.sendSuccess(() -> Component.literal("Legacy transformers: "
                    + analysis.ensureBlocksRules() + " ensureBlocks rule(s) ("
                    + analysis.unsupportedEnsureBlocksRules() + " unsupported), "
                    + analysis.replaceRules() + " replace rule(s) ("
                    + analysis.unsupportedReplaceRules() + " unsupported), "
                    + analysis.propertyReplaceRules() + " propertyReplace rule(s) ("
                    + analysis.unsupportedPropertyReplaceRules() + " unsupported). Supported replace/propertyReplace rules are active in compatibility placement; ensureBlocks gates worldgen."), false);
            }
            // The report is sent even when it has no entries; sendReport decides what to show.
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Checked legacy RC structure '{}' for {} with {} report entries",
                structure.id(), source.getTextName(), report.entries().size());
            return 1;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            source.sendFailure(Component.literal("Failed to inspect legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    private static int placeLegacy(CommandSourceStack source, String id, LegacyPlacementSettings settings)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            // Origin is two blocks ahead in the player's horizontal facing. For example, a player
            // at 10 64 10 facing north places at 10 64 8.
            BlockPos origin = player.blockPosition().relative(player.getDirection(), 2);
            return placeLegacyAt(source, id, origin, settings);
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to place legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to place legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Loads the structure and places it through an undo capture target, so each block written is
     * recorded for undo. After placement returns, the undo entry is pushed and the footprint is
     * recorded as "manual". An unknown id returns 0 before anything is written.
     */
    private static int placeLegacyAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            // A player is required because the undo history is kept per player.
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.getLevel());
            // Placement must write through the capture target rather than the level directly, or
            // the undo entry built on the next line would be missing those changes.
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(loaded.get(), target, origin, settings, report);
            // The undo label includes the id and origin, so each placement entry can be told
            // apart.
            pushUndo(source, player, target.entry("place '" + loaded.get().id() + "' at " + origin.toShortString()));
            recordRcFootprint(source, loaded.get(), origin, settings, "manual", result);
            source.sendSuccess(() -> Component.literal("Placed legacy RC structure '" + loaded.get().id()
                + "' at " + origin.getX() + " " + origin.getY() + " " + origin.getZ()
                + " (" + result.blocksPlaced() + " blocks"
                + ", " + result.airBlocksPlaced() + " air"
                + ", " + result.missingBlocksReplaced() + " fallback blocks"
                + ", mode=" + settings.describe() + ")."), true);
            if (result.placeholdersPreserved() > 0 || result.airCleared() > 0 || result.naturalBlocksFilled() > 0 || result.internalMarkersSkipped() > 0)
            {
                source.sendSuccess(() -> Component.literal("Placement semantics: preserved "
                    + result.placeholdersPreserved() + " placeholder/void spaces, cleared "
                    + result.airCleared() + " placeholder spaces, filled "
                    + result.naturalBlocksFilled() + " natural blocks, skipped "
                    + result.internalMarkersSkipped() + " internal action markers."), false);
            }
            if (result.ruinedBlocksSkipped() > 0
                || result.ruinsFallingBlocks() > 0
                || result.ruinsErodedBlocks() > 0
                || result.ruinsDecorationsPlaced() > 0
                || result.ruinsAttachmentsRemoved() > 0)
            {
                source.sendSuccess(() -> Component.literal("Ruins transformer: skipped "
                    + result.ruinedBlocksSkipped() + " decayed blocks, marked "
                    + result.ruinsFallingBlocks() + " falling blocks, landed "
                    + result.ruinsFallenBlocks() + ", failed to land "
                    + result.ruinsFallSkipped() + ", eroded "
                    + result.ruinsErodedBlocks() + " blocks, placed "
                    + result.ruinsDecorationsPlaced() + " vine/cobweb decorations, removed "
                    + result.ruinsAttachmentsRemoved() + " unsupported attachments."), false);
            }
            if (result.blockEntitiesApplied() > 0
                || result.blockEntitiesSkipped() > 0
                || result.entitiesPlaced() > 0
                || result.entitiesSkipped() > 0
                || result.corruptedEntitiesSkipped() > 0)
            {
                source.sendSuccess(() -> Component.literal("Applied " + result.blockEntitiesApplied()
                    + " legacy block entities; skipped " + result.blockEntitiesSkipped()
                    + " block entities; placed " + result.entitiesPlaced()
                    + " entities, skipped " + result.entitiesSkipped()
                    + " missing entities and " + result.corruptedEntitiesSkipped()
                    + " corrupted entities."), false);
            }
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Placed legacy RC structure '{}' for {} with {} report entries",
                loaded.get().id(), source.getTextName(), report.entries().size());
            // Counts solid and air placements. The result is at least 1 so a placement of zero
            // blocks still reports success.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            source.sendFailure(Component.literal("Failed to load legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load legacy RC structure '{}'", id, e);
            return 0;
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to place legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to place legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Scans a cube of side 2 * radius + 1 around the source. For example, radius 8 checks 17^3 =
     * 4,913 positions. All matches are counted, but only the first 10 are described in chat.
     */
    private static int nearbyScriptBlocks(CommandSourceStack source, int radius)
    {
        ServerLevel level = source.getLevel();
        BlockPos center = BlockPos.containing(source.getPosition());
        int found = 0;
        List<String> examples = new ArrayList<>();
        // betweenClosed yields one reused mutable position. Only strings derived from it are kept,
        // never the position itself.
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-radius, -radius, -radius),
            center.offset(radius, radius, radius)
        ))
        {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof LegacyScriptBlockEntity script)
            {
                found++;
                if (examples.size() < 10)
                {
                    examples.add(pos.toShortString()
                        + " id=" + script.legacyBlockEntityId()
                        + ", scripts=" + script.supportedScriptCount()
                        + ", spawn=" + script.spawnTriggerable()
                        + ", redstone=" + script.redstoneTriggerable()
                        + ", triggered=" + script.redstoneTriggered());
                }
            }
        }

        // Effectively final copy, because the lambda below cannot capture the loop counter.
        int total = found;
        source.sendSuccess(() -> Component.literal("Modern RC script blocks within " + radius
            + " blocks of " + center.toShortString() + ": " + total + "."), false);
        examples.forEach(line -> source.sendSuccess(() -> Component.literal("- " + line), false));
        if (found > examples.size())
        {
            source.sendSuccess(() -> Component.literal("Additional script blocks omitted from chat; showing first "
                + examples.size() + "."), false);
        }
        // Returns at least 1, so finding no script blocks is still a successful command.
        return Math.max(1, found);
    }

    /**
     * Read-only, so any command source works, including a non-player.
     */
    public static int scriptShow(CommandSourceStack source, BlockPos pos)
    {
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.show(source.getLevel(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Mutating script commands need a player, whose UUID is passed to the authoring call. A
     * non-player source fails with CommandSyntaxException before anything is read. Each command
     * returns 1 on success and 0 otherwise, after sending the result to chat.
     */
    public static int scriptCommandSet(CommandSourceStack source, BlockPos pos, String command) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setCommand(source.getLevel(), player.getUUID(), pos, command);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandAdd(CommandSourceStack source, BlockPos pos, double weight, String command) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.addCommand(source.getLevel(), player.getUUID(), pos, weight, command);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandList(CommandSourceStack source, BlockPos pos)
    {
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.listCommands(source.getLevel(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandUpdate(CommandSourceStack source, BlockPos pos, int index, double weight, String command) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.updateCommand(source.getLevel(), player.getUUID(), pos, index, weight, command);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandRemove(CommandSourceStack source, BlockPos pos, int index) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.removeCommand(source.getLevel(), player.getUUID(), pos, index);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandClear(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearCommand(source.getLevel(), player.getUUID(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureSet(CommandSourceStack source, BlockPos pos, String childId) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        // The existence check is passed in, so the child id is validated against the legacy
        // structure library before it is stored.
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setStructure(
            source.getLevel(), player.getUUID(), pos, childId, RecurrentComplexCommands::legacyStructureExists
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureListSet(CommandSourceStack source, BlockPos pos, String listId) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        // List ids are validated the same way, against the structure-list lookup.
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setStructureList(
            source.getLevel(), player.getUUID(), pos, listId, RecurrentComplexCommands::legacyStructureListExists
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureListClear(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearStructureList(source.getLevel(), player.getUUID(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureShift(CommandSourceStack source, BlockPos pos, int x, int y, int z) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.shiftStructure(source.getLevel(), player.getUUID(), pos, x, y, z);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureFront(CommandSourceStack source, BlockPos pos, String front) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.frontStructure(source.getLevel(), player.getUUID(), pos, front);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

}
