/*
 * Rewrites proxy ping responses. When the MOTD is enabled it picks the configured lines, builds
 * the description through MotdManager with live player counts, and attaches a favicon. The favicon
 * is decoded once and cached together with its relative path and file modification time. Each ping
 * compares the current path and timestamp against that cache and reloads only on a mismatch.
 * Images come from the plugin folder, or from JAR resources when the file is missing.
 */
package jn.willfrydev.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.Favicon;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import jn.willfrydev.config.MotdConfig;
import jn.willfrydev.motd.MotdManager;

import net.kyori.adventure.text.Component;

public final class PingListener {
    private final ProxyServer server;
    private final MotdConfig config;
    private final MotdManager motd;
    private final Path dataFolder;

    // caché favicon
    private volatile Favicon cachedFavicon;
    /**
     * These fields are volatile so that writes made while handling a ping or a reload are visible
     * to other threads. A cachedMtime of -1 marks a resource favicon or no favicon.
     */
    private volatile String cachedFileName;
    private volatile long cachedMtime = -1L;

    public PingListener(ProxyServer server, MotdConfig config, MotdManager motd, Path dataFolder) {
        this.server = server;
        this.config = config;
        this.motd = motd;
        this.dataFolder = dataFolder;

        // Asegura carpeta de iconos y pre-carga inicial
        ensureIconFolder();
        warmupFavicon();
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        ensureIconFolder();
        warmupFavicon();
    }

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        // When the MOTD is disabled, the ping goes out as it arrived.
        if (!config.enabled()) return;

        List<String> lines = resolveLines(event);

        int online = server.getPlayerCount();
        int max = server.getConfiguration().getShowMaxPlayers();
        String versionName = event.getPing().getVersion() != null ? event.getPing().getVersion().getName() : "Minecraft";

        Component comp = motd.buildMotd(lines, config.central(), online, max, versionName);

        ServerPing ping = event.getPing();
        event.setPing(ping.asBuilder().description(comp).build());

        // favicon desde caché
        Favicon fav = getCachedFaviconIfAny();
        if (fav != null) {
            // Builds from event.getPing() rather than the earlier ping variable, so the new
            // description set above is kept.
            event.setPing(event.getPing().asBuilder().favicon(fav).build());
        }
    }

    /** Toma las líneas desde "motds" (default o primera disponible) o fallback. */
    private List<String> resolveLines(ProxyPingEvent event) {
        var sections = config.motdSections();
        if (sections == null || sections.isEmpty()) {
            return List.of("&b777Motd", "&7Config vacía");
        }
        List<String> def = sections.get("default");
        if (def != null && !def.isEmpty()) return def;

        for (List<String> l : sections.values()) {
            if (l != null && !l.isEmpty()) return l;
        }
        return List.of("&b777Motd", "&7Sin motds");
    }

    /** Crea la carpeta del favicon si no existe. */
    private void ensureIconFolder() {
        try {
            String rel = config.faviconFile();
            if (rel == null || rel.isEmpty()) rel = "icons/favicon.png";
            // For example, the default icons/favicon.png resolves under the data folder, so an
            // icons folder is created there. Errors are swallowed so that startup and reload
            // continue.
            Path out = dataFolder.resolve(rel).normalize();
            Path parent = out.getParent();
            if (parent != null) Files.createDirectories(parent);
        } catch (Exception ignored) {}
    }

    /** Llamar tras /777motd reload. */
    public void onConfigReload() {
        // Nulling the favicon defeats warmupFavicon's unchanged-file shortcut, which forces a
        // fresh decode.
        cachedFavicon = null;
        cachedFileName = null;
        cachedMtime = -1L;
        ensureIconFolder();
        warmupFavicon();
    }

    /** Carga el favicon en caché (archivo del plugin o recursos del JAR). */
    private void warmupFavicon() {
        if (!config.faviconEnabled()) {
            cachedFavicon = null;
            return;
        }
        String rel = config.faviconFile();
        if (rel == null || rel.isEmpty()) rel = "icons/favicon.png";

        Path file = dataFolder.resolve(rel).normalize();
        try {
            if (Files.exists(file)) {
                long mtime = Files.getLastModifiedTime(file).toMillis();
                if (rel.equals(cachedFileName) && cachedFavicon != null && mtime == cachedMtime) return;

                cachedFavicon = loadFaviconFromPath(file);
                cachedFileName = rel;
                // If decoding failed, the name and time are stored with a null favicon.
                // getCachedFaviconIfAny then sees the null and calls back here on the next ping.
                cachedMtime = mtime;
            } else {
                // Fallbacks desde recursos del JAR
                String[] candidates = new String[] { "/" + rel, "/icons/favicon.png", "/favicon.png" };
                // Tries resources in order, starting with the configured path under the JAR root;
                // with the default path, the first two candidates are the same. The first resource
                // that exists is used, even if it then fails to decode.
                for (String res : candidates) {
                    try (InputStream in = getClass().getResourceAsStream(res)) {
                        if (in != null) {
                            cachedFavicon = loadFaviconFromStream(in);
                            cachedFileName = rel;
                            // Storing rel stops getCachedFaviconIfAny from rescanning resources on
                            // each ping while the file stays missing.
                            cachedMtime = -1L;
                            return;
                        }
                    }
                }
                // Nothing was found, so the null name makes each later ping retry until a file or
                // resource appears.
                cachedFavicon = null;
                cachedFileName = null;
                cachedMtime = -1L;
            }
        } catch (Exception ignored) {
            cachedFavicon = null;
        }
    }

    /** Devuelve el favicon en caché, recargándolo si cambió el archivo o la ruta configurada. */
    private Favicon getCachedFaviconIfAny() {
        try {
            String rel = config.faviconFile();
            if (rel == null || rel.isEmpty()) rel = "icons/favicon.png";
            Path file = dataFolder.resolve(rel).normalize();

            if (Files.exists(file)) {
                long mtime = Files.getLastModifiedTime(file).toMillis();
                // A changed path, a missing image or any differing timestamp triggers a reload, so
                // replacing the file on disk takes effect on the next ping.
                if (!rel.equals(cachedFileName) || cachedFavicon == null || mtime != cachedMtime) {
                    warmupFavicon();
                }
            } else {
                if (!Objects.equals(cachedFileName, rel)) warmupFavicon();
            }
        } catch (Exception ignored) {}
        return cachedFavicon;
    }

    private Favicon loadFaviconFromPath(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            return loadFaviconFromStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private Favicon loadFaviconFromStream(InputStream in) {
        try {
            BufferedImage img = ImageIO.read(in);
            // ImageIO returns null when no reader recognizes the data. That, or any exception from
            // decoding or from Favicon.create, yields no favicon rather than failing the ping.
            if (img == null) return null;
            return Favicon.create(img);
        } catch (Exception e) {
            return null;
        }
    }
}
