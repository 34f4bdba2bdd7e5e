package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/**
 * Stand-in for Brigadier's string argument: one word, or the whole rest of the line.
 */
public final class StringArgumentType {

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Returns the end of the argument that starts at pos, or -1 when there is none. */
    public int read(String input, int pos) {
        int end = greedy ? input.length() : input.indexOf(' ', pos);
        if (end < 0) end = input.length();
        return end > pos ? end : -1;
    }
}
