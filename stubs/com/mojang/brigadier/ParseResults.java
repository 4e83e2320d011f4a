// Stand-in for the host's Brigadier command library (not served by any registry here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** How far a command line was parsed: the context built, where the reader stopped, and why. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final ImmutableStringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    private final List<ParsedNode<S>> nodes;

    ParseResults(CommandContext<S> context, ImmutableStringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions, List<ParsedNode<S>> nodes) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.nodes = nodes;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public ImmutableStringReader getReader() {
        return reader;
    }

    /** Why each child failed where parsing stopped; empty when some child matched. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }

    List<ParsedNode<S>> nodes() {
        return nodes;
    }

    /** A node matched from {@code start} to {@code end} of the input, with its argument value. */
    record ParsedNode<S>(CommandNode<S> node, int start, int end, Object value) {
    }
}
