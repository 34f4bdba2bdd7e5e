package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's dispatcher: holds the registered command trees and runs the command
 * that an input line reaches.
 */
public class CommandDispatcher<S> {

    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command that the input (without its leading slash) reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        for (LiteralArgumentBuilder<S> root : roots) {
            Map<String, String> args = new HashMap<>();
            Command<S> command = root.match(input, 0, args);
            if (command != null) return command.run(new CommandContext<>(source, args));
        }
        throw new CommandSyntaxException("Unknown or incomplete command: /" + input);
    }
}
