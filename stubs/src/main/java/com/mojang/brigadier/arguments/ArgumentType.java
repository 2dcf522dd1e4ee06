/*
 * Unlike brigadier's ArgumentType, this stub has no suggestion or example methods.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's argument parser. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
