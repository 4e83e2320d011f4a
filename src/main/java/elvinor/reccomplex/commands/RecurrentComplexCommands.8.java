package elvinor.reccomplex.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyDecorationStructureSelector;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacyNaturalStructureSelector;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerator;
import elvinor.reccomplex.worldgen.LegacySaplingStructureSelector;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Chat-facing report handlers for the legacy worldgen, sapling, decoration and village bridges.
 * Every handler sends with the broadcast flag false, so only the caller sees the output. Most
 * return at least 1, so an empty catalog or queue still gives a nonzero command result.
 */
public final class RecurrentComplexCommands {
    /**
     * Bounds are inclusive. NaN and infinities are rejected by the isFinite check, because NaN
     * fails both comparisons and would otherwise pass. Parse failures become
     * IllegalArgumentException carrying the label, so callers handle a single exception type.
     */
    private static double parseDoubleRange(String value, double min, double max, String label) {
        try {
            double parsed = Double.parseDouble(value);
            if (!Double.isFinite(parsed) || parsed < min || parsed > max) {
                throw new IllegalArgumentException(label + " must be between " + formatDouble(min) + " and " + formatDouble(max));
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be a number");
        }
    }

    /**
     * Fetched once; every line below reads this same stats object. The suppliers are only
     * evaluated when a message is sent.
     */
    private static int worldgenQueue(CommandSourceStack source) {
        LegacyDeferredWorldgenPlacements.QueueStats stats = LegacyDeferredWorldgenPlacements.queueStats(source.getServer());
        source.sendSuccess(() -> Component.literal("RC deferred worldgen queue: " + stats.pendingTotal() + "/" + stats.maxPendingTotal()
                + " pending, ready=" + stats.ready() + ", waiting=" + stats.waiting() + ", unknown=" + stats.unknown()
                        + ", activePhased=" + stats.activePhased() + " (loaded=" + stats.activeLoaded() + ", waiting=" + stats.activeWaiting() + ")"
                        + ", oldestAgeTicks=" + stats.oldestAgeTicks() + ", decorationCap=" + stats.pendingDecorations()
                        + "/" + stats.maxPendingDecorations()), false);
        source.sendSuccess(() -> Component.literal("Planned store: " + stats.plannedTotal() + "/" + stats.maxPlannedTotal()
                + ", ready=" + stats.plannedReady()
                + ", waiting=" + stats.plannedWaiting()
                + ", unknown=" + stats.plannedUnknown()
                + ", oldestAgeTicks=" + stats.plannedOldestAgeTicks()
                + ", byType=" + stats.plannedByType()), false);
        source.sendSuccess(() -> Component.literal("Active store: " + stats.activeStoredTotal() + "/" + stats.maxActiveStoredTotal()
                + ", ready=" + stats.activeStoredReady()
                + ", waiting=" + stats.activeStoredWaiting()
                + ", unknown=" + stats.activeStoredUnknown()
                + ", oldestAgeTicks=" + stats.activeStoredOldestAgeTicks()
                + ", byType=" + stats.activeStoredByType()), false);
        source.sendSuccess(() -> Component.literal("Generation ledger: " + stats.ledgerEntries() + "/" + stats.maxLedgerEntries()
                + ", complementsEnabled=" + stats.chunkComplementsEnabled()
                + ", pendingAdmissions=" + stats.pendingLedgerAdmissions() + "/" + stats.maxPendingLedgerAdmissions()
                + ", admissionDrainLastTick=" + stats.lastLedgerAdmissionDrainCount()
                + ", readyChunks=" + stats.ledgerReadyChunks()
                + ", pendingChunks=" + stats.ledgerPendingChunks()
                + ", completedChunks=" + stats.ledgerCompletedChunks()
                + ", scanChunks=" + stats.lastLedgerComplementScanChunks() + "/" + stats.maxLedgerComplementScanChunksPerTick()
                + ", oldestAgeTicks=" + stats.ledgerOldestAgeTicks()
                + ", byType=" + stats.ledgerByType()), false);
        source.sendSuccess(() -> Component.literal("Pending by type: " + stats.pendingByType()
                + "; pressure events: global=" + stats.planningPressureSkipped() + ", decoration=" + stats.decorationPressureSkipped()
                + "; planned: parked=" + stats.plannedParked() + " (sweep=" + stats.plannedSweepParked()
                + ", shutdown=" + stats.plannedShutdownPersisted() + ")"
                + ", resumed=" + stats.plannedResumed() + ", capSkips=" + stats.plannedCapSkipped()
                + " " + stats.plannedCapSkippedByType() + ", evictions=" + stats.plannedPriorityEvictedByType()
                + ", pruned=" + stats.plannedPruned()
                + "; active persisted: planned=" + stats.activePlanned() + ", resumed=" + stats.activeResumed()
                + ", capSkips=" + stats.activeResumeCapSkipped() + ", failed=" + stats.activeResumeFailed()
                    + "; ledger: planned=" + stats.ledgerPlanned() + ", queued=" + stats.ledgerComplementQueued()
                    + ", placed=" + stats.ledgerComplementPlaced() + ", complete=" + stats.ledgerCompleted()
                    + ", capSkips=" + stats.ledgerCapSkipped()
                    + ", admissions=" + stats.ledgerAdmissionRequested() + ", admissionSkips=" + stats.ledgerAdmissionSkipped()
                + "; spacingSkips=" + stats.spacingSkipped() + " " + stats.spacingSkippedByCategory()
                + "; decoration stale skips=" + stats.decorationStaleSkipped()
                + "; activeWaitingEvents=" + stats.activeWaitingEvents()
                + "; activeFastLane: ticks=" + stats.activeFastLaneTicks() + ", ops=" + stats.activeFastLaneBlockOperations()
                + ", completions=" + stats.activeFastLaneCompletions()
                + "; complementFastLane: ticks=" + stats.complementFastLaneTicks() + ", ops=" + stats.complementFastLaneBlockOperations()
                + ", completions=" + stats.complementFastLaneCompletions()
                + "; unknownBounds: hydrated=" + stats.unknownBoundsHydrated()
                + ", parked=" + stats.unknownBoundsParked() + ", skipped=" + stats.unknownBoundsSkipped()), false);
        source.sendSuccess(() -> Component.literal("Worker planning: inFlight=" + stats.planningInFlight() + "/" + stats.maxPlanningInFlight()
                + ", tokenSkips=" + stats.planningInflightSkipped()
                + ", catalogWarmupSkips=" + stats.catalogWarmupSkipped()
                + "; chunkHints backlog=" + stats.touchedChunkHintBacklog()
                + ", recorded=" + stats.touchedChunkHintsRecorded()
                + ", drained=" + stats.touchedChunkHintsDrained()
                + ", overflow=" + stats.touchedChunkHintOverflow()
                + "; watchdog lastStallEpochMs=" + stats.watchdogLastStallEpochMillis()
                + ", dumps=" + stats.watchdogDumps()
                + ", lastSuppressedEpochMs=" + stats.watchdogLastSuppressedEpochMillis()
                + ", suppressed=" + stats.watchdogSuppressed()
                + ", lastPauseSuppressedEpochMs=" + stats.watchdogLastPauseSuppressedEpochMillis()
                + ", pauseSuppressed=" + stats.watchdogPauseSuppressed()
                + "; active cleanup: decorationStale=" + stats.activeDecorationStaleSkipped()
                + ", sweepInspected=" + stats.activeDecorationSweepInspections()
                + ", sweepSkipped=" + stats.activeDecorationSweepSkipped()
                + ", stopSkipped=" + stats.activeDecorationStopSkipped()
                + ", storedSkipped=" + stats.activeStoredDecorationStaleSkipped()
                + ", staleThresholdTicks=" + stats.activeDecorationStaleThresholdTicks()
                + ", longWaitWarnings=" + stats.activeLongWaitWarnings()), false);
        // One line per sample with no cap here, unlike the eight-entry limit in the recent,
        // sapling and decoration listings.
        stats.samples().forEach(sample -> source.sendSuccess(() -> Component.literal("- " + formatQueueSample(sample)), false));
        stats.plannedSamples().forEach(sample -> source.sendSuccess(() -> Component.literal("- planned " + formatQueueSample(sample)), false));
        stats.activeStoredSamples().forEach(sample -> source.sendSuccess(() -> Component.literal("- active stored " + formatQueueSample(sample)), false));
        stats.ledgerSamples().forEach(sample -> source.sendSuccess(() -> Component.literal("- ledger " + formatQueueSample(sample)), false));
        // The result is the sum of all tracked work, floored at 1. For example 3 pending + 2
        // planned + 0 active + 5 ledger + 1 admission gives 11, and an entirely empty system still
        // returns 1.
        return Math.max(1, stats.pendingTotal() + stats.plannedTotal() + stats.activeStoredTotal() + stats.ledgerEntries()
                + stats.pendingLedgerAdmissions());
    }

    /**
     * The summary counts every recent event, but only the first eight are listed below.
     */
    private static int worldgenRecent(CommandSourceStack source) {
        List<LegacyDeferredWorldgenPlacements.RecentPlacement> recent = LegacyDeferredWorldgenPlacements.recentPlacements();
        // The queue stats are used here only for the totals in the header line.
        LegacyDeferredWorldgenPlacements.QueueStats stats = LegacyDeferredWorldgenPlacements.queueStats(source.getServer());
        source.sendSuccess(() -> Component.literal("RC deferred worldgen: " + stats.pendingTotal()
                + " pending placement(s), " + stats.plannedTotal() + " planned/stored placement(s), "
                + stats.activeStoredTotal() + " active-stored placement(s), " + stats.ledgerEntries()
                + " ledger entry/entries, " + recent.size() + " recent event(s)."), false);
        recent.stream()
                .limit(8)
                .forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.status() + " "
                        + entry.structureId() + " in " + dimensionName(entry.dimension()) + " at "
                        + entry.origin().getX() + " " + entry.origin().getY() + " " + entry.origin().getZ()
                        + (entry.transform().equals("none") ? "" : " transform=" + entry.transform())), false));
        // The result counts all recent events, not just the eight shown, with a floor of 1.
        return Math.max(1, recent.size());
    }

    private static String formatQueueSample(LegacyDeferredWorldgenPlacements.QueueSample sample) {
        // Bounds may be null; the sample is then shown as "chunks=unknown" instead of failing.
        // Known bounds print as "chunks=minX..maxX,minZ..maxZ", e.g. "chunks=-2..1,3..4".
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = sample.chunkBounds();
        String boundsText = bounds == null ? "chunks=unknown" : "chunks=" + bounds.minChunkX() + ".." + bounds.maxChunkX()
                + "," + bounds.minChunkZ() + ".." + bounds.maxChunkZ();
        return sample.state() + " "
                + sample.generationType() + " "
                + sample.structureId() + " in " + dimensionName(sample.dimension()) + " at "
                + sample.origin().getX() + " " + sample.origin().getY() + " " + sample.origin().getZ()
                + (sample.transform().equals("none") ? "" : " transform=" + sample.transform())
                + ", age=" + sample.ageTicks() + "t"
                + ", blocks~" + sample.estimatedBlocks()
                + (sample.activeSteps() > 0 ? ", activeSteps=" + sample.activeSteps()
                        + ", lastProgressAge=" + sample.activeLastProgressAgeTicks() + "t"
                        + ", waitingAge=" + sample.activeWaitingAgeTicks() + "t"
                        + ", staleAge=" + sample.activeStaleAgeTicks() + "t"
                        : "")
                + ", " + boundsText;
    }

    /**
     * A null dimension prints as "<unknown>" so sample and event lines never fail on it.
     */
    private static String dimensionName(ResourceKey<Level> dimension) {
        return dimension == null ? "<unknown>" : dimension.identifier().toString();
    }

    /**
     * The selector is built fresh on every call from the current structure library. The catalog is
     * filtered by the configured canary structure list.
     */
    private static int worldgenCatalog(CommandSourceStack source) {
        LegacyNaturalStructureSelector selector = new LegacyNaturalStructureSelector(legacyStructureLibrary());
        LegacyNaturalStructureSelector.Catalog catalog = selector.catalog(RCConfig.legacyWorldgenCanaryStructures());
        List<LegacyNaturalStructureSelector.Entry> entries = catalog.entries();
        // TreeMap keeps the category keys sorted in the printed map.
        Map<String, Integer> byCategory = new TreeMap<>();
        int overworld = 0;
        int nether = 0;
        int end = 0;
        for (LegacyNaturalStructureSelector.Entry entry : entries) {
            String category = entry.generationInfo().generationCategory();
            // A missing or blank category is counted under "decoration".
            byCategory.merge(category == null || category.isBlank() ? "decoration" : category, 1, Integer::sum);
            // The dimension checks are independent, so one entry can count toward several
            // dimensions. Their sum can therefore exceed entries.size(). Only a strictly positive
            // weight counts.
            if (entry.generationInfo().dimensionWeight("minecraft:overworld") > 0.0D) overworld++;
            if (entry.generationInfo().dimensionWeight("minecraft:the_nether") > 0.0D) nether++;
            if (entry.generationInfo().dimensionWeight("minecraft:the_end") > 0.0D) end++;
        }
        // These effectively-final copies are needed because the supplier lambda cannot capture the
        // mutable loop counters.
        int overworldCount = overworld;
        int netherCount = nether;
        int endCount = end;
        source.sendSuccess(() -> Component.literal("RC natural generation catalog: " + entries.size()
                + " placement-compatible structure(s), categories=" + byCategory
                + ", dimensions={overworld=" + overworldCount + ", nether=" + netherCount + ", end=" + endCount + "}"
                + ", script-expanded parent(s)=" + catalog.scriptDriven()
                + ", unsupported placer(s)=" + catalog.unsupportedPlacement()
                + ", failed inspection(s)=" + catalog.failed()), false);
        return Math.max(1, entries.size());
    }

    /**
     * Reads the shared sapling catalog and the current config values. The result is the number of
     * supported structures, floored at 1.
     */
    private static int saplingStatus(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        source.sendSuccess(() -> Component.literal("RC sapling replacement: "
                + (RCConfig.legacySaplingsEnabled() ? "enabled" : "disabled")
                + ", triggerChance=" + RCConfig.legacySaplingTriggerChance()
                + ", baseWeight=" + RCConfig.legacySaplingBaseWeight()
                + ", supported structures=" + catalog.entries().size()
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()), false);
        return Math.max(1, catalog.entries().size());
    }

    private static int saplingCatalog(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacySaplingStructureSelector.Entry entry : catalog.entries()) {
            // The key joins a structure's distinct sapling types, lowercased and sorted, with "+".
            // For example slots of OAK, BIRCH and OAK give "birch+oak". A pattern with no slots is
            // counted as "unknown".
            String key = entry.generationInfo().pattern().slots().stream()
                    .map(LegacySaplingGenerationInfo.Slot::saplingType)
                    .map(type -> type.name().toLowerCase())
                    .distinct()
                    .sorted()
                    .reduce((left, right) -> left + "+" + right)
                    .orElse("unknown");
            byType.merge(key, 1, Integer::sum);
        }
        source.sendSuccess(() -> Component.literal("RC sapling replacement catalog: " + catalog.entries().size()
                + " supported structure(s), sapling types=" + byType
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()), false);
        // Only the first eight entries are listed. The note below is sent only when more exist.
        catalog.entries().stream().limit(8).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.structure().id()
                + " complexity=" + entry.generationInfo().complexity()
                + " weight=" + entry.generationInfo().generationWeight()
                + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                + (entry.traits().mirrorable() ? "+mirrorable" : "")), false));
        if (catalog.entries().size() > 8) {
            source.sendSuccess(() -> Component.literal("Showing first 8 sapling entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Shows the configured pending limit next to the effective queue capacity, and the catalog
     * next to the live decoration counters.
     */
    private static int decorationStatus(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector = new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        LegacyDeferredWorldgenPlacements.DecorationStats stats = LegacyDeferredWorldgenPlacements.decorationStats();
        source.sendSuccess(() -> Component.literal("RC decoration replacement: "
                + (RCConfig.legacyDecorationsEnabled() ? "enabled" : "disabled")
                + ", treeChunkChance=" + formatDouble(RCConfig.legacyDecorationTreeChunkChance())
                + ", treeBaseWeight=" + formatDouble(RCConfig.legacyDecorationTreeBaseWeight())
                + ", bigMushroomBaseWeight=" + formatDouble(RCConfig.legacyDecorationBigMushroomBaseWeight())
                + ", cactusBaseWeight=" + formatDouble(RCConfig.legacyDecorationCactusBaseWeight())
                + ", desertWellBaseWeight=" + formatDouble(RCConfig.legacyDecorationDesertWellBaseWeight())
                + ", fossilBaseWeight=" + formatDouble(RCConfig.legacyDecorationFossilBaseWeight())
                    + ", maxPendingPlacements=" + RCConfig.legacyDecorationMaxPendingPlacements()
                    + ", effectivePendingCap=" + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                    + ", verboseLogging=" + RCConfig.legacyDecorationVerboseLogging()
                + ", supported structures=" + catalog.entries().size()
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()
                + ", pendingDecorations=" + stats.pendingDecorations() + "/" + stats.maxPendingDecorations()
                + ", pendingTotal=" + stats.pendingTotal()
                + ", queued=" + stats.queued()
                + ", placed=" + stats.placed()
                + ", rejected=" + stats.rejected()
                + ", pressureSkipped=" + stats.pressureSkipped()
                + ", processSkipped=" + stats.skipped()
                + ", dropped=" + stats.dropped()
                + ", expired=" + stats.expired()
                + ", staleSkipped=" + stats.staleSkipped()), false);
        return Math.max(1, catalog.entries().size());
    }

    private static int decorationCatalog(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector = new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacyDecorationStructureSelector.Entry entry : catalog.entries()) {
            // An exhaustive switch expression over the enum with no default. A new DecorationType
            // constant will not compile until it is mapped here and in decorationTypeName.
            String key = switch (entry.generationInfo().type()) {
                case TREE -> "tree";
                case BIG_MUSHROOM -> "big_mushroom";
                case CACTUS -> "cactus";
                case DESERT_WELL -> "desert_well";
                case FOSSIL -> "fossil";
                case UNSUPPORTED -> "unsupported";
            };
            byType.merge(key, 1, Integer::sum);
        }
        source.sendSuccess(() -> Component.literal("RC decoration replacement catalog: " + catalog.entries().size()
                + " supported structure(s), types=" + byType
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()), false);
        catalog.entries().stream().limit(8).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.structure().id()
                + " type=" + decorationTypeName(entry.generationInfo().type())
                + " weight=" + entry.generationInfo().generationWeight()
                + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                + (entry.traits().mirrorable() ? "+mirrorable" : "")), false));
        if (catalog.entries().size() > 8) {
            source.sendSuccess(() -> Component.literal("Showing first 8 decoration entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Probes the biome at pos in the caller's own level. The queue counts are read directly at
     * send time rather than from a stats object. Always returns 1.
     */
    private static int decorationProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        LegacyDecorationStructureSelector selector = new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Probe probe = selector.probe(level.getBiome(pos));
        source.sendSuccess(() -> Component.literal("RC decoration replacement probe at "
                + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + ": biome=" + probe.biome()
                + ", pendingDecorations=" + LegacyDeferredWorldgenPlacements.pendingDecorationCount()
                + "/" + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                + ", pendingTotal=" + LegacyDeferredWorldgenPlacements.pendingCount()), false);
        for (LegacyDecorationStructureSelector.TypeProbe type : probe.types()) {
            // Types with neither vanilla attempts nor eligible RC entries are skipped, which keeps
            // irrelevant types out of the output.
            if (type.vanillaAttempts() <= 0 && type.eligibleEntries() <= 0) continue;
            source.sendSuccess(() -> Component.literal("- " + decorationTypeName(type.type())
                    + ": vanillaAttempts=" + type.vanillaAttempts()
                    + ", eligible=" + type.eligibleEntries()
                    + ", totalWeight=" + formatDouble(type.totalWeight())
                    + ", baseWeight=" + formatDouble(type.baseWeight())
                    + (type.type() == LegacyDecorationGenerationInfo.DecorationType.TREE ? ", chunkChance=" + formatDouble(type.chunkChance()) : "")
                    + ", expectedRC=" + formatDouble(type.expectedReplacementAmount())), false);
            // The top-entries line is sent only when at least one entry is eligible.
            if (!type.topEntries().isEmpty()) {
                source.sendSuccess(() -> Component.literal("  top eligible: " + type.topEntries().stream()
                        .map(entry -> entry.structureId() + "=" + formatDouble(entry.weight()))
                        .collect(Collectors.joining(", "))), false);
            }
        }
        // The feature-hints line is sent only when the probe found at least one hint.
        if (!probe.featureHints().isEmpty()) {
            source.sendSuccess(() -> Component.literal("Feature hints: " + probe.featureHints()), false);
        }
        return 1;
    }

    private static String decorationTypeName(LegacyDecorationGenerationInfo.DecorationType type) {
        return switch (type) {
            case TREE -> "tree";
            case BIG_MUSHROOM -> "big_mushroom";
            case CACTUS -> "cactus";
            case DESERT_WELL -> "desert_well";
            case FOSSIL -> "fossil";
            case UNSUPPORTED -> "unsupported";
        };
    }

    /**
     * Builds a fresh village catalog per call and reports it with the current village bridge
     * config. The result is the number of supported entries, floored at 1.
     */
    private static int vanillaStatus(CommandSourceStack source) {
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        source.sendSuccess(() -> Component.literal("RC village-piece bridge: " + catalog.entries().size()
                + " supported village structure(s), unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()
                + ", enabled=" + RCConfig.legacyVanillaEnabled()
                + ", attemptChance=" + formatDouble(RCConfig.legacyVanillaAttemptChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                    + ", budget=" + formatDouble(RCConfig.legacyVanillaBudget())
                    + ", verboseLogging=" + RCConfig.legacyVanillaVerboseLogging()
                    + ". Bounded village-piece bridge queues through the performance-budgeted deferred placement path and honors classic per-village spawn limits; full jigsaw pool injection remains deferred."), false);
        return Math.max(1, catalog.entries().size());
    }

}
