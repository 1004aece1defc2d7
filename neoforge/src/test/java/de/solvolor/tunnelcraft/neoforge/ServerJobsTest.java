package de.solvolor.tunnelcraft.neoforge;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import neoforge.launcher.ServerLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import relay.RelayServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The NeoForge server as the launcher starts it, against the relay replacement. */
class ServerJobsTest {
    @TempDir
    static Path dir;
    private static ConsoleCapture out;
    private static RelayServer relay;
    private static ServerLauncher server;

    @BeforeAll
    static void start() throws Exception {
        out = ConsoleCapture.install();
        relay = RelayServer.start(0);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tunnelcraft-server.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n");
        server = ServerLauncher.start(dir);
        assertTrue(out.waitFor("Relay session established"), out.text());
    }

    @AfterAll
    static void stop() {
        server.stop();
        relay.close();
    }

    @Test
    void relayedClientBytesReachTheGamePortAndReturn() throws Exception {
        String address = TunnelcraftNeoForge.serverRelayManager().currentAddress().orElseThrow();
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket client = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + relay.port()), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        received.add(data.toString());
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                        received.add("bin:" + StandardCharsets.UTF_8.decode(data));
                        ws.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        client.sendText("{\"type\":\"register_client\",\"tunnelAddress\":\"" + address + "\",\"playerName\":\"Steve\"}", true);
        String reply = received.poll(5, TimeUnit.SECONDS);
        assertTrue(reply != null && reply.contains("\"success\":true"), reply);

        client.sendBinary(ByteBuffer.wrap("ping-42".getBytes(StandardCharsets.UTF_8)), true).get(5, TimeUnit.SECONDS);
        assertEquals("bin:ping-42", received.poll(10, TimeUnit.SECONDS));
        client.abort();
    }

    @Test
    void commandBranchesCheckOpsPortsAndProtocols() throws Exception {
        server.console("login Alex");
        server.console("as Alex tunnelcraft address request plpx-alex");
        server.console("tunnelcraft udp 0");
        server.console("tunnelcraft forward start ftp 25565");
        assertTrue(out.waitFor("[to Alex] Only operators can change the TunnelCraft address"), out.text());
        assertTrue(out.text().contains("[to Operator] Integer must not be less than 1"));
        assertTrue(out.text().contains("ftp port forward for local port 25565 failed: the protocol must be tcp or udp"));

        server.console("tunnelcraft address request plpx-op-choice");
        assertTrue(out.waitFor("[to Operator] TunnelCraft address changed to plpx-op-choice"), out.text());
        assertEquals("plpx-op-choice", TunnelcraftNeoForge.serverRelayManager().currentAddress().orElseThrow());
    }
}
