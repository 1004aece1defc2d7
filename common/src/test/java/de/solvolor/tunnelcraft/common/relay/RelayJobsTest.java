/*
 * Runs TunnelcraftCommon against a local relay that the test starts. The server side registers an
 * address and receives control messages through a queue, a client session exchanges raw bytes with
 * it, and the status and speedtest endpoints are queried. COMMON is one process-wide instance, and
 * the temp directory and relay are static, so all tests share one relay and one initialized
 * common. Each test registers a different address.
 */
package de.solvolor.tunnelcraft.common.relay;

import com.google.gson.JsonParser;
import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.TunnelcraftConstants;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.SpeedtestHttp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import relay.RelayServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The relay jobs of TunnelcraftCommon, against the relay replacement (stubs/relay) on a free
 * loopback port.
 */
class RelayJobsTest {
    private static final Duration WAIT = Duration.ofSeconds(10);
    private static final TunnelcraftCommon COMMON = TunnelcraftCommon.get();

    @TempDir
    static Path configDir;
    private static RelayServer relay;

    @BeforeAll
    static void startRelay() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back with port().
        relay = RelayServer.start(0);
        String relayUrl = "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n";
        // Both config files are written before initialization, so that both sides use the local
        // relay URL.
        Files.writeString(configDir.resolve(TunnelcraftConstants.SERVER_CONFIG_FILE), relayUrl);
        Files.writeString(configDir.resolve(TunnelcraftConstants.CLIENT_CONFIG_FILE), relayUrl);
        COMMON.initializeServer(configDir);
        COMMON.initializeClient(configDir);
    }

    @AfterAll
    static void stopRelay() {
        COMMON.shutdown();
        relay.close();
    }

    @Test
    void serverGetsItsAddressAndAClientExchangesBytesWithIt() throws Exception {
        TunnelAddress address = TunnelAddress.from("plpx-bridge1").orElseThrow();
        BlockingQueue<RelayTextMessage> toServer = connectServer(address);
        RelayTextMessage registered = next(toServer, "server_registered");
        assertTrue(registered.payload().get("success").getAsBoolean());
        assertEquals("plpx-bridge1", registered.payload().get("address").getAsString());

        RelaySession client = COMMON.connectClient(address, UUID.randomUUID(), "Steve", null);
        RelayTextMessage connect = next(toServer, "player_connect");
        assertEquals("Steve", connect.payload().get("username").getAsString());
        // The relay names each client by a hex id in JSON. As bytes, that id is the 16-byte prefix
        // of every frame the server bridge sees.
        byte[] clientId = HexFormat.of().parseHex(connect.payload().get("clientId").getAsString());

        client.bridge().submitToRelay(bytes("hello"));
        PacketBridge serverBridge = COMMON.serverBridge();
        byte[] frame = serverBridge.pollFromRelay(WAIT);
        assertNotNull(frame);
        // Server-side frames are the client id followed by the payload, while the client bridge
        // carries the payload alone.
        assertArrayEquals(clientId, Arrays.copyOf(frame, 16));
        assertArrayEquals(bytes("hello"), Arrays.copyOfRange(frame, 16, frame.length));

        // Copying the id into a longer array pads it with zeros. "welcome" then fills bytes 16 to
        // 22, giving a 23-byte frame addressed to that client.
        byte[] reply = Arrays.copyOf(clientId, 16 + 7);
        System.arraycopy(bytes("welcome"), 0, reply, 16, 7);
        serverBridge.submitToRelay(reply);
        assertArrayEquals(bytes("welcome"), client.bridge().pollFromRelay(WAIT));

        client.close();
        // Closing the client session makes the relay tell the server which client left, using the
        // same id it sent on connect.
        assertEquals(connect.payload().get("clientId").getAsString(),
                next(toServer, "player_disconnect").payload().get("clientId").getAsString());
    }

    @Test
    void pingReturnsThePublishedStatusAndAnUnknownAddressIsOffline() throws Exception {
        TunnelAddress address = TunnelAddress.from("plpx-status1").orElseThrow();
        next(connectServer(address), "server_registered");
        COMMON.publishServerStatus(address, ServerStatusSnapshot.builder()
                .motd("Relay test world").onlinePlayers(3).maxPlayers(12).build());

        ServerStatusSnapshot status = null;
        // Publishing the status is not instant, so the test pings every 50 ms until the MOTD shows
        // up or WAIT runs out. Each ping may wait up to 6 seconds.
        for (long deadline = System.nanoTime() + WAIT.toNanos(); System.nanoTime() < deadline; Thread.sleep(50)) {
            status = COMMON.ping(address).get(6, TimeUnit.SECONDS);
            if ("Relay test world".equals(status.motd())) {
                break;
            }
        }
        assertEquals("Relay test world", status.motd());
        assertEquals(3, status.onlinePlayers());
        assertEquals(12, status.maxPlayers());
        assertTrue(status.online());

        TunnelAddress unknown = TunnelAddress.from("plpx-nobody").orElseThrow();
        // An address with no registered server still completes the ping, reporting offline instead
        // of failing.
        assertFalse(COMMON.ping(unknown).get(6, TimeUnit.SECONDS).online());

        // Text fields sent as JSON null, as for a server that is not banned, keep their defaults.
        ServerStatusSnapshot nulls = ServerStatusSnapshot.fromJson(JsonParser.parseString(
                "{\"motd\":null,\"icon\":null,\"ban_reason\":null,\"players_online\":2}").getAsJsonObject());
        assertEquals(ServerStatusSnapshot.builder().build().motd(), nulls.motd());
        assertEquals(2, nulls.onlinePlayers());
    }

    @Test
    void speedtestEndpointsGivePositiveFigures() throws Exception {
        URI base = SpeedtestHttp.toHttpBase(COMMON.clientConfig().orElseThrow().relayUri());
        // A ping of 0 ms is accepted. Both transfers move 512 KiB.
        assertTrue(SpeedtestHttp.pingMs(base).get(6, TimeUnit.SECONDS) >= 0);
        assertTrue(SpeedtestHttp.downloadMbps(base, 512 * 1024).get(30, TimeUnit.SECONDS) > 0);
        assertTrue(SpeedtestHttp.uploadMbps(base, 512 * 1024).get(30, TimeUnit.SECONDS) > 0);
    }

    private static BlockingQueue<RelayTextMessage> connectServer(TunnelAddress address) {
        BlockingQueue<RelayTextMessage> messages = new LinkedBlockingQueue<>();
        // Each call gets its own queue, filled by a listener that only handles control messages.
        COMMON.connectServer(address, true, new RelayLifecycleListener() {
            @Override
            public void onControlMessage(RelaySession session, RelayTextMessage message) {
                messages.add(message);
            }
        });
        return messages;
    }

    private static RelayTextMessage next(BlockingQueue<RelayTextMessage> messages, String type) throws InterruptedException {
        // Messages of other types are taken off the queue and discarded while waiting, so a later
        // call to next for them would not find them. Polls of 100 ms let the deadline be checked
        // about ten times a second.
        for (long deadline = System.nanoTime() + WAIT.toNanos(); System.nanoTime() < deadline; ) {
            RelayTextMessage message = messages.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && type.equals(message.type())) {
                return message;
            }
        }
        throw new AssertionError("no " + type + " within " + WAIT);
    }

    private static byte[] bytes(String text) {
        // The test strings are ASCII, so the byte length equals the character count, which the 7
        // in the reply relies on.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
