// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed
// line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the line (without a leading slash) against the tree and runs the command of the
     * node it ends on. Literals are tried before arguments at each level.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        // Redirects and forks are never followed here, unlike Brigadier, so a redirected alias
        // ends without a command.
        CommandNode<S> last = walk(root, reader, arguments, true);
        if (last == null || reader.canRead()) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        if (last.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        return last.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Returns the deepest node that consumed the whole line and has a command, or null. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, boolean first)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        int start = reader.getCursor();
        if (!first) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
            }
            reader.skip();
        }
        int afterSpace = reader.getCursor();
        CommandSyntaxException failure = null;
        CommandSyntaxException deeperFailure = null;
        // Children are tried without checking any requires(...) condition, unlike Brigadier, which
        // skips nodes the source may not use.
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(afterSpace);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException ex) {
                if (failure == null || !(child instanceof LiteralCommandNode)) {
                    failure = ex;
                }
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                continue;
            }
            Map<String, Object> branch = new HashMap<>(arguments);
            if (value != null) {
                branch.put(child.getName(), value);
            }
            try {
                CommandNode<S> end = walk(child, reader, branch, false);
                // The first child whose branch consumes the whole line and ends on a command wins,
                // where Brigadier compares all parse results and prefers the one without errors.
                if (end != null && !reader.canRead() && end.getCommand() != null) {
                    arguments.clear();
                    arguments.putAll(branch);
                    return end;
                }
            } catch (CommandSyntaxException ex) {
                deeperFailure = ex;
            }
        }
        if (deeperFailure != null) {
            throw deeperFailure;
        }
        if (failure != null && node != root) {
            throw failure;
        }
        reader.setCursor(start);
        return null;
    }
}
