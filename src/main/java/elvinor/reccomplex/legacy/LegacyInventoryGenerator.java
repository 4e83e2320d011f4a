/*
 * Holds one legacy item collection and draws weighted stacks from it. generateStack sums the
 * positive weights, picks an entry with selectEntry, and turns the pick into a stack, trying the
 * special-item generator first and then the item resolver, which gets a count from the entry's
 * range. A pick that yields nothing is redrawn, for up to twice the number of entries. The builder
 * gathers entries with a default count range of 4..8, and the constructor orders the range and
 * copies the entry list.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * A legacy item collection: a weighted list of item entries plus the default item count range.
 */
public final class LegacyInventoryGenerator
{
    public static final int DEFAULT_MIN_ITEMS = 4;
    public static final int DEFAULT_MAX_ITEMS = 8;

    private final String id;
    private final int minItems;
    private final int maxItems;
    private final List<Entry> entries;
    private final boolean advancedLegacyData;

    public LegacyInventoryGenerator(String id, int minItems, int maxItems, List<Entry> entries)
    {
        this(id, minItems, maxItems, entries, false);
    }

    public LegacyInventoryGenerator(String id, int minItems, int maxItems, List<Entry> entries, boolean advancedLegacyData)
    {
        this.id = id;
        // Bounds are swapped if given in the wrong order, so minItems <= maxItems always holds.
        this.minItems = Math.min(minItems, maxItems);
        this.maxItems = Math.max(minItems, maxItems);
        // An unmodifiable copy, so later changes to the builder's list do not reach this
        // generator.
        this.entries = List.copyOf(entries);
        this.advancedLegacyData = advancedLegacyData;
    }

    public String id()
    {
        return id;
    }

    public int minItems()
    {
        return minItems;
    }

    public int maxItems()
    {
        return maxItems;
    }

    public List<Entry> entries()
    {
        return entries;
    }

    public boolean advancedLegacyData()
    {
        return advancedLegacyData;
    }

    public Optional<ItemStack> generateStack(RandomSource random, LegacyItemResolver itemResolver, HolderLookup.Provider registries, LegacyConversionReport report)
    {
        if (entries.isEmpty())
            return Optional.empty();

        // Entries with zero or negative weight are left out; if no positive weight remains,
        // nothing is generated.
        double totalWeight = entries.stream().mapToDouble(Entry::weight).filter(weight -> weight > 0).sum();
        if (totalWeight <= 0)
            return Optional.empty();

        // With 3 entries this gives 6 independent draws; the same failing entry can be drawn
        // again, so a collection can still come back empty.
        int attempts = Math.max(1, entries.size() * 2);
        for (int attempt = 0; attempt < attempts; attempt++)
        {
            var selected = selectEntry(random, totalWeight);
            var stack = generateSelectedStack(selected, random, itemResolver, registries, report);
            if (stack.isPresent())
                return stack;
        }
        return Optional.empty();
    }

    private Optional<ItemStack> generateSelectedStack(Entry entry, RandomSource random, LegacyItemResolver itemResolver, HolderLookup.Provider registries, LegacyConversionReport report)
    {
        // The entry's own NBT is not applied; a report line is added each time the entry is
        // picked, and the item is still generated without it.
        if (entry.hasLegacyTag())
        {
            report.recordUnresolvedNbt(
                    id + ":" + entry.itemId(),
                    "legacy inventory-generator item NBT is not imported yet; generating the item without that NBT"
            );
        }

        // Special items take precedence and keep whatever count the special generator gave them.
        var generatedSpecial = LegacySpecialItemGenerator.generate(entry.itemId(), random, registries);
        if (generatedSpecial.isPresent())
            return generatedSpecial;

        var resolved = itemResolver.resolve(entry.itemId(), entry.damage(), Optional.empty(), report);
        if (resolved.isEmpty() || resolved.get().isEmpty())
            return Optional.empty();

        ItemStack stack = resolved.get();
        // Replaces the resolved stack's count with one drawn from the entry's range.
        stack.setCount(entry.randomCount(random));
        return Optional.of(stack);
    }

    private Entry selectEntry(RandomSource random, double totalWeight)
    {
        // Weighted pick: for weights 1 and 3 (total 4) and a cursor of 2.5, the first entry leaves
        // 1.5 and the second reaches -0.5, so the second is chosen.
        double cursor = random.nextDouble() * totalWeight;
        // Stands in when rounding leaves the cursor just above zero after the last positive entry;
        // the loop then updates it to the last positive-weight entry seen.
        Entry fallback = entries.get(entries.size() - 1);
        for (var entry : entries)
        {
            if (entry.weight() <= 0)
                continue;

            cursor -= entry.weight();
            if (cursor <= 0)
                return entry;
            fallback = entry;
        }
        return fallback;
    }

    public record Entry(String itemId, int damage, int count, int min, int max, double weight, boolean hasLegacyTag)
    {
        public int randomCount(RandomSource random)
        {
            int low = Math.min(min, max);
            int high = Math.max(min, max);
            int generated = low == high ? low : random.nextInt(high - low + 1) + low;
            // min 2, max 4 and count 3 give 2..4 times 3, that is 6..12; a count of zero or below
            // acts as 1, and the result is never below 1.
            return Math.max(1, generated * Math.max(1, count));
        }
    }

    public static Builder builder(String id)
    {
        return new Builder(id);
    }

    public static final class Builder
    {
        private final String id;
        private int minItems = DEFAULT_MIN_ITEMS;
        private int maxItems = DEFAULT_MAX_ITEMS;
        private final List<Entry> entries = new ArrayList<>();
        private boolean advancedLegacyData;

        private Builder(String id)
        {
            this.id = id;
        }

        /**
         * Not checked here; the constructor puts the bounds in order.
         */
        public Builder itemCountRange(int minItems, int maxItems)
        {
            this.minItems = minItems;
            this.maxItems = maxItems;
            return this;
        }

        public Builder addEntry(String itemId, int damage, int count, int min, int max, double weight, boolean hasLegacyTag)
        {
            entries.add(new Entry(itemId, damage, count, min, max, weight, hasLegacyTag));
            return this;
        }

        public Builder advancedLegacyData(boolean advancedLegacyData)
        {
            this.advancedLegacyData = advancedLegacyData;
            return this;
        }

        public LegacyInventoryGenerator build()
        {
            return new LegacyInventoryGenerator(id, minItems, maxItems, entries, advancedLegacyData);
        }
    }
}
