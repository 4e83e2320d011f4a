/*
 * Counts, for each distinct combination of normalized legacy id, metadata and stored state tag,
 * how many positions the vanilla resolver reports as missing. Positions claimed by the internal
 * block policy are skipped. Counts accumulate in an insertion-ordered map and are then turned into
 * rows. Each row carries the configured rule found for its id and metadata, and rows are sorted by
 * count descending, then by key. Every position gets a fresh conversion report, so the
 * missing-block check reflects that position alone.
 */
package elvinor.reccomplex.legacy;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Dry-run summary of the blocks that a legacy structure would place as
 * missing-block fallbacks. The vanilla resolver is used without any
 * user-configured replacements; configured rules are only shown per row.
 */
public final class LegacyMissingBlockSummary
{
    private LegacyMissingBlockSummary()
    {
    }

    public static Result analyze(LegacyStructure structure, LegacyMissingBlockReplacements replacements) throws LegacyStructureLoadException
    {
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        // The resolver gets empty replacements, so configured rules cannot hide a block that would
        // otherwise be missing.
        LegacyBlockStateResolver resolver = new VanillaLegacyBlockStateResolver(LegacyMissingBlockReplacements.empty());
        Map<Key, MutableCount> counts = new LinkedHashMap<>();

        for (int i = 0; i < blockCollection.size(); i++)
        {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            // Blocks handled by the internal block policy are not counted as missing-block fallbacks.
            if (LegacyRcInternalBlockPolicy.decide(mapping.blockId(), metadata,
                    LegacyPlacementSettings.compatibility(), new LegacyConversionReport(), false).isPresent())
                continue;
            // A new report per position keeps earlier positions from inflating the missing-block
            // count.
            LegacyConversionReport report = new LegacyConversionReport();
            resolver.resolve(mapping.blockId(), metadata, mapping.state(), report);
            if (report.count(LegacyConversionReport.Kind.MISSING_BLOCK) <= 0)
                continue;
            String normalizedId;
            try
            {
                // Normalized the same way rule keys are, so the rule lookup below finds matching
                // rules; ids that fail to parse are kept raw.
                normalizedId = LegacyMissingBlockReplacements.parseRuleKey(mapping.blockId()).id();
            }
            catch (IllegalArgumentException ignored)
            {
                normalizedId = mapping.blockId();
            }
            // The state's string form separates positions with the same id and metadata but
            // different stored states, which become separate rows with the same rule key. A
            // position without a stored state uses "".
            Key key = new Key(normalizedId, metadata,
                    mapping.state().map(CompoundTag::toString).orElse(""));
            counts.computeIfAbsent(key, ignored -> new MutableCount()).count++;
        }

        List<Row> rows = counts.entrySet().stream()
                .map(entry -> {
                    Key rowKey = entry.getKey();
                    // Uses `ruleFor`, so an exact-metadata rule wins over an all-metadata rule;
                    // with no rule the replacement is "".
                    String replacement = replacements.ruleFor(rowKey.id(), rowKey.metadata())
                            .map(LegacyMissingBlockReplacements.Rule::replacement)
                            .orElse("");
                    return new Row(rowKey.asRuleKey(), rowKey.id(), rowKey.metadata(),
                            entry.getValue().count, replacement);
                })
                .sorted(Comparator.comparingLong(Row::count).reversed()
                        .thenComparing(Row::key))
                .toList();
        // Each counted position appears in exactly one row, so the total is the sum of row counts.
        long totalPositions = rows.stream().mapToLong(Row::count).sum();
        return new Result(totalPositions, rows);
    }

    private record Key(String id, int metadata, String stateKey)
    {
        String asRuleKey()
        {
            return metadata < 0 ? id : id + "@" + metadata;
        }
    }

    private static final class MutableCount
    {
        long count;
    }

    public record Result(long totalPositions, List<Row> rows)
    {
        public Result
        {
            // A null list becomes empty, and the copy keeps later changes to the caller's list out
            // of the result.
            rows = rows == null ? List.of() : List.copyOf(rows);
        }

        public boolean empty()
        {
            return rows.isEmpty();
        }

        public List<Row> top(int limit)
        {
            // A negative limit is clamped to 0 and yields an empty list.
            return rows.stream().limit(Math.max(0, limit)).toList();
        }

        public String summary()
        {
            // For example, 12 positions spread over 3 rows gives "12 positions in 3 missing
            // state(s)."
            return empty()
                    ? "No missing block fallbacks."
                    : totalPositions + " positions in " + rows.size() + " missing state(s).";
        }
    }

    public record Row(String key, String id, int metadata, long count, String replacement)
    {
        public Row
        {
            key = key == null ? "" : key.trim();
            id = id == null ? "" : id.trim();
            replacement = replacement == null ? "" : replacement.trim();
        }

        public String replacementLabel()
        {
            // A blank replacement is labelled "air fallback"; otherwise the replacement string
            // itself is returned.
            return replacement.isBlank() ? "air fallback" : replacement;
        }
    }
}
