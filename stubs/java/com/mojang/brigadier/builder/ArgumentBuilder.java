package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's argument builder, which here is also the node of the command tree:
 * its children, its command, and how it matches its part of the input.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    /** Reads this node's part of the input at pos into args; returns its end, or -1 when it does not match. */
    protected abstract int parse(String input, int pos, Map<String, String> args);

    /** Returns the command that the input from pos reaches through this node, or null. */
    public Command<S> match(String input, int pos, Map<String, String> args) {
        int end = parse(input, pos, args);
        if (end < 0) return null;
        if (end == input.length()) return command;
        // A single space separates the nodes, and a child needs at least one character.
        if (input.charAt(end) != ' ' || end + 1 == input.length()) return null;
        for (ArgumentBuilder<S, ?> child : children) {
            Map<String, String> childArgs = new HashMap<>(args);
            Command<S> found = child.match(input, end + 1, childArgs);
            if (found != null) {
                args.putAll(childArgs);
                return found;
            }
        }
        return null;
    }
}
