// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.util.Favicon;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/** What a server list ping answers: immutable, changed through {@link #asBuilder()}. */
public final class ServerPing {
    private final Version version;
    private final Players players;
    private final Component description;
    private final Favicon favicon;

    public ServerPing(Version version, Players players, Component description, Favicon favicon) {
        this.version = version;
        this.players = players;
        this.description = description;
        this.favicon = favicon;
    }

    public Version getVersion() {
        return version;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Optional<Favicon> getFavicon() {
        return Optional.ofNullable(favicon);
    }

    public Builder asBuilder() {
        return new Builder(this);
    }

    /** A copy of a ping with some parts replaced. */
    public static final class Builder {
        private final ServerPing from;
        private Component description;
        private Favicon favicon;

        private Builder(ServerPing from) {
            this.from = from;
            this.description = from.description;
            this.favicon = from.favicon;
        }

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        public Builder favicon(Favicon favicon) {
            this.favicon = favicon;
            return this;
        }

        public ServerPing build() {
            return new ServerPing(from.version, from.players, description, favicon);
        }
    }

    /** The protocol number and the version name shown in the list. */
    public static final class Version {
        private final int protocol;
        private final String name;

        public Version(int protocol, String name) {
            this.protocol = protocol;
            this.name = name;
        }

        public int getProtocol() {
            return protocol;
        }

        public String getName() {
            return name;
        }
    }

    /** The player counts shown in the list. */
    public static final class Players {
        private final int online;
        private final int max;

        public Players(int online, int max) {
            this.online = online;
            this.max = max;
        }

        public int getOnline() {
            return online;
        }

        public int getMax() {
            return max;
        }
    }
}
