/*
 * Starts a NeoForge dedicated server through ServerLauncher against a local RelayServer and checks
 * the mod's server side. It covers relayed bytes reaching the game and returning, the advancement
 * awarded on join, and command validation. start() points the server config at the relay, lets the
 * game port be chosen freely, and blocks until the log reports an established relay session, so
 * every test can read the current address. Tests issue console lines and search the shared
 * captured output.
 */
package de.solvolor.tunnelcraft.neoforge;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.relay.RelaySession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import neoforge.launcher.ServerLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import relay.RelayServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
        // Port 0 lets the system choose the game port.
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n");
        server = ServerLauncher.start(dir);
        // Polls for up to 10 s. Without this, currentAddress could still be empty in the tests.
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
        Files.writeString(dir.resolve("config/tunnelcraft-client.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        // Initializes the client side in the same JVM, so the test connects as a relayed client to
        // its own server.
        TunnelcraftCommon.get().initializeClient(dir.resolve("config"));
        RelaySession client = TunnelcraftCommon.get().connectClient(TunnelAddress.from(address).orElseThrow(), UUID.randomUUID(), "Steve", null);

        client.bridge().submitToRelay("ping-42".getBytes(StandardCharsets.UTF_8));
        // The same bytes must come back within 10 s.
        assertArrayEquals("ping-42".getBytes(StandardCharsets.UTF_8), client.bridge().pollFromRelay(Duration.ofSeconds(10)));
        client.close();
    }

    @Test
    void joinedPlayerIsAwardedTheRelayRootAdvancement() throws Exception {
        server.console("login Bob");
        assertTrue(out.waitFor("[Server] Bob has made the advancement [tunnelcraft:relay/root]"), out.text());
    }

    @Test
    void commandBranchesCheckOpsPortsAndProtocols() throws Exception {
        server.console("login Alex");
        // Alex is not an operator, so the address request must be refused. The next two lines test
        // a port below the minimum of 1 and an unknown protocol.
        server.console("as Alex tunnelcraft address request plpx-alex");
        server.console("tunnelcraft udp 0");
        server.console("tunnelcraft forward start ftp 25565");
        // Only the first reply is awaited. The other two are checked once it has appeared.
        assertTrue(out.waitFor("[to Alex] Only operators can change the TunnelCraft address"), out.text());
        assertTrue(out.text().contains("[to Operator] Integer must not be less than 1"));
        assertTrue(out.text().contains("ftp port forward for local port 25565 failed: the protocol must be tcp or udp"));

        String address = TunnelcraftNeoForge.serverRelayManager().currentAddress().orElseThrow();
        server.console("tunnelcraft address request plpx-op-choice");
        assertTrue(out.waitFor("[to Operator] Could not change the TunnelCraft address to plpx-op-choice: "
                + "you need TunnelCraft Premium to use vanity tunnels"), out.text());
        // The failed vanity request leaves the address unchanged.
        assertEquals(address, TunnelcraftNeoForge.serverRelayManager().currentAddress().orElseThrow());
    }
}
