// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: it receives messages and holds permissions. */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
