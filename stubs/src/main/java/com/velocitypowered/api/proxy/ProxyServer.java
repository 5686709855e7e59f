// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;

/** The proxy, as a plug-in sees it. */
public interface ProxyServer {
    EventManager getEventManager();

    CommandManager getCommandManager();

    int getPlayerCount();

    ProxyConfig getConfiguration();
}
