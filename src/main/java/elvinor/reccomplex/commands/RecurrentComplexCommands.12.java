package elvinor.reccomplex.commands;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyMissingBlockApplier;
import elvinor.reccomplex.legacy.LegacyMissingBlockReplacements;
import elvinor.reccomplex.legacy.LegacyMissingBlockSummary;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureListAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class RecurrentComplexCommands
{
    /**
     * Maps each player's UUID to the id they last opened. Non-player sources are never stored.
     * Nothing in this class removes entries.
     */
    private static final Map<UUID, String> LAST_BROWSED_STRUCTURE = new ConcurrentHashMap<>();

    private record MissingStructureReport(String id, LegacyMissingBlockSummary.Result summary)
    {
    }

    /**
     * These interfaces exist so that lambdas can throw the checked IOException and
     * LegacyStructureLoadException, which standard functional interfaces do not allow.
     */
    @FunctionalInterface
    private interface StructureListMutation
    {
        LegacyStructureListAuthoring.MutationResult run() throws IOException, LegacyStructureLoadException;
    }

    @FunctionalInterface
    private interface SmartMarkerOperation
    {
        LegacySmartMarkerPainter.Counts apply(LegacySmartMarkerPainter.AreaAccess area, LegacySelection selection, LegacySmartMarkerPainter.MarkerPalette palette);
    }

    private static int lastBrowsed(CommandSourceStack source)
    {
        Optional<String> last = lastBrowsedId(source);
        if (last.isEmpty())
        {
            source.sendFailure(Component.literal("No last browsed RC structure for this player yet. Try /rc info <id> or /rc random."));
            return 0;
        }

        String id = last.get();
        source.sendSuccess(() -> Component.literal("Last browsed RC structure: " + id + "."), false);
        source.sendSuccess(() -> Component.literal("Try /rc info " + id + ", /rc check " + id + ", or /rc place " + id +
                "."), false);
        return 1;
    }

    /**
     * Only player sources are remembered, and the console or other entities are silently ignored.
     * Callers pass the resolved id from a successful load.
     */
    private static void rememberBrowsed(CommandSourceStack source, String id)
    {
        if (source.getEntity() instanceof ServerPlayer player)
            LAST_BROWSED_STRUCTURE.put(player.getUUID(), id);
    }

    /**
     * Non-player sources always get an empty result.
     */
    private static Optional<String> lastBrowsedId(CommandSourceStack source)
    {
        if (source.getEntity() instanceof ServerPlayer player)
            return Optional.ofNullable(LAST_BROWSED_STRUCTURE.get(player.getUUID()));
        return Optional.empty();
    }

    /**
     * Null, empty and whitespace-only values all return the fallback. "  " gives the fallback,
     * while " a" is returned unchanged.
     */
    private static String blankFallback(String value, String fallback)
    {
        return value != null && !value.isBlank() ? value : fallback;
    }

    private static int auditLegacy(CommandSourceStack source, String filter, String label)
    {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .audit(legacyStructureLibrary(), filter);

        // Failed structures alone still count as found, so that their failures get shown. Only
        // when both counts are zero is it treated as no match.
        if (result.structures() <= 0 && result.failedStructures() <= 0)
        {
            source.sendFailure(Component.literal("No legacy RC structures found for audit" +
                    (filter == null || filter.isBlank() ? "." : " matching '" + filter + "'.")));
            return 0;
        }

        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        // Returns at least 1 whenever something was audited. A run where 0 structures loaded and 3
        // failed still reports 1, not 0.
        return Math.max(1, result.structures());
    }

    static int auditLegacyOne(CommandSourceStack source, String id)
    {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .auditOne(legacyStructureLibrary(), id);

        // A result with no structures counts as failure. The first recorded failure gives the
        // reason, and with no failures the id is assumed unknown.
        if (result.structures() <= 0)
        {
            String reason = result.failures().isEmpty()
                    ? "structure id was not found"
                    : result.failures().get(0).reason();
            source.sendFailure(Component.literal("Failed to audit legacy RC structure '" + id + "': " + reason));
            return 0;
        }

        String label = "one '" + id + "'";
        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        return 1;
    }

    private static void sendAuditSummary(CommandSourceStack source, String label, LegacyStructureCompatibilityAuditor.Result result)
    {
        source.sendSuccess(() -> Component.literal("Legacy RC compatibility audit (" + label + "): " +
                result.structures() + " structure(s), failed=" + result.failedStructures() +
                ", actionable warning notes=" + result.warningReportCount() +
                ", quiet reserved placeholders=" + result.quietReservedReportCount() +
                ", supported RC action markers=" + result.rcActionMarkers() + "."), false);
        source.sendSuccess(() -> Component.literal("Legacy data inventory: " +
                result.blockPositions() + " block positions, " +
                result.blockEntities() + " block entities, " +
                result.entities() + " entities, " +
                result.itemStacks() + " item stack(s), " +
                result.inventoryGenerationMarkers() + " inventory generator marker(s), " +
                result.specialItemMarkers() + " book/artifact marker(s)."), false);
        source.sendSuccess(() -> Component.literal("Actionable warnings by kind: " +
                formatKindCounts(result.warningReportCounts())), false);

        // Chat shows the top 5 warning ids, while the log shows the top 12.
        List<LegacyStructureCompatibilityAuditor.Count> topWarnings = result.topWarningReportIds(5);
        if (!topWarnings.isEmpty())
            source.sendSuccess(() -> Component.literal("Top actionable warning ids: " + formatCounts(topWarnings)), false);

        if (result.failedStructures() > 0)
        {
            // Only the first 3 failures go to chat, while the log lists up to 12.
            source.sendSuccess(() -> Component.literal("Failed loads: " +
                    result.failures().stream().limit(3)
                            .map(failure -> failure.source() + " (" + failure.reason() + ")")
                            .collect(Collectors.joining(", "))), false);
        }
    }

    private static void logAuditSummary(String label, LegacyStructureCompatibilityAuditor.Result result)
    {
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}]: {} structure(s), {} failed, {} actionable warning notes, {} quiet reserved placeholders, {} supported RC action markers, {} block positions, {} block entities, {} entities, {} item stacks, {} inventory markers, {} special markers",
                label, result.structures(), result.failedStructures(), result.warningReportCount(), result.quietReservedReportCount(), result.rcActionMarkers(),
                result.blockPositions(), result.blockEntities(), result.entities(), result.itemStacks(),
                result.inventoryGenerationMarkers(), result.specialItemMarkers());
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] actionable warning counts by kind: {}",
                label, formatKindCounts(result.warningReportCounts()));
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] top actionable warning ids: {}",
                label, formatCounts(result.topWarningReportIds(12)));
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] top affected structures: {}",
                label, formatCounts(result.topAffectedStructures(12)));
        if (result.failedStructures() > 0)
        {
            RecurrentComplex.LOGGER.warn("Legacy RC compatibility audit [{}] failed structures: {}",
                    label, result.failures().stream().limit(12)
                            .map(failure -> failure.source() + " (" + failure.reason() + ")")
                            .collect(Collectors.joining(", ")));
        }
    }

    private static int missingList(CommandSourceStack source)
    {
        List<LegacyMissingBlockReplacements.Rule> rules = missingBlockReplacements().rules();
        source.sendSuccess(() -> Component.literal("RC missing block replacements: " +
                rules.size() + " rule(s). File: " + missingBlockReplacements().path().toAbsolutePath().normalize()), false);

        if (rules.isEmpty())
        {
            source.sendSuccess(() -> Component.literal("No replacements configured. Missing legacy blocks still become air."), false);
            source.sendSuccess(() -> Component.literal("Try /rc missing one <id>, then /rc missing set quark:limestone minecraft:calcite."), false);
            // An empty rule list still returns 1, so the command counts as successful. Otherwise
            // it returns the rule count.
            return 1;
        }

        rules.stream().limit(12).forEach(rule -> source.sendSuccess(() -> Component.literal(
                "- " + rule.key() + " -> " + rule.replacement()), false));
        if (rules.size() > 12)
            source.sendSuccess(() -> Component.literal("Showing first 12 replacement rule(s)."), false);
        return rules.size();
    }

    static int missingOne(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> structure = legacyStructureLibrary().load(id, report);
            if (structure.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure s = structure.get();
            // Records the id the library resolved, and only after a successful load.
            rememberBrowsed(source, s.id());
            LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(s, missingBlockReplacements());
            source.sendSuccess(() -> Component.literal("Missing block scan for '" + s.id() + "': " + summary.summary()), false);
            sendMissingRows(source, summary.rows(), 12);

            if (summary.empty())
                source.sendSuccess(() -> Component.literal("No missing block replacement rules are needed for this structure right now."), false);
            else
                source.sendSuccess(() -> Component.literal("Set one with /rc missing set <legacyId[@meta]> <modernBlockState>. Example: /rc missing set " +
                        summary.rows().get(0).key() + " minecraft:calcite"), false);
            // A structure with nothing missing still returns 1.
            return Math.max(1, summary.rows().size());
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException exception)
        {
            source.sendFailure(Component.literal("Failed to scan missing blocks for '" + id + "': " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to scan missing blocks for '{}'", id, exception);
            return 0;
        }
    }

    private static int missingFilter(CommandSourceStack source, String filter)
    {
        List<String> ids = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        if (ids.isEmpty())
        {
            source.sendFailure(Component.literal("No RC structures found for " +
                    RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }

        // Counts are summed per legacy key across all structures. If "x@2" appears 3 times in one
        // structure and 5 in another, its total is 8.
        Map<String, Long> totals = new TreeMap<>();
        int scanned = 0;
        int failed = 0;

        for (String id : ids)
        {
            try
            {
                // Each structure gets a fresh conversion report, which is then discarded.
                Optional<LegacyStructure> structure = legacyStructureLibrary().load(id, new LegacyConversionReport());
                if (structure.isEmpty())
                {
                    // A structure that cannot be loaded counts as failed, the same as one that
                    // throws.
                    failed++;
                    continue;
                }

                LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(structure.get(), missingBlockReplacements());
                for (LegacyMissingBlockSummary.Row row : summary.rows())
                    totals.merge(row.key(), row.count(), Long::sum);
                scanned++;
            }
            catch (IOException | LegacyStructureLoadException | RuntimeException exception)
            {
                // A failure is only counted here. Neither the message nor the stack trace is kept.
                failed++;
            }
        }

        // Builds rows the same way as aggregateMissingRows: each key is re-parsed, the current
        // rule is looked up, and unparsable keys are kept raw with metadata -1.
        List<LegacyMissingBlockSummary.Row> rows = totals.entrySet().stream()
                .map(entry -> {
                    try
                    {
                        LegacyMissingBlockReplacements.RuleKey parsed = LegacyMissingBlockReplacements.parseRuleKey(entry.getKey());
                        String replacement = missingBlockReplacements()
                                .ruleFor(parsed.id(), parsed.metadata())
                                .map(LegacyMissingBlockReplacements.Rule::replacement)
                                .orElse("");
                        return new LegacyMissingBlockSummary.Row(parsed.asString(), parsed.id(), parsed.metadata(), entry.getValue(), replacement);
                    }
                    catch (IllegalArgumentException ignored)
                    {
                        return new LegacyMissingBlockSummary.Row(entry.getKey(), entry.getKey(), -1, entry.getValue(), "");
                    }
                })
                .sorted((left, right) -> {
                    // Uses the same ordering as aggregateMissingRows: count descending, then key
                    // ascending.
                    int count = Long.compare(right.count(), left.count());
                    return count != 0 ? count : left.key().compareTo(right.key());
                })
                .toList();

        long totalBlocks = rows.stream().mapToLong(LegacyMissingBlockSummary.Row::count).sum();
        // These effectively final copies are needed because the lambda below cannot capture the
        // mutable counters.
        int scannedFinal = scanned;
        int failedFinal = failed;
        source.sendSuccess(() -> Component.literal("Missing block scan for " +
                RecurrentComplexBrowser.normalizeFilterLabel(filter) + ": " + scannedFinal + " structure(s), failed=" +
                failedFinal + ", " + totalBlocks + " missing block position(s) in " + rows.size() + " legacy state(s)."), false);
        sendMissingRows(source, rows, 12);
        // Returns at least 1 when structures matched, even if every one of them failed.
        return Math.max(1, scanned);
    }

    private static int missingDump(CommandSourceStack source, String filter)
    {
        List<String> ids = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        if (ids.isEmpty())
        {
            source.sendFailure(Component.literal("No RC structures found for " +
                    RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }

        Map<String, Long> totals = new TreeMap<>();
        List<MissingStructureReport> structures = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        int scanned = 0;

        for (String id : ids)
        {
            try
            {
                Optional<LegacyStructure> structure = legacyStructureLibrary().load(id, new LegacyConversionReport());
                if (structure.isEmpty())
                {
                    failures.add(id + " (not loadable)");
                    continue;
                }

                LegacyStructure s = structure.get();
                LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(s, missingBlockReplacements());
                for (LegacyMissingBlockSummary.Row row : summary.rows())
                    totals.merge(row.key(), row.count(), Long::sum);
                structures.add(new MissingStructureReport(s.id(), summary));
                scanned++;
            }
            catch (IOException | LegacyStructureLoadException | RuntimeException exception)
            {
                failures.add(id + " (" + exception.getMessage() + ")");
            }
        }

        List<LegacyMissingBlockSummary.Row> rows = aggregateMissingRows(totals);
        long totalBlocks = rows.stream().mapToLong(LegacyMissingBlockSummary.Row::count).sum();
        // The report is written only after every structure has been scanned. If the write fails,
        // the command returns 0 even though the scan finished.
        try
        {
            Path output = writeMissingDump(filter, ids.size(), scanned, failures, rows, totalBlocks, structures);
            int scannedFinal = scanned;
            int failedFinal = failures.size();
            source.sendSuccess(() -> Component.literal("Wrote missing block report for " +
                    RecurrentComplexBrowser.normalizeFilterLabel(filter) + ": " + scannedFinal + " structure(s), failed=" +
                    failedFinal + ", " + totalBlocks + " missing block position(s) in " + rows.size() + " legacy state(s)."), false);
            source.sendSuccess(() -> Component.literal(output.toAbsolutePath().normalize().toString()), false);
            return Math.max(1, scanned);
        }
        catch (IOException exception)
        {
            source.sendFailure(Component.literal("Failed to write missing block report: " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to write missing block report", exception);
            return 0;
        }
    }

    /**
     * Merges totals into display rows. Each key is re-parsed so that it prints in canonical form
     * and its replacement comes from the current rules, with "" when no rule matches. Keys that
     * cannot be parsed are kept raw, with metadata -1 and no replacement.
     */
    private static List<LegacyMissingBlockSummary.Row> aggregateMissingRows(Map<String, Long> totals)
    {
        return totals.entrySet().stream()
                .map(entry -> {
                    try
                    {
                        LegacyMissingBlockReplacements.RuleKey parsed = LegacyMissingBlockReplacements.parseRuleKey(entry.getKey());
                        String replacement = missingBlockReplacements()
                                .ruleFor(parsed.id(), parsed.metadata())
                                .map(LegacyMissingBlockReplacements.Rule::replacement)
                                .orElse("");
                        return new LegacyMissingBlockSummary.Row(parsed.asString(), parsed.id(), parsed.metadata(), entry.getValue(), replacement);
                    }
                    catch (IllegalArgumentException ignored)
                    {
                        return new LegacyMissingBlockSummary.Row(entry.getKey(), entry.getKey(), -1, entry.getValue(), "");
                    }
                })
                .sorted((left, right) -> {
                    // Orders rows by count, highest first, with ties broken by key ascending. For
                    // a:5, b:9 and c:5 the order is b, a, c.
                    int count = Long.compare(right.count(), left.count());
                    return count != 0 ? count : left.key().compareTo(right.key());
                })
                .toList();
    }

    private static Path writeMissingDump(
            String filter,
            int matched,
            int scanned,
            List<String> failures,
            List<LegacyMissingBlockSummary.Row> rows,
            long totalBlocks,
            List<MissingStructureReport> structures) throws IOException
    {
        // Reports go under the config directory in reccomplex/reports. createDirectories does
        // nothing if the directory already exists.
        Path reportDirectory = FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve("reports");
        Files.createDirectories(reportDirectory);

        // Timestamps have second resolution and no colons. Two dumps with the same filter in the
        // same second resolve to the same path, and Files.write then truncates and overwrites the
        // earlier file.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        // A null or blank filter is labelled "all" in the file name.
        String categoryLabel = sanitizeReportToken(filter == null || filter.isBlank() ? "all" : filter);
        Path output = reportDirectory.resolve("missing-blocks-" + categoryLabel + "-" + timestamp + ".txt");

        List<String> lines = new ArrayList<>();
        lines.add("Recurrent Complex Volts missing block report");
        lines.add("Generated: " + timestamp);
        lines.add("Filter: " + RecurrentComplexBrowser.normalizeFilterLabel(filter));
        lines.add("Matched structures: " + matched);
        lines.add("Scanned structures: " + scanned);
        lines.add("Failed structures: " + failures.size());
        lines.add("Missing block positions: " + totalBlocks);
        lines.add("Missing legacy states: " + rows.size());
        lines.add("Replacement rule file: " + missingBlockReplacements().path().toAbsolutePath().normalize());
        lines.add("");
        lines.add("Top missing states");
        if (rows.isEmpty())
        {
            lines.add("- none");
        }
        else
        {
            // The file lists every row, unlike the 12-row cap in chat.
            rows.forEach(row -> lines.add("- " + row.key() + ": " + row.count() + " position(s), replacement=" +
                    row.replacementLabel()));
        }
        lines.add("");
        lines.add("Per-structure missing states");
        for (MissingStructureReport structure : structures)
        {
            // Structures with no missing states are left out of this section but still count
            // toward "Scanned structures".
            if (structure.summary().empty())
                continue;
            lines.add(structure.id() + ": " + structure.summary().summary());
            structure.summary().rows().forEach(row -> lines.add("  - " + row.key() + ": " + row.count() +
                    " position(s), replacement=" + row.replacementLabel()));
        }
        if (!failures.isEmpty())
        {
            lines.add("");
            lines.add("Failed structures");
            failures.forEach(failure -> lines.add("- " + failure));
        }

        // Written as UTF-8, one list entry per line.
        Files.write(output, lines);
        return output;
    }

    /**
     * Builds a file-name token. " Village Houses/Big! " becomes "village houses/big!", then
     * "village_houses_big_", then "village_houses_big". Runs of disallowed characters collapse to
     * one underscore, and edge underscores are dropped. Because '/' and '\' are not in the allowed
     * set, no path separator survives. A result that is blank becomes "all", and anything longer
     * than 48 characters is cut to 48.
     */
    private static String sanitizeReportToken(String raw)
    {
        String normalized = raw == null ? "all" : raw.trim().toLowerCase(Locale.ROOT);
        String safe = normalized.replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
        if (safe.isBlank())
            safe = "all";
        return safe.length() <= 48 ? safe : safe.substring(0, 48);
    }

    static int missingSet(CommandSourceStack source, String key, String replacement)
    {
        try
        {
            LegacyMissingBlockReplacements.SetResult result = missingBlockReplacements().set(key, replacement);
            // Passing true lets the change be announced to other operators, unlike the read-only
            // output elsewhere.
            source.sendSuccess(() -> Component.literal("Set missing block replacement: " +
                    result.key() + " -> " + result.replacement() + "."), true);
            return 1;
        }
        catch (IOException | IllegalArgumentException exception)
        {
            source.sendFailure(Component.literal("Failed to set missing block replacement: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Splits at the first space only and trims the rest, so the replacement may itself contain
     * spaces. For example, "quark:limestone   minecraft:calcite" gives the key "quark:limestone"
     * and the replacement "minecraft:calcite". After the outer trim, input with no space gives -1
     * here and fails the usage check.
     */
    private static int missingSet(CommandSourceStack source, String rule)
    {
        String trimmed = rule == null ? "" : rule.trim();
        int split = trimmed.indexOf(' ');
        if (split <= 0 || split >= trimmed.length() - 1)
        {
            source.sendFailure(Component.literal("Usage: /rc missing set <legacyId[@metadata]> <modernBlockState>"));
            return 0;
        }
        return missingSet(source, trimmed.substring(0, split), trimmed.substring(split + 1).trim());
    }

    static int missingClear(CommandSourceStack source, String key)
    {
        try
        {
            boolean removed = missingBlockReplacements().clear(key);
            // Clearing a key that has no rule is reported as a failure and returns 0.
            if (!removed)
            {
                source.sendFailure(Component.literal("No missing block replacement rule exists for '" + key + "'."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Cleared missing block replacement for " + key + "."), true);
            return 1;
        }
        catch (IOException | IllegalArgumentException exception)
        {
            source.sendFailure(Component.literal("Failed to clear missing block replacement: " + exception.getMessage()));
            return 0;
        }
    }

    static int missingApply(CommandSourceStack source, String structureId, String key, String replacement)
    {
        try
        {
            LegacyMissingBlockApplier.Result result = missingBlockApplier().apply(structureRoot(), structureId, key, replacement);
            source.sendSuccess(() -> Component.literal("Applied missing block fix to '" + result.structureId() +
                    "': " + result.missingKey() + " -> " + result.replacement() +
                    " at " + result.replacedCount() + " position(s)."), true);
            source.sendSuccess(() -> Component.literal("Wrote " + result.path().toAbsolutePath().normalize() + "."), false);
            // Returns at least 1 even when no position was replaced.
            return Math.max(1, result.replacedCount());
        }
        catch (IOException | LegacyStructureLoadException | IllegalArgumentException exception)
        {
            source.sendFailure(Component.literal("Failed to apply missing block fix: " + exception.getMessage()));
            return 0;
        }
    }

    private static int missingApply(CommandSourceStack source, String args)
    {
        // The limit of 3 keeps any further whitespace inside the third part, so a block state with
        // spaces stays whole. Empty input splits to one blank part and fails the length check.
        String[] parts = (args == null ? "" : args.trim()).split("\\s+", 3);
        if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank())
        {
            source.sendFailure(Component.literal("Usage: /rc missing apply <structureId> <legacyId[@metadata]> <modernBlockState>"));
            return 0;
        }
        return missingApply(source, parts[0], parts[1], parts[2]);
    }

    private static int missingReload(CommandSourceStack source)
    {
        try
        {
            // The count is read after the reload, so it reflects the file's current contents.
            missingBlockReplacements().reload();
            int count = missingBlockReplacements().rules().size();
            source.sendSuccess(() -> Component.literal("Reloaded " + count + " missing block replacement rule(s) from " +
                    missingBlockReplacements().path().toAbsolutePath().normalize() + "."), true);
            return Math.max(1, count);
        }
        catch (IOException exception)
        {
            source.sendFailure(Component.literal("Failed to reload missing block replacements: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sends at most limit rows to chat and adds a note when more exist.
     */
    private static void sendMissingRows(CommandSourceStack source, List<LegacyMissingBlockSummary.Row> rows, int limit)
    {
        rows.stream().limit(limit).forEach(row -> source.sendSuccess(() -> Component.literal(
                "- " + row.key() + ": " + row.count() + " block(s), replacement=" + row.replacementLabel()), false));
        if (rows.size() > limit)
            source.sendSuccess(() -> Component.literal("Showing first " + limit + " missing legacy state(s)."), false);
    }
}
