// Stand-in for Brigadier's LiteralCommandNode, written for this project.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        super(literal, requirement, command);
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.readWord().equals(getName())) {
            reader.setCursor(start);
            // Brigadier's message here names the expected literal instead.
            throw new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + reader.getString());
        }
        return null;
    }
}
