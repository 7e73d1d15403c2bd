// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses typed lines against it and runs the command they reach. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // This returns the root's child under the built node's name, whereas Brigadier returns the
        // built node itself.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) {
            throw parse.getError();
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            String input = context.getInput();
            throw new CommandSyntaxException(null, new LiteralMessage("Unknown or incomplete command"), input,
                    input.length());
        }
        // Only the reached node's command runs, once; redirects and forks, which Brigadier
        // follows, are not handled here.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        Best<S> best = new Best<>();
        walk(root, new StringReader(input), source, new LinkedHashMap<>(), new ArrayList<>(), best);
        CommandContext<S> context = new CommandContext<>(source, input, best.arguments, best.command, best.nodes);
        return new ParseResults<>(context, best.node, best.atEnd ? null : best.error);
    }

    /** The deepest parse found so far, and the error that stopped the others. */
    private static final class Best<S> {
        boolean atEnd;
        int cursor = -1;
        CommandNode<S> node;
        Map<String, Object> arguments = new HashMap<>();
        List<ParsedCommandNode<S>> nodes = new ArrayList<>();
        Command<S> command;
        CommandSyntaxException error;
        int errorCursor = -1;

        void record(CommandNode<S> node, int cursor, boolean atEnd, Map<String, Object> arguments,
                    List<ParsedCommandNode<S>> nodes) {
            this.node = node;
            this.cursor = cursor;
            this.atEnd = atEnd;
            this.arguments = new HashMap<>(arguments);
            this.nodes = new ArrayList<>(nodes);
            this.command = node.getCommand();
        }
    }

    /**
     * Tries each usable child at the reader's cursor, literals first, and stops at the first parse
     * that reads the whole line and reaches a node with a command. Returns whether it found one.
     */
    private boolean walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                         List<ParsedCommandNode<S>> nodes, Best<S> best) {
        if (!reader.canRead()) {
            if (node.getCommand() != null || !best.atEnd) {
                best.record(node, reader.getCursor(), true, arguments, nodes);
            }
            return node.getCommand() != null;
        }
        if (!best.atEnd && reader.getCursor() >= best.cursor) {
            best.record(node, reader.getCursor(), false, arguments, nodes);
        }
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                fail(best, new CommandSyntaxException(null,
                        new LiteralMessage("Expected whitespace to end one argument, but found trailing data"),
                        reader.getString(), start));
                return false;
            }
            start++;
        }
        // Literals are tried first, then arguments, and the walk returns at the first branch that
        // reads to the end at a node with a command. Brigadier instead tries only the literal
        // whose name matches the next word, or else all arguments, and ranks every result.
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S>) {
                children.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                children.add(child);
            }
        }
        boolean any = false;
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader copy = new StringReader(reader.getString());
            copy.setCursor(start);
            Object value;
            try {
                value = child.parse(copy);
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode<S>)) {
                    fail(best, e);
                }
                continue;
            }
            any = true;
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            if (!(child instanceof LiteralCommandNode<S>)) {
                args.put(child.getName(), value);
            }
            List<ParsedCommandNode<S>> path = new ArrayList<>(nodes);
            path.add(new ParsedCommandNode<>(child, new StringRange(start, copy.getCursor())));
            if (walk(child, copy, source, args, path, best)) {
                return true;
            }
        }
        if (!any && best.errorCursor < start) {
            int end = reader.getString().indexOf(' ', start);
            fail(best, new CommandSyntaxException(null, new LiteralMessage(node == root ? "Unknown command"
                    : "Incorrect argument for command"), reader.getString(), end < 0 ? reader.getString().length() : end));
        }
        return false;
    }

    private static <S> void fail(Best<S> best, CommandSyntaxException e) {
        if (e.getCursor() >= best.errorCursor) {
            best.error = e;
            best.errorCursor = e.getCursor();
        }
    }

    /** Completions for the last word of the line, from the children of the node parsed before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getContext().getInput();
        int start = input.lastIndexOf(' ') + 1;
        ParseResults<S> before = parse(input.substring(0, Math.max(0, start - 1)), parse.getContext().getSource());
        CommandNode<S> parent = start == 0 || before.getLastNode() == null ? root : before.getLastNode();
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) {
                continue;
            }
            try {
                // Each child's suggestions are joined synchronously and concatenated in child
                // order, whereas Brigadier merges them into one sorted list without duplicates.
                all.addAll(child.listSuggestions(before.getContext(), new SuggestionsBuilder(input, start)).join().getList());
            } catch (CommandSyntaxException ignored) {
                // this child offers nothing here
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
