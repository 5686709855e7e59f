// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.proxy.config;

/** The proxy's settings. */
public interface ProxyConfig {
    int getShowMaxPlayers();
}
