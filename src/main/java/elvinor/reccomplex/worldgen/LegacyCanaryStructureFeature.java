/*
 * Plans structures for a chunk when world generation runs this feature in the overworld or the
 * nether. It does not write blocks: each accepted structure goes to
 * LegacyDeferredWorldgenPlacements for later placement. place() first runs cheap gates (config
 * switch, dimension, player-presence deferral, spawn distance) and then takes a per-chunk planning
 * slot. It then runs up to three passes: natural structures, village pieces beside sampled vanilla
 * village pieces, and decoration structures; the last two run in the overworld only. Each pass
 * asks its selector for candidates and hands each one to a plan method, which finds a surface
 * origin, runs fit checks and queues the result. The planning slot is released in a finally block,
 * and every village reservation that is not planned is released as well.
 */
package elvinor.reccomplex.worldgen;

import com.mojang.serialization.Codec;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyTransformedPlacementTarget;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Holds no per-chunk state: its only fields are one structure library and three selectors built
 * over that same library, so all passes draw from one catalog.
 */
public final class LegacyCanaryStructureFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * The library loads through a zip-based loader and is shared by the three selectors below;
     * this feature instance creates it and owns it.
     */
    private final LegacyStructureLibrary library = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private final LegacyNaturalStructureSelector selector = new LegacyNaturalStructureSelector(library);
    private final LegacyDecorationStructureSelector decorationSelector = new LegacyDecorationStructureSelector(library);
    private final LegacyVanillaStructureSelector vanillaSelector = new LegacyVanillaStructureSelector(library);

    /**
     * The codec goes straight to Feature; NoneFeatureConfiguration carries no settings, so all
     * tuning comes from RCConfig.
     */
    public LegacyCanaryStructureFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Returns true when at least one structure of any kind was accepted for deferred placement. It
     * returns false early, without taking the planning slot, when legacy worldgen is off, the
     * dimension is not the overworld or the nether, placement is deferred until a player is
     * present, or an overworld origin lies too close to spawn.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!RCConfig.legacyWorldgenEnabled()) {
            return false;
        }
        WorldGenLevel level = context.level();
        ResourceKey<Level> dimension = level.getLevel().dimension();
        if (!Level.OVERWORLD.equals(dimension) && !Level.NETHER.equals(dimension)) {
            return false;
        }
        // This check runs before the spawn-distance test and before the planning slot is
        // requested, so a deferred chunk costs no planning work.
        if (LegacyDeferredWorldgenPlacements.shouldDeferWorldgenAdmissionUntilPlayerPresent(level.getLevel())) {
            return false;
        }
        if (Level.OVERWORLD.equals(dimension)) {
            // Spawn distance is enforced in the overworld only; the nether has no matching check
            // here.
            BlockPos spawn = level.getLevel().getLevelData().getRespawnData().pos();
            // Squared distances are compared, so no square root is needed, and the cast to double
            // keeps a large configured distance from overflowing int. For example, a minimum of
            // 256 gives a threshold of 65536; an origin offset by dx=200, dz=150 scores 62500 and
            // is skipped.
            if (horizontalDistanceSqr(context.origin(), spawn) < (double) RCConfig.legacyWorldgenMinSpawnDistance()
                    * RCConfig.legacyWorldgenMinSpawnDistance()) {
                return false;
            }
        }

        // floorDiv rounds toward negative infinity, so x=-1 falls in chunk -1. Plain division
        // would put x=-1..-15 into chunk 0 alongside 0..15.
        int chunkX = Math.floorDiv(context.origin().getX(), 16);
        int chunkZ = Math.floorDiv(context.origin().getZ(), 16);
        // The village pass needs the overworld and the vanilla-bridge option. The planning label
        // passed to the slot request records which passes this chunk will run.
        boolean villageEnabled = Level.OVERWORLD.equals(dimension) && RCConfig.legacyVanillaEnabled();
        String planningLabel = villageEnabled ? "worldgen/village" : "worldgen";
        // If the slot is refused, the method returns before the try block, so
        // releaseWorldgenPlanning is correctly not called for a slot it never held.
        if (!LegacyDeferredWorldgenPlacements.tryAcquireWorldgenPlanning(dimension, chunkX, chunkZ, planningLabel)) {
            return false;
        }
        // Shared by all three passes; any single accepted structure makes the whole call report
        // true.
        boolean placedAny = false;
        try {
            // When native natural structures are enabled this whole pass is skipped, but the
            // village and decoration passes still run.
            if (!RCConfig.legacyWorldgenNativeNaturalStructure()) {
                // An empty Optional means the selector was not ready, and it is recorded as a
                // catalog warm-up skip. A present but empty list just runs no iterations and
                // records nothing.
                Optional<List<LegacyNaturalStructureSelector.SelectedStructure>> selectedStructures = selector.selectIfReady(level, chunkX, chunkZ, RCConfig.legacyWorldgenCanaryStructures(), RCConfig.legacyWorldgenRarity());
                if (selectedStructures.isEmpty()) {
                    LegacyDeferredWorldgenPlacements.recordCatalogWarmupSkipped(dimension, "natural", chunkX, chunkZ);
                } else {
                    for (LegacyNaturalStructureSelector.SelectedStructure selected : selectedStructures.get()) {
                        // A fresh report per structure keeps the entries counted and logged in
                        // planSelectedStructure tied to that one structure.
                        LegacyConversionReport report = new LegacyConversionReport();
                        try {
                            if (planSelectedStructure(level, context.origin(), chunkX, chunkZ, selected, report)) {
                                placedAny = true;
                            }
                        } catch (IOException | LegacyStructureLoadException e) {
                            RecurrentComplex.LOGGER.warn("Failed to generate legacy RC natural structure '{}'", selected.structure().id(), e);
                        } catch (RuntimeException e) {
                            RecurrentComplex.LOGGER.warn("Unexpected failure during legacy RC natural worldgen for '{}'", selected.structure().id(), e);
                        }
                    }
                }
            }
            if (villageEnabled) {
                // The returned pieces are ordered attempts for this chunk. The first one that gets
                // planned wins, and all of them carry reservations that must be either planned or
                // released.
                Optional<List<LegacyVanillaStructureSelector.SelectedVillagePiece>> selectedVillagePieces = vanillaSelector.selectIfReady(level, chunkX, chunkZ, RCConfig.legacyVanillaBaseWeight());
                if (!selectedVillagePieces.isEmpty()) {
                    List<LegacyVanillaStructureSelector.SelectedVillagePiece> attempts = selectedVillagePieces.get();
                    boolean plannedVillagePiece = false;
                    // An index loop is used because the attempt number is passed on for log
                    // numbering, and after a success the untried tail must be released by
                    // position.
                    for (int attemptIndex = 0; attemptIndex < attempts.size(); attemptIndex++) {
                        LegacyVanillaStructureSelector.SelectedVillagePiece selected = attempts.get(attemptIndex);
                        // Starting at false means an exception from planning leaves the
                        // reservation unplanned, so the finally block below releases it.
                        boolean planned = false;
                        try {
                            planned = planSelectedVillagePiece(level, selected, attemptIndex + 1, attempts.size());
                            if (planned) {
                                placedAny = true;
                                plannedVillagePiece = true;
                            }
                        } catch (IOException | LegacyStructureLoadException e) {
                            RecurrentComplex.LOGGER.warn("Failed to generate legacy RC village structure '{}'", selected.entry().structure().id(), e);
                        } catch (RuntimeException e) {
                            RecurrentComplex.LOGGER.warn("Unexpected failure during legacy RC village worldgen for '{}'", selected.entry().structure().id(), e);
                        } finally {
                            // This release sits in finally, so a failed, rejected or throwing
                            // attempt never keeps its reservation.
                            if (!planned) {
                                vanillaSelector.release(selected);
                            }
                        }
                        // Once one piece is planned, every later untried attempt is released and
                        // the loop stops, so a chunk plans at most one village piece. With three
                        // attempts and the second planned, the first is released in its own
                        // finally and the third here.
                        if (planned) {
                            for (int releaseIndex = attemptIndex + 1; releaseIndex < attempts.size(); releaseIndex++) {
                                vanillaSelector.release(attempts.get(releaseIndex));
                            }
                            break;
                        }
                    }
                    // The isEmpty test keeps an empty candidate list from producing a skip
                    // message.
                    if (!plannedVillagePiece && !attempts.isEmpty() && RCConfig.legacyVanillaVerboseLogging()) {
                        RecurrentComplex.LOGGER.debug("Skipped legacy RC village bridge in chunk {}, {} after {} candidate attempt(s)", chunkX, chunkZ, attempts.size());
                    }
                } else {
                    LegacyDeferredWorldgenPlacements.recordCatalogWarmupSkipped(dimension, "vanilla", chunkX, chunkZ);
                }
            }
            // The nether ends after the natural pass; decoration planning is overworld-only. The
            // finally block still releases the planning slot on this return.
            if (!Level.OVERWORLD.equals(dimension)) {
                return placedAny;
            }
            Optional<List<LegacyDecorationStructureSelector.SelectedDecorationAttempt>> attempts = decorationSelector.selectIfReady(level, chunkX, chunkZ);
            if (attempts.isEmpty()) {
                LegacyDeferredWorldgenPlacements.recordCatalogWarmupSkipped(dimension, "decoration", chunkX, chunkZ);
            } else {
                for (LegacyDecorationStructureSelector.SelectedDecorationAttempt attempt : attempts.get()) {
                    // Candidates within one attempt are tried in order, and the break below leaves
                    // only this inner loop. Each attempt therefore plans at most one decoration
                    // while later attempts still run.
                    for (LegacyDecorationStructureSelector.SelectedDecoration selected : attempt.candidates()) {
                        try {
                            if (planSelectedDecoration(level, chunkX, chunkZ, selected)) {
                                placedAny = true;
                                break;
                            }
                        } catch (IOException | LegacyStructureLoadException e) {
                            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
                            RecurrentComplex.LOGGER.warn("Failed to generate legacy RC decoration structure '{}'", selected.structure().id(), e);
                        } catch (RuntimeException e) {
                            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
                            RecurrentComplex.LOGGER.warn("Unexpected failure during legacy RC decoration worldgen for '{}'", selected.structure().id(), e);
                        }
                    }
                }
            }
            return placedAny;
        } finally {
            // This runs on every path after the slot was granted, including the early nether
            // return and exceptions not caught above.
            LegacyDeferredWorldgenPlacements.releaseWorldgenPlanning();
        }
    }

    /**
     * Tries each candidate position around the piece's placement anchor. The first position that
     * passes the surface, height, overlap, ensureBlocks and village-budget checks is queued and
     * persisted, and the method returns true. It returns false if no candidate passes or if the
     * queue refuses a confirmed one; the caller then releases the reservation.
     */
    private boolean planSelectedVillagePiece(WorldGenLevel level, LegacyVanillaStructureSelector.SelectedVillagePiece selected,
                                             int attemptNumber, int attemptCount) throws IOException, LegacyStructureLoadException {
        LegacyStructure structure = selected.entry().structure();
        LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
        // Village pieces search the surface with the default decoration placement, not
        // per-structure placement info. The spawn shift at the origin step still comes from the
        // entry's own generation info.
        LegacyNaturalGenerationInfo placementInfo = LegacyNaturalGenerationInfo.defaultDecorationPlacement();
        // Both output sizes take the source width and length because the transform decides the
        // footprint axes. They only shape the candidate positions; the overlap test rebuilds its
        // footprint from the raw sizes plus the transform.
        int outputWidth = selected.transform().outputWidth(blockCollection.width(), blockCollection.length());
        int outputLength = selected.transform().outputLength(blockCollection.width(), blockCollection.length());
        List<BlockPos> candidatePositions = LegacyVanillaStructureSelector.villagePlacementCandidatePositions(
                selected.placementAnchor(), outputWidth, outputLength, selected.seed());
        // Limits the unsupported-ensureBlocks warning to one per call instead of one per candidate
        // position.
        boolean ensureWarningLogged = false;
        for (int candidateIndex = 0; candidateIndex < candidatePositions.size(); candidateIndex++) {
            BlockPos legacySurfacePos = candidatePositions.get(candidateIndex);
            // Heights come from legacySurfaceHeight and block lookups come from the level. The
            // upper build bound is passed as one above the highest buildable y (minY plus height).
            LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                    legacySurfacePos,
                    blockCollection,
                    placementInfo,
                    (x, z) -> legacySurfaceHeight(level, placementInfo, x, z),
                    pos -> level.getBlockState(pos),
                    level.getMinY(),
                    level.getMinY() + level.getHeight(),
                    RCConfig.legacyWorldgenMaxSurfaceDelta(),
                    level.getSeaLevel(),
                    selected.seed(),
                    selected.transform()
            );
            // A rejected surface only moves on to the next candidate position; its reason is
            // logged only with verbose village logging.
            if (placement.rejected()) {
                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug(
                            "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: {}",
                            structure.id(),
                            attemptNumber,
                            attemptCount,
                            candidateIndex + 1,
                            candidatePositions.size(),
                            legacySurfacePos.toShortString(),
                            placement.reason()
                    );
                }
                continue;
            }
            // The spawn shift is transformed with the same transform as the piece, so the offset
            // turns with the structure before the remaining checks use the origin.
            BlockPos origin = placement.origin().offset(selected.entry().generationInfo().transformedSpawnShift(selected.transform()));
            // A village-specific guard that drops origins produced when no usable surface height
            // was found, with the min and max surface y shown in the log.
            if (LegacyWorldgenPlacement.villageSurfaceHeightUnavailable(placement, origin, level.getMinY())) {
                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug(
                            "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: unavailable surface height y range {}..{} produced origin {}",
                            structure.id(),
                            attemptNumber,
                            attemptCount,
                            candidateIndex + 1,
                            candidatePositions.size(),
                            legacySurfacePos.toShortString(),
                            placement.minSurfaceY(),
                            placement.maxSurfaceY(),
                            origin.toShortString()
                    );
                }
                continue;
            }
            // Rechecked after the spawn shift, since the shift can move an accepted surface origin
            // outside the build range.
            if (!LegacyWorldgenPlacement.withinBuildHeight(level.getMinY(), level.getMinY() + level.getHeight(), origin, blockCollection)) {
                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug(
                            "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: outside build height",
                            structure.id(),
                            attemptNumber,
                            attemptCount,
                            candidateIndex + 1,
                            candidatePositions.size(),
                            origin.toShortString()
                    );
                }
                continue;
            }
            // The geometric overlap test against the sampled vanilla village pieces runs before
            // ensureBlocks, so overlapping candidates never trigger the world block reads of the
            // ensureBlocks rules.
            if (footprintOverlapsVanillaVillage(origin, blockCollection, selected)) {
                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug(
                            "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: footprint overlaps sampled vanilla village piece",
                            structure.id(),
                            attemptNumber,
                            attemptCount,
                            candidateIndex + 1,
                            candidatePositions.size(),
                            origin.toShortString()
                    );
                }
                continue;
            }
            // The rules are parsed in the "vanilla" context and read world blocks through
            // transformTarget, so positions are mapped through the piece's transform when it is
            // not the identity.
            LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer
                    .parse(structure, "vanilla")
                    .evaluate(blockCollection, origin, transformTarget(level, origin, blockCollection, selected.transform())::getBlockState);
            // Rules the transformer cannot evaluate are left out. Pass or fail is decided on the
            // supported subset only, and the count is reported once.
            if (!ensureBlocks.fullySupported() && !ensureWarningLogged) {
                RecurrentComplex.LOGGER.warn("Legacy RC village structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset", structure.id(), ensureBlocks.unsupportedRules());
                ensureWarningLogged = true;
            }
            if (!ensureBlocks.passes()) {
                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug(
                            "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: {} found {}",
                            structure.id(),
                            attemptNumber,
                            attemptCount,
                            candidateIndex + 1,
                            candidatePositions.size(),
                            origin.toShortString(),
                            ensureBlocks.reason(),
                            ensureBlocks.failedBlock()
                    );
                }
                continue;
            }
            // The selector makes the final call on the village budget and footprint. A refusal
            // here falls through to the log below and the next candidate.
            if (vanillaSelector.confirmPlacement(selected, origin, blockCollection)) {
                LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds = LegacyDeferredWorldgenPlacements.chunkBounds(
                        origin,
                        blockCollection,
                        selected.transform()
                );
                // A queue refusal ends the method with false instead of trying further candidates;
                // the caller's finally block then releases this piece's reservation.
                if (!LegacyDeferredWorldgenPlacements.enqueueOrPark(level.getLevel(), structure.id(), origin, selected.transform(), "vanilla", blockCollection.size(), chunkBounds)) {
                    if (RCConfig.legacyVanillaVerboseLogging()) {
                        RecurrentComplex.LOGGER.debug(
                                "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: deferred placement queue rejected it; village reservation will be released",
                                structure.id(),
                                attemptNumber,
                                attemptCount,
                                candidateIndex + 1,
                                candidatePositions.size(),
                                origin.toShortString()
                        );
                    }
                    return false;
                }
                // The accepted placement is persisted only after the queue took it, so a stored
                // village record matches a queued placement.
                vanillaSelector.persistAcceptedPlacement(level.getLevel(), selected, structure.id(), origin, blockCollection);
                if (RCConfig.legacyVanillaVerboseLogging()) {
                    RecurrentComplex.LOGGER.info(
                            "Planned legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {} for deferred placement (front={}, transform={}, anchor={})",
                            structure.id(),
                            attemptNumber,
                            attemptCount,
                            candidateIndex + 1,
                            candidatePositions.size(),
                            origin.toShortString(),
                            selected.targetFront().getName(),
                            selected.transform().serializedName(),
                            selected.placementAnchor().toShortString()
                    );
                    RecurrentComplex.LOGGER.info(
                            "Legacy RC village limit '{}' used {}/{} for detected village (modern pieces={}, legacy size={})",
                            structure.id(),
                            selected.usedAfterSelection(),
                            selected.cap(),
                            selected.modernPieceCount(),
                            selected.legacyVillageSize()
                    );
                    if (placement.surfaceAdjusted()) {
                        RecurrentComplex.LOGGER.info(
                                "Legacy RC village surface placement '{}' used {} footprint columns, y range {}..{}, baseline {}",
                                structure.id(),
                                placement.footprintPositions(),
                                placement.minSurfaceY(),
                                placement.maxSurfaceY(),
                                placement.baseline()
                        );
                    }
                }
                return true;
            }
            if (RCConfig.legacyVanillaVerboseLogging()) {
                RecurrentComplex.LOGGER.debug(
                        "Skipped legacy RC village structure '{}' attempt {}/{} candidate {}/{} at {}: village budget or footprint guard rejected it",
                        structure.id(),
                        attemptNumber,
                        attemptCount,
                        candidateIndex + 1,
                        candidatePositions.size(),
                        origin.toShortString()
                );
            }
        }
        // Reached only after every candidate position was rejected.
        if (RCConfig.legacyVanillaVerboseLogging()) {
            RecurrentComplex.LOGGER.debug(
                    "Skipped legacy RC village structure '{}' attempt {}/{}: no nearby non-overlapping placement candidate passed",
                    structure.id(),
                    attemptNumber,
                    attemptCount
            );
        }
        return false;
    }

    /**
     * Builds the candidate footprint from the origin, the untransformed width and length, and the
     * transform. It reports an overlap if it intersects any sampled vanilla piece footprint; an
     * empty footprint list gives false.
     */
    private static boolean footprintOverlapsVanillaVillage(BlockPos origin, LegacyBlockCollection blockCollection,
                                                           LegacyVanillaStructureSelector.SelectedVillagePiece selected) {
        LegacyVanillaStructureSelector.VillageFootprint footprint = LegacyVanillaStructureSelector.VillageFootprint.from(
                origin,
                blockCollection.width(),
                blockCollection.length(),
                selected.transform()
        );
        return selected.vanillaPieceFootprints().stream()
                .anyMatch(footprint::intersects);
    }

    /**
     * Unlike the village path, a decoration tries exactly one surface position, picked from the
     * chunk coordinates and the candidate's seed, and uses the candidate's own placement info. It
     * returns true only once the structure is queued or parked.
     */
    private boolean planSelectedDecoration(WorldGenLevel level,
                                           int chunkX, int chunkZ,
                                           LegacyDecorationStructureSelector.SelectedDecoration selected) throws IOException, LegacyStructureLoadException {
        LegacyStructure structure = selected.structure();
        LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
        BlockPos legacySurfacePos = LegacyNaturalGenerationSelector.randomSurfacePos(chunkX, chunkZ, selected.seed());
        LegacyNaturalGenerationInfo placementInfo = selected.generationInfo().placementInfo();
        LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                legacySurfacePos,
                blockCollection,
                placementInfo,
                (x, z) -> legacySurfaceHeight(level, placementInfo, x, z),
                pos -> level.getBlockState(pos),
                level.getMinY(),
                level.getMinY() + level.getHeight(),
                RCConfig.legacyWorldgenMaxSurfaceDelta(),
                level.getSeaLevel(),
                selected.seed(),
                selected.transform()
        );
        // Each check failure before the queue call records a decoration rejection, which the
        // counters in LegacyDeferredWorldgenPlacements track.
        if (placement.rejected()) {
            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
            RecurrentComplex.LOGGER.debug(
                    "Skipped legacy RC decoration structure '{}' at {}: {}",
                    structure.id(),
                    legacySurfacePos.toShortString(),
                    placement.reason()
            );
            return false;
        }
        // The spawn shift is applied after the surface search and before the build-height check,
        // as in the village path.
        BlockPos origin = placement.origin().offset(selected.generationInfo().transformedSpawnShift(selected.transform()));
        if (!LegacyWorldgenPlacement.withinBuildHeight(level.getMinY(), level.getMinY() + level.getHeight(), origin, blockCollection)) {
            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
            return false;
        }
        LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer
                .parse(structure, "decoration")
                .evaluate(blockCollection, origin, transformTarget(level, origin, blockCollection, selected.transform())::getBlockState);
        // Unlike the village path, this warning has no once-per-call flag and appears only with
        // verbose decoration logging.
        if (!ensureBlocks.fullySupported() && RCConfig.legacyDecorationVerboseLogging()) {
            RecurrentComplex.LOGGER.warn("Legacy RC decoration structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset", structure.id(), ensureBlocks.unsupportedRules());
        }
        if (!ensureBlocks.passes()) {
            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
            if (RCConfig.legacyDecorationVerboseLogging()) {
                RecurrentComplex.LOGGER.debug(
                        "Skipped legacy RC decoration structure '{}' at {}: {} found {}",
                        structure.id(),
                        origin.toShortString(),
                        ensureBlocks.reason(),
                        ensureBlocks.failedBlock()
                );
            }
            return false;
        }
        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds = LegacyDeferredWorldgenPlacements.chunkBounds(
                origin,
                blockCollection,
                selected.transform()
        );
        // A queue refusal returns false, so the caller's candidate loop continues with the next
        // decoration.
        if (!LegacyDeferredWorldgenPlacements.enqueueOrPark(level.getLevel(), structure.id(), origin, selected.transform(), "decoration", blockCollection.size(), chunkBounds)) {
            return false;
        }
        if (RCConfig.legacyDecorationVerboseLogging()) {
            RecurrentComplex.LOGGER.info(
                    "Planned legacy RC decoration structure '{}' type={} at {} for deferred placement (transform={})",
                    structure.id(),
                    selected.generationInfo().type().name().toLowerCase(Locale.ROOT),
                    origin.toShortString(),
                    selected.transform().serializedName()
            );
            if (placement.surfaceAdjusted()) {
                RecurrentComplex.LOGGER.info(
                        "Legacy RC decoration surface placement '{}' used {} footprint columns, y range {}..{}, baseline {}",
                        structure.id(),
                        placement.footprintPositions(),
                        placement.minSurfaceY(),
                        placement.maxSurfaceY(),
                        placement.baseline()
                );
            }
        }
        return true;
    }

    /**
     * For the identity transform the plain worldgen target is used directly. Otherwise it is
     * wrapped with the origin, the source width and length, and the transform, and the
     * ensureBlocks evaluations read their blocks through that wrapper.
     */
    private static LegacyPlacementTarget transformTarget(WorldGenLevel level,
                                                        BlockPos origin,
                                                        LegacyBlockCollection blockCollection,
                                                        LegacyPlacementTransform transform) {
        LegacyPlacementTarget target = LegacyPlacementTarget.worldgen(level);
        if (transform.isIdentity()) {
            return target;
        }
        return new LegacyTransformedPlacementTarget(
                target,
                origin,
                blockCollection.width(),
                blockCollection.length(),
                transform
        );
    }

    /**
     * Runs the natural checks in a fixed order: water-biome exclusion, surface origin, water
     * footprint, surface conformity, build height and spacing. Then it queues through either the
     * natural ledger or the deferred queue. Spacing is recorded only after queuing succeeds, and
     * it returns true only in that case.
     */
    private boolean planSelectedStructure(WorldGenLevel level,
                                          BlockPos featureOrigin,
                                          int chunkX, int chunkZ,
                                          LegacyNaturalStructureSelector.SelectedStructure selected,
                                          LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
        LegacyStructure structure = selected.structure();
        LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
        LegacyNaturalGenerationInfo generationInfo = selected.generationInfo();
        LegacyPlacementTransform transform = selected.transform();
        // Metadata warnings are logged on each planning attempt, before any check can reject the
        // structure.
        generationInfo.warnings().forEach(warning -> RecurrentComplex.LOGGER.warn(
                "Legacy RC natural structure '{}' placement metadata: {}",
                structure.id(),
                warning
        ));
        BlockPos legacySurfacePos = LegacyNaturalGenerationSelector.randomSurfacePos(chunkX, chunkZ, selected.seed());
        // The biome is sampled at a position derived from the chosen surface point. An excluded
        // water biome stops the attempt before any surface search runs.
        BlockPos biomeSamplePos = LegacyNaturalGenerationSelector.naturalBiomeSamplePos(level, legacySurfacePos);
        if (generationInfo.waterBiomesExcluded() && LegacyNaturalGenerationSelector.isWaterBiome(level.getBiome(biomeSamplePos))) {
            RecurrentComplex.LOGGER.debug(
                    "Skipped legacy RC natural structure '{}' at {}: legacy generationBiomes exclude $WATER",
                    structure.id(),
                    biomeSamplePos.toShortString()
            );
            return false;
        }
        // The footprint mode decides whether the surface search uses only the triggering chunk
        // (compatible mode) or the full footprint (strict). That is why the chunk position is
        // passed as well.
        LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                legacySurfacePos,
                blockCollection,
                generationInfo,
                (x, z) -> legacySurfaceHeight(level, generationInfo, x, z),
                pos -> level.getBlockState(pos),
                level.getMinY(),
                level.getMinY() + level.getHeight(),
                RCConfig.legacyWorldgenMaxSurfaceDelta(),
                level.getSeaLevel(),
                selected.seed(),
                transform,
                RCConfig.legacyWorldgenCompatSurfaceFootprint()
                        ? LegacyWorldgenPlacement.SurfaceFootprintMode.COMPATIBLE_TRIGGER_CHUNK
                        : LegacyWorldgenPlacement.SurfaceFootprintMode.STRICT_FULL,
                new ChunkPos(chunkX, chunkZ)
        );
        // The skip message logs the feature origin rather than the chosen surface position.
        if (placement.rejected()) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural structure '{}' at {}: {}", structure.id(), featureOrigin.toShortString(), placement.reason());
            return false;
        }
        // An unsupported source expression does not reject the structure; placement goes on with
        // the non-air footprint fallback and a warning.
        if (!placement.sourceExpressionSupported()) {
            RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' uses unsupported surface source expression '{}'; using non-air footprint fallback", structure.id(), generationInfo.sourceExpression());
        }
        // Surface-based placement kinds that fell back to the centered heightmap origin are logged
        // as warnings; other kinds without surface adjustment only log at debug.
        if (!placement.surfaceAdjusted() && generationInfo.placementKind().surfaceBased()) {
            RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' used centered heightmap origin fallback: {}",
                    structure.id(),
                    placement.reason());
        } else if (!placement.surfaceAdjusted()) {
            RecurrentComplex.LOGGER.debug("Legacy RC natural structure '{}' used {}",
                    structure.id(),
                    placement.reason());
        }
        BlockPos origin = placement.origin();
        // Heights come from the WORLD_SURFACE_WG heightmap and any position holding fluid counts
        // as wet. The result is logged as dry positions out of source positions against the
        // required conformity.
        LegacyWorldgenPlacement.ConformityResult waterFootprint = LegacyWorldgenPlacement.waterSurfaceFootprintConformity(
                origin,
                blockCollection,
                generationInfo,
                transform,
                (x, z) -> level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z),
                pos -> !level.getBlockState(pos).getFluidState().isEmpty()
        );
        if (!waterFootprint.passes()) {
            RecurrentComplex.LOGGER.debug(
                    "Skipped legacy RC natural structure '{}' at {}: {} (dry {}/{}, required {})",
                    structure.id(),
                    origin.toShortString(),
                    waterFootprint.reason(),
                    waterFootprint.matchedPositions(),
                    waterFootprint.sourcePositions(),
                    waterFootprint.requiredConformity()
            );
            return false;
        }
        // The cast fixes the lambda's target type as BlockStateSampler for this call.
        LegacyWorldgenPlacement.ConformityResult conformity = LegacyWorldgenPlacement.surfaceConformity(
                origin,
                blockCollection,
                generationInfo,
                transform,
                (LegacyWorldgenPlacement.BlockStateSampler) pos -> level.getBlockState(pos)
        );
        // An unsupported conformity check only warns; whether it rejects the structure is still
        // decided by passes() below.
        if (!conformity.supported()) {
            RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' skipped unsupported surface conformity check: {}", structure.id(), conformity.reason());
        }
        if (!conformity.passes()) {
            RecurrentComplex.LOGGER.debug(
                    "Skipped legacy RC natural structure '{}' at {}: {} (matched {}/{}, required {})",
                    structure.id(),
                    origin.toShortString(),
                    conformity.reason(),
                    conformity.matchedPositions(),
                    conformity.sourcePositions(),
                    conformity.requiredConformity()
            );
            return false;
        }
        // The build-height check comes after both conformity checks and rejects silently, without
        // a log or counter.
        if (!LegacyWorldgenPlacement.withinBuildHeight(level.getMinY(), level.getMinY() + level.getHeight(), origin, blockCollection)) {
            return false;
        }
        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds = LegacyDeferredWorldgenPlacements.chunkBounds(
                origin,
                blockCollection,
                transform
        );
        // The normalized category is used for all three spacing calls (skip test, skip record and
        // accepted record), so they share one key.
        String spacingCategory = LegacyWorldgenSpacing.normalizeCategory(generationInfo.generationCategory());
        if (LegacyWorldgenSpacing.shouldSkip(level.getLevel().dimension(), spacingCategory, origin)) {
            LegacyDeferredWorldgenPlacements.recordSpacingSkipped(level.getLevel().dimension(), structure.id(), origin, transform, spacingCategory);
            RecurrentComplex.LOGGER.debug(
                    "Skipped legacy RC natural structure '{}' at {}: spacing filter rejected category '{}'",
                    structure.id(),
                    origin.toShortString(),
                    spacingCategory
            );
            return false;
        }
        boolean complements = RCConfig.legacyWorldgenChunkComplementsEnabled();
        boolean nonScriptedRoot = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() == 0;
        boolean wholeStructurePlacement = LegacyModernStructureNbt.needsWholeStructureWorldgenPlacement(structure, blockCollection);
        // The ledger path needs three things: chunk complements enabled, no world scripts in the
        // root, and no need for whole-structure placement. For example, with complements on and no
        // scripts but whole placement required, the structure goes through enqueueOrPark as
        // "natural", and the log names the full deferred placement.
        boolean ledgerPlacement = complements && nonScriptedRoot && !wholeStructurePlacement;
        boolean queued = ledgerPlacement
                ? LegacyDeferredWorldgenPlacements.requestNaturalLedger(level.getLevel(), structure.id(), origin, transform, blockCollection.size(), chunkBounds)
                : LegacyDeferredWorldgenPlacements.enqueueOrPark(level.getLevel(), structure.id(), origin, transform, "natural", blockCollection.size(), chunkBounds);
        if (!queued) {
            return false;
        }
        // Recorded only after queuing succeeded, so a refused placement does not count against
        // spacing for later structures.
        LegacyWorldgenSpacing.recordAccepted(level.getLevel().dimension(), structure.id(), spacingCategory, origin);
        RecurrentComplex.LOGGER.debug(
                "Planned legacy RC natural structure '{}' at {} for {} placement (transform={}, {} report entries)",
                structure.id(),
                origin.toShortString(),
                ledgerPlacement
                        ? "ledger admission"
                        : wholeStructurePlacement && complements && nonScriptedRoot ? "full deferred modern Create placement" : "deferred",
                transform.serializedName(),
                report.entries().size()
        );
        if (placement.surfaceAdjusted()) {
            RecurrentComplex.LOGGER.debug(
                    "Legacy RC natural surface placement '{}' used {} footprint columns, y range {}..{}, baseline {}",
                    structure.id(),
                    placement.footprintPositions(),
                    placement.minSurfaceY(),
                    placement.maxSurfaceY(),
                    placement.baseline()
            );
        }
        // Each conversion entry is logged once, at warn level when shouldWarn says so and at debug
        // level otherwise.
        report.entries().forEach(entry -> {
            if (LegacyConversionReport.shouldWarn(entry)) {
                RecurrentComplex.LOGGER.warn("Legacy worldgen conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            } else {
                RecurrentComplex.LOGGER.debug("Legacy worldgen conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
        return true;
    }

    /**
     * Only the underwater-floor kind measures from the ocean-floor heightmap; every other
     * placement kind uses the world-surface heightmap.
     */
    private static Heightmap.Types heightmapType(LegacyNaturalGenerationInfo generationInfo) {
        return generationInfo.placementKind() == LegacyNaturalGenerationInfo.PlacementKind.UNDERWATER_FLOOR
                ? Heightmap.Types.OCEAN_FLOOR_WG
                : Heightmap.Types.WORLD_SURFACE_WG;
    }

    /**
     * Without a surface ray, or with an unsupported destination expression, the heightmap value is
     * returned. Otherwise it scans down from the heightmap y to minY and returns one above the
     * first matching block, or the heightmap y if none matches. For example, with
     * "blocks:movement&!is:foliage", a leaf-only column over ground at y=64 skips the leaves and
     * returns 65.
     */
    private static int legacySurfaceHeight(WorldGenLevel level, LegacyNaturalGenerationInfo generationInfo, int x, int z) {
        int heightmapY = level.getHeight(heightmapType(generationInfo), x, z);
        if (generationInfo.surfaceRayKind() == LegacyNaturalGenerationInfo.SurfaceRayKind.NONE
                || !supportsSurfaceDestExpression(generationInfo.surfaceDestExpression())) {
            return heightmapY;
        }
        int minY = level.getMinY();
        int maxY = level.getMinY() + level.getHeight() - 1;
        // The heightmap can report one above the top buildable block, so the start is clamped to
        // maxY to keep the scan inside the world.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Math.min(maxY, heightmapY), z);
        for (int y = pos.getY(); y >= minY; y--) {
            pos.setY(y);
            if (matchesSurfaceDestExpression(level.getBlockState(pos), generationInfo.surfaceDestExpression())) {
                return y + 1;
            }
        }
        return heightmapY;
    }

    /**
     * Supported means a blank expression or one of four exact forms, compared after normalization.
     * Any other expression makes legacySurfaceHeight fall back to the heightmap.
     */
    private static boolean supportsSurfaceDestExpression(String expression) {
        String normalized = normalizeExpression(expression);
        return normalized.isBlank()
                || "blocks:movement&!is:foliage".equals(normalized)
                || "(blocks:movement&!is:foliage)|is:liquid".equals(normalized)
                || "!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized)
                || "is:liquid".equals(normalized);
    }

    /**
     * Each supported form maps to block-state tests, and a blank expression means any non-air
     * block. The final fallback is not reached from legacySurfaceHeight, which checks support
     * first.
     */
    private static boolean matchesSurfaceDestExpression(BlockState state, String expression) {
        String normalized = normalizeExpression(expression);
        if (normalized.isBlank()) {
            return !state.isAir();
        }
        if ("blocks:movement&!is:foliage".equals(normalized)) {
            return state.blocksMotion() && !isFoliage(state);
        }
        if ("(blocks:movement&!is:foliage)|is:liquid".equals(normalized)) {
            return (state.blocksMotion() && !isFoliage(state)) || !state.getFluidState().isEmpty();
        }
        if ("!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized)) {
            return !state.isAir()
                    && !isFoliage(state)
                    && !state.canBeReplaced()
                    && state.getFluidState().isEmpty();
        }
        if ("is:liquid".equals(normalized)) {
            return !state.getFluidState().isEmpty();
        }
        return !state.isAir();
    }

    /**
     * Foliage is approximated by four block tags: leaves, flowers, saplings and crops.
     */
    private static boolean isFoliage(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS);
    }

    /**
     * A null value becomes empty; otherwise it trims, lowercases with the root locale and strips
     * all whitespace, so "Blocks:Movement & !is:foliage" equals "blocks:movement&!is:foliage".
     */
    private static String normalizeExpression(String value) {
        return value == null ? "" : value.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "");
    }

    /**
     * Measures horizontal distance only, ignoring y, and returns it squared to match the squared
     * threshold in place().
     */
    private static double horizontalDistanceSqr(BlockPos left, BlockPos right) {
        double dx = left.getX() - right.getX();
        double dz = left.getZ() - right.getZ();
        return dx * dx + dz * dz;
    }
}
