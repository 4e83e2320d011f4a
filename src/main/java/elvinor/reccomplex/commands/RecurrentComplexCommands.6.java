package elvinor.reccomplex.commands;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureTraits;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.RCExplicitNaturalGenerator;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocateJobs;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocator;
import elvinor.reccomplex.worldgen.RCNaturalStructurePlanner;
import elvinor.reccomplex.worldgen.RCNaturalStructureRates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

public final class RecurrentComplexCommands {

    private record ParsedGenerateTail(
            String id,
            Optional<BlockPos> anchor,
            OptionalInt fixedY,
            Optional<LegacyPlacementTransform> transform
    ) {}

    private record ParsedLocateTail(
            String id,
            int radius,
            RCNaturalStructureLocator.MatchMode mode,
            String error
    ) {
        static ParsedLocateTail valid(String id, int radius, RCNaturalStructureLocator.MatchMode mode) {
            return new ParsedLocateTail(id, radius, mode, "");
        }

        static ParsedLocateTail invalid(String error) {
            // The id, radius and mode here are placeholders that only keep the fields non-null.
            // Callers must check valid() before reading them.
            return new ParsedLocateTail("", 100, RCNaturalStructureLocator.MatchMode.EXACT, error);
        }

        boolean valid() {
            // A null or blank error counts as valid. valid(...) stores "" for this reason, so an
            // invalid result needs a non-blank message.
            return error == null || error.isBlank();
        }
    }

    private static int queueGenerateNaturalTail(CommandSourceStack source, String tail, String usageCommand) throws CommandSyntaxException {
        ParsedGenerateTail parsed = parseGenerateTail(source, tail, usageCommand);
        // null means the parser has already sent the error and usage text.
        if (parsed == null) {
            return 0;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(parsed.id(), report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + parsed.id() + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            // A single seed drives both the random transform and the plan, so a placement is fully
            // determined by this value.
            long seed = source.getLevel().getRandom().nextLong();
            // Without an explicit rotate/mirror, pick a transform from a stream derived from the placement seed.
            LegacyPlacementTransform transform = parsed.transform().orElseGet(() -> LegacyStructureTraits.parse(structure).randomTransform(
                    RandomSource.create(seed ^ 0x52435F47454E4CL)
            ));
            // With no "at", the anchor is the source's block column at Y 0.
            BlockPos anchor = parsed.anchor().orElseGet(() -> sourceAnchor(source));
            RCExplicitNaturalGenerator.PlannedGeneration planned = RCExplicitNaturalGenerator.plan(
                    source.getLevel(), structure, anchor, parsed.fixedY(), transform, seed, report
            );
            RCExplicitNaturalGenerator.QueueResult queued = RCExplicitNaturalGenerator.enqueue(source.getLevel(), planned);
            // The enqueue can refuse when the deferred queue or store is full. The report is still
            // sent so conversion notes are not lost.
            if (!queued.queued()) {
                source.sendFailure(Component.literal("Could not queue explicit RC generation for '" + structure.id()
                        + "' at " + planned.origin().toShortString() + "; the deferred placement queue/store is full."));
                sendReport(source, report);
                return 0;
            }
            // true so the queue message is also sent as command feedback to other operators.
            sendGenerateQueued(source, structure, planned, queued, true);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Queued explicit RC natural generation '{}' for {} at {} via {} transform={} anchor={} fixedY={}",
                    structure.id(), source.getTextName(), planned.origin().toShortString(), queued.pathLabel(),
                    planned.transform().serializedName(), planned.anchor().toShortString(), parsed.fixedY().isPresent() ? Integer.toString(parsed.fixedY().getAsInt()) : "<surface>");
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.sendFailure(Component.literal("Failed to load RC structure '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load explicit RC generation target '{}'", parsed.id(), e);
            return 0;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Cannot explicitly generate RC structure '" + parsed.id() + "': " + e.getMessage()));
            sendReport(source, report);
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to queue explicit RC generation for '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to queue explicit RC generation target '{}'", parsed.id(), e);
            return 0;
        }
    }

    private static int previewGenerateNaturalTail(CommandSourceStack source, String tail) throws CommandSyntaxException {
        return previewGenerateNaturalTail(source, tail, "/rc generate preview");
    }

    private static int previewGenerateNaturalTail(CommandSourceStack source, String tail, String usageCommand) throws CommandSyntaxException {
        ParsedGenerateTail parsed = parseGenerateTail(source, tail, usageCommand);
        if (parsed == null) {
            return 0;
        }

        // The preview is stored per player, so a non-player source fails here. This happens after
        // parsing, so syntax errors are reported first.
        ServerPlayer player = source.getPlayerOrException();
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(parsed.id(), report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + parsed.id() + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            long seed = source.getLevel().getRandom().nextLong();
            // The transform seed is derived the same way as in queueGenerateNaturalTail. With the
            // same seed, both paths pick the same transform.
            LegacyPlacementTransform transform = parsed.transform().orElseGet(() -> LegacyStructureTraits.parse(structure).randomTransform(
                    RandomSource.create(seed ^ 0x52435F47454E4CL)
            ));
            BlockPos anchor = parsed.anchor().orElseGet(() -> sourceAnchor(source));
            RCExplicitNaturalGenerator.PlannedGeneration planned = RCExplicitNaturalGenerator.plan(
                    source.getLevel(), structure, anchor, parsed.fixedY(), transform, seed, report
            );
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.createGenerate(
                    structure, source.getLevel().dimension().identifier().toString(), planned
            );
            // The preview is held until /rc confirm or /rc cancel, as the messages below tell the
            // player.
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing explicit RC natural generation: " + operation.describe() + "."), false);
            sendGeneratePlannedDetails(source, planned);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to queue it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.sendFailure(Component.literal("Failed to load RC structure '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load explicit RC generation preview target '{}'", parsed.id(), e);
            return 0;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Cannot preview explicit RC generation for '" + parsed.id() + "': " + e.getMessage()));
            sendReport(source, report);
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to preview explicit RC generation for '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview explicit RC generation target '{}'", parsed.id(), e);
            return 0;
        }
    }

    /**
     * broadcast is passed straight to sendSuccess and controls whether other operators see the
     * feedback.
     */
    private static void sendGenerateQueued(
            CommandSourceStack source,
            LegacyStructure structure,
            RCExplicitNaturalGenerator.PlannedGeneration planned,
            RCExplicitNaturalGenerator.QueueResult queued,
            boolean broadcast
    ) {
        source.sendSuccess(() -> Component.literal("Queued explicit RC natural generation '"
                + structure.id() + "' via " + queued.pathLabel() + ": anchor=" + planned.anchor().getX()
                + " " + planned.anchor().getZ() + ", origin=" + planned.origin().toShortString()
                + ", transform=" + planned.transform().serializedName()
                + ", chunks=" + planned.chunkSpanText()
                + ", bounds=" + planned.boundsText()
                + "."), broadcast);
        sendGeneratePlannedDetails(source, planned);
    }

    private static void sendGeneratePlannedDetails(CommandSourceStack source, RCExplicitNaturalGenerator.PlannedGeneration planned) {
        if (planned.fixedHeight()) {
            // orElseThrow relies on fixedHeight() being true only when fixedY is present.
            source.sendSuccess(() -> Component.literal("Fixed lower Y " + planned.fixedY().orElseThrow()
                    + " was used; surface/conformity placement was bypassed like old /#gen y."), false);
        } else if (planned.surfacePlacement() != null && planned.surfacePlacement().surfaceAdjusted()) {
            source.sendSuccess(() -> Component.literal("Surface placer: "
                    + planned.surfacePlacement().footprintPositions() + " footprint columns, sampled Y "
                    + planned.surfacePlacement().minSurfaceY() + ".." + planned.surfacePlacement().maxSurfaceY()
                    + ", baseline " + planned.surfacePlacement().baseline() + "."), false);
        }
    }

    private static ParsedGenerateTail parseGenerateTail(CommandSourceStack source, String tail, String usageCommand) throws CommandSyntaxException {
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        if (id.isBlank()) {
            return invalidGenerateTail(source, "Missing structure id.", usageCommand);
        }

        BlockPos anchor = null;
        OptionalInt fixedY = OptionalInt.empty();
        Integer quarterTurns = null;
        boolean mirror = false;

        // Options may come in any order and may repeat. A later at, y or rotate overrides an
        // earlier one, and mirror can only be switched on.
        while (true) {
            skipWhitespace(reader);
            if (!reader.canRead()) {
                // The transform stays empty only when neither rotate nor mirror was given, which
                // lets the caller pick a random one. "mirror" alone gives 0 quarter turns,
                // mirrored.
                Optional<LegacyPlacementTransform> transform = quarterTurns == null && !mirror
                        ? Optional.empty()
                        : Optional.of(LegacyPlacementTransform.from(quarterTurns == null ? 0 : quarterTurns, mirror));
                return new ParsedGenerateTail(id, Optional.ofNullable(anchor), fixedY, transform);
            }
            // Option names are matched case-insensitively; the id keeps its case.
            String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
            switch (option) {
                case "at" -> {
                    skipWhitespace(reader);
                    // Relative "~" coordinates resolve against the source position. Malformed
                    // input throws CommandSyntaxException to the caller.
                    Coordinates coordinates = ColumnPosArgument.columnPos().parse(reader);
                    BlockPos parsed = coordinates.getBlockPos(source);
                    // Only the column is kept. Y is fixed at 0 because height comes from the plan,
                    // either the surface or the y option.
                    anchor = new BlockPos(parsed.getX(), 0, parsed.getZ());
                }
                case "y" -> {
                    skipWhitespace(reader);
                    String y = readWhitespaceToken(reader);
                    if (y.isBlank()) {
                        return invalidGenerateTail(source, "Missing y value.", usageCommand);
                    }
                    try {
                        fixedY = OptionalInt.of(parseYCoordinate(source, y));
                    } catch (IllegalArgumentException e) {
                        return invalidGenerateTail(source, e.getMessage(), usageCommand);
                    }
                }
                case "rotate" -> {
                    skipWhitespace(reader);
                    if (!reader.canRead()) {
                        return invalidGenerateTail(source, "Missing rotation quarter turns.", usageCommand);
                    }
                    // A non-integer here throws CommandSyntaxException out of this method instead
                    // of printing the usage line.
                    int parsedTurns = reader.readInt();
                    if (parsedTurns < 0 || parsedTurns > 3) {
                        return invalidGenerateTail(source, "Rotation quarter turns must be between 0 and 3.", usageCommand);
                    }
                    quarterTurns = parsedTurns;
                }
                case "mirror" -> mirror = true;
                default -> {
                    return invalidGenerateTail(source, "Unknown generate option '" + option + "'.", usageCommand);
                }
            }
        }
    }

    // Accepts an absolute y, "~" or "~<offset>" relative to the source position.
    private static int parseYCoordinate(CommandSourceStack source, String token) {
        double base = source.getPosition().y;
        // Results are floored, not truncated. With the source at y 64.3, "~-2.5" gives floor(61.8)
        // = 61, and "-0.5" gives -1.
        try {
            // A bare "~" is handled first because parsing the empty remainder would fail.
            if ("~".equals(token)) {
                return (int) Math.floor(base);
            }
            if (token.startsWith("~")) {
                return (int) Math.floor(base + Double.parseDouble(token.substring(1)));
            }
            return (int) Math.floor(Double.parseDouble(token));
        } catch (NumberFormatException e) {
            // This is rethrown as IllegalArgumentException so parseGenerateTail can show the
            // message with the usage line.
            throw new IllegalArgumentException("Invalid y value '" + token + "'.");
        }
    }

    /**
     * This always returns null after sending the failure. Callers treat null as "already reported"
     * and return 0.
     */
    private static ParsedGenerateTail invalidGenerateTail(CommandSourceStack source, String detail, String usageCommand) {
        source.sendFailure(Component.literal(detail + " Usage: " + usageCommand + " <id> [at <x z>] [y <y>] [rotate <0-3>] [mirror]."));
        return null;
    }

    private static BlockPos sourceAnchor(CommandSourceStack source) {
        BlockPos pos = BlockPos.containing(source.getPosition());
        return new BlockPos(pos.getX(), 0, pos.getZ());
    }

    private static int test(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts 0.7.0.0 is running."), false);
        RecurrentComplex.LOGGER.info("/rc test executed by {}", source.getTextName());
        return 1;
    }

    private static int help(CommandSourceStack source, String topicId) {
        if (topicId != null && !topicId.isBlank()) {
            Optional<RecurrentComplexHelp.HelpTopic> maybeTopic = RecurrentComplexHelp.topic(topicId);
            if (maybeTopic.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC help topic '" + topicId + "'. Try /rc help."));
                return 0;
            }

            RecurrentComplexHelp.HelpTopic topic = maybeTopic.get();
            source.sendSuccess(() -> Component.literal("RC Help: " + topic.title()), false);
            for (String line : topic.lines()) {
                source.sendSuccess(() -> Component.literal("- " + line), false);
            }
            // At least 1 is returned, so a topic with no lines still counts as success.
            return Math.max(1, topic.lines().size());
        }

        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts help. Topics:"), false);
        for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
            source.sendSuccess(() -> Component.literal("- /rc help " + topic.id() + " - " + topic.title()), false);
        }
        source.sendSuccess(() -> Component.literal("Useful first commands: /rc status, /rc list, /rc check SmallFortRuins, /rc place SmallFortRuins."), false);
        // This returns the number of topics, which is 0 when none are registered.
        return RecurrentComplexHelp.topics().size();
    }

    private static int status(CommandSourceStack source) {
        int structureCount;
        try {
            structureCount = legacyStructureLibrary().availableIds().size();
        } catch (RuntimeException e) {
            // -1 means the count could not be taken. The message below prints "unavailable" for
            // any negative value.
            structureCount = -1;
            RecurrentComplex.LOGGER.debug("Could not count legacy RC structures for /rc status", e);
        }
        int schematicCount;
        try {
            schematicCount = schematicLibrary().availableNames().size();
        } catch (RuntimeException e) {
            schematicCount = -1;
            RecurrentComplex.LOGGER.debug("Could not count RC schematics for /rc status", e);
        }
        // These are copies into effectively final locals so the lambdas below can capture them.
        int count = structureCount;
        int schems = schematicCount;
        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts 0.7.0.0 status: "
                + (count >= 0 ? count + " discoverable structure id(s)" : "structure catalog unavailable")
                + ", schematics=" + (schems >= 0 ? schems : "unavailable")
                + ", user structures=" + safeStructureRootText()), false);
        source.sendSuccess(() -> Component.literal("Compatibility pipeline: .rcst structures, including new exports, use /rc list, /rc check, /rc audit, /rc place, /rc export, and /rc reload."), false);
        source.sendSuccess(() -> Component.literal("Schematic interchange: use /rc schem list, /rc schem preview, /rc schem convert, and /rc schem export. Roots=" + safeSchematicRootsText()), false);
        source.sendSuccess(() -> Component.literal("Generation bridges: natural=" + RCConfig.legacyWorldgenEnabled()
                + ", nativeLocate=" + RCConfig.legacyWorldgenNativeNaturalStructure()
                + ", saplings=" + RCConfig.legacySaplingsEnabled()
                + ", decorations=" + RCConfig.legacyDecorationsEnabled()
                + ", villages=" + RCConfig.legacyVanillaEnabled()), false);
        source.sendSuccess(() -> Component.literal("Next diagnostics: /rc help, /rc worldgen status, /rc worldgen queue, /rc audit one SmallFortRuins."), false);
        // The result is never below 1, so status succeeds even when the catalog is empty or
        // unavailable.
        return Math.max(1, structureCount);
    }

    private static int openBrowserGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        RCNetwork.sendOpenBrowser(player);
        source.sendSuccess(() -> Component.literal("Opening Recurrent Complex browser."), false);
        return 1;
    }

    private static int locateNaturalStructure(CommandSourceStack source, String id, int radius, RCNaturalStructureLocator.MatchMode mode) {
        return RCNaturalStructureLocateJobs.start(source, id, radius, mode);
    }

    private static int locateNaturalStructureTail(CommandSourceStack source, String tail) {
        ParsedLocateTail parsed = parseLocateTail(tail);
        if (!parsed.valid()) {
            source.sendFailure(Component.literal(parsed.error()));
            return 0;
        }
        return locateNaturalStructure(source, parsed.id(), parsed.radius(), parsed.mode());
    }

    private static ParsedLocateTail parseLocateTail(String tail) {
        // A null tail is handled like an empty one and gets the usage message.
        String trimmed = tail == null ? "" : tail.trim();
        if (trimmed.isBlank()) {
            return ParsedLocateTail.invalid("Usage: /rc locate <structureId> [family] [radius <chunks>].");
        }

        // The tail is already trimmed, so splitting never yields an empty first word.
        List<String> parts = new ArrayList<>(List.of(trimmed.split("\\s+")));
        int radius = 100;
        // A radius is recognised only when the last two words are "radius <n>" and at least one
        // word comes before them. So "radius 40" alone is taken as an id. "SmallFortRuins family
        // radius 40" gives radius 40, FAMILY mode and id "SmallFortRuins".
        if (parts.size() >= 3 && "radius".equalsIgnoreCase(parts.get(parts.size() - 2))) {
            String radiusText = parts.get(parts.size() - 1);
            try {
                radius = Integer.parseInt(radiusText);
            } catch (NumberFormatException e) {
                return ParsedLocateTail.invalid("RC locate radius must be a whole number of chunks.");
            }
            // Zero is accepted, and the limit is inclusive, so 0..256 chunks pass.
            if (radius < 0 || radius > 256) {
                return ParsedLocateTail.invalid("RC locate radius must be between 0 and 256 chunks.");
            }
            parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
        }

        RCNaturalStructureLocator.MatchMode mode = RCNaturalStructureLocator.MatchMode.EXACT;
        // "family" is checked only after the radius pair is removed, so it must come before
        // "radius <n>". In "X radius 40 family" the id becomes "X radius 40".
        if (!parts.isEmpty() && "family".equalsIgnoreCase(parts.get(parts.size() - 1))) {
            mode = RCNaturalStructureLocator.MatchMode.FAMILY;
            parts.remove(parts.size() - 1);
        }

        // Ids may contain spaces. Runs of whitespace inside the id are collapsed to single spaces
        // by the earlier split.
        String id = String.join(" ", parts).trim();
        if (id.isBlank()) {
            return ParsedLocateTail.invalid("Usage: /rc locate <structureId> [family] [radius <chunks>].");
        }
        return ParsedLocateTail.valid(id, radius, mode);
    }

    private static int worldgenStatus(CommandSourceStack source) {
        List<String> configuredStructures = RCConfig.legacyWorldgenCanaryStructures();
        RCNaturalStructurePlanner.DiagnosticsSnapshot planner = RCNaturalStructurePlanner.diagnostics();
        String freezeDiagnostics = RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()
                ? "enabled@" + RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs() + "ms"
                : "disabled (optional dev diagnostics)";
        source.sendSuccess(() -> Component.literal("RC natural generation: "
                + (RCConfig.legacyWorldgenEnabled() ? "enabled" : "disabled")
                + ", dimensions=overworld+nether natural"
                + ", includeBundledStructures=" + RCConfig.legacyWorldgenIncludeBundledStructures()
                + ", structures=" + (configuredStructures.isEmpty() ? "all permitted default natural structures" : configuredStructures)
                + ", rarity=" + RCConfig.legacyWorldgenRarity() + " (higher=rarer, 1=default RC rate)"
                + (RCConfig.legacyWorldgenRarity() == 24 ? " (old local config value; reset common config for new default 1)" : "")
                + ", naturalMultiplier=" + formatDouble(RCConfig.legacyWorldgenNaturalFrequencyMultiplier())
                + ", minSpawnDistance=" + RCConfig.legacyWorldgenMinSpawnDistance()
                + ", maxSurfaceDelta=" + RCConfig.legacyWorldgenMaxSurfaceDelta()
                + ", compatSurfaceFootprint=" + RCConfig.legacyWorldgenCompatSurfaceFootprint()
                + ", maxPendingPlacements=" + RCConfig.legacyWorldgenMaxPendingPlacements() + " (effective=" + LegacyDeferredWorldgenPlacements.planningQueueCapacity() + ")"
                + ", maxStoredPlacements=" + RCConfig.legacyWorldgenMaxStoredPlacements()
                + ", maxStoredActivePlacements=" + RCConfig.legacyWorldgenMaxStoredActivePlacements()
                + ", chunkComplements=" + RCConfig.legacyWorldgenChunkComplementsEnabled()
                + ", maxLedgerAdmissions=" + RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick()
                + ", maxComplementScanChunks=" + RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick()
                + ", maxConcurrentPlanning=" + RCConfig.legacyWorldgenMaxConcurrentPlanning()
                + ", nativeLocate=" + (RCConfig.legacyWorldgenNativeNaturalStructure()
                ? "/locate structure reccomplex:natural_structure"
                : "disabled; older placed-feature natural path active")
                + ", nativePlanner=calls " + planner.calls()
                + ", cheapRejects " + planner.cheapRejects()
                + ", terrainChecks " + planner.terrainChecks()
                + ", accepted " + planner.accepted()
                + ", avg " + planner.averageMicros() + "us"
                + ", max " + planner.maxMicros() + "us"
                + ", freezeDiagnostics=" + freezeDiagnostics), false);
        return 1;
    }

    private static int worldgenRates(CommandSourceStack source, String id) {
        RCNaturalStructureRates.RateReport report = RCNaturalStructureRates.report(
                source.getLevel(),
                BlockPos.containing(source.getPosition()),
                id
        );
        // When the report is not ok, only its message is shown and the command fails with 0.
        if (!report.ok()) {
            source.sendFailure(Component.literal(report.message()));
            return 0;
        }
        for (String line : report.lines()) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

}
