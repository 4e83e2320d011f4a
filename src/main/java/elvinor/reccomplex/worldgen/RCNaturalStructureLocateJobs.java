/*
 * Runs structure searches of three kinds (locate, worldgen sample and worldgen survey) in small
 * steps across server ticks, so the server never spends a long stretch on them in one tick. Each
 * command entry point asks RCNaturalStructureLocator for a scanner. If the scanner's target check
 * passes, it stores the scanner in one of three insertion-ordered maps keyed by the command source
 * and tells that source the job has started. Every server tick, onServerTick asks the shared
 * SchedulerState whether to run and how much, then gives each stored job one scan step per pass
 * until the time or probe budget runs out. When a step reports done, the job's result is reported
 * and the job is removed. The remaining methods turn finished results and progress snapshots into
 * chat lines and log entries, and onServerStopping notifies every source, drops every job and
 * resets the scheduler.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RecurrentComplex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Background scheduler for resumable natural RC template searches.
 */
public final class RCNaturalStructureLocateJobs {
    /**
     * A tick gap above 75 ms skips only the current tick. Nothing carries over to later ticks (see
     * beginTick).
     */
    private static final long SOFT_LAG_NANOS = 75_000_000L;
    /**
     * A tick gap above 250 ms is treated as heavy load. beginTick then sets pauseTicks to
     * HARD_LAG_BACKOFF_TICKS instead of skipping just one tick.
     */
    private static final long HARD_LAG_NANOS = 250_000_000L;
    /**
     * Number of later active ticks that beginTick refuses to run after a hard-lag gap. It counts
     * down only on ticks where jobs exist.
     */
    private static final int HARD_LAG_BACKOFF_TICKS = 20;

    /**
     * Active locate jobs, at most one per source key. Insertion order is kept, so in every pass
     * the tick loop serves the oldest locate job first. The map is a plain, unsynchronized
     * collection.
     */
    private static final Map<String, Job> JOBS = new LinkedHashMap<>();
    /**
     * Active worldgen sample jobs, one per source key. This map is separate from JOBS, so the same
     * source can run a locate and a sample at the same time.
     */
    private static final Map<String, SampleJob> SAMPLE_JOBS = new LinkedHashMap<>();
    /**
     * Active survey jobs, one per source key. They are served after locate and sample jobs within
     * each pass of the tick loop.
     */
    private static final Map<String, SurveyJob> SURVEY_JOBS = new LinkedHashMap<>();
    /**
     * One scheduler shared by all three maps, so the per-tick time and probe budget is global
     * rather than per job. Its statusText is what every status command reports.
     */
    private static final SchedulerState SCHEDULER = new SchedulerState();

    /**
     * Static holder only; no instances are created.
     */
    private RCNaturalStructureLocateJobs() {
    }

    /**
     * Returns 1 on success and 0 on failure, as a command result. The scanner is built at the
     * source's current block and dimension, and the dimension key is stored with the job so later
     * ticks scan the same level even if the source moves. If the target check fails, a failure is
     * sent and the maps are left unchanged, so any earlier search for this source keeps running.
     */
    public static int start(CommandSourceStack source, String id, int radius,
                            RCNaturalStructureLocator.MatchMode mode) {
        // BlockPos.containing floors the source's double coordinates to the block that holds them.
        BlockPos sourcePos = BlockPos.containing(source.getPosition());
        RCNaturalStructureLocator.LocateScanner scanner =
                RCNaturalStructureLocator.createScanner(source.getLevel(), sourcePos, id, radius, mode);
        // This check comes before the put below. An unknown or invalid id therefore never cancels
        // a search already in progress.
        if (!scanner.target().ok()) {
            source.sendFailure(Component.literal("RC locate failed: " + scanner.target().message()));
            return 0;
        }

        String key = key(source);
        // put replaces any job stored under the same key and returns it. The old scanner is simply
        // dropped: onServerTick reads jobs only from the map, so it is never stepped again and
        // never reports a result.
        Job previous = JOBS.put(key, new Job(key, source, source.getLevel().dimension(), scanner));
        if (previous != null) {
            source.sendSuccess(() -> Component.literal("Cancelled previous RC locate search for this source."), false);
        }

        // The values read by the Supplier lambdas below are kept in effectively-final locals,
        // which lambda capture requires.
        RCNaturalStructureLocator.TargetCheck target = scanner.target();
        ChunkPos sourceChunk = ChunkPos.containing(sourcePos);
        source.sendSuccess(() -> Component.literal("Started RC locate " + target.mode().displayName() + " search for "
                + target.targetDescription() + " from " + formatBlockPos(sourcePos)
                + " (chunk " + sourceChunk.x() + "," + sourceChunk.z() + "), radius "
                + scanner.requestedRadius() + " chunk(s). Search will continue in the background and may pause while the server is busy."), false);
        // In family mode the target covers several members, so they are listed to show what counts
        // as a match.
        if (target.mode() == RCNaturalStructureLocator.MatchMode.FAMILY) {
            source.sendSuccess(() -> Component.literal("Family members: " + target.includedSummary()), false);
        }
        // A blank slowSearchCategory means the target is not flagged, and the warning line is only
        // sent when a category name is present.
        if (!target.slowSearchCategory().isBlank()) {
            source.sendSuccess(() -> Component.literal("Note: " + target.targetDescription()
                    + " is in the legacy '" + target.slowSearchCategory()
                    + "' category, so an exact search may take a while or fail inside the requested radius."), false);
        }

        // Writes the same start details to the server log, including the included-members summary
        // that chat shows only in family mode.
        RecurrentComplex.LOGGER.info("Started RC locate {} job target='{}' source={} chunk={},{} radius={} included='{}'",
                target.mode().displayName(), target.targetDescription(), formatBlockPos(sourcePos),
                sourceChunk.x(), sourceChunk.z(), scanner.requestedRadius(), target.includedSummary());
        return 1;
    }

    /**
     * Read-only. It prints the scanner's current snapshot and the scheduler's latest status but
     * does not advance the scan.
     */
    public static int status(CommandSourceStack source) {
        Job job = JOBS.get(key(source));
        if (job == null) {
            source.sendFailure(Component.literal("No active RC locate search for this source."));
            return 0;
        }

        // statusText comes from the most recent beginTick call, so it describes the whole
        // scheduler, not this particular job.
        sendProgress(source, job.scanner.snapshot(), "Active RC locate search (" + SCHEDULER.statusText() + ")");
        return 1;
    }

    /**
     * Removing the map entry is enough to stop the search, because the tick loop looks every job
     * up in the map before stepping it. No partial result is reported.
     */
    public static int cancel(CommandSourceStack source) {
        Job job = JOBS.remove(key(source));
        if (job == null) {
            source.sendFailure(Component.literal("No active RC locate search for this source."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Cancelled RC locate search for "
                + job.scanner.target().targetDescription() + "."), false);
        return 1;
    }

    /**
     * Same flow as start, but it stores a sample scanner that always covers the full radius. The
     * detail flag is kept on the job and is read only when the sample finishes.
     */
    public static int startSample(CommandSourceStack source, String id, int radius,
                                  RCNaturalStructureLocator.MatchMode mode, boolean detail) {
        BlockPos sourcePos = BlockPos.containing(source.getPosition());
        RCNaturalStructureLocator.SampleScanner scanner =
                RCNaturalStructureLocator.createSampleScanner(source.getLevel(), sourcePos, id, radius, mode, detail);
        // As in start, validation happens before the put, so a bad request leaves an earlier
        // sample for this source untouched.
        if (!scanner.target().ok()) {
            source.sendFailure(Component.literal("RC worldgen sample failed: " + scanner.target().message()));
            return 0;
        }

        String key = key(source);
        // A repeated sample request from the same source replaces the older sample, which is never
        // stepped again.
        SampleJob previous = SAMPLE_JOBS.put(key, new SampleJob(key, source, source.getLevel().dimension(), scanner, detail));
        if (previous != null) {
            source.sendSuccess(() -> Component.literal("Cancelled previous RC worldgen sample for this source."), false);
        }

        RCNaturalStructureLocator.TargetCheck target = scanner.target();
        ChunkPos sourceChunk = ChunkPos.containing(sourcePos);
        // The detail sentence is added only when detail is true. It matches the extra
        // surface-parity output sent by sendSampleFinished.
        source.sendSuccess(() -> Component.literal("Started RC worldgen sample " + target.mode().displayName()
                + " scan for " + target.targetDescription() + " from " + formatBlockPos(sourcePos)
                + " (chunk " + sourceChunk.x() + "," + sourceChunk.z() + "), radius "
                + scanner.requestedRadius() + " chunk(s). The scan will cover the full radius in the background and may pause while the server is busy."
                + (detail ? " Detail mode will print capped surface-parity reject summaries when complete." : "")), false);
        if (target.mode() == RCNaturalStructureLocator.MatchMode.FAMILY) {
            source.sendSuccess(() -> Component.literal("Family members: " + target.includedSummary()), false);
        }

        RecurrentComplex.LOGGER.info("Started RC worldgen sample {} job target='{}' source={} chunk={},{} radius={} detail={} included='{}'",
                target.mode().displayName(), target.targetDescription(), formatBlockPos(sourcePos),
                sourceChunk.x(), sourceChunk.z(), scanner.requestedRadius(), detail, target.includedSummary());
        return 1;
    }

    /**
     * Prints the running sample's snapshot, including its top counts and parity lines, without
     * advancing it.
     */
    public static int sampleStatus(CommandSourceStack source) {
        SampleJob job = SAMPLE_JOBS.get(key(source));
        if (job == null) {
            source.sendFailure(Component.literal("No active RC worldgen sample for this source."));
            return 0;
        }

        // Uses the same scheduler status text as the locate status command.
        sendSampleProgress(source, job.scanner.snapshot(), "Active RC worldgen sample (" + SCHEDULER.statusText() + ")");
        return 1;
    }

    /**
     * Drops the sample job. No partial result is printed; use sampleStatus first to see partial
     * counts.
     */
    public static int sampleCancel(CommandSourceStack source) {
        SampleJob job = SAMPLE_JOBS.remove(key(source));
        if (job == null) {
            source.sendFailure(Component.literal("No active RC worldgen sample for this source."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Cancelled RC worldgen sample for "
                + job.scanner.target().targetDescription() + "."), false);
        return 1;
    }

    /**
     * Builds a survey scanner that runs sample scans around several centers. The start message
     * reports centerCount and spacingChunks as read back from the scanner, so it shows the values
     * the scan will use rather than the raw arguments.
     */
    public static int startSurvey(CommandSourceStack source, String id, int radius, int centers, int spacing,
                                  RCNaturalStructureLocator.MatchMode mode, boolean detail) {
        BlockPos sourcePos = BlockPos.containing(source.getPosition());
        RCNaturalStructureLocator.SurveyScanner scanner = RCNaturalStructureLocator.createSurveyScanner(
                source.getLevel(), sourcePos, id, radius, centers, spacing, mode, detail);
        // Invalid targets fail here and nothing is stored, so an existing survey for this source
        // is left running.
        if (!scanner.target().ok()) {
            source.sendFailure(Component.literal("RC worldgen survey failed: " + scanner.target().message()));
            return 0;
        }

        String key = key(source);
        // Replaces any earlier survey from this source. The replaced survey is never stepped
        // again.
        SurveyJob previous = SURVEY_JOBS.put(key, new SurveyJob(key, source, source.getLevel().dimension(), scanner, detail));
        if (previous != null) {
            source.sendSuccess(() -> Component.literal("Cancelled previous RC worldgen survey for this source."), false);
        }

        RCNaturalStructureLocator.TargetCheck target = scanner.target();
        ChunkPos sourceChunk = ChunkPos.containing(sourcePos);
        source.sendSuccess(() -> Component.literal("Started RC worldgen survey " + target.mode().displayName()
                + " scan for " + target.targetDescription() + " from " + formatBlockPos(sourcePos)
                + " (chunk " + sourceChunk.x() + "," + sourceChunk.z() + "), radius "
                + scanner.requestedRadius() + " chunk(s), centers " + scanner.centerCount()
                + ", spacing " + scanner.spacingChunks() + " chunk(s). Each center runs the normal sample scanner in the background and may pause while the server is busy."
                + (detail ? " Detail mode will print capped surface-parity reject summaries when complete." : "")), false);
        if (target.mode() == RCNaturalStructureLocator.MatchMode.FAMILY) {
            source.sendSuccess(() -> Component.literal("Family members: " + target.includedSummary()), false);
        }

        RecurrentComplex.LOGGER.info("Started RC worldgen survey {} job target='{}' source={} chunk={},{} radius={} centers={} spacing={} detail={} included='{}'",
                target.mode().displayName(), target.targetDescription(), formatBlockPos(sourcePos),
                sourceChunk.x(), sourceChunk.z(), scanner.requestedRadius(), scanner.centerCount(),
                scanner.spacingChunks(), detail, target.includedSummary());
        return 1;
    }

    /**
     * Prints the survey snapshot, including the current center's sample progress when there is
     * one.
     */
    public static int surveyStatus(CommandSourceStack source) {
        SurveyJob job = SURVEY_JOBS.get(key(source));
        if (job == null) {
            source.sendFailure(Component.literal("No active RC worldgen survey for this source."));
            return 0;
        }

        sendSurveyProgress(source, job.scanner.snapshot(), "Active RC worldgen survey (" + SCHEDULER.statusText() + ")");
        return 1;
    }

    /**
     * Drops the survey job and reports which target it was searching for.
     */
    public static int surveyCancel(CommandSourceStack source) {
        SurveyJob job = SURVEY_JOBS.remove(key(source));
        if (job == null) {
            source.sendFailure(Component.literal("No active RC worldgen survey for this source."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Cancelled RC worldgen survey for "
                + job.scanner.target().targetDescription() + "."), false);
        return 1;
    }

    /**
     * Runs once per server tick after the tick's work. beginTick is called even when every map is
     * empty, so lastTickNanos always holds the previous tick's time. Without that, the first tick
     * after an idle stretch would see a huge gap and start a hard-lag pause.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        SchedulerDecision decision = SCHEDULER.beginTick(System.nanoTime(), !JOBS.isEmpty() || !SAMPLE_JOBS.isEmpty() || !SURVEY_JOBS.isEmpty());
        // Nothing more happens when no job exists or the scheduler has refused this tick; no
        // scanner is touched in either case.
        if ((JOBS.isEmpty() && SAMPLE_JOBS.isEmpty() && SURVEY_JOBS.isEmpty()) || !decision.run()) {
            return;
        }

        // The deadline is absolute, so the time taken by messages and level lookups also counts
        // against the budget.
        long deadline = System.nanoTime() + decision.budgetNanos();
        // The probe budget is charged in chunks actually checked, as reported by each scanner's
        // checkedChunks.
        int remainingProbes = decision.maxProbes();
        // Each pass of this loop gives every job at most one scan call, in the order locate,
        // sample, survey. Example: a single locate job whose scan checks one chunk per call gets
        // four passes (4, 3, 2, 1 probes left), unless the 2 ms deadline comes first.
        while (remainingProbes > 0 && System.nanoTime() < deadline && (!JOBS.isEmpty() || !SAMPLE_JOBS.isEmpty() || !SURVEY_JOBS.isEmpty())) {
            // Set when any scan in this pass checked at least one chunk. A pass with no progress
            // ends the tick instead of spinning until the deadline.
            boolean madeProgress = false;
            // The keys are copied so entries can be removed inside the loop without a
            // ConcurrentModificationException from the live key view.
            List<String> locateKeys = new ArrayList<>(JOBS.keySet());
            for (String key : locateKeys) {
                // This is checked before every job, so a large earlier step can leave later jobs
                // unserved this tick. Because LinkedHashMap keeps insertion order, those later
                // jobs are the same ones each tick.
                if (remainingProbes <= 0 || System.nanoTime() >= deadline) {
                    break;
                }

                // The job is looked up again rather than taken from an entry view. A key whose
                // entry is no longer in the map is skipped.
                Job job = JOBS.get(key);
                if (job == null) {
                    continue;
                }

                // The level is resolved from the stored dimension key on every step. If that
                // dimension is no longer available, the job is ended with a failure message
                // instead of being scanned.
                ServerLevel level = event.getServer().getLevel(job.dimension);
                if (level == null) {
                    job.source.sendFailure(Component.literal("RC locate search cancelled: dimension is no longer loaded."));
                    JOBS.remove(key);
                    continue;
                }

                // Progress is measured by the scanner's checkedChunks counter before and after the
                // call, not by anything in the step result.
                int before = job.scanner.checkedChunks();
                // The remaining time is clamped to at least 1 ns. The deadline may pass between
                // the loop check and this line, and the scanner must never be handed a zero or
                // negative budget.
                long remainingBudget = Math.max(1L, deadline - System.nanoTime());
                RCNaturalStructureLocator.StepResult step = job.scanner.scan(level, remainingBudget, 1);
                // A counter that did not rise costs nothing, thanks to the clamp at 0. Example:
                // checkedChunks goes from 10 to 12, so consumed is 2 and remainingProbes drops
                // from 4 to 2. Overshooting the budget can make remainingProbes negative, which
                // simply ends the loops.
                int consumed = Math.max(0, job.scanner.checkedChunks() - before);
                if (consumed > 0) {
                    remainingProbes -= consumed;
                    madeProgress = true;
                }

                // A finished job is reported first and then removed, so the result reaches the
                // source even though the entry disappears right after.
                if (step.done()) {
                    sendFinished(job.source, step.result());
                    JOBS.remove(key);
                }
            }

            // Sample jobs are served after every locate job in the same pass, so locate jobs get
            // first use of each pass's budget.
            List<String> sampleKeys = new ArrayList<>(SAMPLE_JOBS.keySet());
            for (String key : sampleKeys) {
                if (remainingProbes <= 0 || System.nanoTime() >= deadline) {
                    break;
                }

                SampleJob job = SAMPLE_JOBS.get(key);
                if (job == null) {
                    continue;
                }

                ServerLevel level = event.getServer().getLevel(job.dimension);
                if (level == null) {
                    job.source.sendFailure(Component.literal("RC worldgen sample cancelled: dimension is no longer loaded."));
                    SAMPLE_JOBS.remove(key);
                    continue;
                }

                int before = job.scanner.checkedChunks();
                long remainingBudget = Math.max(1L, deadline - System.nanoTime());
                // Same stepping and charging rules as for locate jobs; only the scanner and result
                // types differ.
                RCNaturalStructureLocator.SampleStepResult step = job.scanner.scan(level, remainingBudget, 1);
                int consumed = Math.max(0, job.scanner.checkedChunks() - before);
                if (consumed > 0) {
                    remainingProbes -= consumed;
                    madeProgress = true;
                }

                if (step.done()) {
                    // The detail flag stored at start decides whether the surface-parity lines are
                    // added to the final report.
                    sendSampleFinished(job.source, step.result(), job.detail);
                    SAMPLE_JOBS.remove(key);
                }
            }

            // Surveys come last in each pass. Each survey step advances whichever center its
            // scanner is currently on.
            List<String> surveyKeys = new ArrayList<>(SURVEY_JOBS.keySet());
            for (String key : surveyKeys) {
                if (remainingProbes <= 0 || System.nanoTime() >= deadline) {
                    break;
                }

                SurveyJob job = SURVEY_JOBS.get(key);
                if (job == null) {
                    continue;
                }

                ServerLevel level = event.getServer().getLevel(job.dimension);
                if (level == null) {
                    job.source.sendFailure(Component.literal("RC worldgen survey cancelled: dimension is no longer loaded."));
                    SURVEY_JOBS.remove(key);
                    continue;
                }

                int before = job.scanner.checkedChunks();
                long remainingBudget = Math.max(1L, deadline - System.nanoTime());
                // Survey steps are charged by the survey scanner's overall checkedChunks, the same
                // way as the other kinds.
                RCNaturalStructureLocator.SurveyStepResult step = job.scanner.scan(level, remainingBudget, 1);
                int consumed = Math.max(0, job.scanner.checkedChunks() - before);
                if (consumed > 0) {
                    remainingProbes -= consumed;
                    madeProgress = true;
                }

                if (step.done()) {
                    sendSurveyFinished(job.source, step.result(), job.detail);
                    SURVEY_JOBS.remove(key);
                }
            }

            // If no job checked a chunk in the whole pass, more passes in this tick would only
            // repeat that, so the method returns with budget unused.
            if (!madeProgress) {
                return;
            }
        }
    }

    /**
     * Every active source is told its job is cancelled, then all maps are cleared. The scheduler
     * is reset so the next server start begins with no pause and a zero first-tick gap.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Job job : JOBS.values()) {
            job.source.sendFailure(Component.literal("RC locate search cancelled: server is stopping."));
        }
        for (SampleJob job : SAMPLE_JOBS.values()) {
            job.source.sendFailure(Component.literal("RC worldgen sample cancelled: server is stopping."));
        }
        for (SurveyJob job : SURVEY_JOBS.values()) {
            job.source.sendFailure(Component.literal("RC worldgen survey cancelled: server is stopping."));
        }
        JOBS.clear();
        SAMPLE_JOBS.clear();
        SURVEY_JOBS.clear();
        SCHEDULER.reset();
    }

    /**
     * Total jobs across the three maps.
     */
    static int activeJobsForTests() {
        return JOBS.size() + SAMPLE_JOBS.size() + SURVEY_JOBS.size();
    }

    /**
     * Clears all jobs and scheduler state without sending any messages.
     */
    static void clearForTests() {
        JOBS.clear();
        SAMPLE_JOBS.clear();
        SURVEY_JOBS.clear();
        SCHEDULER.reset();
    }

    /**
     * Uses a fresh SchedulerState, so the shared one is untouched. lastTickNanos is set to a
     * positive value because zero would make beginTick treat the gap as 0. Example: a gap of 100
     * ms with no pause returns a soft-lag skip, while 300 ms returns a decision with pauseTicks
     * 20. A negative gap or pause count is clamped to 0.
     */
    static SchedulerDecision schedulerDecisionForTests(long previousTickGapNanos, int pauseTicks) {
        SchedulerState scheduler = new SchedulerState();
        scheduler.lastTickNanos = 1_000_000_000L;
        scheduler.pauseTicks = Math.max(0, pauseTicks);
        return scheduler.beginTick(scheduler.lastTickNanos + Math.max(0L, previousTickGapNanos), true);
    }

    /**
     * Exposes the soft threshold so tests can build gaps on either side of it.
     */
    static long softLagNanosForTests() {
        return SOFT_LAG_NANOS;
    }

    /**
     * Exposes the hard threshold for the same purpose.
     */
    static long hardLagNanosForTests() {
        return HARD_LAG_NANOS;
    }

    /**
     * Always logs first. A status other than FOUND becomes a failure line carrying the result's
     * message and stats. On FOUND, result.placement() is dereferenced directly, so a FOUND result
     * must carry a placement.
     */
    private static void sendFinished(CommandSourceStack source, RCNaturalStructureLocator.LocateResult result) {
        logResult(result);
        if (result.status() != RCNaturalStructureLocator.Status.FOUND) {
            source.sendFailure(Component.literal("RC locate failed: " + result.message() + locateStatsText(result)));
            return;
        }

        RCNaturalStructurePlanner.PlannedPlacement placement = result.placement();
        BlockPos anchor = placement.locateAnchor();
        BlockPos origin = placement.origin();
        // nearestProven tells apart a result proven nearest by a completed ring search from one
        // that is only the nearest within what was scanned.
        String nearestText = result.nearestProven()
                ? "nearest proven by completed ring search"
                : "nearest found within scanned radius";
        // In family mode the matched member's structure id is shown, since any member of the
        // family can satisfy the search.
        String matchedText = result.target().mode() == RCNaturalStructureLocator.MatchMode.FAMILY
                ? " family match " + placement.structureId()
                : " exact match";
        source.sendSuccess(() -> Component.literal("RC locate found " + result.target().targetDescription()
                + matchedText
                + " at anchor " + formatBlockPos(anchor) + " (" + nearestText + ", distance ~"
                + result.distanceBlocks() + " blocks)."), false);
        // The second line gives the planned origin and trigger chunk, which can differ from the
        // locate anchor shown in the first line.
        source.sendSuccess(() -> Component.literal("Planned origin " + formatBlockPos(origin)
                + ", trigger chunk " + placement.triggerChunk().x() + "," + placement.triggerChunk().z()
                + locateStatsText(result)), false);
    }

    /**
     * The first line is always sent. The best-candidate and nearest-non-match lines are added only
     * when the snapshot holds those placements, so an early snapshot may print just one line.
     */
    private static void sendProgress(CommandSourceStack source, RCNaturalStructureLocator.LocateProgress progress,
                                     String prefix) {
        source.sendSuccess(() -> Component.literal(prefix + " for "
                + progress.target().targetDescription()
                + " (" + progress.target().mode().displayName() + "), "
                + locateProgressStatsText(progress)), false);

        if (progress.bestPlacement() != null) {
            source.sendSuccess(() -> Component.literal("Best matching candidate so far: "
                    + progress.bestPlacement().structureId()
                    + " at " + formatBlockPos(progress.bestPlacement().locateAnchor())
                    + ", distance ~" + progress.bestDistanceBlocks() + " blocks."), false);
        }

        if (progress.nearestDifferentPlacement() != null) {
            source.sendSuccess(() -> Component.literal("Nearest aggregate non-match so far: "
                    + progress.nearestDifferentPlacement().structureId()
                    + " at " + formatBlockPos(progress.nearestDifferentPlacement().locateAnchor())
                    + ", distance ~" + progress.nearestDifferentDistanceBlocks() + " blocks."), false);
        }
    }

    /**
     * Progress text includes the current ring and position within it, which finished results do
     * not have. searchedRadius is shown as 0 whenever it is negative.
     */
    private static String locateProgressStatsText(RCNaturalStructureLocator.LocateProgress progress) {
        return "source " + formatBlockPos(progress.source())
                + ", checked " + progress.checkedChunks() + " chunk(s)"
                + ", scanned radius " + Math.max(0, progress.searchedRadius()) + "/" + progress.requestedRadius()
                + ", current ring " + progress.currentRing() + " (" + progress.ringIndex() + "/" + progress.ringSize() + ")"
                + ", aggregate selections " + progress.aggregatePlacements()
                + ", target selections " + progress.matchingPlacements()
                + ", target terrain rejects " + progress.targetTerrainRejects()
                + ", elapsed " + RCNaturalStructureLocator.millis(progress.elapsedNanos()) + "ms.";
    }

    /**
     * Used as a suffix after a sentence in finished messages, so it starts with a comma. It has no
     * ring fields because the search is over.
     */
    private static String locateStatsText(RCNaturalStructureLocator.LocateResult result) {
        return ", checked " + result.checkedChunks() + " chunk(s)"
                + ", scanned radius " + Math.max(0, result.searchedRadius()) + "/" + result.requestedRadius()
                + ", aggregate selections " + result.aggregatePlacements()
                + ", target selections " + result.matchingPlacements()
                + ", target terrain rejects " + result.targetTerrainRejects()
                + ", elapsed " + RCNaturalStructureLocator.millis(result.elapsedNanos()) + "ms.";
    }

    private static void logResult(RCNaturalStructureLocator.LocateResult result) {
        RCNaturalStructurePlanner.PlannedPlacement placement = result.placement();
        RCNaturalStructurePlanner.PlannedPlacement different = result.nearestDifferentPlacement();
        RecurrentComplex.LOGGER.info("Finished RC locate {} target='{}' status={} nearestProven={} anchor={} matched={} nearestDifferent={} checked={} completedRadius={} requestedRadius={} aggregateSelections={} targetSelections={} targetTerrainRejects={} elapsedMs={}",
                result.target().mode().displayName(), result.target().targetDescription(), result.status(), result.nearestProven(),
                placement == null ? "<none>" : formatBlockPos(placement.locateAnchor()),
                placement == null ? "<none>" : placement.structureId(),
                different == null ? "<none>" : different.structureId() + "@" + formatBlockPos(different.locateAnchor()),
                result.checkedChunks(), result.searchedRadius(), result.requestedRadius(),
                result.aggregatePlacements(), result.matchingPlacements(), result.targetTerrainRejects(),
                RCNaturalStructureLocator.millis(result.elapsedNanos()));
    }

    /**
     * Both outcomes send the top counts and parity details. The early return on a status other
     * than FOUND only skips the accepted-placement lines. Detail output is added in either case
     * when the job asked for it.
     */
    private static void sendSampleFinished(CommandSourceStack source, RCNaturalStructureLocator.SampleResult result, boolean detail) {
        logSampleResult(result);
        if (result.status() != RCNaturalStructureLocator.Status.FOUND) {
            source.sendFailure(Component.literal("RC worldgen sample complete: " + result.message() + sampleStatsText(result)));
            sendSampleTops(source, result.aggregateById(), result.aggregateByCategory(), result.sameCategoryAggregateById(),
                    result.scannedByBiome(), result.scannedByBiomeToken());
            sendSampleParityDetails(source, result);
            if (detail) {
                sendSurfaceParityDetail(source, result.surfaceSpreadBuckets(), result.surfaceSpreadThresholdPasses(),
                        result.oldSelectiveSurfaceLikelyPassRejects(), result.oldSelectiveSurfaceAlsoRejects(), result.detailedRejects());
            }
            return;
        }

        // On FOUND, nearestAcceptedPlacement() is dereferenced directly, so a FOUND sample must
        // carry an accepted placement.
        source.sendSuccess(() -> Component.literal("RC worldgen sample complete for "
                + result.target().targetDescription()
                + ": accepted target placements " + result.acceptedTargetPlacements()
                + ", nearest at anchor " + formatBlockPos(result.nearestAcceptedPlacement().locateAnchor())
                + " (distance ~" + result.nearestAcceptedDistanceBlocks() + " blocks)."), false);
        source.sendSuccess(() -> Component.literal("Nearest planned origin "
                + formatBlockPos(result.nearestAcceptedPlacement().origin())
                + sampleStatsText(result)), false);
        sendSampleTops(source, result.aggregateById(), result.aggregateByCategory(), result.sameCategoryAggregateById(),
                result.scannedByBiome(), result.scannedByBiomeToken());
        sendSampleParityDetails(source, result);
        if (detail) {
            sendSurfaceParityDetail(source, result.surfaceSpreadBuckets(), result.surfaceSpreadThresholdPasses(),
                    result.oldSelectiveSurfaceLikelyPassRejects(), result.oldSelectiveSurfaceAlsoRejects(), result.detailedRejects());
        }
    }

    /**
     * Progress shows the same tops and parity lines as a finished sample, built from the
     * snapshot's counts so far. Surface-parity detail is never included here, even for detail
     * jobs.
     */
    private static void sendSampleProgress(CommandSourceStack source, RCNaturalStructureLocator.SampleProgress progress,
                                           String prefix) {
        source.sendSuccess(() -> Component.literal(prefix + " for "
                + progress.target().targetDescription()
                + " (" + progress.target().mode().displayName() + "), "
                + sampleProgressStatsText(progress)), false);

        if (progress.nearestAcceptedPlacement() != null) {
            source.sendSuccess(() -> Component.literal("Nearest accepted target so far: "
                    + progress.nearestAcceptedPlacement().structureId()
                    + " at " + formatBlockPos(progress.nearestAcceptedPlacement().locateAnchor())
                    + ", distance ~" + progress.nearestAcceptedDistanceBlocks() + " blocks."), false);
        }

        if (progress.nearestDifferentPlacement() != null) {
            source.sendSuccess(() -> Component.literal("Nearest aggregate non-match so far: "
                    + progress.nearestDifferentPlacement().structureId()
                    + " at " + formatBlockPos(progress.nearestDifferentPlacement().locateAnchor())
                    + ", distance ~" + progress.nearestDifferentDistanceBlocks() + " blocks."), false);
        }

        sendSampleTops(source, progress.aggregateById(), progress.aggregateByCategory(), progress.sameCategoryAggregateById(),
                progress.scannedByBiome(), progress.scannedByBiomeToken());
        sendSampleParityDetails(source, progress);
    }

    /**
     * Sample progress adds accepted, old-style and eligibility counts to the locate progress
     * fields. The expected-selection figure is formatted by the locator's formatDouble.
     */
    private static String sampleProgressStatsText(RCNaturalStructureLocator.SampleProgress progress) {
        return "source " + formatBlockPos(progress.source())
                + ", checked " + progress.checkedChunks() + " chunk(s)"
                + ", scanned radius " + Math.max(0, progress.searchedRadius()) + "/" + progress.requestedRadius()
                + ", current ring " + progress.currentRing() + " (" + progress.ringIndex() + "/" + progress.ringSize() + ")"
                + ", aggregate selections " + progress.aggregatePlacements()
                + ", target selections " + progress.matchingPlacements()
                + ", target terrain rejects " + progress.targetTerrainRejects()
                + ", accepted target placements " + progress.acceptedTargetPlacements()
                + ", old-style sampled surface likely-pass rejects " + progress.oldStyleSampleLikelyPassRejects()
                + ", target eligible chunks " + progress.targetEligibleChunks()
                + ", expected 1.12 pre-terrain selections ~" + RCNaturalStructureLocator.formatDouble(progress.expectedTargetSelections112())
                + ", elapsed " + RCNaturalStructureLocator.millis(progress.elapsedNanos()) + "ms.";
    }

    /**
     * Suffix form of the sample stats for finished messages, starting with a comma so it can
     * follow a sentence.
     */
    private static String sampleStatsText(RCNaturalStructureLocator.SampleResult result) {
        return ", checked " + result.checkedChunks() + " chunk(s)"
                + ", scanned radius " + Math.max(0, result.searchedRadius()) + "/" + result.requestedRadius()
                + ", aggregate selections " + result.aggregatePlacements()
                + ", target selections " + result.matchingPlacements()
                + ", target terrain rejects " + result.targetTerrainRejects()
                + ", accepted target placements " + result.acceptedTargetPlacements()
                + ", old-style sampled surface likely-pass rejects " + result.oldStyleSampleLikelyPassRejects()
                + ", target eligible chunks " + result.targetEligibleChunks()
                + ", expected 1.12 pre-terrain selections ~"
                + RCNaturalStructureLocator.formatDouble(result.expectedTargetSelections112())
                + ", elapsed " + RCNaturalStructureLocator.millis(result.elapsedNanos()) + "ms.";
    }

    /**
     * Sends up to five lines, each only when its map is non-empty, so no line ever reads "none".
     * Each list shows the six highest counts, except biome tokens, which show eight.
     */
    private static void sendSampleTops(CommandSourceStack source,
                                       Map<String, Long> byId,
                                       Map<String, Long> byCategory,
                                       Map<String, Long> sameCategoryById,
                                       Map<String, Long> scannedByBiome,
                                       Map<String, Long> scannedByBiomeToken) {
        if (!byCategory.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Aggregate selections by category: "
                    + topCountsText(byCategory, 6) + "."), false);
        }
        if (!byId.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Top aggregate structure selections: "
                    + topCountsText(byId, 6) + "."), false);
        }
        if (!sameCategoryById.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Top same-category aggregate competitors: "
                    + topCountsText(sameCategoryById, 6) + "."), false);
        }
        if (!scannedByBiome.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Top scanned biomes: "
                    + topCountsText(scannedByBiome, 6) + "."), false);
        }
        if (!scannedByBiomeToken.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Top matched old biome tokens: "
                    + topCountsText(scannedByBiomeToken, 8) + "."), false);
        }
    }

    /**
     * Unpacks a finished SampleResult into the shared parity formatter, so finished and progress
     * output use identical wording.
     */
    private static void sendSampleParityDetails(CommandSourceStack source, RCNaturalStructureLocator.SampleResult result) {
        sendSampleParityDetails(source,
                result.targetRejectByReason(),
                result.targetSelectedByBiome(),
                result.acceptedTargetByBiome(),
                result.rejectedTargetByBiome(),
                result.scannedTargetTokenBiomeHits(),
                result.targetSelectedTokenBiomeHits(),
                result.rejectedTargetTokenBiomeHits(),
                result.surfaceSpreadRejects(),
                result.surfaceRejectMinY(),
                result.surfaceRejectMaxY(),
                result.surfaceRejectMaxSpread(),
                result.conformityRejects(),
                result.conformityMatchedPositions(),
                result.conformitySourcePositions(),
                result.maxRequiredConformity(),
                result.oldStyleSampleLikelyPassRejects(),
                result.oldStyleSampleAlsoRejects(),
                result.roughModernBiomeRejects());
    }

    /**
     * Same unpacking for a SampleProgress snapshot. Both overloads read accessors with the same
     * names and pass them in the same order.
     */
    private static void sendSampleParityDetails(CommandSourceStack source, RCNaturalStructureLocator.SampleProgress progress) {
        sendSampleParityDetails(source,
                progress.targetRejectByReason(),
                progress.targetSelectedByBiome(),
                progress.acceptedTargetByBiome(),
                progress.rejectedTargetByBiome(),
                progress.scannedTargetTokenBiomeHits(),
                progress.targetSelectedTokenBiomeHits(),
                progress.rejectedTargetTokenBiomeHits(),
                progress.surfaceSpreadRejects(),
                progress.surfaceRejectMinY(),
                progress.surfaceRejectMaxY(),
                progress.surfaceRejectMaxSpread(),
                progress.conformityRejects(),
                progress.conformityMatchedPositions(),
                progress.conformitySourcePositions(),
                progress.maxRequiredConformity(),
                progress.oldStyleSampleLikelyPassRejects(),
                progress.oldStyleSampleAlsoRejects(),
                progress.roughModernBiomeRejects());
    }

    /**
     * Shared formatter for results, progress and surveys. Map-based lines are skipped when their
     * map is empty and counter-based lines when the counter is zero. Reject reasons are sent
     * first, then the terrain counters, then the biome breakdowns.
     */
    private static void sendSampleParityDetails(CommandSourceStack source,
                                                Map<String, Long> rejectByReason,
                                                Map<String, Long> targetSelectedByBiome,
                                                Map<String, Long> acceptedTargetByBiome,
                                                Map<String, Long> rejectedTargetByBiome,
                                                Map<String, Long> scannedTokenBiomeHits,
                                                Map<String, Long> selectedTokenBiomeHits,
                                                Map<String, Long> rejectedTokenBiomeHits,
                                                long surfaceSpreadRejects,
                                                int surfaceRejectMinY,
                                                int surfaceRejectMaxY,
                                                int surfaceRejectMaxSpread,
                                                long conformityRejects,
                                                long conformityMatchedPositions,
                                                long conformitySourcePositions,
                                                double maxRequiredConformity,
                                                long oldStyleLikelyPassRejects,
                                                long oldStyleAlsoRejects,
                                                long roughModernBiomeRejects) {
        if (!rejectByReason.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Target reject reasons: "
                    + topCountsText(rejectByReason, 8) + "."), false);
        }
        // The Y range and max spread are only meaningful when at least one surface-spread reject
        // was counted, so all three are printed together under that condition.
        if (surfaceSpreadRejects > 0L) {
            source.sendSuccess(() -> Component.literal("Surface-spread rejects: " + surfaceSpreadRejects
                    + ", rejected Y range " + surfaceRejectMinY + ".." + surfaceRejectMaxY
                    + ", max spread " + surfaceRejectMaxSpread + "."), false);
        }
        if (conformityRejects > 0L) {
            source.sendSuccess(() -> Component.literal("Liquid/conformity rejects: " + conformityRejects
                    + ", matched " + conformityMatchedPositions + "/" + conformitySourcePositions
                    + " source block(s), required up to " + RCNaturalStructureLocator.formatDouble(maxRequiredConformity) + "."), false);
        }
        // Printed when either count is non-zero, so a zero in one of them still appears next to
        // the other.
        if (oldStyleLikelyPassRejects > 0L || oldStyleAlsoRejects > 0L) {
            source.sendSuccess(() -> Component.literal("1.12-style sampled surface comparison: modern rejected but old-style sample likely would pass "
                    + oldStyleLikelyPassRejects + "; both reject " + oldStyleAlsoRejects + "."), false);
        }
        if (!targetSelectedByBiome.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Target-selected biomes: "
                    + topCountsText(targetSelectedByBiome, 6) + "."), false);
        }
        if (!acceptedTargetByBiome.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Accepted target biomes: "
                    + topCountsText(acceptedTargetByBiome, 6) + "."), false);
        }
        if (!rejectedTargetByBiome.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Rejected target biomes: "
                    + topCountsText(rejectedTargetByBiome, 6) + "."), false);
        }
        if (!scannedTokenBiomeHits.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Scanned $PLAINS/$FOREST/$SWAMP biome hits: "
                    + topCountsText(scannedTokenBiomeHits, 8) + "."), false);
        }
        if (!selectedTokenBiomeHits.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Target-selected biome-token hits: "
                    + topCountsText(selectedTokenBiomeHits, 8) + "."), false);
        }
        if (!rejectedTokenBiomeHits.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Rejected target biome-token hits: "
                    + topCountsText(rejectedTokenBiomeHits, 8) + "."), false);
        }
        if (roughModernBiomeRejects > 0L) {
            source.sendSuccess(() -> Component.literal("Rough modern $FOREST biome target rejects: "
                    + roughModernBiomeRejects + " (for example grove/old-growth/windswept-style matches)."), false);
        }
    }

    /**
     * Sent only for jobs started with detail. The spread buckets, threshold passes and comparison
     * counters come first, then one line for each detailed reject in list order.
     */
    private static void sendSurfaceParityDetail(CommandSourceStack source,
                                                Map<String, Long> spreadBuckets,
                                                Map<String, Long> thresholdPasses,
                                                long oldSelectiveLikelyPassRejects,
                                                long oldSelectiveAlsoRejects,
                                                List<RCNaturalStructureLocator.DetailedReject> detailedRejects) {
        if (!spreadBuckets.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Surface-spread buckets: "
                    + orderedBucketText(spreadBuckets) + "."), false);
        }
        if (!thresholdPasses.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Would pass with allowed surface spread: "
                    + thresholdPassText(thresholdPasses) + "."), false);
        }
        if (oldSelectiveLikelyPassRejects > 0L || oldSelectiveAlsoRejects > 0L) {
            source.sendSuccess(() -> Component.literal("Compatible surface-footprint comparison: strict/full rejected but trigger-chunk effective footprint likely would pass "
                    + oldSelectiveLikelyPassRejects + "; both reject " + oldSelectiveAlsoRejects + "."), false);
        }
        if (!detailedRejects.isEmpty()) {
            // Numbering starts at 1. The value is copied into displayIndex because the Supplier
            // lambda can only capture an effectively-final local, not the changing counter.
            int index = 1;
            for (RCNaturalStructureLocator.DetailedReject detail : detailedRejects) {
                int displayIndex = index++;
                source.sendSuccess(() -> Component.literal("Reject detail " + displayIndex + ": "
                        + detailedRejectText(detail)), false);
            }
        }
    }

    /**
     * Prints the buckets in the fixed order below rather than the map's own order, and only the
     * buckets present. Example: {"9-12"=3, "0-4"=5} gives "0-4=5, 9-12=3". Keys not in this list
     * are never shown, and with no listed keys the result is "none".
     */
    private static String orderedBucketText(Map<String, Long> buckets) {
        List<String> order = List.of("0-4", "5-8", "9-12", "13-16", "17-24", "25-32", "33-48", "49+");
        return order.stream()
                .filter(buckets::containsKey)
                .map(bucket -> bucket + "=" + buckets.get(bucket))
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    /**
     * Prints every threshold in the locator's SURFACE_SPREAD_THRESHOLDS, using 0 for thresholds
     * missing from the map; keys are looked up as the decimal string of each threshold. Example:
     * with thresholds 8 and 16 and the map {"16"=4}, the text is "<=8=0, <=16=4".
     */
    private static String thresholdPassText(Map<String, Long> thresholdPasses) {
        return RCNaturalStructureLocator.SURFACE_SPREAD_THRESHOLDS.stream()
                .map(threshold -> "<=" + threshold + "=" + thresholdPasses.getOrDefault(Integer.toString(threshold), 0L))
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    private static String detailedRejectText(RCNaturalStructureLocator.DetailedReject detail) {
        ChunkPos chunk = detail.triggerChunk();
        String chunkText = chunk == null ? "<none>" : chunk.x() + "," + chunk.z();
        String tokenText = detail.biomeTokens().isEmpty() ? "" : ", tokens " + String.join("/", detail.biomeTokens());
        return detail.structureId() + " " + detail.category().displayName()
                + " at anchor " + formatBlockPos(detail.locateAnchor())
                + " (chunk " + chunkText + ", biome " + (detail.biomeId().isBlank() ? "<unknown>" : detail.biomeId())
                + tokenText + ", distance ~" + detail.distanceBlocks() + " blocks)"
                + ", origin " + formatBlockPos(detail.plannedOrigin())
                + ", rejected planning footprint " + detail.footprintPositions()
                + " y " + detail.minSurfaceY() + ".." + detail.maxSurfaceY()
                + " spread " + detail.spread()
                + ", config maxSurfaceDelta " + detail.configuredMaxSurfaceDelta()
                + oldSampleText(detail.oldSurfaceSample())
                + oldSelectiveText(detail.oldSelectiveSurface())
                + (detail.reason().isBlank() ? "" : ", reason: " + detail.reason());
    }

    /**
     * Returns an empty string for a null sample so it can be concatenated unconditionally. An
     * unsupported sample reports only that fact, without numbers.
     */
    private static String oldSampleText(LegacyWorldgenPlacement.OldSurfaceSampleResult sample) {
        if (sample == null) {
            return "";
        }
        if (!sample.supported()) {
            return ", old sampled average unsupported";
        }
        return ", old sampled average " + (sample.passes() ? "pass" : "reject")
                + " sampled " + sample.sampledPositions() + "/" + sample.sourcePositions()
                + " y " + sample.minSurfaceY() + ".." + sample.maxSurfaceY()
                + " spread " + sample.spread()
                + " allowed " + sample.maxSurfaceDelta();
    }

    /**
     * Returns empty for null. When safeSurfaceFallback is set, the trigger-chunk sample is shown
     * as "empty/fallback" instead of being formatted. The effective sample is dereferenced
     * directly, so it must be present whenever a selective result exists.
     */
    private static String oldSelectiveText(LegacyWorldgenPlacement.OldSelectiveSurfaceResult selective) {
        if (selective == null) {
            return "";
        }
        LegacyWorldgenPlacement.SurfaceFootprintSample full = selective.fullSurface();
        LegacyWorldgenPlacement.SurfaceFootprintSample safe = selective.safeSurface();
        LegacyWorldgenPlacement.SurfaceFootprintSample effective = selective.effectiveSurface();
        return ", strict full baseline " + surfaceFootprintText(full)
                + ", compatible trigger-chunk " + (selective.safeSurfaceFallback() ? "empty/fallback" : surfaceFootprintText(safe))
                + ", compatibility effective " + (effective.passes() ? "pass" : "reject");
    }

    /**
     * Null becomes "unavailable" and an unsupported sample becomes "unsupported". Otherwise it
     * prints pass/reject, position count, Y range, spread and the allowed delta.
     */
    private static String surfaceFootprintText(LegacyWorldgenPlacement.SurfaceFootprintSample sample) {
        if (sample == null) {
            return "unavailable";
        }
        if (!sample.supported()) {
            return "unsupported";
        }
        return (sample.passes() ? "pass" : "reject")
                + " count " + sample.sourcePositions()
                + " y " + sample.minSurfaceY() + ".." + sample.maxSurfaceY()
                + " spread " + sample.spread()
                + " allowed " + sample.maxSurfaceDelta();
    }

    /**
     * Sorts entries by count, highest first, and breaks ties by key ignoring case, so the output
     * is stable whatever order the map holds. The limit is raised to at least 1. Example: {b=3,
     * A=3, c=5} with limit 2 gives "c=5, A=3". An empty map gives "none".
     */
    private static String topCountsText(Map<String, Long> counts, int limit) {
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                        .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    /**
     * Logs one line per finished sample. The bucket, threshold and reject-reason texts use the
     * same formatters as chat, so the log and chat agree.
     */
    private static void logSampleResult(RCNaturalStructureLocator.SampleResult result) {
        RCNaturalStructurePlanner.PlannedPlacement accepted = result.nearestAcceptedPlacement();
        RCNaturalStructurePlanner.PlannedPlacement different = result.nearestDifferentPlacement();
        RecurrentComplex.LOGGER.info("Finished RC worldgen sample {} target='{}' status={} nearestAccepted={} matched={} nearestDifferent={} checked={} completedRadius={} requestedRadius={} aggregateSelections={} targetSelections={} targetTerrainRejects={} acceptedTargets={} targetEligibleChunks={} expected112PreTerrain={} oldStyleSampleLikelyPassRejects={} oldSelectiveLikelyPassRejects={} surfaceSpreadBuckets='{}' thresholdPasses='{}' rejectReasons='{}' elapsedMs={}",
                result.target().mode().displayName(), result.target().targetDescription(), result.status(),
                accepted == null ? "<none>" : formatBlockPos(accepted.locateAnchor()),
                accepted == null ? "<none>" : accepted.structureId(),
                different == null ? "<none>" : different.structureId() + "@" + formatBlockPos(different.locateAnchor()),
                result.checkedChunks(), result.searchedRadius(), result.requestedRadius(),
                result.aggregatePlacements(), result.matchingPlacements(), result.targetTerrainRejects(),
                result.acceptedTargetPlacements(), result.targetEligibleChunks(),
                RCNaturalStructureLocator.formatDouble(result.expectedTargetSelections112()),
                result.oldStyleSampleLikelyPassRejects(), result.oldSelectiveSurfaceLikelyPassRejects(),
                orderedBucketText(result.surfaceSpreadBuckets()), thresholdPassText(result.surfaceSpreadThresholdPasses()),
                topCountsText(result.targetRejectByReason(), 8),
                RCNaturalStructureLocator.millis(result.elapsedNanos()));
    }

    /**
     * Unlike sendSampleFinished, the status branch only picks the headline. Tops, parity details,
     * optional detail lines and per-center summaries are sent for every outcome.
     */
    private static void sendSurveyFinished(CommandSourceStack source,
                                           RCNaturalStructureLocator.SurveyResult result,
                                           boolean detail) {
        logSurveyResult(result);
        if (result.status() != RCNaturalStructureLocator.Status.FOUND) {
            source.sendFailure(Component.literal("RC worldgen survey complete: " + result.message() + surveyStatsText(result)));
        } else {
            // On FOUND this dereferences nearestAcceptedPlacement(), so a FOUND survey must carry
            // one. The stats are appended to the same line rather than sent as a second message.
            source.sendSuccess(() -> Component.literal("RC worldgen survey complete for "
                    + result.target().targetDescription()
                    + ": accepted target placements " + result.acceptedTargetPlacements()
                    + ", nearest at anchor " + formatBlockPos(result.nearestAcceptedPlacement().locateAnchor())
                    + " (distance ~" + result.nearestAcceptedDistanceBlocks() + " blocks)."
                    + surveyStatsText(result)), false);
        }
        sendSampleTops(source, result.aggregateById(), result.aggregateByCategory(), result.sameCategoryAggregateById(),
                result.scannedByBiome(), result.scannedByBiomeToken());
        // No SurveyResult overload exists, so the survey's fields are passed one by one in the
        // same order the sample overloads use.
        sendSampleParityDetails(source,
                result.targetRejectByReason(),
                result.targetSelectedByBiome(),
                result.acceptedTargetByBiome(),
                result.rejectedTargetByBiome(),
                result.scannedTargetTokenBiomeHits(),
                result.targetSelectedTokenBiomeHits(),
                result.rejectedTargetTokenBiomeHits(),
                result.surfaceSpreadRejects(),
                result.surfaceRejectMinY(),
                result.surfaceRejectMaxY(),
                result.surfaceRejectMaxSpread(),
                result.conformityRejects(),
                result.conformityMatchedPositions(),
                result.conformitySourcePositions(),
                result.maxRequiredConformity(),
                result.oldStyleSampleLikelyPassRejects(),
                result.oldStyleSampleAlsoRejects(),
                result.roughModernBiomeRejects());
        if (detail) {
            sendSurfaceParityDetail(source, result.surfaceSpreadBuckets(), result.surfaceSpreadThresholdPasses(),
                    result.oldSelectiveSurfaceLikelyPassRejects(), result.oldSelectiveSurfaceAlsoRejects(), result.detailedRejects());
        }
        // Per-center summaries come last so the combined totals are read before the breakdown.
        sendSurveyCenterSummaries(source, result.centerSummaries());
    }

    /**
     * Shows the survey totals, then the current center's own sample progress when a center is
     * active, then the nearest accepted and nearest non-matching placements across all centers so
     * far.
     */
    private static void sendSurveyProgress(CommandSourceStack source,
                                           RCNaturalStructureLocator.SurveyProgress progress,
                                           String prefix) {
        source.sendSuccess(() -> Component.literal(prefix + " for "
                + progress.target().targetDescription()
                + " (" + progress.target().mode().displayName() + "), "
                + surveyProgressStatsText(progress)), false);

        if (progress.currentSample() != null) {
            source.sendSuccess(() -> Component.literal("Current center progress: "
                    + sampleProgressStatsText(progress.currentSample())), false);
        }
        if (progress.nearestAcceptedPlacement() != null) {
            source.sendSuccess(() -> Component.literal("Nearest accepted target so far: "
                    + progress.nearestAcceptedPlacement().structureId()
                    + " at " + formatBlockPos(progress.nearestAcceptedPlacement().locateAnchor())
                    + ", distance ~" + progress.nearestAcceptedDistanceBlocks() + " blocks."), false);
        }
        if (progress.nearestDifferentPlacement() != null) {
            source.sendSuccess(() -> Component.literal("Nearest aggregate non-match so far: "
                    + progress.nearestDifferentPlacement().structureId()
                    + " at " + formatBlockPos(progress.nearestDifferentPlacement().locateAnchor())
                    + ", distance ~" + progress.nearestDifferentDistanceBlocks() + " blocks."), false);
        }
    }

    /**
     * currentCenterIndex is zero-based and shown one-based. A null current center is printed as
     * "<done>", while the index is still printed from currentCenterIndex.
     */
    private static String surveyProgressStatsText(RCNaturalStructureLocator.SurveyProgress progress) {
        ChunkPos center = progress.currentCenter();
        String centerText = center == null ? "<done>" : center.x() + "," + center.z();
        return "source " + formatBlockPos(progress.source())
                + ", centers " + progress.completedCenters() + "/" + progress.centerCount()
                + ", current center " + (progress.currentCenterIndex() + 1) + "/" + progress.centerCount()
                + " chunk " + centerText
                + ", radius " + progress.requestedRadius()
                + ", spacing " + progress.spacingChunks()
                + ", checked " + progress.checkedChunks() + " chunk(s)"
                + ", aggregate selections " + progress.aggregatePlacements()
                + ", target selections " + progress.matchingPlacements()
                + ", target terrain rejects " + progress.targetTerrainRejects()
                + ", accepted target placements " + progress.acceptedTargetPlacements()
                + ", target eligible chunks " + progress.targetEligibleChunks()
                + ", expected 1.12 pre-terrain selections ~" + RCNaturalStructureLocator.formatDouble(progress.expectedTargetSelections112())
                + ", elapsed " + RCNaturalStructureLocator.millis(progress.elapsedNanos()) + "ms.";
    }

    /**
     * Survey totals also show accepted and rejected placements per target selection, as computed
     * by the survey result. The text starts with a comma because it is appended to the end of a
     * sentence.
     */
    private static String surveyStatsText(RCNaturalStructureLocator.SurveyResult result) {
        return ", centers " + result.completedCenters() + "/" + result.centerCount()
                + ", radius " + result.requestedRadius()
                + ", spacing " + result.spacingChunks()
                + ", checked " + result.checkedChunks() + " chunk(s)"
                + ", aggregate selections " + result.aggregatePlacements()
                + ", target selections " + result.matchingPlacements()
                + ", target terrain rejects " + result.targetTerrainRejects()
                + ", accepted target placements " + result.acceptedTargetPlacements()
                + ", accepted/selected " + RCNaturalStructureLocator.formatDouble(result.acceptedPerSelection())
                + ", rejected/selected " + RCNaturalStructureLocator.formatDouble(result.rejectedPerSelection())
                + ", target eligible chunks " + result.targetEligibleChunks()
                + ", expected 1.12 pre-terrain selections ~" + RCNaturalStructureLocator.formatDouble(result.expectedTargetSelections112())
                + ", elapsed " + RCNaturalStructureLocator.millis(result.elapsedNanos()) + "ms.";
    }

    /**
     * One line per center in list order, numbered from 1. The nearest-accepted and top-four
     * reject-reason parts are added only when present.
     */
    private static void sendSurveyCenterSummaries(CommandSourceStack source,
                                                  List<RCNaturalStructureLocator.SurveyCenterSummary> summaries) {
        for (RCNaturalStructureLocator.SurveyCenterSummary summary : summaries) {
            String accepted = summary.nearestAcceptedPlacement() == null
                    ? ""
                    : ", nearest accepted " + formatBlockPos(summary.nearestAcceptedPlacement().locateAnchor());
            String rejects = summary.targetRejectByReason().isEmpty()
                    ? ""
                    : ", rejects " + topCountsText(summary.targetRejectByReason(), 4);
            source.sendSuccess(() -> Component.literal("Survey center " + (summary.index() + 1)
                    + " chunk " + summary.center().x() + "," + summary.center().z()
                    + ": status " + summary.status()
                    + ", checked " + summary.checkedChunks()
                    + ", eligible " + summary.targetEligibleChunks()
                    + ", expected ~" + RCNaturalStructureLocator.formatDouble(summary.expectedTargetSelections112())
                    + ", target selections " + summary.matchingPlacements()
                    + ", rejects " + summary.targetTerrainRejects()
                    + ", accepted " + summary.acceptedTargetPlacements()
                    + accepted
                    + rejects + "."), false);
        }
    }

    /**
     * Logs one line per finished survey, including the per-selection ratios. The centers field
     * logs completedCenters only, not the total.
     */
    private static void logSurveyResult(RCNaturalStructureLocator.SurveyResult result) {
        RCNaturalStructurePlanner.PlannedPlacement accepted = result.nearestAcceptedPlacement();
        RCNaturalStructurePlanner.PlannedPlacement different = result.nearestDifferentPlacement();
        RecurrentComplex.LOGGER.info("Finished RC worldgen survey {} target='{}' status={} nearestAccepted={} matched={} nearestDifferent={} centers={} radius={} spacing={} checked={} aggregateSelections={} targetSelections={} targetTerrainRejects={} acceptedTargets={} targetEligibleChunks={} expected112PreTerrain={} acceptedPerSelection={} rejectedPerSelection={} oldStyleSampleLikelyPassRejects={} oldSelectiveLikelyPassRejects={} surfaceSpreadBuckets='{}' thresholdPasses='{}' rejectReasons='{}' elapsedMs={}",
                result.target().mode().displayName(), result.target().targetDescription(), result.status(),
                accepted == null ? "<none>" : formatBlockPos(accepted.locateAnchor()),
                accepted == null ? "<none>" : accepted.structureId(),
                different == null ? "<none>" : different.structureId() + "@" + formatBlockPos(different.locateAnchor()),
                result.completedCenters(), result.requestedRadius(), result.spacingChunks(), result.checkedChunks(),
                result.aggregatePlacements(), result.matchingPlacements(), result.targetTerrainRejects(),
                result.acceptedTargetPlacements(), result.targetEligibleChunks(),
                RCNaturalStructureLocator.formatDouble(result.expectedTargetSelections112()),
                RCNaturalStructureLocator.formatDouble(result.acceptedPerSelection()),
                RCNaturalStructureLocator.formatDouble(result.rejectedPerSelection()),
                result.oldStyleSampleLikelyPassRejects(), result.oldSelectiveSurfaceLikelyPassRejects(),
                orderedBucketText(result.surfaceSpreadBuckets()), thresholdPassText(result.surfaceSpreadThresholdPasses()),
                topCountsText(result.targetRejectByReason(), 8),
                RCNaturalStructureLocator.millis(result.elapsedNanos()));
    }

    /**
     * Jobs are keyed by who ran the command. Players and other entities are keyed by UUID, so the
     * key survives reconnects and position changes. Sources with no entity are keyed by the server
     * instance's identity hash plus their text name. Two such sources with the same text name on
     * one server therefore share a key and replace each other's jobs.
     */
    private static String key(CommandSourceStack source) {
        Entity entity = source.getEntity();
        // Players are checked before other entities only to give them a separate key prefix; both
        // use the UUID.
        if (entity instanceof ServerPlayer player) {
            return "player:" + player.getUUID();
        }
        if (entity != null) {
            return "entity:" + entity.getUUID();
        }

        MinecraftServer server = source.getServer();
        // System.identityHashCode is per object, so keys built this way are not meant to match
        // across different server instances. A null server gives "unknown".
        String serverName = server == null ? "unknown" : Integer.toHexString(System.identityHashCode(server));
        return "source:" + serverName + ":" + source.getTextName();
    }

    private static String formatBlockPos(BlockPos pos) {
        return pos == null ? "<none>" : pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * The source is kept so the completion message reaches whoever started the search. The
     * dimension is kept as a key rather than a level so each tick resolves the level fresh and can
     * notice when it is gone.
     */
    private record Job(String key,
                       CommandSourceStack source,
                       ResourceKey<Level> dimension,
                       RCNaturalStructureLocator.LocateScanner scanner) {
    }

    /**
     * Same as Job, plus the detail flag read by sendSampleFinished.
     */
    private record SampleJob(String key,
                             CommandSourceStack source,
                             ResourceKey<Level> dimension,
                             RCNaturalStructureLocator.SampleScanner scanner,
                             boolean detail) {
    }

    /**
     * Same shape as SampleJob, but it holds the survey scanner that walks several centers.
     */
    private record SurveyJob(String key,
                             CommandSourceStack source,
                             ResourceKey<Level> dimension,
                             RCNaturalStructureLocator.SurveyScanner scanner,
                             boolean detail) {
    }

    /**
     * Returned by beginTick. When run is false the budget and probe count are zero. tickGapNanos
     * and pauseTicks report what the decision was based on, and statusText is the same text status
     * commands show.
     */
    record SchedulerDecision(boolean run, long budgetNanos, int maxProbes, long tickGapNanos, int pauseTicks, String statusText) {
    }

    /**
     * Holds the timing state that carries over between ticks. Only beginTick changes it during
     * play; reset clears it at server stop.
     */
    private static final class SchedulerState {
        /**
         * Zero means no tick has been seen yet, and the next gap is then treated as 0.
         */
        private long lastTickNanos;
        /**
         * Ticks of backoff still left. It is decremented only on ticks with active jobs.
         */
        private int pauseTicks;
        /**
         * Text for the latest decision, shown in every status command's header.
         */
        private String statusText = "idle";

        /**
         * The checks are ordered idle, pause, hard lag, soft lag, run, and the first that applies
         * wins. Example: a 300 ms gap sets pauseTicks to 20; the next 20 active ticks only count
         * it down to 0 without running, whatever their gaps; after that, the first tick with a gap
         * of 75 ms or less runs. A gap of exactly 75 ms runs, because the checks use strict
         * greater-than.
         */
        private SchedulerDecision beginTick(long nowNanos, boolean activeJobs) {
            // lastTickNanos is updated before any early return, so every later gap is measured
            // from the most recent tick. A clock reading earlier than the stored one becomes a gap
            // of 0.
            long gap = lastTickNanos <= 0L ? 0L : Math.max(0L, nowNanos - lastTickNanos);
            lastTickNanos = nowNanos;
            // The idle branch leaves pauseTicks alone. A backoff that is still counting when the
            // last job finishes will delay a job started later.
            if (!activeJobs) {
                statusText = "idle";
                return new SchedulerDecision(false, 0L, 0, gap, pauseTicks, statusText);
            }

            // While pausing, the gap is not examined, so another lag spike during backoff neither
            // extends nor restarts the pause.
            if (pauseTicks > 0) {
                pauseTicks--;
                statusText = "paused under server load, " + pauseTicks + " tick(s) of backoff left";
                return new SchedulerDecision(false, 0L, 0, gap, pauseTicks, statusText);
            }

            // Hard lag both skips this tick and starts the backoff counter.
            if (gap > HARD_LAG_NANOS) {
                pauseTicks = HARD_LAG_BACKOFF_TICKS;
                statusText = "paused after a " + RCNaturalStructureLocator.millis(gap) + "ms server tick gap";
                return new SchedulerDecision(false, 0L, 0, gap, pauseTicks, statusText);
            }

            // Soft lag skips only this tick; the next tick is judged on its own gap.
            if (gap > SOFT_LAG_NANOS) {
                statusText = "skipping this tick after a " + RCNaturalStructureLocator.millis(gap) + "ms server tick gap";
                return new SchedulerDecision(false, 0L, 0, gap, pauseTicks, statusText);
            }

            // 2 ms of work and at most 4 chunk probes per server tick
            statusText = "running with a " + RCNaturalStructureLocator.millis(2_000_000L) + "ms global tick budget";
            // maxProbes is compared with chunk counts taken after each scan call, so one call can
            // go past it. The loop stops only once the count reaches zero or below.
            return new SchedulerDecision(true, 2_000_000L, 4, gap, pauseTicks, statusText);
        }

        /**
         * Read by the three status commands through SCHEDULER.
         */
        private String statusText() {
            return statusText;
        }

        /**
         * Zeroing lastTickNanos makes the next beginTick see a gap of 0, so a restart is never
         * mistaken for a lag spike.
         */
        private void reset() {
            lastTickNanos = 0L;
            pauseTicks = 0;
            statusText = "idle";
        }
    }
}
