/*
 * Tests the Paper plug-in end to end against a local relay and a BukkitServer whose game port
 * echoes back whatever a connection sends. enable() runs once and fills the shared static fields
 * (relay, server, address, status), and both tests read them. Every sender built from said::add
 * writes into the one said list; run clears it before each command and returns what arrived. await
 * polls a condition and then asserts it, so replies that come in on other threads have time to
 * land.
 */
package de.solvolor.tunnelcraft.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bukkitstub.BukkitServer;
import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import relay.RelayServer;

class TunnelcraftPaperPluginTest {
    @TempDir
    static Path root;
    static RelayServer relay;
    static BukkitServer server;
    static TunnelAddress address;
    static ServerStatusSnapshot status;
    /**
     * A thread-safe list, because relay replies can append messages from other threads while a
     * test reads the list.
     */
    static final List<String> said = new CopyOnWriteArrayList<>();

    /**
     * Enables the plug-in as the launcher does and waits for its first status on the relay.
     */
    @BeforeAll
    static void enable() throws Exception {
        relay = RelayServer.start(0);
        // The same relay_url line goes into the plug-in's server config and the client config
        // under root, so both sides in this JVM use the one local relay.
        String relayUrl = "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n";
        Files.createDirectories(root.resolve("plugins/TunnelCraft"));
        Files.writeString(root.resolve("plugins/TunnelCraft/tunnelcraft-server.toml"), relayUrl);
        Files.writeString(root.resolve("tunnelcraft-client.toml"), relayUrl);
        server = new BukkitServer(root.toFile(), 0);
        server.enable(TunnelcraftPaperPluginTest.class.getClassLoader());
        String shown = run(said::add, "tunnelcraft show");
        // The address is taken from the first "plpx-" in the reply onward; orElseThrow fails setup
        // if that text does not parse.
        address = TunnelAddress.from(shown.substring(shown.indexOf("plpx-"))).orElseThrow();
        // Starts the client side from root, where tunnelcraft-client.toml was written above.
        TunnelcraftCommon.get().initializeClient(root);
        // Each ping blocks on join and is retried until the MOTD matches BukkitServer.getMotd();
        // the last snapshot stays in status for the tests.
        await(() -> "A Minecraft Server".equals((status = TunnelcraftCommon.get().ping(address).join()).motd()));
    }

    @AfterAll
    static void disable() {
        // The server is closed first, so the plug-in is disabled while the relay is still open.
        server.close();
        relay.close();
    }

    static String run(CommandSender sender, String line) {
        said.clear();
        server.dispatch(sender, line);
        return String.join("\n", said);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop allows at most 200 × 50 ms, about 10 s; the final check runs once more, so a
        // condition that turns true after the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void enableGivesAnAddressAndRelaysAPlayersBytes() throws Exception {
        // Enabling writes a generated server_uuid into the server config.
        assertTrue(Files.readString(root.resolve("plugins/TunnelCraft/tunnelcraft-server.toml")).contains("server_uuid = "));
        assertTrue(status.online());
        // 20 is what BukkitServer.getMaxPlayers returns, read back through the relayed status.
        assertEquals(20, status.maxPlayers());

        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        // The game port echoes its input, so receiving "hello game" here shows bytes travelled
        // from client to relay to plug-in to game port and all the way back.
        RelaySession client = TunnelcraftCommon.get().connectClient(address, UUID.randomUUID(), "Steve", new RelayLifecycleListener() {
            @Override
            public void onBinary(RelaySession session, ByteBuffer buffer) {
                // onBinary runs on a different thread from the await poll, so writes and reads
                // share this lock.
                synchronized (echoed) {
                    echoed.write(buffer.array(), buffer.position(), buffer.remaining());
                }
            }
        });
        client.bridge().submitToRelay("hello game".getBytes(StandardCharsets.UTF_8));
        try {
            await(() -> {
                synchronized (echoed) {
                    return echoed.toString(StandardCharsets.UTF_8).equals("hello game");
                }
            });
        } finally {
            // The client is closed even when await's assertion fails.
            client.close();
        }
    }

    @Test
    void commandBranchesPrintWhatTheCodePrints() throws Exception {
        String usage = "\u00a7eUsage: /tunnelcraft <show|premium|address|udp|speedtest>";
        assertEquals(usage, run(said::add, "tunnelcraft"));
        assertEquals(usage, run(said::add, "tunnelcraft nonsense"));
        assertEquals("\u00a7bTunnelCraft address: " + address, run(said::add, "tunnelcraft show"));
        assertTrue(run(said::add, "tunnelcraft premium").startsWith("\u00a7aSupport TunnelCraft via Ko-fi"));
        // The trailing space makes the last word empty, so every subcommand is suggested.
        assertEquals(List.of("show", "premium", "address", "udp", "speedtest"), server.complete(said::add, "tunnelcraft "));
        assertEquals(List.of("request"), server.complete(said::add, "tunnelcraft address "));

        // Guest is not op and Admin is, and hasPermission resolves plugin.yml permission defaults
        // against that flag.
        Player guest = server.join("Guest", false, said::add);
        Player admin = server.join("Admin", true, said::add);
        assertEquals("\u00a7cYou must be an operator to request a custom tunnel address.", run(guest, "tunnelcraft address request plpx-mine"));
        assertEquals("\u00a7cYou lack permission to use TunnelCraft commands.", run(guest, "tunnelcraft udp 19132"));
        // 70000 is above 65535, so the range check rejects it before any request is made.
        assertEquals("\u00a7cPort must be between 1 and 65535.", run(admin, "tunnelcraft udp 70000"));
        assertEquals("\u00a7cInvalid port: x", run(admin, "tunnelcraft udp x"));

        // The relay's reply can come before the command's own line.
        run(admin, "tunnelcraft address request No_Such!");
        // Both lines are awaited without relying on their order; the requested name appears
        // lower-cased as "no_such!" in each.
        await(() -> said.size() == 2);
        assertTrue(said.containsAll(List.of("Requesting custom TunnelCraft address \"no_such!\"\u2026",
            "Unable to set tunnel address no_such!: Invalid tunnel address.")), said.toString());
    }
}
