// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table. The stand-in's tables are plain: a number of rolls, each drawing one weighted entry with a count
 * between its minimum and maximum; the stacks land in random empty slots, as the game's chests do.
 */
public final class LootTable
{
    public static final LootTable EMPTY = new LootTable(0, 0, List.of());

    private final int minRolls;
    private final int maxRolls;
    private final List<Entry> entries;

    public LootTable(int minRolls, int maxRolls, List<Entry> entries)
    {
        this.minRolls = minRolls;
        this.maxRolls = maxRolls;
        this.entries = List.copyOf(entries);
    }

    public List<ItemStack> getRandomItems(LootParams params, long seed)
    {
        Random random = new Random(seed);
        List<ItemStack> stacks = new ArrayList<>();
        int totalWeight = entries.stream().mapToInt(Entry::weight).sum();
        if (totalWeight <= 0)
        {
            return stacks;
        }
        int rolls = minRolls + (maxRolls > minRolls ? random.nextInt(maxRolls - minRolls + 1) : 0);
        for (int roll = 0; roll < rolls; roll++)
        {
            int cursor = random.nextInt(totalWeight);
            for (Entry entry : entries)
            {
                cursor -= entry.weight();
                if (cursor < 0)
                {
                    int count = entry.min() + (entry.max() > entry.min() ? random.nextInt(entry.max() - entry.min() + 1) : 0);
                    stacks.add(new ItemStack(entry.item(), count));
                    break;
                }
            }
        }
        return stacks;
    }

    public void fill(Container container, LootParams params, long seed)
    {
        List<ItemStack> stacks = getRandomItems(params, seed);
        List<Integer> emptySlots = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++)
        {
            if (container.getItem(slot).isEmpty())
            {
                emptySlots.add(slot);
            }
        }
        Collections.shuffle(emptySlots, new Random(seed ^ 0x5DEECE66DL));
        for (int i = 0; i < stacks.size() && i < emptySlots.size(); i++)
        {
            container.setItem(emptySlots.get(i), stacks.get(i));
        }
    }

    public record Entry(Item item, int weight, int min, int max)
    {
    }
}
