package elvinor.reccomplex.worldgen;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Runs deferred legacy structure placements one pending task at a time. Each call reports the
 * outcome as a ProcessResult: WAITING and IN_PROGRESS mean the task has more to do, PLACED and
 * SKIPPED mean it is finished.
 */
public final class LegacyDeferredWorldgenPlacements
{
    /**
     * The library, resolver and scripted placer are shared by every task. The scripted placer is
     * built on the same resolver and library, so its lookups match the direct placement paths.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);

    /**
     * IN_PROGRESS is returned only when a phased placement took a step without finishing. WAITING
     * means nothing was written on this call.
     */
    enum ProcessResult
    {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    /**
     * Records which path parked a planned task. The passive chunk wait uses PASSIVE.
     */
    private enum PlannedParkSource
    {
        ADMISSION,
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    /**
     * supplementalResult is added onto the root's result. childPlacements counts child tasks that
     * were scheduled.
     */
    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements)
    {
    }

    private record ActivePlacementStep(PhasedLegacyStructurePlacement.StepResult result, boolean boosted, int workDone)
    {
        /**
         * A normal step is never boosted, and its work equals the step's own workDone.
         */
        private static ActivePlacementStep normal(PhasedLegacyStructurePlacement.StepResult result)
        {
            return new ActivePlacementStep(result, false, result.workDone());
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        public int chunkCount()
        {
            // Bounds are inclusive on both ends. For example, chunks x 0..2 and z -1..0 give 3 * 2
            // = 6, and a single chunk gives 1.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    /**
     * status is a short tag such as "placed", "missing", "height-skip", "ensure-skip" or
     * "complement-empty".
     */
    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform,
                                  String status)
    {
    }

    /**
     * The checks run in a fixed order. First the dimension is checked, then complement tasks are
     * routed away, then an already running phased placement is resumed. Only after that is the
     * structure loaded. Load and runtime failures become SKIPPED, so a broken task ends here
     * instead of repeating.
     */
    private static ProcessResult tryProcess(MinecraftServer server, PendingPlacement pending)
    {
        // A null dimension cannot be looked up on the server, so the task is dropped.
        if (pending.key().dimension() == null)
            return ProcessResult.SKIPPED;

        ServerLevel level = server.getLevel(pending.key().dimension());
        if (level == null)
            return ProcessResult.SKIPPED;

        // This routing must come before the active placement check. The complement path resumes
        // its own phased placement and marks the ledger when it ends.
        if (pending.key().complementTask())
            return tryProcessComplement(level, pending);

        // Resuming does not reload the structure. It continues the placement object stored on the
        // pending entry.
        if (pending.activePlacement() != null)
            return processActivePlacement(level, pending);

        LegacyConversionReport report = new LegacyConversionReport();

        try
        {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);

            if (structure == null)
            {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen configured unknown structure '{}'",
                        pending.key().structureId());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "missing"));
                return ProcessResult.SKIPPED;
            }

            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            LegacyPlacementTarget writeTarget = writeTarget(frameTarget, pending.key().origin(), blockCollection, pending.key().transform());

            // The build height check runs before the chunk check. A structure that can never fit
            // is skipped at once rather than left waiting on chunks.
            if (!LegacyWorldgenPlacement.withinBuildHeight(level.getMinY(), level.getMinY() + level.getHeight(), pending.key().origin(), blockCollection))
            {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC worldgen structure '{}' at {}: outside build height",
                        structure.id(),
                        pending.key().origin().toShortString());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "height-skip"));
                return ProcessResult.SKIPPED;
            }

            // Bounds come from the write target and are cached on the entry before the loaded
            // check, so they are available while the task waits or is parked.
            ChunkBounds chunkBounds = chunkBounds(writeTarget, pending.key().origin(), blockCollection);
            pending.cacheChunkBounds(chunkBounds);
            if (!chunksLoaded(level, chunkBounds))
            {
                // Chunks not loaded yet: keep waiting for a while, then park the task instead of holding it here.
                if (!shouldParkAfterPassiveWait(pending.ageTicks(), chunkBounds, false))
                    return ProcessResult.WAITING;
                return parkPending(server, pending, chunkBounds, "passive-wait", PlannedParkSource.PASSIVE);
            }

            // ensureBlocks is evaluated only for root placements. Script children (scriptDepth
            // above 0) skip it.
            if (pending.key().scriptDepth() == 0)
            {
                LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer.parse(
                        structure,
                        pending.key().generationType()
                ).evaluate(
                        blockCollection,
                        pending.key().origin(),
                        writeTarget::getBlockState
                );

                // Unsupported rules only produce a warning. The supported subset still decides
                // whether the placement passes.
                if (!ensureBlocks.fullySupported())
                {
                    RecurrentComplex.LOGGER.warn("Legacy RC worldgen structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset",
                            structure.id(),
                            ensureBlocks.unsupportedRules());
                }

                if (!ensureBlocks.passes())
                {
                    if (shouldLogPlacementDetails(pending.key()))
                    {
                        RecurrentComplex.LOGGER.debug("Skipped deferred legacy RC worldgen structure '{}' at {}: {} found {}",
                                structure.id(),
                                pending.key().origin().toShortString(),
                                ensureBlocks.reason(),
                                ensureBlocks.failedBlock());
                    }

                    addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "ensure-skip"));
                    return ProcessResult.SKIPPED;
                }
            }

            LegacyPlacementSettings placementSettings = LegacyPlacementSettings.compatibility()
                    .withTransform(pending.key().transform())
                    .withGenerationType(pending.key().generationType());

            // This is worked out before the phased branch. The phased placement stores it and uses
            // it to expand world scripts after its root finishes.
            boolean activeScriptExpansion = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() != 0;
            // Phased placement takes its first step on this same call. Its result is returned
            // directly.
            if (shouldUsePhasedPlacement(structure, blockCollection, pending.key().generationType()))
            {
                PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                        structure,
                        blockCollection,
                        BLOCK_STATE_RESOLVER,
                        frameTarget,
                        pending.key().origin(),
                        placementSettings,
                        report
                );
                pending.startActivePlacement(activePlacement, report, chunkBounds, activeScriptExpansion, server.getTickCount());

                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "phasing"));
                return processActivePlacement(level, pending);
            }

            // If the plan is not ready, nothing is written. The task stays queued as WAITING and
            // is retried on a later call.
            if (!placementPlanReadyForBulkWrite(
                    structure,
                    blockCollection,
                    frameTarget,
                    pending.key().origin(),
                    placementSettings
            ))
            {
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "neighbor-wait"));
                return ProcessResult.WAITING;
            }

            // Roots derive their seed from target, structure id and origin, so a retried root gets
            // the same seed. Script children reuse the seed carried in their key.
            long seed = pending.key().scriptDepth() == 0
                    ? LegacyScriptedStructurePlacer.stablePlacementSeed(frameTarget, structure.id(), pending.key().origin())
                    : pending.key().scriptSeed();
            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.placeRootAndPlanChildren(
                    structure, frameTarget, pending.key().origin(), placementSettings, report, seed, pending.key().scriptDepth(), pending.key().variables());
            LegacyStructurePlacer.PlacementResult result = expansion.rootResult();
            int childPlacements = enqueueChildren(level, pending.key(), expansion.children());

            // Only blocks and air count here. A root that wrote nothing but scheduled children
            // still counts as placed.
            if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && childPlacements == 0)
            {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen structure '{}' at {} placed no blocks",
                        structure.id(),
                        pending.key().origin().toShortString());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "empty"));
                return ProcessResult.SKIPPED;
            }

            if (shouldLogPlacementDetails(pending.key()))
            {
                RecurrentComplex.LOGGER.info("Completed deferred legacy RC worldgen structure '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} ruined/skipped, {} fallen, {} eroded, {} unsupported attachments removed, {} child placement(s) scheduled, {} report entries)",
                        structure.id(),
                        pending.key().origin().toShortString(),
                        pending.key().transform().serializedName(),
                        result.blocksPlaced(),
                        result.airBlocksPlaced(),
                        result.missingBlocksReplaced(),
                        result.ruinedBlocksSkipped(),
                        result.ruinsFallenBlocks(),
                        result.ruinsErodedBlocks(),
                        result.ruinsAttachmentsRemoved(),
                        childPlacements,
                        report.entries().size());
            }

            logReportEntries(pending.key(), report);
            addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "placed"));
            recordNaturalPlaced(pending.key());
            recordStructureFootprint(level, pending.key(), structure, blockCollection, result);
            return ProcessResult.PLACED;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Failed deferred legacy RC worldgen structure '{}'", pending.key().structureId(), e);
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "load-failed"));
            return ProcessResult.SKIPPED;
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.warn("Unexpected deferred legacy RC worldgen failure for '{}'", pending.key().structureId(), e);
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "failed"));
            return ProcessResult.SKIPPED;
        }
    }

    /**
     * Handles a single chunk of a structure. All writes are clipped to that chunk. The ledger is
     * marked complete on every finished outcome except the 200-tick give-up below.
     */
    private static ProcessResult tryProcessComplement(ServerLevel level, PendingPlacement pending)
    {
        Key key = pending.key();
        int chunkX = key.complementChunkX();
        int chunkZ = key.complementChunkZ();
        ChunkBounds singleChunk = new ChunkBounds(chunkX, chunkZ, chunkX, chunkZ);
        pending.cacheChunkBounds(singleChunk);

        // Unlike the root path, an unloaded chunk here is never parked. The task waits until it
        // reaches 200 ticks of age, then is dropped.
        if (!chunkLoaded(level, chunkX, chunkZ))
        {
            if (pending.ageTicks() >= 200)
            {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-waiting"));
                return ProcessResult.SKIPPED;
            }
            return ProcessResult.WAITING;
        }

        // The ledger is marked only once the result is final. The completion flag is true only for
        // PLACED.
        if (pending.activePlacement() != null)
        {
            ProcessResult result = processActivePlacement(level, pending);
            if (result == ProcessResult.PLACED || result == ProcessResult.SKIPPED)
                markLedgerComplementComplete(level, key, result == ProcessResult.PLACED);
            return result;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            LegacyStructure structure = LIBRARY.load(key.structureId(), report).orElse(null);
            if (structure == null)
            {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-missing"));
                markLedgerComplementComplete(level, key, false);
                return ProcessResult.SKIPPED;
            }

            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            LegacyPlacementTarget frameTarget = frameTarget(level, key);
            // Clipping keeps every write of this task inside its one chunk.
            LegacyPlacementTarget clippedFrameTarget = LegacyPlacementTarget.clippedToChunk(frameTarget, chunkX, chunkZ);
            LegacyPlacementSettings placementSettings = LegacyPlacementSettings.compatibility()
                    .withTransform(key.transform())
                    .withGenerationType(key.generationType());

            if (shouldUsePhasedPlacement(structure, blockCollection, key.generationType()))
            {
                PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                        structure,
                        blockCollection,
                        BLOCK_STATE_RESOLVER,
                        clippedFrameTarget,
                        key.origin(),
                        placementSettings,
                        report
                );
                pending.startActivePlacement(
                        activePlacement,
                        report,
                        singleChunk,
                        LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() != 0,
                        level.getServer().getTickCount()
                );

                addRecent(new RecentPlacement(structure.id(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-phasing"));
                ProcessResult result = processActivePlacement(level, pending);
                if (result == ProcessResult.PLACED || result == ProcessResult.SKIPPED)
                    markLedgerComplementComplete(level, key, result == ProcessResult.PLACED);
                return result;
            }

            if (!placementPlanReadyForBulkWrite(
                    structure,
                    blockCollection,
                    clippedFrameTarget,
                    key.origin(),
                    placementSettings
            ))
            {
                addRecent(new RecentPlacement(structure.id(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-neighbor-wait"));
                return ProcessResult.WAITING;
            }

            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.placeRootAndPlanChildren(
                    structure,
                    clippedFrameTarget,
                    key.origin(),
                    placementSettings,
                    report,
                    LegacyScriptedStructurePlacer.stablePlacementSeed(clippedFrameTarget, structure.id(), key.origin()),
                    key.scriptDepth(),
                    key.variables()
            );
            LegacyStructurePlacer.PlacementResult result = expansion.rootResult();
            // Children planned here are never enqueued. They are logged and dropped.
            if (!expansion.children().isEmpty())
                RecurrentComplex.LOGGER.warn("Legacy RC complement task '{}' unexpectedly planned {} child placement(s); scripted roots should use the existing deferred path",
                        structure.id(), expansion.children().size());

            // A complement chunk counts as placed if it wrote anything at all. That includes
            // natural fill, block entities or entities, not only blocks and air.
            boolean placedAny = result.blocksPlaced() + result.airBlocksPlaced() + result.naturalBlocksFilled()
                    + result.blockEntitiesApplied() + result.entitiesPlaced() > 0;
            // The ledger is marked before the footprint is recorded, so a failure while recording
            // the footprint does not leave the chunk unmarked.
            markLedgerComplementComplete(level, key, placedAny);
            if (placedAny)
                recordStructureFootprint(level, key, structure, blockCollection, result);

            if (placedAny && shouldLogPlacementDetails(key))
            {
                RecurrentComplex.LOGGER.info("Completed legacy RC complement chunk {}, {} for '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} report entries)",
                        chunkX,
                        chunkZ,
                        structure.id(),
                        key.origin().toShortString(),
                        key.transform().serializedName(),
                        result.blocksPlaced(),
                        result.airBlocksPlaced(),
                        result.missingBlocksReplaced(),
                        report.entries().size());
            }

            logReportEntries(key, report);
            return placedAny ? ProcessResult.PLACED : ProcessResult.SKIPPED;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Failed legacy RC complement chunk {}, {} for '{}'", chunkX, chunkZ, key.structureId(), e);
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-load-failed"));
            markLedgerComplementComplete(level, key, false);
            return ProcessResult.SKIPPED;
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.warn("Unexpected legacy RC complement chunk {}, {} failure for '{}'", chunkX, chunkZ, key.structureId(), e);
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-failed"));
            markLedgerComplementComplete(level, key, false);
            return ProcessResult.SKIPPED;
        }
    }

    // Advances a phased placement by one step once its chunks are loaded; finishes it when the last step completes.
    private static ProcessResult processActivePlacement(ServerLevel level, PendingPlacement pending)
    {
        long tick = level.getServer().getTickCount();
        if (!chunksLoaded(level, pending.activeChunkBounds()))
        {
            recordActiveWaiting(pending, tick);
            // A stale decoration can be ended while its chunks are still unloaded. This check
            // comes before the long-wait record.
            if (shouldSkipStaleActiveDecoration(pending, tick))
                return skipStaleActiveDecoration(pending, tick);
            recordLongActiveWaiting(pending, tick);
            return ProcessResult.WAITING;
        }

        ActivePlacementStep activeStep = stepActivePlacement(pending);
        PhasedLegacyStructurePlacement.StepResult step = activeStep.result();
        recordPhasedFastLane(pending.key(), activeStep);
        if (!step.complete())
        {
            // A step that is held back for a safe write reports WAITING, not IN_PROGRESS, even
            // though the placement has already started.
            if (step.waitingForSafeWrite())
            {
                recordActiveNeighborWaiting(pending, tick);
                recordLongActiveWaiting(pending, tick);
                return ProcessResult.WAITING;
            }
            // Progress resets the waiting-reported state, so a later wait is recorded again.
            pending.clearActiveWaitingReported();
            recordActiveProgress(pending, tick, step);
            return ProcessResult.IN_PROGRESS;
        }

        pending.clearActiveWaitingReported();
        recordActiveProgress(pending, tick, step);
        LegacyStructurePlacer.PlacementResult result = pending.activePlacement().result();
        // Scripts expand only after the phased root has finished. Without scripts, the
        // notImplemented() result is added in their place.
        ScriptExpansion expansion = pending.activeScriptExpansion()
                ? expandScriptsAfterActiveRoot(level, pending, pending.activeReport())
                : new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
        result = result.plus(expansion.supplementalResult());

        // The empty check runs on the merged root and script result. Scheduled children alone
        // count as success.
        if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && expansion.childPlacements() == 0)
        {
            // Complement tasks end quietly here. tryProcessComplement marks their ledger entry on
            // this SKIPPED.
            if (pending.key().complementTask())
            {
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-empty"));
                return ProcessResult.SKIPPED;
            }
            RecurrentComplex.LOGGER.warn("Deferred phased legacy RC worldgen structure '{}' at {} placed no blocks",
                    pending.key().structureId(),
                    pending.key().origin().toShortString());
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "empty"));
            return ProcessResult.SKIPPED;
        }

        if (shouldLogPlacementDetails(pending.key()))
        {
            RecurrentComplex.LOGGER.info("Completed phased deferred legacy RC worldgen structure '{}' at {} transform={} over {} step(s) ({} blocks, {} air, {} fallback blocks, {} ruined/skipped, {} fallen, {} eroded, {} unsupported attachments removed, {} child placement(s) scheduled, {} report entries)",
                    pending.key().structureId(),
                    pending.key().origin().toShortString(),
                    pending.key().transform().serializedName(),
                    pending.activePlacement().steps(),
                    result.blocksPlaced(),
                    result.airBlocksPlaced(),
                    result.missingBlocksReplaced(),
                    result.ruinedBlocksSkipped(),
                    result.ruinsFallenBlocks(),
                    result.ruinsErodedBlocks(),
                    result.ruinsAttachmentsRemoved(),
                    expansion.childPlacements(),
                    pending.activeReport().entries().size());
        }

        logReportEntries(pending.key(), pending.activeReport());
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "placed"));
        recordNaturalPlaced(pending.key());
        // This overload records the footprint from the phased placement on the entry, not from a
        // freshly loaded structure.
        recordStructureFootprint(level, pending, pending.activePlacement(), result);
        return ProcessResult.PLACED;
    }

}
