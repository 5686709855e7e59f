// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the commands by alias and runs typed lines. */
public final class CommandManager {
    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {}

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
        for (String other : otherAliases) {
            commands.put(other.toLowerCase(Locale.ROOT), (SimpleCommand) command);
        }
    }

    /**
     * Runs a line such as "777motd reload": the first word picks the command, the rest are its
     * arguments. Returns false when no command of that name may be run by the source; whatever the
     * command throws reaches the caller.
     */
    public boolean executeImmediately(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        Call call = new Call(source, Arrays.copyOfRange(words, 1, words.length));
        if (command == null || !command.hasPermission(call)) return false;
        command.execute(call);
        return true;
    }
}
