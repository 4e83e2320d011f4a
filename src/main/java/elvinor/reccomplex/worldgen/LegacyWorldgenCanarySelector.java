/*
 * Keeps a trimmed, blank-free, de-duplicated list of ids and picks one uniformly at random, or
 * nothing when the list is empty.
 */
package elvinor.reccomplex.worldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public final class LegacyWorldgenCanarySelector
{
    private final List<String> ids;

    public LegacyWorldgenCanarySelector(List<String> ids)
    {
        // Duplicates are removed after trimming, so " a" and "a" count once.
        this.ids = ids.stream()
                .map(String::trim)
                .filter(id -> !id.isBlank())
                .distinct()
                .toList();
    }

    public List<String> ids()
    {
        return ids;
    }

    public Optional<String> choose(RandomSource random)
    {
        if (ids.isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(ids.get(random.nextInt(ids.size())));
    }
}
