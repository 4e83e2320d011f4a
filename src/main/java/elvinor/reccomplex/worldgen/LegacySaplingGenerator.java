/*
 * Decides whether a vanilla sapling should instead grow into a legacy structure, and places that
 * structure. maybeGrow reads the sapling type and asks the shared selector for structures whose
 * sapling pattern matches around the position. It groups those structures by complexity (slot
 * count) together with the vanilla tree's own complexity, and tries the groups from largest down;
 * vanilla can win its own group. grow then clears the matched sapling blocks, checks the
 * structure's ensureBlocks rules, places it and records its footprint, and it restores the cleared
 * blocks if the rules fail or nothing is placed.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyTransformedPlacementTarget;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Applies legacy RC sapling structures to vanilla saplings.
 */
public final class LegacySaplingGenerator
{
    /**
     * Shared by every call: the selector reads its catalog from this library and the placer is
     * built on it too, so both work from the same loaded structures.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final LegacySaplingStructureSelector SELECTOR = new LegacySaplingStructureSelector(LIBRARY);
    private static final LegacyStructurePlacer PLACER = new LegacyScriptedStructurePlacer(new VanillaLegacyBlockStateResolver(), LIBRARY);

    private LegacySaplingGenerator()
    {
    }

    /**
     * Returns true only when a legacy structure was placed. False means the block is no sapling,
     * vanilla won its group, no group had weight, or the chosen structure failed to grow.
     */
    public static boolean maybeGrow(ServerLevel level, BlockPos saplingPos, RandomSource random)
    {
        Optional<LegacySaplingGenerationInfo.SaplingType> currentSapling = LegacySaplingGenerationInfo.SaplingType.fromState(level.getBlockState(saplingPos));
        if (currentSapling.isEmpty())
        {
            return false;
        }

        List<LegacySaplingStructureSelector.Candidate> candidates = SELECTOR.candidates(level, saplingPos);
        int vanillaComplexity = vanillaComplexity(level, saplingPos, currentSapling.get());
        // Complexities are slot counts, so the TreeSet removes duplicates and sorts them; a single
        // oak sapling gives vanilla complexity 1, so a 4-slot group of candidates is tried before
        // vanilla gets any chance.
        TreeSet<Integer> complexities = new TreeSet<>();
        // A negative vanilla complexity (a lone dark oak sapling) adds no group, so vanilla never
        // competes and only candidates can be chosen.
        if (vanillaComplexity > 0)
        {
            complexities.add(vanillaComplexity);
        }
        candidates.stream()
                .map(LegacySaplingStructureSelector.Candidate::complexity)
                .forEach(complexities::add);

        // Complexity groups are tried from highest to lowest; only candidates of the current
        // complexity compete, and vanilla growth competes only within its own complexity group.
        while (!complexities.isEmpty())
        {
            int complexity = complexities.pollLast();
            // Candidates with zero or negative weight are dropped here, so they neither add to the
            // total nor can be picked.
            List<LegacySaplingStructureSelector.Candidate> placeable = candidates.stream()
                    .filter(candidate -> candidate.complexity() == complexity)
                    .filter(candidate -> candidate.weight() > 0)
                    .toList();

            double totalWeight = placeable.stream()
                    .mapToDouble(LegacySaplingStructureSelector.Candidate::weight)
                    .sum();
            // Vanilla wins with probability 1 / (totalWeight × base weight + 1): with total weight
            // 2 and base weight 0.5 that is 1/2. With no weighted candidates in the group the roll
            // always succeeds, so vanilla is kept.
            if (complexity == vanillaComplexity && random.nextDouble() * (totalWeight * RCConfig.legacySaplingBaseWeight() + 1.0) < 1.0)
            {
                return false;
            }
            // Only groups without vanilla get here with zero weight, and such an empty group falls
            // through to the next lower complexity.
            if (totalWeight <= 0)
            {
                continue;
            }

            LegacySaplingStructureSelector.Candidate selected = selectWeighted(placeable, totalWeight, random);
            // The first weighted group decides the outcome: if the chosen structure fails to grow,
            // lower complexity groups are not tried.
            return selected != null && grow(level, selected, random);
        }

        return false;
    }

    public static LegacySaplingStructureSelector.Catalog catalog()
    {
        return SELECTOR.catalog();
    }

    public static void invalidateCatalog()
    {
        LegacySaplingStructureSelector.invalidateAllCatalogs();
    }

    /**
     * Order matters: the marked sapling slots are cleared first, so the ensureBlocks check and the
     * placement see them as air, and every failing exit restores them from the saved states.
     */
    private static boolean grow(ServerLevel level, LegacySaplingStructureSelector.Candidate candidate, RandomSource random)
    {
        Map<BlockPos, BlockState> before = deletePatternBlocks(level, candidate);
        LegacyConversionReport report = new LegacyConversionReport();
        LegacyPlacementTarget target = LegacyPlacementTarget.server(level);
        // ensureBlocks rules are evaluated in structure-local coordinates, so for a rotated or
        // mirrored candidate the block reads go through a wrapper sized by the structure's width
        // and length; the placer gets the plain target and receives the transform through its
        // settings.
        LegacyPlacementTarget ensureTarget = candidate.transform().isIdentity()
                ? target
                : new LegacyTransformedPlacementTarget(target,
                candidate.origin(),
                candidate.entry().blockCollection().width(),
                candidate.entry().blockCollection().length(),
                candidate.transform());
        LegacyEnsureBlocksTransformer.Result ensureBlocks =
                LegacyEnsureBlocksTransformer.parse(candidate.entry().structure(), "sapling")
                        .evaluate(candidate.entry().blockCollection(),
                                candidate.origin(),
                                ensureTarget::getBlockState);
        // Unsupported rules are only logged; the verdict of the supported subset still decides
        // below.
        if (!ensureBlocks.fullySupported())
        {
            RecurrentComplex.LOGGER.warn("Legacy RC sapling structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset",
                    candidate.entry().structure().id(),
                    ensureBlocks.unsupportedRules());
        }
        if (!ensureBlocks.passes())
        {
            restore(level, before);
            RecurrentComplex.LOGGER.debug("Skipped legacy RC sapling structure '{}' at {}: {} found {}",
                    candidate.entry().structure().id(),
                    candidate.origin().toShortString(),
                    ensureBlocks.reason(),
                    ensureBlocks.failedBlock());
            return false;
        }

        LegacyStructurePlacer.PlacementResult result = PLACER.place(
                candidate.entry().structure(),
                target,
                candidate.origin(),
                LegacyPlacementSettings.compatibility()
                        .withTransform(candidate.transform())
                        .withGenerationType("sapling"),
                report);

        // Air writes count too, so a structure that only clears space still counts as grown; only
        // a placement that wrote nothing at all is undone.
        if (result.blocksPlaced() + result.airBlocksPlaced() <= 0)
        {
            restore(level, before);
            RecurrentComplex.LOGGER.warn("Legacy RC sapling structure '{}' at {} placed no blocks",
                    candidate.entry().structure().id(),
                    candidate.origin().toShortString());
            return false;
        }

        RecurrentComplex.LOGGER.info("Grew legacy RC sapling structure '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} report entries)",
                candidate.entry().structure().id(),
                candidate.origin().toShortString(),
                candidate.transform().serializedName(),
                result.blocksPlaced(),
                result.airBlocksPlaced(),
                result.missingBlocksReplaced(),
                report.entries().size());
        report.entries().forEach(entry ->
        {
            if (LegacyConversionReport.shouldWarn(entry))
            {
                RecurrentComplex.LOGGER.warn("Legacy sapling conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
            else
            {
                RecurrentComplex.LOGGER.debug("Legacy sapling conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
        // Only successful growth is recorded, using the full block-collection size as the
        // footprint.
        RCStructureFootprintIndex.record(level,
                candidate.entry().structure().id(),
                candidate.origin(),
                candidate.transform(),
                "sapling",
                candidate.entry().blockCollection().width(),
                candidate.entry().blockCollection().height(),
                candidate.entry().blockCollection().length());
        return true;
    }

    /**
     * Returns each cleared position with its previous state. Subtracting the transformed spawn
     * shift undoes the shift the selector added, which gives back the pattern origin, so each slot
     * lands on the block that matched.
     */
    private static Map<BlockPos, BlockState> deletePatternBlocks(ServerLevel level, LegacySaplingStructureSelector.Candidate candidate)
    {
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        // Only slots flagged for deletion are cleared. Positions are sorted by their packed long,
        // so the clearing, and the restore that replays the LinkedHashMap, run in a fixed order.
        candidate.pattern().slots().stream()
                .filter(LegacySaplingGenerationInfo.Slot::delete)
                .map(slot -> candidate.origin().subtract(candidate.entry().generationInfo().transformedSpawnShift(candidate.transform())).offset(slot.localPos()))
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .forEach(pos ->
                {
                    // The state is saved before it is overwritten, so restore can put it back.
                    before.put(pos.immutable(), level.getBlockState(pos));
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                });
        return before;
    }

    /**
     * Writes the saved states back in insertion order with full block updates.
     */
    private static void restore(ServerLevel level, Map<BlockPos, BlockState> before)
    {
        before.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
    }

    /**
     * Picks with probability proportional to weight: with weights 2 and 3 and a roll of 0.5, the
     * cursor starts at 2.5, stays positive at 0.5 after the first and drops to -2.5 at the second,
     * which is chosen.
     */
    private static LegacySaplingStructureSelector.Candidate selectWeighted(List<LegacySaplingStructureSelector.Candidate> candidates, double totalWeight, RandomSource random)
    {
        double cursor = random.nextDouble() * totalWeight;
        for (LegacySaplingStructureSelector.Candidate candidate : candidates)
        {
            cursor -= candidate.weight();
            if (cursor <= 0)
            {
                return candidate;
            }
        }
        // Covers rounding that leaves the cursor slightly positive after the last weight; null
        // comes back only for an empty list.
        return candidates.isEmpty() ? null : candidates.get(candidates.size() - 1);
    }

    /**
     * 4 means a 2×2 of the same sapling type around pos and 1 a single-sapling tree; -1 marks a
     * lone dark oak sapling, which gets no vanilla group in maybeGrow.
     */
    private static int vanillaComplexity(ServerLevel level, BlockPos pos, LegacySaplingGenerationInfo.SaplingType type)
    {
        return switch (type)
        {
            case SPRUCE, JUNGLE -> hasTwoByTwoSaplings(level, pos, type) ? 4 : 1;
            case DARK_OAK -> hasTwoByTwoSaplings(level, pos, type) ? 4 : -1;
            case OAK, BIRCH, ACACIA -> 1;
        };
    }

    private static boolean hasTwoByTwoSaplings(ServerLevel level, BlockPos pos, LegacySaplingGenerationInfo.SaplingType type)
    {
        // dx and dz each take 0 and -1, giving the four 2×2 squares that include pos as a corner;
        // any one full square is enough.
        for (int dx = 0; dx >= -1; dx--)
        {
            for (int dz = 0; dz >= -1; dz--)
            {
                if (isSapling(level, pos.offset(dx, 0, dz), type)
                        && isSapling(level, pos.offset(dx + 1, 0, dz), type)
                        && isSapling(level, pos.offset(dx, 0, dz + 1), type)
                        && isSapling(level, pos.offset(dx + 1, 0, dz + 1), type))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSapling(ServerLevel level, BlockPos pos, LegacySaplingGenerationInfo.SaplingType type)
    {
        return level.getBlockState(pos).is(type.block());
    }
}
