/*
 * Measures relay and tunnel throughput off the client thread and reports the figures in chat. run
 * posts a start message and hands execute to a background task. execute measures the relay over
 * HTTP first, then the server ping and the tunnel's download and upload rates only when a tunnel
 * address is active, and finally posts all chat output back to the client thread. Each rate is the
 * best of several timed samples taken through bestOf. A failure in the relay stage aborts the
 * whole run and surfaces through the exceptionally handler as a single failure line.
 */
package de.solvolor.tunnelcraft.fabric.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.config.ClientConfig;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.SpeedtestHttp;

import java.net.URI;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Runs client-side TunnelCraft speedtests and prints a consistent summary.
 *
 * <p>The relay speedtest uses HTTP on the configured relay base
 * address. The server tunnel speedtest runs over the active tunnel
 * connection when we are connected to a TunnelCraft server.
 */
public final class ClientSpeedtestRunner {

	/**
	 * 8 × 1024 × 1024 = 8,388,608 bytes per relay sample in each direction.
	 */
	private static final int RELAY_TEST_BYTES = 8 * 1024 * 1024; // relay HTTP speedtest payload
	/**
	 * 2 × 1024 × 1024 = 2,097,152 bytes per tunnel sample, and also the size of the upload buffer.
	 */
	private static final int SERVER_TEST_BYTES = 2 * 1024 * 1024; // server tunnel speedtest payload
	/**
	 * Samples per direction, so a full run makes three relay downloads and three relay uploads,
	 * plus three of each over the tunnel when connected.
	 */
	private static final int SAMPLE_COUNT = 3;

	private ClientSpeedtestRunner() {
	}

	/**
	 * Returns 0 without starting anything when there is no player, otherwise 1 at once; the
	 * measurements finish later and report asynchronously.
	 */
	public static int run(final FabricClientCommandSource source) {
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			return 0;
		}

		ClientMessageAdapter.send(Component.literal("[TunnelCraft] Running speedtest..."));
		// runAsync with no executor runs on the common fork-join pool, so the blocking join calls
		// in execute do not freeze the client thread.
		CompletableFuture.runAsync(() -> execute(minecraft))
				.exceptionally(ex -> {
					// Chat output is handed back to the client thread, and it is skipped if the
					// player has gone in the meantime.
					minecraft.execute(() -> {
						if (minecraft.player != null) {
							ClientMessageAdapter.send(Component.literal("[TunnelCraft] Speedtest failed: " + ex.getMessage()));
						}
					});
					return null;
				});
		return 1;
	}

	private static void execute(final Minecraft minecraft) {
		final URI relayUri = TunnelcraftCommon.get().clientConfig()
				.map(ClientConfig.ClientConfigData::relayUri)
				.orElseThrow(() -> new IllegalStateException("client_config_missing"));
		final URI relayHttpBase = SpeedtestHttp.toHttpBase(relayUri);

		// Relay figures are taken unconditionally and before any tunnel work, so a missing config
		// or a failed relay sample throws here and ends the whole run.
		final long relayPing = SpeedtestHttp.pingMs(relayHttpBase).join();
		final double relayDown = bestOf(SAMPLE_COUNT, () -> SpeedtestHttp.downloadMbps(relayHttpBase, RELAY_TEST_BYTES).join());
		final double relayUp = bestOf(SAMPLE_COUNT, () -> SpeedtestHttp.uploadMbps(relayHttpBase, RELAY_TEST_BYTES).join());

		final TunnelAddress activeAddress = ClientLifecycle.connections().activeTunnelAddress().orElse(null);
		// -1 marks a missing server status and is printed as is in the ping line.
		long tunnelPing = -1L;
		Double tunnelDown = null;
		Double tunnelUp = null;

		if (activeAddress != null) {
			final ServerStatusSnapshot status = TunnelcraftCommon.get().ping(activeAddress).join();
			tunnelPing = status != null ? status.latencyMs() : -1L;

			final ClientTunnelConnectionManager.PreparedTunnelConnection connection = ClientLifecycle.connections().activeConnection().orElse(null);
			if (connection != null) {
				// A tunnel test that fails leaves its figure null, so the tunnel line reports it as
				// unavailable instead of discarding the relay figures.
				try {
					// Download runs before upload, so a download failure means upload is never
					// tried. An upload failure leaves the download figure set, but the paired
					// check below still treats the tunnel speed as unavailable.
					tunnelDown = measureServerDownload(connection);
					tunnelUp = measureServerUpload(connection);
				} catch (final RuntimeException ex) {
					// The missing figure is reported below.
				}
			}
		}

		// Lambdas can only capture effectively final locals, so the reassigned tunnel values are
		// copied before the results are posted to the client thread.
		final long finalTunnelPing = tunnelPing;
		final Double finalTunnelDown = tunnelDown;
		final Double finalTunnelUp = tunnelUp;

		minecraft.execute(() -> {
			if (minecraft.player == null) {
				return;
			}

			ClientMessageAdapter.send(Component.literal("[TunnelCraft] Relay ping: " + relayPing + " ms"));
			ClientMessageAdapter.send(Component.literal(formatSpeed("Relay speed", relayDown, relayUp)));

			if (activeAddress != null) {
				ClientMessageAdapter.send(Component.literal("[TunnelCraft] Server ping: " + finalTunnelPing + " ms"));
				// Both directions must be present for a speed line to be printed.
				if (finalTunnelDown != null && finalTunnelUp != null) {
					ClientMessageAdapter.send(Component.literal(formatSpeed("Tunnel speed", finalTunnelDown, finalTunnelUp)));
				} else {
					ClientMessageAdapter.send(Component.literal("[TunnelCraft] Tunnel speed: unavailable (not connected)"));
				}
			} else {
				ClientMessageAdapter.send(Component.literal("[TunnelCraft] Not connected to a TunnelCraft server."));
			}
		});
	}

	private static double measureServerDownload(final ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
		return bestOf(SAMPLE_COUNT, () -> measureServerDownloadOnce(connection));
	}

	private static double measureServerDownloadOnce(final ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
		// The clock spans the request round trip and the Base64 decode, so the rate reflects the
		// whole exchange rather than raw wire time.
		final long startNs = System.nanoTime();
		final ClientTunnelConnectionManager.SpeedtestControlReply reply = connection.requestSpeedtest("download", SERVER_TEST_BYTES, null).join();
		if (reply == null || !reply.ok()) {
			throw new IllegalStateException("download_failed:" + (reply == null ? "null" : reply.error()));
		}

		final byte[] payload = reply.data() == null || reply.data().isBlank()
				? new byte[0]
				: Base64.getDecoder().decode(reply.data());
		// Counts the smaller of the reported size and the decoded length, so a reply that claims
		// more than it carries is not credited. Example: 2,097,152 bytes in 0.5 s gives 16,777,216
		// bits / 0.5 / 1,000,000 ≈ 33.55 Mbps.
		final int bytes = Math.min(reply.size(), payload.length);
		final double seconds = (System.nanoTime() - startNs) / 1_000_000_000.0;
		return (bytes * 8.0) / seconds / 1_000_000.0;
	}

	private static double measureServerUpload(final ClientTunnelConnectionManager.PreparedTunnelConnection connection) {
		// One buffer is allocated once and reused by every sample.
		final byte[] payload = new byte[SERVER_TEST_BYTES];
		return bestOf(SAMPLE_COUNT, () -> measureServerUploadOnce(connection, payload));
	}

	private static double measureServerUploadOnce(final ClientTunnelConnectionManager.PreparedTunnelConnection connection, final byte[] payload) {
		final long startNs = System.nanoTime();
		final ClientTunnelConnectionManager.SpeedtestControlReply reply = connection.requestSpeedtest("upload", SERVER_TEST_BYTES, payload).join();
		if (reply == null || !reply.ok()) {
			throw new IllegalStateException("upload_failed:" + (reply == null ? "null" : reply.error()));
		}

		// The rate uses the size the server reports, not the buffer length.
		final int bytes = reply.size();
		final double seconds = (System.nanoTime() - startNs) / 1_000_000_000.0;
		return (bytes * 8.0) / seconds / 1_000_000.0;
	}

	/**
	 * Keeps the highest sample and swallows failures as long as at least one sample was positive;
	 * for example, 40.2, an exception and 55.1 yield 55.1. If no sample beat zero and at least one
	 * failed, the last exception is rethrown. If every sample returned zero without failing, 0.0
	 * is returned.
	 */
	private static double bestOf(final int samples, final Sample sample) {
		double best = 0.0D;
		RuntimeException last = null;
		for (int i = 0; i < samples; i++) {
			try {
				best = Math.max(best, sample.run());
			} catch (RuntimeException ex) {
				last = ex;
			}
		}
		if (best <= 0.0D && last != null) {
			throw last;
		}
		return best;
	}

	/**
	 * Locale.ROOT pins the decimal point. Megabytes per second are Mbps divided by 8, so 33.55
	 * Mbps prints as 33.6 Mbps (4.19 MB/s).
	 */
	private static String formatSpeed(final String label, final double downMbps, final double upMbps) {
		return String.format(Locale.ROOT, "[TunnelCraft] %s: %.1f Mbps (%.2f MB/s) down / %.1f Mbps (%.2f MB/s) up",
				label,
				downMbps,
				downMbps / 8.0D,
				upMbps,
				upMbps / 8.0D);
	}

	/**
	 * Lets bestOf take a lambda that returns a rate or throws an unchecked exception.
	 */
	@FunctionalInterface
	private interface Sample {
		double run();
	}
}
