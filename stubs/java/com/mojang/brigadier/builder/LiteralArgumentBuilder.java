package com.mojang.brigadier.builder;

import java.util.Map;

/**
 * Stand-in for Brigadier's literal node: matches its own word.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    /**
     * Public in this stub, unlike Brigadier, where this constructor is protected and literals are
     * made with the static literal factory.
     */
    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    protected int parse(String input, int pos, Map<String, String> args) {
        int end = pos + literal.length();
        boolean whole = input.startsWith(literal, pos) && (end == input.length() || input.charAt(end) == ' ');
        return whole ? end : -1;
    }
}
