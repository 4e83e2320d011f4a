// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider
{
    /**
     * Only prefix matches count here; the game's version also matches right after an underscore in
     * the candidate.
     */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder)
    {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates)
        {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(remaining))
            {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder)
    {
        return suggest(candidates::iterator, builder);
    }
}
