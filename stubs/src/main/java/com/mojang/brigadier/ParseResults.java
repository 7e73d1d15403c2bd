// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * How far a command line was parsed: the context so far, the node where parsing stopped, and the
 * error if the line could not be read to its end.
 */
public class ParseResults<S> {
    /**
     * Brigadier's ParseResults holds a CommandContextBuilder, the reader and per-node exceptions
     * in place of these.
     */
    private final CommandContext<S> context;
    private final CommandNode<S> lastNode;
    private final CommandSyntaxException error;

    public ParseResults(CommandContext<S> context, CommandNode<S> lastNode, CommandSyntaxException error) {
        this.context = context;
        this.lastNode = lastNode;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public CommandNode<S> getLastNode() {
        return lastNode;
    }

    public CommandSyntaxException getError() {
        return error;
    }
}
