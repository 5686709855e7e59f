// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.server.ServerPing;

import java.util.Objects;

/** Fired for a server list ping; the ping that listeners leave is sent back. */
public final class ProxyPingEvent {
    private ServerPing ping;

    public ProxyPingEvent(ServerPing ping) {
        this.ping = Objects.requireNonNull(ping, "ping");
    }

    public ServerPing getPing() {
        return ping;
    }

    public void setPing(ServerPing ping) {
        this.ping = Objects.requireNonNull(ping, "ping");
    }
}
