// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.command;

/** A command that gets the words after its name as arguments. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** Who runs the command, and with which arguments. */
    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
