package jn.willfrydev.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.ConfigurationOptions;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Config de MOTD con autocreación y compatibilidad de métodos.
 * Estructura YAML esperada:
 *
 * enabled: true
 * central: true
 * motds:
 *   default:
 *     - "&aBienvenido a &bSampleCraft"
 *     - "&7Jugadores conectados: &f%%online%%/&f%%max%%"
 *   web:
 *     - "&bConéctate desde la web oficial!"
 *     - "&7Versión: &f%%version%%"
 *   tienda:
 *     - "&6Visita nuestra tienda"
 *     - "&eOfertas cada semana"
 * favicon:
 *   enabled: true
 *   file: "icons/favicon.png"
 * sample:
 *   enabled: false
 *   lines:
 *     - "&7Discord: &bdiscord.gg/mi-servidor"
 *     - "&aSíguenos: &f@SampleCraft"
 */
public final class MotdConfig {

    private final Path dataFolder;
    private final Path filePath;
    /**
     * The loader is bound to filePath for the object's lifetime and writes in YAML block style.
     */
    private YamlConfigurationLoader loader;
    /**
     * root stays null until reload() runs, so every getter requires reload() to have been called
     * first.
     */
    private ConfigurationNode root;

    public MotdConfig(Path dataFolder) {
        this.dataFolder = dataFolder;
        this.filePath = dataFolder.resolve("config.yml");
        this.loader = YamlConfigurationLoader.builder()
                .path(filePath)
                .nodeStyle(NodeStyle.BLOCK)
                .build();
    }

    /** Recarga del YAML (crea archivo por defecto si no existe). */
    public void reload() {
        // The file is created before loading so the loader always finds one. A failure in either
        // step surfaces as a RuntimeException.
        ensureDefaults();
        try {
            // Each call replaces the whole tree, so later getter calls see only the new values.
            root = loader.load(ConfigurationOptions.defaults());
        } catch (IOException e) {
            throw new RuntimeException("Error al cargar config.yml", e);
        }
    }

    /** Igual que reload(); la ruta se ignora. */
    public void reload(Path ignored) {
        reload();
    }

    /** ¿El MOTD está habilitado? */
    public boolean enabled() {
        // A missing key falls back to its default: enabled true, central false, favicon enabled
        // true, favicon file "icons/favicon.png".
        return root.node("enabled").getBoolean(true);
    }

    /** ¿Centrar el MOTD? */
    public boolean central() {
        return root.node("central").getBoolean(false);
    }

    /** ¿Favicon habilitado? */
    public boolean faviconEnabled() {
        return root.node("favicon", "enabled").getBoolean(true);
    }

    /** Ruta relativa del favicon dentro de la carpeta del plugin. */
    public String faviconFile() {
        return root.node("favicon", "file").getString("icons/favicon.png");
    }

    /**
     * Lee las secciones "motds" como mapa { nombre -> lista de líneas }.
     * Soporta claves como default/web/discord (no requiere claves fijas).
     */
    public Map<String, List<String>> motdSections() {
        // A LinkedHashMap keeps the order in which childrenMap yields the sections. Callers treat
        // that order as "first available".
        Map<String, List<String>> out = new LinkedHashMap<>();
        ConfigurationNode sec = root.node("motds");
        // A missing or null "motds" key yields an empty map, never null.
        if (sec.virtual() || sec.isNull()) return out;

        for (Map.Entry<Object, ? extends ConfigurationNode> e : sec.childrenMap().entrySet()) {
            String key = String.valueOf(e.getKey());
            ConfigurationNode listNode = e.getValue();

            List<String> lines = new ArrayList<>();
            // A section that is not a list contributes no lines.
            for (ConfigurationNode n : listNode.childrenList()) {
                String s = n.getString();
                // Entries without a string value are skipped.
                if (s != null) lines.add(s);
            }
            // Empty sections are still stored, so callers have to skip them themselves.
            out.put(key, lines);
        }
        return out;
    }

    /** Alias de motdSections(). */
    public Map<String, List<String>> motds() {
        return motdSections();
    }

    /** Crea la carpeta y el config.yml por defecto si no existen. */
    private void ensureDefaults() {
        try {
            Files.createDirectories(dataFolder);
            // An existing config.yml is never overwritten, so user edits survive every reload.
            if (Files.notExists(filePath)) {
                // The config.yml bundled on the classpath takes precedence. The inline text below
                // is used only when that resource is absent.
                try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                    if (in != null) {
                        Files.copy(in, filePath);
                    } else {
                        // Fallback si no está en resources
                        String def = """
                        enabled: true
                        central: true

                        motds:
                          default:
                            - "&aBienvenido a &bSampleCraft"
                            - "&7Jugadores conectados: &f%%online%%/&f%%max%%"

                          web:
                            - "&bConéctate desde la web oficial!"
                            - "&7Versión: &f%%version%%"

                          tienda:
                            - "&6Visita nuestra tienda"
                            - "&eOfertas cada semana"

                        favicon:
                          enabled: true
                          file: "icons/favicon.png"

                        sample:
                          enabled: false
                          lines:
                            - "&7Discord: &bdiscord.gg/mi-servidor"
                            - "&aSíguenos: &f@SampleCraft"
                        """;
                        Files.writeString(filePath, def, StandardCharsets.UTF_8, StandardOpenOption.CREATE);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo crear/cargar config.yml", e);
        }
    }
}
