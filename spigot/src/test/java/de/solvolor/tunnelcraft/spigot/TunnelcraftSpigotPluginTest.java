/*
 * Enables the Spigot plug-in from its plugin.yml against a local relay, checks that the loaded
 * class is TunnelcraftSpigotPlugin and that "tunnelcraft show" answers with a six-character plpx-
 * address. It then polls until no live thread named "TunnelCraft-…" remains.
 */
package de.solvolor.tunnelcraft.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bukkitstub.BukkitServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import relay.RelayServer;

class TunnelcraftSpigotPluginTest {
    @TempDir
    Path root;

    @Test
    void enablesAndAnswersShowThroughThePaperClasses() throws Exception {
        RelayServer relay = RelayServer.start(0);
        Files.createDirectories(root.resolve("plugins/TunnelCraft"));
        Files.writeString(root.resolve("plugins/TunnelCraft/tunnelcraft-server.toml"), "relay_url = \"ws://127.0.0.1:" + relay.port() + "\"\n");
        List<String> said = new CopyOnWriteArrayList<>();
        // Try-with-resources disables the plug-in before the finally block closes the relay.
        try (BukkitServer server = new BukkitServer(root.toFile(), 0)) {
            assertInstanceOf(TunnelcraftSpigotPlugin.class, server.enable(getClass().getClassLoader()));
            server.dispatch(said::add, "tunnelcraft show");
        } finally {
            relay.close();
        }
        // The reply was captured before shutdown and is only checked afterwards.
        assertTrue(said.get(0).matches("\u00a7bTunnelCraft address: plpx-[a-z0-9]{6}"), said.toString());
        // Disabling leaves none of the plug-in's threads running.
        for (int i = 0; i < 100 && tunnelcraftThreads() > 0; i++) {
            // The polling allows at most 100 × 50 ms, about 5 s, for the threads to end.
            Thread.sleep(50);
        }
        assertEquals(0, tunnelcraftThreads());
    }

    /**
     * Counts live threads with the prefix across the whole JVM, not just those this test started.
     */
    private static long tunnelcraftThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("TunnelCraft-")).count();
    }
}
