/*
 * Starts a relay server on a free port, points the Fabric server's config at it, launches the
 * server and waits up to ten seconds until an address has been assigned, so every test begins with
 * an open relay session. One test sends bytes through a client relay session and expects them back
 * unchanged. The others drive the tunnelcraft command as fake players whose chat output is
 * captured, checking the op refusal, the relay's refusal for a non-premium op, and the UDP port
 * range check.
 */
package de.solvolor.tunnelcraft.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.relay.RelaySession;

import fabric.launcher.ServerLauncher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import relay.RelayServer;

/** The Fabric server as the launcher starts it, against the relay replacement. */
class FabricServerTest {
    @TempDir
    static Path dir;
    static RelayServer relay;
    static ServerLauncher launcher;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the relay pick any free port, which relay.port() then reads back for both
        // config files.
        relay = RelayServer.start(0);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tunnelcraft-server.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n");
        launcher = ServerLauncher.start(dir);
        // The relay's server_registered reply stores the address, so the session is open then.
        assertTrue(waitFor(() -> TunnelcraftCommon.get().assignedServerAddress().isPresent()));
    }

    @AfterAll
    static void stop() {
        launcher.stop();
        relay.close();
    }

    @Test
    void startGivesAddressAndRelayedBytesReachTheGamePortAndReturn() throws Exception {
        // This is the same value the show command reports; relay-assigned names are expected to
        // begin with "plpx-".
        String address = TunnelcraftFabric.serverRelayManager().currentAddress().orElseThrow();
        assertTrue(address.startsWith("plpx-"), address);

        // The client side reads its own config from the same directory, pointed at the same relay,
        // before connectClient is called.
        Files.writeString(dir.resolve("config/tunnelcraft-client.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        TunnelcraftCommon.get().initializeClient(dir.resolve("config"));
        RelaySession player = TunnelcraftCommon.get().connectClient(TunnelAddress.from(address).orElseThrow(), UUID.randomUUID(), "Alex", null);

        byte[] hello = "hello game port".getBytes(StandardCharsets.UTF_8);
        player.bridge().submitToRelay(hello);
        // pollFromRelay waits up to ten seconds and a timeout yields null, which fails the
        // comparison.
        assertArrayEquals(hello, player.bridge().pollFromRelay(Duration.ofSeconds(10)));
        player.close();
    }

    @Test
    void addressRequestIsRefusedForNonOpAndByTheRelayForNonPremiumOp() throws Exception {
        List<String> bob = join("Bob", false);
        // Bob is not an op, so the command refuses him before any relay call and the not_op text
        // is already captured; no waiting is needed.
        launcher.runAs(player("Bob"), "tunnelcraft address request bobsworld");
        assertTrue(bob.contains(text("commands.tunnelcraft.address.not_op")), bob.toString());

        List<String> op = join("Olivia", true);
        // Olivia passes the op check, so the request reaches the relay and its refusal arrives
        // later, hence waitFor.
        launcher.runAs(player("Olivia"), "tunnelcraft address request plpx-olivia");
        String refused = Component.translatable("commands.tunnelcraft.address.failed", "plpx-olivia",
                Component.translatable("message.tunnelcraft.address_error.requester_not_premium")).getString();
        assertTrue(waitFor(() -> op.contains(refused)), op.toString());
        // Guards against the nested error key appearing raw instead of as translated text.
        assertTrue(!refused.contains("address_error"), refused);
    }

    @Test
    void udpRejectsAPortOutsideTheRange() throws Exception {
        List<String> op = join("Uma", true);
        launcher.runAs(player("Uma"), "tunnelcraft udp 0");
        // The argument type rejects 0 while parsing, so the command body never runs and the parse
        // error is the only message.
        assertTrue(op.size() == 1 && op.get(0).startsWith("Integer must not be less than 1"), op.toString());
    }

    private static List<String> join(String name, boolean isOp) {
        // A thread-safe list, since server threads may add messages while the test thread reads
        // them.
        List<String> messages = new CopyOnWriteArrayList<>();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(launcher.server(), profile) {
            @Override
            public void sendSystemMessage(Component message) {
                messages.add(message.getString());
            }
        };
        launcher.server().getPlayerList().addPlayer(player);
        if (isOp) {
            launcher.server().getPlayerList().op(profile);
        }
        return messages;
    }

    private static ServerPlayer player(String name) {
        return launcher.server().getPlayerList().getPlayerByName(name);
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; the final call reports the condition as it stands at the deadline.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
