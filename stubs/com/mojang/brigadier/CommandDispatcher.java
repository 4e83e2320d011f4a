// Stand-in for the host's Brigadier command library (not served by any registry here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.ParseResults.ParsedNode;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree and parses, runs and completes command lines against it. Nodes are
 * separated by single spaces; a node whose requirement the source fails is treated as absent.
 */
public class CommandDispatcher<S> {
    private static final char SEPARATOR = ' ';
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(
            new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(
            new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command to the root, merging it into a command of the same name; returns the node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Attempt<S> best = parseChildren(root, reader, source, List.of());
        reader.setCursor(best.cursor());
        return new ParseResults<>(context(source, input, best.nodes(), best.nodes().size()), reader, best.errors(),
                best.nodes());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the command of the deepest node parsed. Fails when input is left over (with the one
     * argument error when there is exactly one) or when that node has no command.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (parse.nodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /**
     * Completes the token that ends at {@code cursor}: the children of the last node finished
     * before it offer literals that start with the token and their arguments' suggestions.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String input = parse.getReader().getString().substring(0, cursor);
        S source = parse.getContext().getSource();
        CommandNode<S> parent = root;
        int start = 0;
        int depth = 0;
        for (ParsedNode<S> parsed : parse.nodes()) {
            if (parsed.end() >= cursor) {
                break;
            }
            parent = parsed.node();
            start = parsed.end() + 1;
            depth++;
        }
        CommandContext<S> context = context(source, input, parse.nodes(), depth);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(source)) {
                try {
                    futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException e) {
                    // A provider that cannot read what was typed offers nothing.
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }

    /**
     * Tries each relevant child at the reader's cursor and goes on into the children of each that
     * parses; returns the best attempt (all input read first, then no errors, then the first).
     */
    private Attempt<S> parseChildren(CommandNode<S> parent, StringReader reader, S source, List<ParsedNode<S>> path) {
        int start = reader.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        Attempt<S> best = null;
        for (CommandNode<S> child : relevantChildren(parent, reader, source)) {
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != SEPARATOR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<ParsedNode<S>> nodes = new ArrayList<>(path);
            nodes.add(new ParsedNode<>(child, start, reader.getCursor(), value));
            Attempt<S> attempt;
            if (reader.canRead(2)) {
                reader.skip();
                attempt = parseChildren(child, reader, source, nodes);
            } else {
                attempt = new Attempt<>(nodes, reader.getCursor(), Map.of());
            }
            if (best == null || attempt.isBetterThan(best, reader.getString().length())) {
                best = attempt;
            }
        }
        return best != null ? best : new Attempt<>(path, start, errors);
    }

    /** The literal child naming the next word if the source may use it, else every usable argument child. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> parent, StringReader reader, S source) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(SEPARATOR);
        CommandNode<S> literal = parent.getChild(space < 0 ? remaining : remaining.substring(0, space));
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof ArgumentCommandNode && child.canUse(source)) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** A context with the arguments of the first {@code count} nodes and the command of the last of them. */
    private CommandContext<S> context(S source, String input, List<ParsedNode<S>> nodes, int count) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (ParsedNode<S> parsed : nodes.subList(0, count)) {
            if (parsed.node() instanceof ArgumentCommandNode) {
                arguments.put(parsed.node().getName(), parsed.value());
            }
        }
        return new CommandContext<>(source, input, arguments, count == 0 ? null : nodes.get(count - 1).node().getCommand());
    }

    private record Attempt<S>(List<ParsedNode<S>> nodes, int cursor, Map<CommandNode<S>, CommandSyntaxException> errors) {
        boolean isBetterThan(Attempt<S> other, int length) {
            boolean complete = cursor == length;
            if (complete != (other.cursor == length)) {
                return complete;
            }
            return errors.isEmpty() && !other.errors.isEmpty();
        }
    }
}
