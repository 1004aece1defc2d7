// Stand-in for Brigadier's CommandSyntaxException: a parse or execution error with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, StringReader reader) {
        super(reader == null ? message : message + " at position " + reader.getCursor() + ": " + reader.getString());
    }

    public CommandSyntaxException(String message) {
        this(message, null);
    }
}
