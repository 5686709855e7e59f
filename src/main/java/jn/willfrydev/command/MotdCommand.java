/*
 * Handles /777motd with two subcommands. reload re-reads the config and refreshes the ping
 * listener's favicon cache. preview renders a MOTD and sends it to the caller. Only the first
 * argument is inspected, and no argument or any other value prints the usage line.
 */
package jn.willfrydev.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Locale;

import jn.willfrydev.config.MotdConfig;
import jn.willfrydev.listener.PingListener;
import jn.willfrydev.motd.MotdManager;

import net.kyori.adventure.text.Component;

public final class MotdCommand implements SimpleCommand {
    private final ProxyServer server;
    private final MotdConfig config;
    private final MotdManager motd;
    private final PingListener listener;

    public MotdCommand(ProxyServer server, MotdConfig config, MotdManager motd, PingListener listener) {
        this.server = server;
        this.config = config;
        this.motd = motd;
        this.listener = listener;
    }

    @Override
    public void execute(Invocation inv) {
        var args = inv.arguments();
        if (args.length == 0) {
            inv.source().sendMessage(Component.text("§bUso: §a/777motd <reload|preview>"));
            return;
        }
        // Lower-casing with Locale.ROOT makes RELOAD or Reload match whatever the server's default
        // locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (!inv.source().hasPermission("777motd.reload")) {
                    inv.source().sendMessage(Component.text("§cNo tienes permiso (777motd.reload)."));
                    return;
                }
                config.reload();
                // Clearing the listener's cache forces the favicon to be re-read under a possibly
                // changed path, even when the file's modification time is unchanged.
                if (listener != null) listener.onConfigReload(); // <-- importante para refrescar icono
                inv.source().sendMessage(Component.text("§a[777Motd] Config recargada."));
            }
            case "preview" -> {
                // Elegir lista: default o la primera disponible
                var sections = config.motdSections();
                List<String> lines = null;
                // Makes the same choice as the ping listener. It takes the default section if that
                // has lines, otherwise the first non-empty section in YAML order, since the config
                // returns a LinkedHashMap.
                if (sections != null && !sections.isEmpty()) {
                    lines = sections.get("default");
                    if (lines == null || lines.isEmpty()) {
                        for (List<String> l : sections.values()) {
                            if (l != null && !l.isEmpty()) { lines = l; break; }
                        }
                    }
                }
                if (lines == null || lines.isEmpty()) lines = List.of("&b777Motd", "&7Config vacía");

                int online = server.getPlayerCount();
                int max = server.getConfiguration().getShowMaxPlayers();
                // Centering is forced on here whatever the central setting says, and the version
                // name is fixed to Velocity.
                Component preview = motd.buildMotd(lines, true, online, max, "Velocity");

                inv.source().sendMessage(Component.text("§7[Vista previa de MOTD]"));
                inv.source().sendMessage(preview);
            }
            default -> inv.source().sendMessage(Component.text("§bUso: §a/777motd <reload|preview>"));
        }
    }

    /**
     * Always true, so every source may run the command, and the reload permission check in execute
     * is the only gate.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        // El /777motd es libre; reload se valida dentro (permiso 777motd.reload)
        return true;
    }
}
