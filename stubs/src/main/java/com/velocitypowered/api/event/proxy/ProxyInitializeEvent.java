// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.event.proxy;

/** Fired once when the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
