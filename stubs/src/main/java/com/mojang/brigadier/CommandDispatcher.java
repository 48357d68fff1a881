// Stand-in for Brigadier's CommandDispatcher, written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Walks the command tree word by word, trying literals before arguments, and runs the command it ends on. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // A same-named command replaces the old one here; Brigadier instead merges the new node's
        // command and children into the existing node.
        root.getChildren().removeIf(existing -> existing.getName().equals(node.getName()));
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ParsedCommandNode<S>> nodes = new ArrayList<>();
        Map<String, Object> arguments = new HashMap<>();
        Failure failure = new Failure();
        CommandNode<S> last = walk(root, input, 0, source, nodes, arguments, failure);
        if (last == null) throw failure.error;
        return last.getCommand().run(new CommandContext<>(source, input, arguments, nodes));
    }

    private static final class Failure {
        CommandSyntaxException error = new CommandSyntaxException("Unknown or incomplete command");
        int position = -1;

        void offer(CommandSyntaxException candidate, int at) {
            if (at > position) {
                error = candidate;
                position = at;
            }
        }
    }

    private CommandNode<S> walk(CommandNode<S> node, String input, int cursor, S source,
                                List<ParsedCommandNode<S>> nodes, Map<String, Object> arguments, Failure failure) {
        if (cursor >= input.length()) {
            if (node.getCommand() != null && node != root) return node;
            failure.offer(new CommandSyntaxException("Unknown or incomplete command: " + input), cursor);
            return null;
        }
        if (node != root) {
            if (input.charAt(cursor) != ' ') {
                failure.offer(new CommandSyntaxException("Expected whitespace at position " + cursor + ": " + input), cursor);
                return null;
            }
            cursor++;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException error) {
                failure.offer(error, cursor);
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                failure.offer(new CommandSyntaxException("Incorrect argument for command at position " + cursor + ": " + input), cursor);
                continue;
            }
            nodes.add(new ParsedCommandNode<>(child, new StringRange(cursor, reader.getCursor())));
            if (child instanceof ArgumentCommandNode) arguments.put(child.getName(), value);
            CommandNode<S> last = walk(child, input, reader.getCursor(), source, nodes, arguments, failure);
            if (last != null) return last;
            nodes.remove(nodes.size() - 1);
            if (child instanceof ArgumentCommandNode) arguments.remove(child.getName());
        }
        failure.offer(new CommandSyntaxException("Unknown or incomplete command at position " + cursor + ": " + input), cursor);
        return null;
    }
}
