/*
 * Runs a NeoForge client, started by ClientLauncher, against a local RelayServer and a WebSocket
 * peer registered at that relay under ADDRESS that sends every binary message straight back.
 * start() captures the console first, starts the relay on a free port, registers the echo peer,
 * writes client and server configs pointing at the relay, and then launches the client from the
 * temp directory. stop() shuts these down in reverse order. Each test types lines into the client
 * and checks either the accumulated captured text or the mod's singletons. All tests share one
 * client and one growing output buffer.
 */
package de.solvolor.tunnelcraft.neoforge;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.neoforge.client.ClientRelayStatusOverlay;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import neoforge.launcher.ClientLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import relay.RelayServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The NeoForge client as the launcher runs it, against the relay replacement. */
class ClientJobsTest {
    /**
     * The echo peer registers under this address and the connect test dials it. The relay's reply
     * to registration must contain it.
     */
    private static final String ADDRESS = "plpx-echo42";
    @TempDir
    static Path dir;
    private static ConsoleCapture out;
    private static RelayServer relay;
    private static WebSocket gameServer;
    private static ClientLauncher client;

    @BeforeAll
    static void start() throws Exception {
        // Installed before anything starts so that setup output is captured as well.
        out = ConsoleCapture.install();
        // Port 0 lets the relay pick a free port, and relay.port() reads it back for the configs
        // and the echo socket.
        relay = RelayServer.start(0);
        // Registered before the client starts, so the address is known to the relay by the time
        // the connect test runs.
        gameServer = echoServer();
        Files.createDirectories(dir.resolve("config"));
        // Written before ClientLauncher.start reads the directory. The URL carries the port the
        // relay actually chose.
        Files.writeString(dir.resolve("config/tunnelcraft-client.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        // The server-side config gets the identical relay URL.
        Files.copy(dir.resolve("config/tunnelcraft-client.toml"), dir.resolve("config/tunnelcraft-server.toml"));
        client = ClientLauncher.start(dir, "Steve");
    }

    @AfterAll
    static void stop() {
        client.minecraft().disconnect(null, false);
        gameServer.abort();
        relay.close();
    }

    /** A server registered at the relay that sends every tunnel frame straight back. */
    private static WebSocket echoServer() throws Exception {
        // Completed with the first text message from the relay, which is its reply to
        // registration.
        CompletableFuture<String> registered = new CompletableFuture<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + relay.port()), new WebSocket.Listener() {
                    // A binary message can arrive in several parts, and the parts collect here
                    // until last is true.
                    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        registered.complete(data.toString());
                        // The listener receives nothing further until request is called again.
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                        byte[] part = new byte[data.remaining()];
                        data.get(part);
                        frame.writeBytes(part);
                        if (last) {
                            // The whole reassembled message goes back as one frame. join waits for
                            // the send before more input is requested.
                            ws.sendBinary(ByteBuffer.wrap(frame.toByteArray()), true).join();
                            // Cleared so the next message starts from an empty buffer.
                            frame.reset();
                        }
                        ws.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        socket.sendText("{\"type\":\"register_server\",\"tunnelAddress\":\"" + ADDRESS
                + "\",\"serverUuid\":\"0123456789abcdef0123456789abcdef\",\"isOp\":true}", true);
        assertTrue(registered.get(5, TimeUnit.SECONDS).contains(ADDRESS));
        return socket;
    }

    @Test
    void connectCarriesBytesThroughTheTunnelAndBadgesTheTabList() throws Exception {
        client.line("connect " + ADDRESS);
        // Ticks the client for up to 10,000 ms until a level is loaded. The captured output serves
        // as the failure message.
        assertTrue(client.tickUntil(() -> client.minecraft().level != null, 10_000), out.text());
        assertTrue(out.text().contains("[from server] hello Steve"));

        client.line("across the tunnel");
        // Polled because the echoed bytes come back asynchronously through the relay.
        assertTrue(client.tickUntil(() -> out.text().contains("[from server] across the tunnel"), 10_000), out.text());
        client.line("tab");
        // The tab list entry must carry the [TC] badge for the joined player.
        assertTrue(out.text().contains("[tab] [TC] Steve"), out.text());
    }

    @Test
    void hostShowsTheAddressOfItsWorldsRelayManager() throws Exception {
        client.line("host");
        client.line("/tunnelcraft show");
        // orElseThrow fails the test if the server relay manager holds no address. The show
        // command must print exactly this value.
        String address = TunnelcraftNeoForge.serverRelayManager().currentAddress().orElseThrow();
        assertTrue(out.text().contains("[chat] TunnelCraft address: " + address), out.text());
    }

    @Test
    void clientCommandsFlipNotificationsAndTheStatsPanel() throws Exception {
        client.line("/tunnelcraft notifications off");
        assertFalse(TunnelcraftCommon.get().relayNotificationsEnabled());
        // Given no argument, the alias flips notifications back on after the explicit off above.
        client.line("/tcnotifications");
        assertTrue(TunnelcraftCommon.get().relayNotificationsEnabled());

        client.line("/tcstats show full true");
        assertTrue(ClientRelayStatusOverlay.get().isStatsPanelFullEnabled());
        // Both the space form "full true" and the key=value form are accepted.
        client.line("/tunnelcraft stats show full=false");
        assertFalse(ClientRelayStatusOverlay.get().isStatsPanelFullEnabled());
        assertTrue(ClientRelayStatusOverlay.get().shouldRender());
        // A bare /tcstats hides the panel that was shown before, and it confirms this in chat.
        client.line("/tcstats");
        assertFalse(ClientRelayStatusOverlay.get().shouldRender());
        assertTrue(out.text().contains("[chat] TunnelCraft stats panel hidden"));
    }
}
