/*
 * Checks the client screen on every tick. When a disconnect screen's narration mentions a timeout
 * and a previous tunnel exists, it schedules a reconnect of the active tunnel on a short-lived
 * thread. The attempt count and last-attempt time persist across ticks, which caps the retries and
 * spaces them out. The count is cleared once a screen other than the connect or disconnect screen
 * appears.
 */
package de.solvolor.tunnelcraft.fabric.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Automatically reconnects the last tunnel a few times after a timeout disconnect.
 */
public final class ClientTimeoutReconnectHandler {

	private static final ClientTimeoutReconnectHandler INSTANCE = new ClientTimeoutReconnectHandler();

	private static final long RECONNECT_DELAY_MS = 2_000L;
	private static final long RECONNECT_COOLDOWN_MS = 8_000L;
	private static final int MAX_ATTEMPTS = 3;

	private long lastAttemptAt = 0L;
	private int attempts = 0;

	private ClientTimeoutReconnectHandler() {
	}

	public static ClientTimeoutReconnectHandler get() {
		return INSTANCE;
	}

	public void onClientTick(final Minecraft client) {
		final Screen screen = ClientScreenCompat.currentScreen(client);
		if (client == null || screen == null) {
			return;
		}

		// The connect screen keeps the counter, so attempts add up across a retry that times out
		// again.
		if (screen instanceof ConnectScreen) {
			return;
		}

		if (!(screen instanceof DisconnectedScreen)) {
			attempts = 0;
			return;
		}

		if (!ClientLifecycle.connections().hasLastTunnel()) {
			return;
		}

		final String message = screen.getNarrationMessage().getString().toLowerCase(Locale.ROOT);
		if (!message.contains("timeout") && !message.contains("timed out")) {
			return;
		}

		final long now = System.currentTimeMillis();
		if (attempts >= MAX_ATTEMPTS) {
			return;
		}
		// Example: an attempt at t=0 s fires its reconnect at 2 s. A new timeout screen at 5 s
		// then waits until 8 s, and a fourth attempt is never made.
		if (now - lastAttemptAt < RECONNECT_COOLDOWN_MS) {
			return;
		}

		attempts++;
		lastAttemptAt = now;

		Thread retryThread = new Thread(() -> {
			try {
				Thread.sleep(RECONNECT_DELAY_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			// A player who left the disconnect screen during the delay is not pulled back.
			client.execute(() -> {
				if (ClientScreenCompat.currentScreen(client) == screen) {
					ClientLifecycle.connections().reconnectActive();
				}
			});
		}, "TunnelCraft-TimeoutReconnect");
		retryThread.start();
	}

}
