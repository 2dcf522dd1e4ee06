package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for brigadier's dispatcher: a tree of literals and arguments, parsed word by word. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Runs a command line (without the slash); literals are tried before arguments. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            // A literal whose name matches wins at once; otherwise the first argument child that
            // parses is kept, whereas brigadier tries every relevant node and keeps the most
            // complete parse.
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(start);
                if (child.type() == null) {
                    if (reader.readUnquotedString().equals(child.getName())) {
                        next = child;
                        break;
                    }
                } else if (next == null) {
                    try {
                        arguments.put(child.getName(), child.type().parse(reader));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at position " + start);
            }
            if (next.type() != null) {
                // An argument matched; a later literal may not have. Re-parse to settle the cursor.
                reader.setCursor(start);
                arguments.put(next.getName(), next.type().parse(reader));
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
