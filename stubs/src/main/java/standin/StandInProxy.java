// Stand-in for the Velocity proxy (Velocity can't be had here). It does the host's part and no more:
// it creates one plug-in as Velocity does, runs console commands, and answers server list pings
// (the 1.7+ status protocol) on 127.0.0.1. It takes no logins.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInProxy");

    private final EventManager events = new EventManager();
    private final CommandManager commands = new CommandManager();

    @Override
    public EventManager getEventManager() {
        return events;
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    /** No player is ever connected: the stand-in takes no logins. */
    @Override
    public int getPlayerCount() {
        return 0;
    }

    @Override
    public ProxyConfig getConfiguration() {
        // The maximum shown is fixed at 500 here, whereas Velocity takes show-max-players from its
        // configuration file.
        return () -> 500;
    }

    /**
     * Creates the plug-in through Guice, with its data folder at pluginsDir/&lt;id&gt;, registers it
     * as a listener and fires ProxyInitializeEvent.
     */
    public Object loadPlugin(Class<?> pluginClass, Path pluginsDir) {
        Plugin info = pluginClass.getAnnotation(Plugin.class);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(info.name()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDir.resolve(info.id()));
        }).getInstance(pluginClass);
        events.register(plugin, plugin);
        // Each call fires this event again, so handlers of plug-ins loaded earlier on this proxy
        // see it once more. Velocity fires it once, after loading all plug-ins.
        events.fire(new ProxyInitializeEvent());
        return plugin;
    }

    /** The proxy's own answer to a client of that protocol, as the ping listeners leave it. */
    public ServerPing ping(int protocol) {
        // The description always starts as this fixed text here, where Velocity uses the motd set
        // in its configuration.
        ServerPing ping = new ServerPing(new ServerPing.Version(protocol, "StandInProxy"),
                new ServerPing.Players(getPlayerCount(), getConfiguration().getShowMaxPlayers()),
                Component.text("A Velocity Server"), null);
        // fire here calls every listener on this thread and returns the event itself. Velocity's
        // fire returns a CompletableFuture that completes once the listeners have run.
        return events.fire(new ProxyPingEvent(ping)).getPing();
    }

    /** Runs each line as a command of the console, which holds every permission. */
    public void console(BufferedReader reader) throws IOException {
        CommandSource console = new CommandSource() {
            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public void sendMessage(Component message) {
                System.out.println(LegacyComponentSerializer.legacySection().serialize(message));
            }
        };
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.strip();
            if (line.startsWith("/")) line = line.substring(1);
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("shutdown")) return;
            try {
                if (!commands.executeImmediately(console, line)) {
                    System.out.println("Unknown command: " + line.split("\\s+")[0]);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Command failed: " + line, e);
            }
        }
    }

    /** Args: the plug-in's main class, then optionally the port (else -Dstandin.port, else 25577). */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        proxy.loadPlugin(Class.forName(args[0]), Path.of("plugins"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("standin.port", 25577);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        Thread handler = new Thread(() -> proxy.answerStatus(client));
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException e) {
                        // closed on shutdown
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            LOGGER.info("Answering server list pings on {}; type shutdown to stop", server.getLocalSocketAddress());
            proxy.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }

    /** Handshake (next state 1), status request, status response, then the ping echoed as pong. */
    private void answerStatus(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream handshake = new DataInputStream(new ByteArrayInputStream(readPacket(in)));
            if (readVarInt(handshake) != 0) return;
            int protocol = readVarInt(handshake);
            handshake.skipNBytes(readVarInt(handshake) + 2L); // server address and port
            if (readVarInt(handshake) != 1) return;
            readPacket(in); // status request
            byte[] json = statusJson(ping(protocol)).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(response);
            writeVarInt(body, 0);
            writeVarInt(body, json.length);
            body.write(json);
            writePacket(out, response.toByteArray());
            writePacket(out, readPacket(in));
        } catch (IOException e) {
            // the client went away or spoke another protocol
        }
    }

    static String statusJson(ServerPing ping) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("version", Map.of("name", ping.getVersion().getName(), "protocol", ping.getVersion().getProtocol()));
        ping.getPlayers().ifPresent(p -> status.put("players", Map.of("max", p.getMax(), "online", p.getOnline())));
        status.put("description", GsonComponentSerializer.gson().serializeToTree(ping.getDescriptionComponent()));
        ping.getFavicon().ifPresent(f -> status.put("favicon", f.getBase64Url()));
        return GsonComponentSerializer.gson().serializer().toJson(status);
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 1 || length > 32767) throw new IOException("bad packet length " + length);
        return in.readNBytes(length);
    }

    private static void writePacket(DataOutputStream out, byte[] packet) throws IOException {
        writeVarInt(out, packet.length);
        out.write(packet);
        out.flush();
    }

    private static int readVarInt(DataInput in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(DataOutput out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
