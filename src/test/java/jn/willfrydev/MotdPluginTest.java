/*
 * Before each test, loads the plug-in into a new proxy that has its own temporary plugins folder,
 * then works it the way a server owner would: editing config.yml and icon files in the data
 * folder, running /777motd as console or as a user without permission, and reading the MOTD and
 * favicon back from pings. Commands go through the proxy's command manager and pings through its
 * event manager, so every check sees only what the plug-in leaves on the ServerPing or sends to
 * the source. Messages and descriptions are compared as legacy § text. The later tests pin the
 * rules behind those steps: how lines are chosen, centred and coloured, when config.yml is written
 * or read again, and when a favicon is read or dropped.
 */
package jn.willfrydev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.Favicon;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jn.willfrydev.motd.MotdManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/** The plug-in as the stand-in proxy loads it: what a user does with it, then the rules those steps rest on. */
class MotdPluginTest {
    /**
     * The default config's two lines as a ping shows them, with placeholders filled and centred.
     * The expected padding fits (50 − visible length) / 2: "Bienvenido a SampleCraft" has 24
     * characters and gets 13 spaces. "Jugadores conectados: 0/500" has 27 characters and gets 11,
     * since 23 / 2 rounds down. 0/500 is the proxy's player count and its configured maximum.
     */
    private static final String DEFAULT_MOTD =
            "             §aBienvenido a §bSampleCraft\n           §7Jugadores conectados: §f0/500";
    private static final String USAGE = "§bUso: §a/777motd <reload|preview>";

    /**
     * JUnit gives each test a new empty folder, so no config.yml or icon is left over from another
     * test.
     */
    @TempDir
    Path plugins;
    /**
     * The data folder the proxy hands the plug-in, which these tests expect to be named motd777;
     * start() sets it.
     */
    Path data;
    StandInProxy proxy;
    /**
     * Holds every permission and is shared by all calls in one test, so its messages pile up until
     * they are cleared.
     */
    Source console = new Source(true);

    /** A command source that records what it is sent, as legacy text. */
    record Source(boolean op, List<String> messages) implements CommandSource {
        /**
         * Starts with an empty mutable list, so sent messages can be appended and the list can be
         * cleared between steps.
         */
        Source(boolean op) {
            this(op, new ArrayList<>());
        }

        @Override
        public boolean hasPermission(String permission) {
            // Each permission check gets the same answer, whatever node is asked for.
            return op;
        }

        @Override
        public void sendMessage(Component message) {
            // Serialised with § codes so the checks can compare plain strings.
            messages.add(LegacyComponentSerializer.legacySection().serialize(message));
        }
    }

    @BeforeEach
    void start() {
        proxy = new StandInProxy();
        proxy.loadPlugin(SevenSevenSevenMotd.class, plugins);
        data = plugins.resolve("motd777");
    }

    private String description(ServerPing ping) {
        return LegacyComponentSerializer.legacySection().serialize(ping.getDescriptionComponent());
    }

    private List<String> run(Source source, String line) {
        // Fails the test unless the line reached a registered command that let the source run it.
        // The returned list holds every message so far, not only this command's.
        assertTrue(proxy.getCommandManager().executeImmediately(source, line));
        return source.messages();
    }

    private void reloadWith(String yaml) throws IOException {
        // Overwrites the config on disk, then reloads it as console, since a file change alone is
        // not picked up (see the reload test).
        Files.writeString(data.resolve("config.yml"), yaml);
        run(console, "777motd reload");
    }

    private static BufferedImage image(int size, int rgb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel gets the colour and the rest stays black, so two images of one
        // size differ only in that pixel.
        image.setRGB(0, 0, rgb);
        return image;
    }

    private static void writePng(Path file, BufferedImage image, long mtime) throws IOException {
        ImageIO.write(image, "png", file.toFile());
        // Each write gets its own modification time (1,000,000 then 2,000,000 ms), so a rewrite
        // carries a later time than the file before it however quickly the writes follow each
        // other.
        Files.setLastModifiedTime(file, FileTime.fromMillis(mtime));
    }

    private String favicon() {
        // Null when the ping has no favicon.
        return proxy.ping(765).getFavicon().map(Favicon::getBase64Url).orElse(null);
    }

    // ---- start, ping, favicon and the command ----

    @Test
    void startWritesDefaultConfigAndIconFolderAndRegistersListenerAndCommands() throws IOException {
        String config = Files.readString(data.resolve("config.yml"));
        assertTrue(config.contains("- \"&aBienvenido a &bSampleCraft\""));
        assertTrue(config.contains("file: \"icons/favicon.png\""));
        assertTrue(Files.isDirectory(data.resolve("icons")));
        assertEquals(DEFAULT_MOTD, description(proxy.ping(765)));
        Source user = new Source(false);
        // Both names reach the command, in any letter case, and with no subcommand a user without
        // permission still gets the usage line.
        run(user, "777motd");
        run(user, "MOTD777");
        assertEquals(List.of(USAGE, USAGE), user.messages());
    }

    @Test
    void pingTakesDefaultSectionWithPlaceholdersAndClientVersion() throws IOException {
        // central: false turns off padding. The third line is dropped, and the web section is
        // passed over because default has lines.
        reloadWith("central: false\nmotds:\n  web: [\"x\"]\n  default: [\"&a%%online%%/%%max%%\", \"&7v%%version%%\", \"&cthird\"]\n");
        // The ping has no players part, yet 0/500 is expected: the counts come from the proxy, and
        // %%version%% comes from this ping's version name.
        ServerPing ping = new ServerPing(new ServerPing.Version(763, "1.20.1"), null, Component.text("old"), null);
        ServerPing sent = proxy.getEventManager().fire(new ProxyPingEvent(ping)).getPing();
        assertEquals("§a0/500\n§7v1.20.1", description(sent));
    }

    @Test
    void pingCarriesTheConfiguredFavicon() throws IOException {
        // Startup creates the icons folder but puts no image in it, so the first ping has no
        // favicon.
        assertEquals(null, favicon());
        BufferedImage icon = image(64, 0xFF0000);
        writePng(data.resolve("icons/favicon.png"), icon, 1_000_000L);
        assertEquals(Favicon.create(icon).getBase64Url(), favicon());
    }

    @Test
    void reloadNeedsPermissionAndReadsConfigAgain() throws IOException {
        Files.writeString(data.resolve("config.yml"), "motds:\n  default: [\"&eNuevo\"]\n");
        Source user = new Source(false);
        assertEquals(List.of("§cNo tienes permiso (777motd.reload)."), run(user, "777motd reload"));
        // The new config is on disk but was never reloaded, so pings keep the old lines.
        assertEquals(DEFAULT_MOTD, description(proxy.ping(765)));

        assertEquals(List.of("§a[777Motd] Config recargada."), run(console, "motd777 RELOAD"));
        assertEquals("§eNuevo", description(proxy.ping(765)));
    }

    @Test
    void previewShowsDefaultSectionCentredWithVelocityAsVersion() throws IOException {
        assertEquals(List.of("§7[Vista previa de MOTD]", DEFAULT_MOTD), run(console, "777motd preview"));
        reloadWith("central: false\nmotds:\n  web: [\"%%version%%\"]\n");
        console.messages().clear();
        run(console, "777motd preview");
        // central: false does not stop the preview from centring. "Velocity" has 8 characters and
        // gets (50 − 8) / 2 = 21 spaces.
        assertEquals(" ".repeat(21) + "Velocity", console.messages().get(1));
    }

    @Test
    void unknownSubcommandGivesUsage() {
        assertEquals(List.of(USAGE), run(console, "motd777 nothing"));
    }

    // ---- MOTD building ----

    @Test
    void motdKeepsTwoLinesCentresByVisibleLengthAndReadsHexColours() {
        MotdManager manager = new MotdManager(proxy, null);
        // Line one shows 7!, 2 visible characters, and gets 24 spaces. Line two shows
        // 20/Minecraft, 12 characters, and gets 19 spaces: Minecraft stands in for a null version.
        // The third line is dropped, and both hex notations come out as lowercase &#rrggbb.
        Component motd = manager.buildMotd(List.of("&#FF0000%%online%%&l!", "&x&0&0&f&f&0&0%%max%%/%%version%%", "gone"),
                true, 7, 20, null);
        String hex = LegacyComponentSerializer.builder().character('&').hexColors().build().serialize(motd);
        assertEquals(" ".repeat(24) + "&#ff00007&l!\n" + " ".repeat(19) + "&#00ff0020/Minecraft", hex);
        // A 60-character line is wider than the centring width, so it gets no padding and is not
        // cut.
        assertEquals("x".repeat(60), LegacyComponentSerializer.legacyAmpersand().serialize(
                manager.buildMotd(List.of("x".repeat(60)), true, 0, 0, "v")));
    }

    // ---- config.yml and the choice of lines ----

    @Test
    void linesComeFromFirstSectionWithLinesElseFallbackText() throws IOException {
        // default and empty have no lines, so web is used. Its map entry is skipped and only its
        // text line is kept.
        reloadWith("central: false\nmotds:\n  default: []\n  empty: []\n  web: [{a: b}, \"&bWeb\"]\n");
        assertEquals("§bWeb", description(proxy.ping(765)));
        reloadWith("central: false\nmotds:\n  default: []\n  web: []\n");
        // With no section holding lines, the ping shows this two-line fallback. Without a motds
        // key it shows the one below.
        assertEquals("§b777Motd\n§7Sin motds", description(proxy.ping(765)));
        reloadWith("central: false\n");
        assertEquals("§b777Motd\n§7Config vacía", description(proxy.ping(765)));
    }

    @Test
    void existingConfigIsNeverOverwritten(@TempDir Path otherPlugins) throws IOException {
        Files.createDirectories(otherPlugins.resolve("motd777"));
        Files.writeString(otherPlugins.resolve("motd777/config.yml"), "central: false\n");
        // A second proxy over a folder that already has config.yml; the file must come out byte
        // for byte the same.
        proxy = new StandInProxy();
        proxy.loadPlugin(SevenSevenSevenMotd.class, otherPlugins);
        assertEquals("central: false\n", Files.readString(otherPlugins.resolve("motd777/config.yml")));
        assertEquals("§b777Motd\n§7Config vacía", description(proxy.ping(765)));
    }

    @Test
    void unreadableConfigFailsReloadAndKeepsOldSettings() throws IOException {
        Files.writeString(data.resolve("config.yml"), "motds: [unclosed\n  default: {\n");
        // The parse error escapes executeImmediately, and no confirmation is sent.
        assertThrows(RuntimeException.class, () -> proxy.getCommandManager().executeImmediately(console, "777motd reload"));
        assertEquals(List.of(), console.messages());
        // The settings read before the failed reload stay in use.
        assertEquals(DEFAULT_MOTD, description(proxy.ping(765)));
    }

    // ---- favicon ----

    @Test
    void faviconIsReadAgainWhenFileChangesOrReloadPointsElsewhere() throws IOException {
        Path file = data.resolve("icons/favicon.png");
        writePng(file, image(64, 0xFF0000), 1_000_000L);
        assertEquals(Favicon.create(image(64, 0xFF0000)).getBase64Url(), favicon());
        BufferedImage changed = image(64, 0x00FF00);
        writePng(file, changed, 2_000_000L);
        assertEquals(Favicon.create(changed).getBase64Url(), favicon());

        BufferedImage other = image(64, 0x0000FF);
        writePng(data.resolve("other.png"), other, 2_000_000L);
        // The favicon path is taken relative to the data folder.
        reloadWith("favicon:\n  file: other.png\n");
        assertEquals(Favicon.create(other).getBase64Url(), favicon());
    }

    @Test
    void noFaviconForWrongSizeOrNonImageOrWhenDisabled() throws IOException {
        Path file = data.resolve("icons/favicon.png");
        // A 32x32 icon gives no favicon, and neither does a file that is not an image.
        writePng(file, image(32, 0xFF0000), 1_000_000L);
        assertEquals(null, favicon());
        Files.writeString(file, "not a png");
        assertEquals(null, favicon());

        // The later time marks this as a new file, so the valid 64x64 image is read again.
        writePng(file, image(64, 0xFF0000), 3_000_000L);
        assertNotNull(favicon());
        reloadWith("favicon:\n  enabled: false\n");
        assertEquals(null, favicon());
    }

    @Test
    void disabledPluginLeavesThePingAsItWas() throws IOException {
        writePng(data.resolve("icons/favicon.png"), image(64, 0xFF0000), 1_000_000L);
        // enabled: false leaves the ping's description and favicon untouched, even with an icon on
        // disk and a lines section present.
        reloadWith("enabled: false\nmotds:\n  default: [\"x\"]\n");
        ServerPing ping = proxy.ping(765);
        assertEquals("A Velocity Server", description(ping));
        assertTrue(ping.getFavicon().isEmpty());
    }
}
