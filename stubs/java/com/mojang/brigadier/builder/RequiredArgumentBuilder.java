package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

/**
 * Stand-in for Brigadier's argument node: reads a string argument under its name.
 */
public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {

    private final String name;
    private final StringArgumentType type;

    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    protected int parse(String input, int pos, Map<String, String> args) {
        // Brigadier's word() accepts only letters, digits and _-.+, while this read takes anything
        // before a space.
        int end = type.read(input, pos);
        if (end >= 0) args.put(name, input.substring(pos, end));
        return end;
    }
}
