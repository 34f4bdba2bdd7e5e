package com.mojang.brigadier.context;

import java.util.Map;

/**
 * Stand-in for Brigadier's command context: the source and the parsed arguments.
 */
public class CommandContext<S> {

    private final S source;
    private final Map<String, String> arguments;

    public CommandContext(S source, Map<String, String> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        return type.cast(arguments.get(name));
    }
}
