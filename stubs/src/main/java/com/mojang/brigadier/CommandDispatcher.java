// Stand-in for brigadier's CommandDispatcher: registers command trees and runs a command line
// through them, word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * A word that no child node takes, a node whose requirement the source does not meet, or a
     * line that ends on a node without a command fails as the server's unknown command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        Command<S> command = null;
        while (reader.canRead()) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> match = null;
            // The first matching child wins, in the order added; brigadier parses every matching
            // child and keeps the best.
            for (ArgumentBuilder<S, ?> child : children) {
                reader.setCursor(start);
                if (child.getRequirement().test(source) && child.parse(reader, arguments)) {
                    match = child;
                    break;
                }
            }
            if (match == null) {
                throw new CommandSyntaxException(UNKNOWN);
            }
            // Steps over the space before the next word.
            reader.skip();
            children = match.getArguments();
            command = match.getCommand();
        }
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return command.run(new CommandContext<>(source, arguments));
    }
}
