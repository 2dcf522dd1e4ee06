package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's string arguments: one word, or the rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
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

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String s;
        if (greedy) {
            s = reader.getRemaining();
            reader.setCursor(reader.getCursor() + s.length());
        } else {
            s = reader.readUnquotedString();
        }
        // An empty word or rest fails here, where brigadier's StringArgumentType returns the empty
        // string.
        if (s.isEmpty()) {
            throw new CommandSyntaxException("Expected string at position " + reader.getCursor());
        }
        return s;
    }
}
