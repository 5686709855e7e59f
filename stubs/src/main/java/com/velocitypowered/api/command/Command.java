// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.command;

/** A command that can be registered with the {@link CommandManager}. */
public interface Command {
}
