/*
 * Builds a text report of how likely one named legacy structure is to be chosen in the chunk where
 * a command source stands, and exposes the same weight arithmetic for chunk-level comparisons and
 * tests. report validates the id, finds it in the selector catalog filtered by the configured
 * allowed ids, then computes two estimates for the source biome: one with the configured rarity
 * and multipliers (estimateForBiome) and a neutral one with rarity 1 and multipliers of 1.0
 * (estimateForTargetIds). An entry's weight is biome weight × dimension weight × generation
 * weight. The target's odds are the category attempt chance times the target's share of the
 * positive weights in its category. Results come back as records: a failure carries a message and
 * no lines.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class RCNaturalStructureRates
{
    /**
     * One selector instance built when the class loads; only report reads it, while the other
     * estimate methods take a catalog as a parameter.
     */
    private static final LegacyNaturalStructureSelector SELECTOR = new LegacyNaturalStructureSelector(new LegacyStructureLibrary(new ZipLegacyStructureLoader()));

    private RCNaturalStructureRates()
    {
    }

    public static RateReport report(ServerLevel level, BlockPos source, String requestedId)
    {
        // The target check is made against the current dimension, and its message is echoed
        // unchanged in the failure text.
        RCNaturalStructureLocator.TargetCheck target = RCNaturalStructureLocator.checkTarget(requestedId, level.dimension());
        if (!target.ok())
        {
            return RateReport.failure("RC worldgen rates failed: " + target.message());
        }

        LegacyNaturalStructureSelector.Catalog catalog = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures());
        // Both sides go through normalizeId, so case, backslashes, surrounding spaces and a .rcst
        // suffix don't matter; if two catalog entries normalize to the same id, the first one
        // wins.
        Optional<LegacyNaturalStructureSelector.Entry> targetEntry = catalog.entries().stream()
                .filter(entry -> normalizeId(entry.structure().id()).equals(normalizeId(target.structureId())))
                .findFirst();
        if (targetEntry.isEmpty())
        {
            return RateReport.failure("RC worldgen rates failed: " + target.structureId() + " is not in the current supported natural generation catalog.");
        }

        Holder<Biome> biome = level.getBiome(source);
        // Configured estimate; its category multiplier is looked up with the entry's generation
        // category as stored, not the normalized one.
        CurrentBiomeEstimate estimate = estimateForBiome(catalog, targetEntry.get(), level.dimension(), biome,
                RCConfig.legacyWorldgenRarity(),
                RCConfig.legacyWorldgenNaturalFrequencyMultiplier(),
                RCConfig.legacyWorldgenCategoryMultiplier(targetEntry.get().generationInfo().generationCategory()));
        // Baseline with neutral rarity and multipliers, for comparison with the configured estimate
        SelectionEstimate legacyEstimate = estimateForTargetIds(catalog, level.dimension(), biome,
                Set.of(normalizeId(target.structureId())), 1, 1.0, ignored -> 1.0);

        LegacyNaturalGenerationInfo info = targetEntry.get().generationInfo();
        String category = LegacyWorldgenSpacing.normalizeCategory(info.generationCategory());
        String dimensionId = level.dimension().identifier().toString();
        String biomeId = biome.unwrapKey().map(ResourceKey::identifier).map(Object::toString).orElse("<unknown biome>");
        // An empty token list is shown as "none" rather than an empty string.
        String matchedTokens = LegacyNaturalGenerationSelector.matchingDiagnosticBiomeTokens(biome).isEmpty()
                ? "none"
                : String.join(", ", LegacyNaturalGenerationSelector.matchingDiagnosticBiomeTokens(biome));

        // Each string becomes one output line, in this fixed order.
        List<String> lines = List.of(
                "RC rates for " + target.structureId() + ": category=" + category
                        + ", generationWeight=" + formatDouble(info.generationWeight())
                        + ", currentDimension=" + dimensionId
                        + " weight=" + formatDouble(info.dimensionWeight(level.dimension()))
                        + ", placement=" + info.placementKind().name().toLowerCase(Locale.ROOT) + ".",
                "Current config: rarity=" + RCConfig.legacyWorldgenRarity()
                        + ", naturalMultiplier=" + formatDouble(RCConfig.legacyWorldgenNaturalFrequencyMultiplier())
                        + ", categoryMultiplier=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier(category))
                        + ", includeBundledStructures=" + RCConfig.legacyWorldgenIncludeBundledStructures()
                        + ", allowedStructureIds=" + (RCConfig.legacyWorldgenCanaryStructures().isEmpty()
                        ? "all permitted default natural structures"
                        : RCConfig.legacyWorldgenCanaryStructures()) + ".",
                "Biome rules: " + biomeRules(info.biomeWeights()) + (info.biomeWeights().isEmpty() ? "" : "; unlisted biome groups have weight 0") + "; dimension rules: " + dimensionRules(info) + ".",
                "Current biome " + biomeId + " old-token matches: " + matchedTokens + ".",
                "Target biome-rule matches here: " + biomeRuleMatches(biome, info.biomeWeights()) + ".",
                "Current selector estimate at this biome: targetBiomeWeight=" + formatDouble(estimate.targetBiomeWeight())
                        + ", targetWeightedShare=" + formatDouble(estimate.targetWeightedShare()) + "/" + formatDouble(estimate.categoryTotalWeight())
                        + ", categoryAttemptChance=" + formatChance(estimate.categoryAttemptChance())
                        + ", estimated target pre-terrain odds=" + formatChance(estimate.targetPreTerrainChance()) + ".",
                "1.12-style baseline estimate at this biome: targetWeightedShare=" + formatDouble(legacyEstimate.targetWeight())
                        + "/" + formatDouble(legacyEstimate.totalCategoryWeight())
                        + ", categoryAttemptChance=" + formatChance(legacyEstimate.categoryAttemptChance())
                        + ", estimated target pre-terrain odds=" + formatChance(legacyEstimate.expectedTargetSelections()) + ".",
                "Supported natural catalog for this comparison: " + catalog.entries().size() + " entries, "
                        + catalog.scriptDriven() + " script-driven, " + catalog.unsupportedPlacement()
                        + " unsupported omitted, " + catalog.failed() + " failed.",
                "This estimate is for the command source biome only; /rc worldgen sample reports the actual scanned biome mix.",
                "These odds are before terrain, surface conformity, spacing, queue, and placement checks.");
        return RateReport.success(lines);
    }

    /**
     * Package-private pass-through so tests can reach the private estimate without a live level.
     */
    static CurrentBiomeEstimate estimateForBiomeForTests(LegacyNaturalStructureSelector.Catalog catalog,
                                                         LegacyNaturalStructureSelector.Entry target,
                                                         ResourceKey<Level> dimension,
                                                         Holder<Biome> biome,
                                                         int rarity,
                                                         double naturalMultiplier,
                                                         double categoryMultiplier)
    {
        return estimateForBiome(catalog, target, dimension, biome, rarity, naturalMultiplier, categoryMultiplier);
    }

    /**
     * Package-private pass-through to the private odds formula for tests.
     */
    static double targetPreTerrainChanceForTests(String category,
                                                 double categoryTotalWeight,
                                                 double targetWeight,
                                                 int rarity,
                                                 double naturalMultiplier,
                                                 double categoryMultiplier)
    {
        return preTerrainChance(category, categoryTotalWeight, targetWeight, rarity, naturalMultiplier, categoryMultiplier);
    }

    /**
     * Neutral estimate (rarity 1, multipliers 1.0) for a set of ids in one chunk. A null biome
     * yields "<unknown biome>" and no tokens, but it is still handed to the weight lookups. The
     * target counts as eligible when its summed positive weight is above zero.
     */
    static ChunkParity chunkParity(LegacyNaturalStructureSelector.Catalog catalog,
                                   ResourceKey<Level> dimension,
                                   Holder<Biome> biome,
                                   Set<String> normalizedTargetIds)
    {
        SelectionEstimate estimate = estimateForTargetIds(catalog, dimension, biome, normalizedTargetIds,
                1, 1.0, ignored -> 1.0);
        String biomeId = biome == null ? "<unknown biome>"
                : biome.unwrapKey().map(ResourceKey::identifier).map(Object::toString).orElse("<unknown biome>");
        List<String> tokens = biome == null ? List.of() : LegacyNaturalGenerationSelector.matchingDiagnosticBiomeTokens(biome);
        return new ChunkParity(biomeId, tokens, estimate.targetWeight() > 0.0, estimate.expectedTargetSelections());
    }

    /**
     * Groups the target ids by normalized category. For each category it sums the positive weights
     * of the targets and of all entries in that category, then takes the category attempt chance.
     * Expected selections add attempt × target/category over the categories. Example: a single
     * category with target weight 2, category total 8 and attempt 0.1 gives 0.1 × 2 / 8 = 0.025.
     * Weight totals are summed across categories, while categoryAttemptChance keeps just one
     * value.
     */
    static SelectionEstimate estimateForTargetIds(LegacyNaturalStructureSelector.Catalog catalog,
                                                  ResourceKey<Level> dimension,
                                                  Holder<Biome> biome,
                                                  Set<String> normalizedTargetIds,
                                                  int rarity,
                                                  double naturalMultiplier,
                                                  Function<String, Double> categoryMultiplier)
    {
        // Null, empty or all-blank id sets return an all-zero estimate before the catalog is read.
        Set<String> targets = normalizedTargetIds == null
                ? Set.of()
                : normalizedTargetIds.stream()
                .map(RCNaturalStructureRates::normalizeId)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toSet());
        if (targets.isEmpty())
            return SelectionEstimate.empty();

        double expected = 0.0;
        double targetWeightTotal = 0.0;
        double categoryWeightTotal = 0.0;
        double representativeAttempt = 0.0;
        // Distinct target categories in catalog order; ids that are not in the catalog add no
        // category and so contribute nothing.
        List<String> targetCategories = catalog.entries().stream()
                .filter(entry -> targets.contains(normalizeId(entry.structure().id())))
                .map(entry -> LegacyWorldgenSpacing.normalizeCategory(entry.generationInfo().generationCategory()))
                .distinct()
                .toList();

        for (String category : targetCategories)
        {
            double targetWeight = catalog.entries().stream()
                    .filter(entry -> category.equals(LegacyWorldgenSpacing.normalizeCategory(entry.generationInfo().generationCategory())))
                    .filter(entry -> targets.contains(normalizeId(entry.structure().id())))
                    .mapToDouble(entry -> entryWeight(entry, dimension, biome))
                    .filter(weight -> weight > 0.0)
                    .sum();
            double categoryWeight = catalog.entries().stream()
                    .filter(entry -> category.equals(LegacyWorldgenSpacing.normalizeCategory(entry.generationInfo().generationCategory())))
                    .mapToDouble(entry -> entryWeight(entry, dimension, biome))
                    .filter(weight -> weight > 0.0)
                    .sum();
            // A negative category multiplier is clamped to 0, which can only shrink the attempt
            // chance.
            double attempt = LegacyNaturalGenerationSelector.categoryAttemptChance(category,
                    categoryWeight, rarity, naturalMultiplier, Math.max(0.0, categoryMultiplier.apply(category)));
            // Report the first category with a nonzero attempt chance
            if (representativeAttempt <= 0.0 && attempt > 0.0)
                representativeAttempt = attempt;

            targetWeightTotal += targetWeight;
            categoryWeightTotal += categoryWeight;
            // The guard avoids dividing by a zero category total; a category in which the target
            // weight is zero adds nothing.
            expected += categoryWeight <= 0.0 || targetWeight <= 0.0 ? 0.0 : attempt * targetWeight / categoryWeight;
        }

        return new SelectionEstimate(targetWeightTotal, categoryWeightTotal, representativeAttempt, expected);
    }

    /**
     * Single-entry form of the same formula with a fixed category multiplier. The target's own
     * product weight is not filtered for positivity here; preTerrainChance returns 0 when it is
     * zero or negative. The biome factor alone is also returned, so the report can show it apart
     * from the full weight.
     */
    private static CurrentBiomeEstimate estimateForBiome(LegacyNaturalStructureSelector.Catalog catalog,
                                                        LegacyNaturalStructureSelector.Entry target,
                                                        ResourceKey<Level> dimension,
                                                        Holder<Biome> biome,
                                                        int rarity,
                                                        double naturalMultiplier,
                                                        double categoryMultiplier)
    {
        LegacyNaturalGenerationInfo targetInfo = target.generationInfo();
        String category = LegacyWorldgenSpacing.normalizeCategory(targetInfo.generationCategory());
        double targetBiomeWeight = LegacyNaturalGenerationSelector.biomeWeight(biome, targetInfo);
        double targetWeight = targetBiomeWeight * targetInfo.dimensionWeight(dimension) * targetInfo.generationWeight();
        // The target is included in this sum whenever its own weight is positive, so its share
        // never exceeds 1.
        double categoryTotalWeight = catalog.entries().stream()
                .filter(entry -> LegacyWorldgenSpacing.normalizeCategory(entry.generationInfo().generationCategory()).equals(category))
                .mapToDouble(entry -> LegacyNaturalGenerationSelector.biomeWeight(biome, entry.generationInfo())
                        * entry.generationInfo().dimensionWeight(dimension)
                        * entry.generationInfo().generationWeight())
                .filter(weight -> weight > 0.0)
                .sum();
        // Computed even when the target weight is zero, so the report still shows the category's
        // own chance.
        double categoryAttempt = LegacyNaturalGenerationSelector.categoryAttemptChance(
                category, categoryTotalWeight, rarity, naturalMultiplier, categoryMultiplier);
        double targetChance = preTerrainChance(category, categoryTotalWeight, targetWeight,
                rarity, naturalMultiplier, categoryMultiplier);
        return new CurrentBiomeEstimate(targetBiomeWeight, targetWeight, categoryTotalWeight, categoryAttempt, targetChance);
    }

    /**
     * Returns 0 when either weight is zero or negative; otherwise the attempt chance times
     * target/total. Example: attempt 0.2, target 3, total 12 gives 0.2 × 3 / 12 = 0.05.
     */
    private static double preTerrainChance(String category,
                                           double categoryTotalWeight,
                                           double targetWeight,
                                           int rarity,
                                           double naturalMultiplier,
                                           double categoryMultiplier)
    {
        if (categoryTotalWeight <= 0.0 || targetWeight <= 0.0)
            return 0.0;
        double categoryAttempt = LegacyNaturalGenerationSelector.categoryAttemptChance(category,
                categoryTotalWeight, rarity, naturalMultiplier, categoryMultiplier);
        return categoryAttempt * Math.max(0.0, targetWeight) / categoryTotalWeight;
    }

    /**
     * Product of the three factors; a zero in any of them drops the entry from every sum, because
     * callers keep only positive weights.
     */
    private static double entryWeight(LegacyNaturalStructureSelector.Entry entry, ResourceKey<Level> dimension, Holder<Biome> biome)
    {
        return LegacyNaturalGenerationSelector.biomeWeight(biome, entry.generationInfo())
                * entry.generationInfo().dimensionWeight(dimension)
                * entry.generationInfo().generationWeight();
    }

    /**
     * An empty rule list stands for a default weight of 1.0, which is why report adds the
     * "unlisted groups have weight 0" note only when rules exist.
     */
    private static String biomeRules(List<LegacyNaturalGenerationInfo.BiomeWeight> weights)
    {
        if (weights.isEmpty())
            return "default 1.0 in all matching biomes";
        return weights.stream()
                .map(weight -> weight.expression() + "=" + formatDouble(weight.weight()))
                .collect(Collectors.joining(", "));
    }

    /**
     * One "expression=yes/no (weight w)" item per rule, tested against the given biome.
     */
    private static String biomeRuleMatches(Holder<Biome> biome, List<LegacyNaturalGenerationInfo.BiomeWeight> weights)
    {
        if (weights.isEmpty())
            return "default rule matches all biomes";
        return weights.stream()
                .map(weight -> weight.expression() + "="
                        + (LegacyNaturalGenerationSelector.matchesBiomeExpression(biome, weight.expression()) ? "yes" : "no")
                        + " (weight " + formatDouble(weight.weight()) + ")")
                .collect(Collectors.joining(", "));
    }

    private static String dimensionRules(LegacyNaturalGenerationInfo info)
    {
        // A blank preset is shown as the overworld default.
        String preset = info.dimensionWeightsPreset().isBlank() ? "overworld(default)" : info.dimensionWeightsPreset();
        if (info.dimensionWeights().isEmpty())
            return "preset " + preset;
        return "preset " + preset + ", " + info.dimensionWeights().stream()
                .map(weight -> weight.expression() + "=" + formatDouble(weight.weight()))
                .collect(Collectors.joining(", "));
    }

    /**
     * Example: 0.025 becomes "0.025 (~1/40 chunks)". The Math.max keeps a chance above 2 from
     * showing "1/0", because 1/3 rounds to 0. A zero or negative chance prints as "0".
     */
    private static String formatChance(double chance)
    {
        if (chance <= 0.0)
            return "0";
        long oneIn = Math.max(1, Math.round(1.0 / chance));
        return formatDouble(chance) + " (~1/" + oneIn + " chunks)";
    }

    /**
     * Example: 0.5 formats as "0.500000", loses its trailing zeros to give "0.5", and 2.0 becomes
     * "2." and then "2". Zero and values below 0.001 or from a million up fall through to %.6g
     * with six significant digits.
     */
    private static String formatDouble(double value)
    {
        // Plain decimal with trailing zeros stripped in the readable range, scientific notation otherwise
        if (Math.abs(value) >= 0.001 && Math.abs(value) < 1_000_000.0)
            return String.format(Locale.ROOT, "%.6f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        return String.format(Locale.ROOT, "%.6g", value);
    }

    /**
     * Trims, turns backslashes into slashes, lowercases, then drops a ".rcst" suffix; the suffix
     * check runs after lowercasing, so ".RCST" goes too. Example: " Ruins\Tower.RCST" becomes
     * "ruins/tower". Null becomes "", which callers treat as blank.
     */
    private static String normalizeId(String id)
    {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".rcst"))
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        return normalized;
    }

    /**
     * Either ok with lines and an empty message, or failed with no lines and a message.
     */
    public record RateReport(boolean ok, List<String> lines, String message)
    {
        static RateReport success(List<String> lines)
        {
            return new RateReport(true, List.copyOf(lines), "");
        }

        static RateReport failure(String message)
        {
            return new RateReport(false, List.of(), message);
        }
    }

    /**
     * targetWeightedShare holds the target's full product weight, not a fraction; the fraction is
     * that value over categoryTotalWeight.
     */
    public record CurrentBiomeEstimate(double targetBiomeWeight,
                                       double targetWeightedShare,
                                       double categoryTotalWeight,
                                       double categoryAttemptChance,
                                       double targetPreTerrainChance)
    {
    }

    public record ChunkParity(String biomeId,
                              List<String> matchedTokens,
                              boolean targetEligible,
                              double expectedTargetSelections)
    {
        /**
         * A null biome id becomes "", the token list is copied, and a negative expectation is
         * clamped to 0.
         */
        public ChunkParity
        {
            biomeId = biomeId == null ? "" : biomeId;
            matchedTokens = List.copyOf(matchedTokens);
            expectedTargetSelections = Math.max(0.0, expectedTargetSelections);
        }

        static ChunkParity empty()
        {
            return new ChunkParity("", List.of(), false, 0.0);
        }
    }

    /**
     * Field meanings follow estimateForTargetIds: summed target and category weights, one attempt
     * chance, and expected selections summed over categories.
     */
    public record SelectionEstimate(double targetWeight,
                                    double totalCategoryWeight,
                                    double categoryAttemptChance,
                                    double expectedTargetSelections)
    {
        static SelectionEstimate empty()
        {
            return new SelectionEstimate(0.0, 0.0, 0.0, 0.0);
        }
    }
}
