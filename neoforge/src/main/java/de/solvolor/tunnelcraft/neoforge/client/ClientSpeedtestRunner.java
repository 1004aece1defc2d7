/*
 * Measures network throughput to the relay and, when a tunnel is active, through that tunnel, then
 * reports the figures in chat. run() posts a start message and hands execute() to the common async
 * pool. execute() blocks on each future with join, so the measurements run one after another off
 * the client thread. Every chat message produced by a result is posted back through
 * minecraft.execute. Relay figures come from SpeedtestHttp and tunnel figures from speedtest
 * control requests on the prepared connection, with each speed taken as the best of three samples
 * through bestOf.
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

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientSpeedtestRunner {

    /**
     * Each relay sample moves 8 MiB (8,388,608 bytes) in one direction, while each tunnel sample
     * moves 2 MiB.
     */
    private static final int RELAY_TEST_BYTES = 8 * 1024 * 1024;
    private static final int SERVER_TEST_BYTES = 2 * 1024 * 1024;
    /**
     * Every speed figure is the maximum of this many attempts, so a full run with an active tunnel
     * makes twelve transfers: three down and three up each for the relay and the tunnel.
     */
    private static final int SAMPLE_COUNT = 3;

    private ClientSpeedtestRunner() {
    }

    /**
     * Without a player there is nowhere to show results, so the test is not started at all.
     */
    public static void run() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        minecraft.player.sendSystemMessage(Component.literal("[TunnelCraft] Running speedtest..."));

        // The exception handed to this handler is a CompletionException wrapping what execute
        // threw, so the chat text shows the wrapped exception's class name and message.
        CompletableFuture.runAsync(() -> execute(minecraft))
                .exceptionally(ex -> {
                    minecraft.execute(() -> {
                        if (minecraft.player != null) {
                            minecraft.player.sendSystemMessage(Component.literal("[TunnelCraft] Speedtest failed: " + ex.getMessage()));
                        }
                    });
                    return null;
                });
    }

    private static void execute(Minecraft minecraft) {
        // With no client config the test fails before any traffic, and "client_config_missing"
        // reaches chat through the handler in run.
        URI relayUri = TunnelcraftCommon.get().clientConfig()
                .map(cfg -> cfg.relayUri())
            .orElseThrow(() -> new IllegalStateException("client_config_missing"));

        URI httpBase = SpeedtestHttp.toHttpBase(relayUri);
        // A failing relay ping aborts the whole report. The relay speed samples abort it only when
        // none of them yields a positive figure.
        long relayPing = SpeedtestHttp.pingMs(httpBase).join();
        double relayDown = bestOf(SAMPLE_COUNT, () -> SpeedtestHttp.downloadMbps(httpBase, RELAY_TEST_BYTES).join());
        double relayUp = bestOf(SAMPLE_COUNT, () -> SpeedtestHttp.uploadMbps(httpBase, RELAY_TEST_BYTES).join());

        TunnelAddress tunnelAddress = ClientLifecycle.connections()
                .activeTunnelAddress()
                .orElse(null);

        // -1 is the reported ping whenever the status snapshot comes back null.
        long serverPing = -1L;
        Double serverDown = null;
        Double serverUp = null;
        if (tunnelAddress != null) {
            ServerStatusSnapshot snapshot = TunnelcraftCommon.get().ping(tunnelAddress).join();
            serverPing = snapshot != null ? snapshot.latencyMs() : -1L;

            ClientTunnelConnectionManager.PreparedTunnelConnection connection = ClientLifecycle.connections()
                .activeConnection()
                .orElse(null);
            if (connection != null) {
                // A tunnel test that fails leaves its figure null, so the tunnel line reports it as
                // unavailable instead of discarding the relay figures.
                try {
                    serverDown = measureServerDownload(connection);
                    // If the download test throws, the upload test is skipped, so a failure leaves
                    // either both tunnel figures null or only serverUp null.
                    serverUp = measureServerUpload(connection);
                } catch (RuntimeException ex) {
                    // The missing figure is reported below.
                }
            }
        }

        // The lambda below can only capture effectively final variables, and the originals are
        // reassigned above, so copies are taken here.
        long finalServerPing = serverPing;
        Double finalServerDown = serverDown;
        Double finalServerUp = serverUp;
        minecraft.execute(() -> {
            if (minecraft.player == null) {
                return;
            }
            minecraft.player.sendSystemMessage(Component.literal("[TunnelCraft] Relay ping: " + relayPing + " ms"));
            minecraft.player.sendSystemMessage(Component.literal(formatSpeed("Relay speed", relayDown, relayUp)));
            if (tunnelAddress != null) {
                minecraft.player.sendSystemMessage(Component.literal("[TunnelCraft] Server ping: " + finalServerPing + " ms"));
                // If either tunnel figure is missing, the tunnel line falls back to the
                // unavailable text rather than printing a partial result.
                if (finalServerDown != null && finalServerUp != null) {
                    minecraft.player.sendSystemMessage(Component.literal(formatSpeed("Tunnel speed",
                        finalServerDown,
                        finalServerUp)));
                } else {
                    minecraft.player.sendSystemMessage(Component.literal("[TunnelCraft] Tunnel speed: unavailable (not connected)"));
                }
            } else {
                minecraft.player.sendSystemMessage(Component.literal("[TunnelCraft] Not connected to a TunnelCraft server."));
            }
        });
    }

    private static double measureServerDownload(ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
        return bestOf(SAMPLE_COUNT, () -> measureServerDownloadOnce(connection));
    }

    /**
     * The timing covers the whole request round trip plus Base64 decoding. For example, 2,097,152
     * bytes in 0.5 s give 16,777,216 bits / 0.5 / 1,000,000 ≈ 33.55 Mbps.
     */
    private static double measureServerDownloadOnce(ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
        long start = System.nanoTime();
        ClientTunnelConnectionManager.SpeedtestControlReply reply = connection.requestSpeedtest("download", SERVER_TEST_BYTES, null).join();
        if (reply == null || !reply.ok()) {
            throw new IllegalStateException("download_failed:" + (reply == null ? "null" : reply.error()));
        }
        // Null or blank data decodes to no bytes, so the sample measures 0.0 Mbps rather than
        // failing.
        byte[] decoded = reply.data() == null || reply.data().isBlank() ? new byte[0] : Base64.getDecoder().decode(reply.data());
        // Only bytes that actually arrived are counted: a reply whose size claims more than its
        // decoded data is capped at the decoded length.
        int bytes = Math.min(reply.size(), decoded.length);
        double seconds = (System.nanoTime() - start) / 1_000_000_000.0;
        return (bytes * 8.0 / seconds) / 1_000_000.0;
    }

    private static double measureServerUpload(ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
        // One zero-filled buffer is shared by all three upload samples.
        byte[] payload = new byte[SERVER_TEST_BYTES];
        return bestOf(SAMPLE_COUNT, () -> measureServerUploadOnce(connection, payload));
    }

    private static double measureServerUploadOnce(ClientTunnelConnectionManager.PreparedTunnelConnection connection,
            byte[] payload) {
        long start = System.nanoTime();
        ClientTunnelConnectionManager.SpeedtestControlReply reply = connection.requestSpeedtest("upload", SERVER_TEST_BYTES, payload).join();
        if (reply == null || !reply.ok()) {
            throw new IllegalStateException("upload_failed:" + (reply == null ? "null" : reply.error()));
        }
        // The upload figure uses the size the reply reports, not the payload's length.
        int bytes = reply.size();
        double seconds = (System.nanoTime() - start) / 1_000_000_000.0;
        return (bytes * 8.0 / seconds) / 1_000_000.0;
    }

    // Keeps the best sample; a failure is rethrown only if no sample produced a positive result.
    private static double bestOf(int samples, Sample sample) {
        // Example: if the samples throw, return 12.5, then throw, the result is 12.5 and both
        // failures are dropped. If every sample returns 0.0 without throwing, 0.0 is returned.
        double best = 0.0;
        RuntimeException failure = null;
        for (int i = 0; i < samples; i++) {
            try {
                best = Math.max(best, sample.run());
            } catch (RuntimeException ex) {
                failure = ex;
            }
        }
        if (best <= 0.0 && failure != null) {
            throw failure;
        }
        return best;
    }

    /**
     * Megabits are divided by 8 to get megabytes per second. For example, 33.55 down prints as
     * "33.6 Mbps (4.19 MB/s)". Locale.ROOT keeps the decimal point fixed regardless of the user's
     * locale.
     */
    private static String formatSpeed(String label, double downMbps, double upMbps) {
        return String.format(Locale.ROOT, "[TunnelCraft] %s: %.1f Mbps (%.2f MB/s) down / %.1f Mbps (%.2f MB/s) up",
                label,
                downMbps,
                downMbps / 8.0,
                upMbps,
                upMbps / 8.0);
    }

    /**
     * bestOf catches only RuntimeException from run, and the signature permits no checked
     * exceptions, so every sample failure must be unchecked.
     */
    @FunctionalInterface
    private interface Sample {
        double run();
    }
}
