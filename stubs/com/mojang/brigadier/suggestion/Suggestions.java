// Stand-in for the host's Brigadier command library (not served by any registry here): only the members this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** A set of completions, without duplicates, sorted by text ignoring case. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(Collection<Suggestion> suggestions) {
        Set<Suggestion> distinct = new LinkedHashSet<>(suggestions);
        List<Suggestion> sorted = new ArrayList<>(distinct);
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        this.list = List.copyOf(sorted);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public static Suggestions merge(Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions suggestions : input) {
            all.addAll(suggestions.getList());
        }
        return new Suggestions(all);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
