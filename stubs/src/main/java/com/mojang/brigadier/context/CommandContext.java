// Stand-in for Brigadier's CommandContext, written for this project.
package com.mojang.brigadier.context;

import java.util.List;
import java.util.Map;

public final class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<ParsedCommandNode<S>> nodes;

    public CommandContext(S source, String input, Map<String, Object> arguments, List<ParsedCommandNode<S>> nodes) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
        this.nodes = List.copyOf(nodes);
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A wrong type throws ClassCastException here; Brigadier throws IllegalArgumentException
        // and also accepts primitive classes.
        return type.cast(value);
    }
}
