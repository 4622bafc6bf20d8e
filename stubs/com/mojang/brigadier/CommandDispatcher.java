// Stand-in for Brigadier's CommandDispatcher: holds the registered literal trees, walks a command line
// node by node (hiding nodes whose requirement fails) and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        CommandSyntaxException error = null;
        while (reader.canRead()) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            // Children are tried in the order they were added, and the first whose parse returns
            // true wins. A greedy argument added before a literal would swallow it, whereas real
            // Brigadier takes a matching literal first.
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) continue;
                reader.setCursor(start);
                try {
                    if (child.parse(reader, context)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            error = null;
            context.setCommand(next.getCommand());
            children = next.getArguments();
            if (reader.canRead()) reader.setCursor(reader.getCursor() + 1);
        }
        return new ParseResults<>(context, reader, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) throw parse.error;
        StringReader reader = parse.getReader();
        Command<S> command = parse.getContext().getCommand();
        if (reader.canRead() || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position "
                    + reader.getCursor() + ": " + reader.getString() + "<--[HERE]");
        }
        return command.run(parse.getContext());
    }
}
