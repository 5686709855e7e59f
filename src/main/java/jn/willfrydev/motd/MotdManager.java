package jn.willfrydev.motd;

import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jn.willfrydev.config.MotdConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Construye la MOTD como Component (Adventure) a partir de líneas del config.
 * Soporta:
 *  - Placeholders simples: %%online%% %%max%% %%version%%
 *  - Colores legacy de Velocity/Adventure: & 0-9 a-f k l m n o r
 *  - HEX: &x&R&R&G&G&B&B  y  &#RRGGBB
 *  - Centrado aproximado en 2 líneas (si MOTD es multi-línea, se centra cada línea)
 */
public final class MotdManager {

    // long objetivo de línea (aprox) para centrar
    private static final int CENTER_TARGET = 50;

    private final ProxyServer server;
    private final MotdConfig config;

    /**
     * This accepts '&' codes in both &#RRGGBB and &x&R&R&G&G&B&B hex forms.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    public MotdManager(ProxyServer server, MotdConfig config) {
        this.server = server;
        this.config = config;
    }

    /**
     * Genera la MOTD actual como Component.
     */
    public Component buildMotd(List<String> lines, boolean center, int online, int max, String versionName) {
        // Placeholders are replaced before centering, so the substituted numbers count toward the
        // visible length.
        String motdRaw = joinTwo(lines);
        motdRaw = applyPlaceholders(motdRaw, online, max, versionName);
        motdRaw = normalizeHex(motdRaw);

        if (center) {
            motdRaw = centerLines(motdRaw);
        }

        return legacy.deserialize(motdRaw);
    }

    /**
     * Vista previa (usa valores actuales del servidor).
     */
    public Component buildPreview() {
        List<String> demo = new ArrayList<>();
        demo.add("&aBienvenido a &b777Motd");
        demo.add("&7Jugadores: &f%%online%%/&f%%max%%  &8(%%version%%)");

        return buildMotd(demo, config.central(),
                server.getPlayerCount(),
                server.getConfiguration().getShowMaxPlayers(),
                "Velocity");
    }

    /* ===================== Helpers ===================== */

    private String joinTwo(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        if (lines.size() == 1) return lines.get(0);
        // Only the first two lines are kept, and any further entries are dropped.
        return lines.get(0) + "\n" + lines.get(1);
    }

    /**
     * A null version name is shown as "Minecraft".
     */
    private String applyPlaceholders(String s, int online, int max, String versionName) {
        if (s == null) return "";
        return s
                .replace("%%online%%", String.valueOf(online))
                .replace("%%max%%", String.valueOf(max))
                .replace("%%version%%", versionName == null ? "Minecraft" : versionName);
    }

    // Devuelve la cadena sin cambios; el serializador ya interpreta los formatos HEX
    private String normalizeHex(String s) {
        if (s == null) return "";
        return s;
    }

    private String centerLines(String raw) {
        // A limit of -1 keeps trailing empty strings, so a trailing newline survives the rebuild.
        String[] arr = raw.split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            String line = arr[i];
            String visible = stripLegacy(line);
            // Pad is half the gap between 50 and the visible length, rounded down. For example, 20
            // visible characters give 15 spaces, and 49 or more give none. Width is counted in
            // characters, not rendered pixels.
            int pad = Math.max(0, (CENTER_TARGET - visible.length()) / 2);
            if (pad > 0) out.append(" ".repeat(pad));
            out.append(line);
            if (i < arr.length - 1) out.append("\n");
        }
        return out.toString();
    }

    // Quita códigos legacy (&a, &x, &#RRGGBB, etc.) de una cadena, pero preserva todo lo demás.
    // Patrones precompilados a nivel de clase
    private static final Pattern STRIP_LEGACY = Pattern.compile("(?i)&[0-9A-FK-OR]|(?:&x(?:&[0-9A-F]){6})");
    private static final Pattern HEX_HASH = Pattern.compile("(?i)&#([0-9A-F]{6})");

    private String stripLegacy(String s) {
        if (s == null) return "";
        // Elimina secuencias &#RRGGBB, luego &x(&hexhex) y códigos simples & [0-9A-FK-OR]
        String noHashHex = HEX_HASH.matcher(s).replaceAll("");
        // &x is not in the single-code class, so a six-digit &x sequence is removed only as a
        // whole.
        return STRIP_LEGACY.matcher(noHashHex).replaceAll("");
    }

}
