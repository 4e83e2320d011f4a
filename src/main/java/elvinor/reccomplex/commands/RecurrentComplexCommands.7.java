package elvinor.reccomplex.commands;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocateJobs;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocator;
import elvinor.reccomplex.worldgen.RCNaturalStructureStats;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Brigadier-style handlers for the /rc worldgen sample, survey, stats and balance subcommands.
 * Each returns 1 on success and 0 after sending a failure message to the source.
 */
public final class RecurrentComplexCommands {

    /**
     * Valid category names for natural.category.* and spacing.category.* keys. The list order is
     * also the order shown in the error message.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");

    /**
     * Parse result of a sample tail. A blank or null error marks it valid. An invalid result
     * carries placeholder defaults that callers must not use.
     */
    private record ParsedSampleTail(String id, int radius, RCNaturalStructureLocator.MatchMode mode, boolean detail, String error) {
        static ParsedSampleTail valid(String id, int radius, RCNaturalStructureLocator.MatchMode mode, boolean detail) {
            return new ParsedSampleTail(id, radius, mode, detail, "");
        }

        static ParsedSampleTail invalid(String error) {
            // Placeholder fields only; the caller stops at valid() and reports error.
            return new ParsedSampleTail("", 100, RCNaturalStructureLocator.MatchMode.EXACT, false, error);
        }

        boolean valid() {
            return error == null || error.isBlank();
        }
    }

    /**
     * Parse result of a survey tail, with the same valid/invalid convention as ParsedSampleTail.
     */
    private record ParsedSurveyTail(String id, int radius, int centers, int spacing, RCNaturalStructureLocator.MatchMode mode, boolean detail, String error) {
        static ParsedSurveyTail valid(String id, int radius, int centers, int spacing, RCNaturalStructureLocator.MatchMode mode, boolean detail) {
            return new ParsedSurveyTail(id, radius, centers, spacing, mode, detail, "");
        }

        static ParsedSurveyTail invalid(String error) {
            int radius = 100;
            // Keeps the placeholder spacing consistent with the placeholder radius, even though it
            // is never used.
            return new ParsedSurveyTail("", radius, 3, RCNaturalStructureLocator.defaultSurveySpacing(radius), RCNaturalStructureLocator.MatchMode.EXACT, false, error);
        }

        boolean valid() {
            return error == null || error.isBlank();
        }
    }

    private static int worldgenSampleTail(CommandSourceStack source, String tail) {
        ParsedSampleTail parsed = parseSampleTail(tail);
        // Nothing is started when parsing fails, so a bad tail never creates a job.
        if (!parsed.valid()) {
            source.sendFailure(Component.literal(parsed.error()));
            return 0;
        }
        return RCNaturalStructureLocateJobs.startSample(source, parsed.id(), parsed.radius(), parsed.mode(), parsed.detail());
    }

    private static ParsedSampleTail parseSampleTail(String tail) {
        String trimmed = tail == null ? "" : tail.trim();
        if (trimmed.isBlank()) {
            return ParsedSampleTail.invalid("Usage: /rc worldgen sample <structureId> [family] [detail] [radius <chunks>].");
        }

        // The tail is already trimmed and non-blank, so the split yields no empty leading token.
        List<String> parts = new ArrayList<>(List.of(trimmed.split("\\s+")));
        int radius = 100;
        boolean sawRadius = false;
        boolean sawFamily = false;
        boolean detail = false;
        RCNaturalStructureLocator.MatchMode mode = RCNaturalStructureLocator.MatchMode.EXACT;

        try {
            // Options are peeled off the end of the tail until none match; the rest is the structure id.
            boolean changed;
            do {
                changed = false;
                if (!parts.isEmpty() && "family".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (sawFamily) {
                        return ParsedSampleTail.invalid("RC worldgen sample family mode was specified more than once.");
                    }
                    mode = RCNaturalStructureLocator.MatchMode.FAMILY;
                    sawFamily = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (!parts.isEmpty() && "detail".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (detail) {
                        return ParsedSampleTail.invalid("RC worldgen sample detail mode was specified more than once.");
                    }
                    detail = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (parts.size() >= 2 && "radius".equalsIgnoreCase(parts.get(parts.size() - 2))) {
                    if (sawRadius) {
                        return ParsedSampleTail.invalid("RC worldgen sample radius was specified more than once.");
                    }
                    radius = parseWholeNumber(parts.get(parts.size() - 1), "RC worldgen sample radius");
                    // Bounds are inclusive, so 0 and 256 are accepted. Integer.parseInt accepts a
                    // sign, so "-1" parses and is rejected here.
                    if (radius < 0 || radius > 256) {
                        return ParsedSampleTail.invalid("RC worldgen sample radius must be between 0 and 256 chunks.");
                    }
                    sawRadius = true;
                    // Copies the prefix rather than keeping a subList view, because later passes
                    // remove from the list again.
                    parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                    changed = true;
                }
            } while (changed);
        } catch (IllegalArgumentException e) {
            return ParsedSampleTail.invalid(e.getMessage());
        }

        // Multiple spaces inside the id collapse to single spaces. "my  ruin radius 8" gives id
        // "my ruin".
        String id = String.join(" ", parts).trim();
        // Reached when the tail held only options, e.g. "family detail".
        if (id.isBlank()) {
            return ParsedSampleTail.invalid("Usage: /rc worldgen sample <structureId> [family] [detail] [radius <chunks>].");
        }

        return ParsedSampleTail.valid(id, radius, mode, detail);
    }

    private static int worldgenSampleStatus(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.sampleStatus(source);
    }

    private static int worldgenSampleCancel(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.sampleCancel(source);
    }

    private static int worldgenSurveyTail(CommandSourceStack source, String tail) {
        ParsedSurveyTail parsed = parseSurveyTail(tail);
        if (!parsed.valid()) {
            source.sendFailure(Component.literal(parsed.error()));
            return 0;
        }
        return RCNaturalStructureLocateJobs.startSurvey(source, parsed.id(), parsed.radius(), parsed.centers(), parsed.spacing(), parsed.mode(), parsed.detail());
    }

    private static ParsedSurveyTail parseSurveyTail(String tail) {
        String trimmed = tail == null ? "" : tail.trim();
        if (trimmed.isBlank()) {
            return ParsedSurveyTail.invalid("Usage: /rc worldgen survey <structureId> [family] [detail] [radius <chunks>] [centers <count>] [spacing <chunks>].");
        }

        List<String> parts = new ArrayList<>(List.of(trimmed.split("\\s+")));
        int radius = 100;
        int centers = 3;
        Integer spacing = null;
        boolean sawRadius = false;
        boolean sawCenters = false;
        boolean sawSpacing = false;
        boolean sawFamily = false;
        boolean detail = false;
        RCNaturalStructureLocator.MatchMode mode = RCNaturalStructureLocator.MatchMode.EXACT;
        try {
            boolean changed;
            // Options are peeled off the end in any order, each at most once. For "ruin spacing 40
            // radius 50 centers 5 family", family goes first, then centers 5, radius 50 and
            // spacing 40, leaving the id "ruin". A keyword not at the end stays part of the id. A
            // trailing id word "family" or "detail" is always read as the option.
            do {
                changed = false;
                if (!parts.isEmpty() && "family".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (sawFamily) {
                        return ParsedSurveyTail.invalid("RC worldgen survey family mode was specified more than once.");
                    }
                    mode = RCNaturalStructureLocator.MatchMode.FAMILY;
                    sawFamily = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (!parts.isEmpty() && "detail".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (detail) {
                        return ParsedSurveyTail.invalid("RC worldgen survey detail mode was specified more than once.");
                    }
                    detail = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (parts.size() >= 2) {
                    String keyword = parts.get(parts.size() - 2);
                    String value = parts.get(parts.size() - 1);
                    if ("radius".equalsIgnoreCase(keyword)) {
                        if (sawRadius) {
                            return ParsedSurveyTail.invalid("RC worldgen survey radius was specified more than once.");
                        }
                        radius = parseWholeNumber(value, "RC worldgen survey radius");
                        if (radius < 0 || radius > 256) {
                            return ParsedSurveyTail.invalid("RC worldgen survey radius must be between 0 and 256 chunks.");
                        }
                        sawRadius = true;
                        parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                        changed = true;
                    } else if ("centers".equalsIgnoreCase(keyword)) {
                        if (sawCenters) {
                            return ParsedSurveyTail.invalid("RC worldgen survey centers was specified more than once.");
                        }
                        centers = parseWholeNumber(value, "RC worldgen survey centers");
                        // Inclusive range; zero centers would leave nothing to survey.
                        if (centers < 1 || centers > 25) {
                            return ParsedSurveyTail.invalid("RC worldgen survey centers must be between 1 and 25.");
                        }
                        sawCenters = true;
                        parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                        changed = true;
                    } else if ("spacing".equalsIgnoreCase(keyword)) {
                        if (sawSpacing) {
                            return ParsedSurveyTail.invalid("RC worldgen survey spacing was specified more than once.");
                        }
                        // Spacing is not range-checked here. Its minimum depends on the final
                        // radius, which may be given before or after spacing in the tail.
                        spacing = parseWholeNumber(value, "RC worldgen survey spacing");
                        sawSpacing = true;
                        parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                        changed = true;
                    }
                }
            } while (changed);
        } catch (IllegalArgumentException e) {
            return ParsedSurveyTail.invalid(e.getMessage());
        }

        String id = String.join(" ", parts).trim();
        if (id.isBlank()) {
            return ParsedSurveyTail.invalid("Usage: /rc worldgen survey <structureId> [family] [detail] [radius <chunks>] [centers <count>] [spacing <chunks>].");
        }

        // Runs only after the loop, so the radius is settled. An explicit spacing of 0 is kept and
        // is still subject to the minimum check below.
        int effectiveSpacing = spacing == null ? RCNaturalStructureLocator.defaultSurveySpacing(radius) : spacing;
        int minimumSpacing = RCNaturalStructureLocator.minSurveySpacing(radius);
        // The default spacing goes through the same check, so it is rejected if it falls below the
        // minimum for this radius.
        if (effectiveSpacing < minimumSpacing) {
            return ParsedSurveyTail.invalid("RC worldgen survey spacing must be at least " + minimumSpacing
                    + " chunk(s) for radius " + radius + " to avoid overlapping survey windows.");
        }

        return ParsedSurveyTail.valid(id, radius, centers, effectiveSpacing, mode, detail);
    }

    /**
     * Rethrows as a plain IllegalArgumentException carrying the label. The parse loops catch that
     * type and turn its message into the user-facing error. Values outside int range also fail
     * here.
     */
    private static int parseWholeNumber(String text, String label) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be a whole number.");
        }
    }

    private static int worldgenSurveyStatus(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.surveyStatus(source);
    }

    private static int worldgenSurveyCancel(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.surveyCancel(source);
    }

    /**
     * Always returns 1; an empty snapshot is reported as a normal message, not a failure.
     */
    private static int worldgenStats(CommandSourceStack source) {
        RCNaturalStructureStats.Snapshot snapshot = RCNaturalStructureStats.snapshot();
        if (snapshot.empty()) {
            source.sendSuccess(() -> Component.literal("RC natural live stats: no natural generation counters yet in this server session."), false);
            return 1;
        }

        // Each line lists at most the first eight entries in the order the snapshot provides.
        source.sendSuccess(() -> Component.literal("RC natural live stats by category: " + liveStatsEntries(snapshot.categories(), 8) + "."), false);
        source.sendSuccess(() -> Component.literal("RC natural live stats by structure: " + liveStatsEntries(snapshot.structures(), 8) + "."), false);
        return 1;
    }

    /**
     * A non-positive limit still shows one entry. An empty list yields an empty string.
     */
    private static String liveStatsEntries(List<RCNaturalStructureStats.Entry> entries, int limit) {
        return entries.stream()
                .limit(Math.max(1, limit))
                .map(entry -> entry.key()
                        + " selected=" + entry.counters().aggregateSelected()
                        + " terrainRejected=" + entry.counters().terrainRejected()
                        + " accepted=" + entry.counters().accepted()
                        + " placed=" + entry.counters().placed()
                        + " spacingSkipped=" + entry.counters().spacingSkipped())
                .collect(Collectors.joining("; "));
    }

    private static int worldgenBalance(CommandSourceStack source) {
        List<String> configuredStructures = RCConfig.legacyWorldgenCanaryStructures();
        source.sendSuccess(() -> Component.literal("RC balance summary. Edit in /rc gui Balance or with /rc worldgen balance set ...; config=" + safeCommonConfigText()), false);
        source.sendSuccess(() -> Component.literal("Worldgen sources: includeBundledStructures=" + RCConfig.legacyWorldgenIncludeBundledStructures() + " (default catalogs only; explicit allowedStructureIds can still name bundled structures)."), false);
        source.sendSuccess(() -> Component.literal("Natural structures: enabled=" + RCConfig.legacyWorldgenEnabled()
                + ", rarity=" + RCConfig.legacyWorldgenRarity() + " (higher = rarer, 1 = default RC rate)"
                + ", multiplier=" + formatDouble(RCConfig.legacyWorldgenNaturalFrequencyMultiplier()) + " (0 disables, 0.5 half, 2 twice)"
                + ", minSpawnDistance=" + RCConfig.legacyWorldgenMinSpawnDistance()
                + ", maxSurfaceDelta=" + RCConfig.legacyWorldgenMaxSurfaceDelta()
                + ", compatSurfaceFootprint=" + RCConfig.legacyWorldgenCompatSurfaceFootprint()
                + ", allowedStructureIds=" + (configuredStructures.isEmpty() ? "all permitted default natural structures" : configuredStructures)), false);
        source.sendSuccess(() -> Component.literal("Natural category multipliers: decoration=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("decoration"))
                + ", frequent=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("frequent"))
                + ", adventure=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("adventure"))
                + ", rare=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("rare"))
                + ", ultrarare=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("ultrarare"))
                + ". Effective chance = RC category chance * natural multiplier * category multiplier / rarity, capped at 1."), false);
        // Read once before building the message, so the spacing line shows one consistent snapshot
        // of skip counts.
        LegacyDeferredWorldgenPlacements.QueueStats stats = LegacyDeferredWorldgenPlacements.queueStats(source.getServer());
        source.sendSuccess(() -> Component.literal("Natural spacing: enabled=" + RCConfig.legacyWorldgenSpacingEnabled()
                + ", distanceChunks=" + RCConfig.legacyWorldgenSpacingMinDistanceChunks()
                + ", includeDecorationCategory=" + RCConfig.legacyWorldgenSpacingIncludeDecoration()
                + ", categoryOverrides={decoration=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("decoration")
                + ", frequent=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("frequent")
                + ", adventure=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("adventure")
                + ", rare=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("rare")
                + ", ultrarare=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("ultrarare") + "} (-1 inherits global)"
                + ", spacingSkips=" + stats.spacingSkipped() + " " + stats.spacingSkippedByCategory() + "."), false);
        source.sendSuccess(() -> Component.literal("Saplings: enabled=" + RCConfig.legacySaplingsEnabled()
                + ", triggerChance=" + formatDouble(RCConfig.legacySaplingTriggerChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacySaplingBaseWeight())
                + " (higher weight = RC saplings win more often)."), false);
        source.sendSuccess(() -> Component.literal("Decorations: enabled=" + RCConfig.legacyDecorationsEnabled()
                + ", treeChunkChance=" + formatDouble(RCConfig.legacyDecorationTreeChunkChance())
                + ", tree=" + formatDouble(RCConfig.legacyDecorationTreeBaseWeight())
                + ", bigMushroom=" + formatDouble(RCConfig.legacyDecorationBigMushroomBaseWeight())
                + ", cactus=" + formatDouble(RCConfig.legacyDecorationCactusBaseWeight())
                + ", desertWell=" + formatDouble(RCConfig.legacyDecorationDesertWellBaseWeight())
                + ", fossil=" + formatDouble(RCConfig.legacyDecorationFossilBaseWeight())
                + " (treeChunkChance gates tree chunks; higher weight = RC decorators win more often inside eligible chunks)."), false);
        source.sendSuccess(() -> Component.literal("Villages: enabled=" + RCConfig.legacyVanillaEnabled()
                + ", attemptChance=" + formatDouble(RCConfig.legacyVanillaAttemptChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                + ", budget=" + formatDouble(RCConfig.legacyVanillaBudget())
                + " (attemptChance softly gates eligible chunks; higher weight = RC village pieces win more often when attempted)."), false);
        source.sendSuccess(() -> Component.literal("Per-structure weights live in .rcst metadata: use /rc gen show <id>, /rc gen natural weight <id> <value>, or /rc gui Gen."), false);
        return 1;
    }

    /**
     * Validates and applies a single balance key. Every setter runs only after its value has
     * parsed and passed its range check, so a rejected value leaves the config unchanged. Keys are
     * matched case-insensitively, and a null key or value is treated as empty.
     */
    public static int worldgenBalanceSet(CommandSourceStack source, String key, String value) {
        try {
            // Locale.ROOT keeps lower-casing independent of the server's default locale. Under
            // some locales, such as Turkish, "I" would otherwise not map to "i".
            String normalizedKey = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
            String cleanValue = value == null ? "" : value.trim();
            // Exact keys are matched before the prefixed forms in default. "decorations.enabled"
            // and "decorations.treechance" therefore never reach the decorations.<type> branch.
            switch (normalizedKey) {
                case "bundled", "worldgen.bundled", "worldgen.includebundledstructures" ->
                        RCConfig.setLegacyWorldgenIncludeBundledStructures(parseBooleanStrict(cleanValue, "Bundled worldgen"));
                case "natural.enabled" -> RCConfig.setLegacyWorldgenEnabled(parseBooleanStrict(cleanValue, "Natural enabled"));
                case "natural.rarity" -> RCConfig.setLegacyWorldgenRarity(parseIntRange(cleanValue, 1, 4096, "Natural rarity"));
                case "natural.multiplier" ->
                        RCConfig.setLegacyWorldgenNaturalFrequencyMultiplier(parseDoubleRange(cleanValue, 0.0D, 16.0D, "Natural multiplier"));
                case "spacing.enabled" -> RCConfig.setLegacyWorldgenSpacingEnabled(parseBooleanStrict(cleanValue, "Spacing enabled"));
                case "spacing.distance" ->
                        RCConfig.setLegacyWorldgenSpacingMinDistanceChunks(parseIntRange(cleanValue, 0, 4096, "Spacing distance"));
                case "spacing.includedecoration" ->
                        RCConfig.setLegacyWorldgenSpacingIncludeDecoration(parseBooleanStrict(cleanValue, "Spacing includeDecoration"));
                case "saplings.enabled" -> RCConfig.setLegacySaplingsEnabled(parseBooleanStrict(cleanValue, "Saplings enabled"));
                case "saplings.trigger" ->
                        RCConfig.setLegacySaplingTriggerChance(parseDoubleRange(cleanValue, 0.0D, 1.0D, "Sapling trigger chance"));
                case "saplings.weight" ->
                        RCConfig.setLegacySaplingBaseWeight(parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Sapling base weight"));
                case "decorations.enabled" -> RCConfig.setLegacyDecorationsEnabled(parseBooleanStrict(cleanValue, "Decorations enabled"));
                case "decorations.treechance", "decorations.treechunkchance" ->
                        RCConfig.setLegacyDecorationTreeChunkChance(parseDoubleRange(cleanValue, 0.0D, 1.0D, "Tree chunk chance"));
                case "villages.enabled" -> RCConfig.setLegacyVanillaEnabled(parseBooleanStrict(cleanValue, "Villages enabled"));
                case "villages.attemptchance", "villages.attempt" ->
                        RCConfig.setLegacyVanillaAttemptChance(parseDoubleRange(cleanValue, 0.0D, 1.0D, "Village attempt chance"));
                case "villages.weight" ->
                        RCConfig.setLegacyVanillaBaseWeight(parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Village base weight"));
                case "villages.budget" ->
                        RCConfig.setLegacyVanillaBudget(parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Village budget"));
                default -> {
                    if (normalizedKey.startsWith("natural.category.")) {
                        // The category is taken from the lower-cased key and must match a list
                        // entry exactly.
                        String category = normalizedKey.substring("natural.category.".length());
                        if (!GENERATION_CATEGORIES.contains(category)) {
                            throw new IllegalArgumentException("Natural category must be one of " + String.join(", ", GENERATION_CATEGORIES));
                        }
                        RCConfig.setLegacyWorldgenCategoryMultiplier(category, parseDoubleRange(cleanValue, 0.0D, 16.0D, "Natural category multiplier"));
                    } else if (normalizedKey.startsWith("spacing.category.")) {
                        String category = normalizedKey.substring("spacing.category.".length());
                        if (!GENERATION_CATEGORIES.contains(category)) {
                            throw new IllegalArgumentException("Natural category must be one of " + String.join(", ", GENERATION_CATEGORIES));
                        }
                        // -1 is allowed and is shown by the balance summary as inheriting the
                        // global distance.
                        RCConfig.setLegacyWorldgenSpacingCategoryDistanceChunks(category, parseIntRange(cleanValue, -1, 4096, "Spacing category distance"));
                    } else if (normalizedKey.startsWith("decorations.")) {
                        String type = normalizedKey.substring("decorations.".length());
                        if (!DECORATION_TYPES.contains(type)) {
                            throw new IllegalArgumentException("Decoration type must be one of " + String.join(", ", DECORATION_TYPES));
                        }
                        RCConfig.setLegacyDecorationBaseWeight(type, parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Decoration base weight"));
                    } else {
                        // Echoes the key as typed, not the normalised form.
                        throw new IllegalArgumentException("Unknown balance setting '" + key + "'");
                    }
                }
            }
            // Passing true also broadcasts the change to other operators. The echoed value is the
            // trimmed text, not the parsed number.
            source.sendSuccess(() -> Component.literal("Updated RC balance setting " + normalizedKey + " = " + cleanValue + " and saved " + safeCommonConfigText() + "."), true);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Accepts only "true" or "false", in any case. Unlike Boolean.parseBoolean, any other text is
     * an error rather than false.
     */
    private static boolean parseBooleanStrict(String value, String label) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException(label + " must be true or false");
    }

    /**
     * Both bounds are inclusive. The range error below is an IllegalArgumentException, not a
     * NumberFormatException, so it passes through the catch unchanged.
     */
    private static int parseIntRange(String value, int min, int max, String label) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < min || parsed > max) {
                throw new IllegalArgumentException(label + " must be between " + min + " and " + max);
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be an integer");
        }
    }

}
