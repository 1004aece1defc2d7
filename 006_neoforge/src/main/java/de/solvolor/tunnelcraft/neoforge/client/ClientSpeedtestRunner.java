/*
 * Runs a network speedtest from the client and reports the results in chat. run() announces the
 * test and moves the blocking work onto an async task. execute() measures ping and throughput
 * against the relay's HTTP endpoint and, when a tunnel is active, ping and throughput through that
 * tunnel connection. All results are posted back with mc.execute, so the chat messages are sent
 * from the client thread. Each of the two measure helpers times one speedtest control request and
 * converts bytes and elapsed nanoseconds into megabits per second.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.SpeedtestHttp;

import java.net.URI;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side speedtest runner.
 */
public final class ClientSpeedtestRunner {
    /**
     * The relay is tested with 512 KiB (524,288 bytes) in each direction, and the tunnel with 64
     * KiB (65,536 bytes).
     */
    private static final int RELAY_TEST_BYTES = 512 * 1024;
    private static final int SERVER_TEST_BYTES = 64 * 1024;

    private ClientSpeedtestRunner() {
    }

    /**
     * Returns without doing anything when no player exists, since every result is delivered as a
     * player chat message.
     */
    public static void run() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        mc.player.sendSystemMessage(Component.literal("[TunnelCraft] Running speedtest..."));

        // Anything thrown inside execute, including a failed join() or a missing config, ends up
        // here, and its message is shown as the failure text.
        CompletableFuture.runAsync(() -> execute(mc)).exceptionally(ex -> {
            // The player is checked again on the client thread because it may have gone away while
            // the test was running.
            mc.execute(() -> {
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal("[TunnelCraft] Speedtest failed: " + ex.getMessage()));
                }
            });
            return null;
        });
    }

    private static void execute(Minecraft mc) {
        // A missing client config throws, which skips every measurement and produces the
        // "Speedtest failed" message.
        URI relayUri = TunnelcraftCommon.get().clientConfig()
            .map(cfg -> cfg.relayUri())
            .orElseThrow(() -> new IllegalStateException("client_config_missing"));
        URI httpBase = SpeedtestHttp.toHttpBase(relayUri);
        // Each join() blocks the worker thread, so ping, download and upload run one after another
        // and never overlap.
        long relayPing = SpeedtestHttp.pingMs(httpBase).join();
        double relayDown = SpeedtestHttp.downloadMbps(httpBase, RELAY_TEST_BYTES).join();
        double relayUp = SpeedtestHttp.uploadMbps(httpBase, RELAY_TEST_BYTES).join();

        TunnelAddress active = ClientLifecycle.connections().activeTunnelAddress().orElse(null);
        // The values -1 and null mean "not measured"; a null status snapshot leaves the ping at
        // -1, which is printed as "-1 ms".
        long serverPing = -1L;
        Double serverDown = null;
        Double serverUp = null;

        if (active != null) {
            ServerStatusSnapshot snapshot = TunnelcraftCommon.get().ping(active).join();
            serverPing = snapshot != null ? snapshot.latencyMs() : -1L;

            ClientTunnelConnectionManager.PreparedTunnelConnection connection = ClientLifecycle.connections()
                .activeConnection()
                .orElse(null);
            if (connection != null) {
                // A tunnel test that fails leaves its figure null, so the tunnel line reports it as
                // unavailable instead of discarding the relay figures.
                try {
                    serverDown = measureServerDownload(connection);
                    serverUp = measureServerUpload(connection);
                } catch (RuntimeException ex) {
                    // The missing figure is reported below.
                }
            }
        }

        // Effectively final copies are needed because the lambda below captures them.
        long finalServerPing = serverPing;
        Double finalServerDown = serverDown;
        Double finalServerUp = serverUp;

        mc.execute(() -> {
            if (mc.player == null) {
                return;
            }
            mc.player.sendSystemMessage(Component.literal("[TunnelCraft] Relay ping: " + relayPing + " ms"));
            mc.player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "[TunnelCraft] Relay speed: %.1f Mbps down / %.1f Mbps up", relayDown, relayUp)));

            if (active != null) {
                mc.player.sendSystemMessage(Component.literal("[TunnelCraft] Server ping: " + finalServerPing + " ms"));
                // Both figures are required. If the download succeeded but the upload threw,
                // serverDown is set and serverUp is null, so the line falls through to
                // "unavailable".
                if (finalServerDown != null && finalServerUp != null) {
                    mc.player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                        "[TunnelCraft] Tunnel speed: %.1f Mbps down / %.1f Mbps up",
                        finalServerDown, finalServerUp)));
                } else {
                    mc.player.sendSystemMessage(Component.literal("[TunnelCraft] Tunnel speed: unavailable (not connected)"));
                }
            } else {
                mc.player.sendSystemMessage(Component.literal("[TunnelCraft] Not connected to a TunnelCraft server."));
            }
        });
    }

    private static double measureServerDownload(ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
        // The timer starts before the request, so the figure covers the full round trip plus
        // Base64 decoding.
        long t0 = System.nanoTime();
        ClientTunnelConnectionManager.SpeedtestControlReply reply = connection.requestSpeedtest("download", SERVER_TEST_BYTES, null).join();
        if (reply == null || !reply.ok()) {
            throw new IllegalStateException("download_failed:" + (reply == null ? "null" : reply.error()));
        }
        // Null or blank data counts as zero bytes.
        byte[] data = (reply.data() == null || reply.data().isBlank())
            ? new byte[0] : Base64.getDecoder().decode(reply.data());
        // Counts only what was both claimed and received. For example, 65,536 bytes in 0.5 s gives
        // 524,288 bits / 0.5 / 1e6 ≈ 1.05 Mbps.
        int bytes = Math.min(reply.size(), data.length);
        double seconds = (System.nanoTime() - t0) / 1_000_000_000.0d;
        return (bytes * 8.0d) / seconds / 1_000_000.0d;
    }

    private static double measureServerUpload(ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
        byte[] payload = new byte[SERVER_TEST_BYTES];
        ThreadLocalRandom.current().nextBytes(payload);

        long t0 = System.nanoTime();
        ClientTunnelConnectionManager.SpeedtestControlReply reply = connection.requestSpeedtest("upload", SERVER_TEST_BYTES, payload).join();
        if (reply == null || !reply.ok()) {
            throw new IllegalStateException("upload_failed:" + (reply == null ? "null" : reply.error()));
        }
        // The rate uses the size reported in the reply, not payload.length.
        int bytes = reply.size();
        double seconds = (System.nanoTime() - t0) / 1_000_000_000.0d;
        return (bytes * 8.0d) / seconds / 1_000_000.0d;
    }
}
