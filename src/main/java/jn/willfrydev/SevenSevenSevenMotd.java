/*
 * Boots the MOTD plugin on a Velocity proxy. The constructor keeps the injected proxy, logger and
 * data folder. When the proxy finishes initializing, the config is loaded, then the MOTD builder,
 * the ping listener and the command are created around that one shared config object. The listener
 * and the command also share a single MotdManager, and the command holds the listener so a reload
 * can refresh its favicon cache. A console banner is logged last.
 */
package jn.willfrydev;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import jn.willfrydev.command.MotdCommand;
import jn.willfrydev.config.MotdConfig;
import jn.willfrydev.listener.PingListener;
import jn.willfrydev.motd.MotdManager;

import org.slf4j.Logger;

@Plugin(
        id = "motd777",
        name = "777Motd",
        version = "1.0",
        authors = "ExampleDev"
)
public final class SevenSevenSevenMotd {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDir;

    private MotdConfig config;
    private MotdManager motdManager;
    private PingListener listener;

    /**
     * Velocity builds the plugin through Guice injection. The data directory is the plugin's own
     * folder, where config.yml and the icons live.
     */
    @Inject
    public SevenSevenSevenMotd(ProxyServer server, Logger logger, @DataDirectory Path dataDir) {
        this.server = server;
        this.logger = logger;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        this.config = new MotdConfig(dataDir);
        // This must run before the listener is built. reload creates config.yml if absent and
        // loads the YAML tree, and the listener constructor already reads the favicon settings,
        // which needs a loaded tree.
        this.config.reload();

        this.motdManager = new MotdManager(server, config);

        // Pasa dataDir al listener para cargar el favicon desde la carpeta del plugin
        this.listener = new PingListener(server, config, motdManager, dataDir);
        server.getEventManager().register(this, listener);

        // Registers the command as 777motd, with motd777 as an alias. Permission for reload is
        // checked inside the command itself.
        server.getCommandManager().register(
                "777motd",
                new MotdCommand(server, config, motdManager, listener),
                "motd777"
        );

        printBanner();
    }

    private void printBanner() {
        String banner = "\n ________ ________ ________       _____ ______   ________  _________  ________     \n|\\_____  \\\\_____  \\\\_____  \\     |\\   _ \\  _   \\\\   __  \\\\___   ___\\\\   ___ \\    \n \\|___/  /\\|___/  /\\|___/  /|    \\ \\  \\\\\\__\\ \\  \\\\  \\|\\  \\|___ \\  \\_\\ \\  \\_|\\ \\   \n     /  / /   /  / /   /  / /     \\ \\  \\\\|__| \\  \\\\  \\\\\\  \\   \\ \\  \\ \\ \\  \\ \\\\ \\  \n    /  / /   /  / /   /  / /       \\ \\  \\    \\ \\  \\\\  \\\\\\  \\   \\ \\  \\ \\ \\  \\_\\\\ \\ \n   /__/ /   /__/ /   /__/ /         \\ \\__\\    \\ \\__\\\\_______\\   \\ \\__\\ \\ \\_______\\\n   |__|/    |__|/    |__|/           \\|__|     \\|__|\\|_______|    \\|__|  \\|_______|\n                                                                                   \n                                                                                   \n                                                                                   \n                         777Motd v1.0 - by ExampleDev                              \n";
        logger.info(banner);
    }
}
