/*
 * Starts a relay on a port read back through relay.port(), registers an echo tunnel server on it,
 * writes a client config whose relay_url points at that relay, and then launches the client as
 * "Alex". The tests drive the client through launcher.handle and tick, and check static state
 * reached through ClientLifecycle, TunnelcraftCommon and ClientRelayStatusOverlay. That state, and
 * the relay, socket and launcher fields, are shared by every test in the class. So a connection
 * made or a setting flipped in one test is still there in the next.
 */
package de.solvolor.tunnelcraft.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;

import fabric.launcher.ClientLauncher;

import net.minecraft.client.multiplayer.ServerData;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import relay.RelayServer;

/** The Fabric client as the launcher runs it, against the relay replacement. */
class FabricClientTest {
    /**
     * Used both in the echo server's registration and in the client's connect command and
     * ServerData, so these must stay the same.
     */
    private static final String ADDRESS = "plpx-echo01";

    @TempDir
    static Path dir;
    static RelayServer relay;
    static WebSocket tunnelServer;
    static ClientLauncher launcher;

    @BeforeAll
    static void start() throws Exception {
        relay = RelayServer.start(0);
        tunnelServer = echoServer();
        Files.createDirectories(dir.resolve("config"));
        // The config is written before ClientLauncher.start, so the client finds the relay URL
        // when it starts.
        Files.writeString(dir.resolve("config/tunnelcraft-client.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        launcher = ClientLauncher.start(dir, "Alex");
    }

    @AfterAll
    static void stop() {
        // WebSocket.abort closes the echo socket at once, without a close handshake.
        tunnelServer.abort();
        relay.close();
    }

    @Test
    void connectCarriesBytesThroughTheTunnel() throws Exception {
        launcher.handle("connect " + ADDRESS);
        // The game is entered once the login line has come back through relay and tunnel server.
        assertTrue(tickUntil(() -> launcher.minecraft().level != null));
        assertNull(launcher.minecraft().screen);
        assertTrue(ClientLifecycle.connections().isTunnelActive());
    }

    @Test
    void preparingATunnelAgainKeepsTheNewConnection() throws Exception {
        ServerData server = new ServerData("echo", ADDRESS, ServerData.Type.OTHER);
        // Each replaced connection, bridging or waiting for its accept, cleans up after itself.
        ClientTunnelConnectionManager.PreparedTunnelConnection first = ClientLifecycle.connections().prepare(server).orElseThrow();
        // The pause gives the first prepared connection time to run before its active status is
        // checked and before it is replaced.
        Thread.sleep(300);
        assertSame(first, ClientLifecycle.connections().activeConnection().orElse(null));
        ClientTunnelConnectionManager.PreparedTunnelConnection second = ClientLifecycle.connections().prepare(server).orElseThrow();
        Thread.sleep(300);
        assertSame(second, ClientLifecycle.connections().activeConnection().orElse(null));
    }

    @Test
    void clientCommandsFlipNotificationsAndTheStatsPanel() throws Exception {
        boolean before = TunnelcraftCommon.get().relayNotificationsEnabled();
        launcher.handle("/tcnotifications");
        assertEquals(!before, TunnelcraftCommon.get().relayNotificationsEnabled());
        launcher.handle("/tunnelcraft notifications on");
        assertTrue(TunnelcraftCommon.get().relayNotificationsEnabled());

        // Uses the spaced "full = true" form. After it, the panel is expected to be visible with
        // full mode on, and the /tcstats toggle below is expected to hide it.
        launcher.handle("/tunnelcraft stats show full = true");
        assertTrue(ClientRelayStatusOverlay.get().shouldRender());
        assertTrue(ClientRelayStatusOverlay.get().isStatsPanelFullEnabled());
        launcher.handle("/tcstats");
        assertFalse(ClientRelayStatusOverlay.get().shouldRender());
    }

    /** A tunnel server on the relay that sends every player frame ([id][payload]) straight back. */
    private static WebSocket echoServer() throws Exception {
        CompletableFuture<String> registered = new CompletableFuture<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + relay.port()), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // Only the first text message completes the future; it is taken as the
                        // relay's reply to the registration. Later text frames are read and
                        // ignored.
                        registered.complete(data.toString());
                        webSocket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                        // The received buffer is copied before the async send, because the
                        // WebSocket may reuse it once this method's stage completes. flip makes
                        // the copy readable from its start.
                        ByteBuffer copy = ByteBuffer.allocate(data.remaining()).put(data).flip();
                        // Returning the send's stage delays the next request(1) until the echo has
                        // gone out, so frames are echoed one at a time and in order.
                        return webSocket.sendBinary(copy, true).thenRun(() -> webSocket.request(1));
                    }
                }).get(5, TimeUnit.SECONDS);
        socket.sendText("{\"type\":\"register_server\",\"tunnelAddress\":\"" + ADDRESS + "\",\"serverUuid\":\"0123456789abcdef0123456789abcdef\",\"isOp\":true}", true)
                .get(5, TimeUnit.SECONDS);
        // Fails setup unless a reply naming the address arrives within 5 seconds.
        assertTrue(registered.get(5, TimeUnit.SECONDS).contains(ADDRESS));
        return socket;
    }

    private static boolean tickUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 seconds, with one client tick and about 20 ms of sleep per round. The
        // condition is checked again afterwards, so one met on the last tick still counts.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            launcher.tick();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
