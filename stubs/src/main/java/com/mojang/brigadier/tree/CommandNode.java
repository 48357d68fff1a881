// Stand-in for Brigadier's CommandNode, written for this project.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A literal word or a typed argument, with its children, requirement and command. */
public abstract class CommandNode<S> {
    private final String name;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    protected CommandNode(String name, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public List<CommandNode<S>> getChildren() { return children; }

    /** Literals are tried before arguments. */
    public void addChild(CommandNode<S> child) {
        // A same-named child is added again, where Brigadier merges it into the existing one.
        if (child instanceof LiteralCommandNode) {
            int index = (int) children.stream().filter(node -> node instanceof LiteralCommandNode).count();
            children.add(index, child);
        } else {
            children.add(child);
        }
    }

    /** Reads this node's text at the cursor and returns its value (null for a literal). */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}
