/*
 * Tracks one tunnel join at a time and shows toasts while the connect screen is up. begin sets the
 * tracked address and both clocks, progress refreshes the stall clock only for that address, and
 * onClientTick compares the clocks against two thresholds on each tick. fail and cancel both end
 * tracking; fail first shows a timeout or failure toast if the connect screen is still open.
 */
package de.solvolor.tunnelcraft.fabric.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.chat.Component;

/**
 * Gives lightweight progress toasts while TunnelCraft is opening a tunnel.
 */
public final class ClientTunnelJoinWatchdog {

	private static final ClientTunnelJoinWatchdog INSTANCE = new ClientTunnelJoinWatchdog();

	/**
	 * Measured from begin, and shown at most once per join.
	 */
	private static final long FIRST_HINT_MS = 15_000L;
	/**
	 * Measured from the last progress call. Example: begin at 0 s and progress at 30 s put the
	 * stalled toast at 75 s.
	 */
	private static final long STALLED_HINT_MS = 45_000L;

	private TunnelAddress trackingAddress;
	private long startedAt;
	private long lastProgressAt;
	private boolean slowToastShown;
	private boolean stalledToastShown;

	private ClientTunnelJoinWatchdog() {
	}

	public static ClientTunnelJoinWatchdog get() {
		return INSTANCE;
	}

	public void begin(final TunnelAddress address) {
		if (address == null) {
			return;
		}
		trackingAddress = address;
		startedAt = System.currentTimeMillis();
		lastProgressAt = startedAt;
		slowToastShown = false;
		stalledToastShown = false;
	}

	public void progress(final TunnelAddress address) {
		if (!isTracking(address)) {
			return;
		}
		lastProgressAt = System.currentTimeMillis();
		// Re-arms the stalled toast, so another 45 s without progress shows it again.
		stalledToastShown = false;
	}

	public void cancel() {
		trackingAddress = null;
		startedAt = 0L;
		lastProgressAt = 0L;
		slowToastShown = false;
		stalledToastShown = false;
	}

	public void fail(final String reason) {
		// Only surface the warning while the vanilla connect screen is active.
		if (!isActive() || !isConnectScreen()) {
			cancel();
			return;
		}
		// A null reason becomes an empty string, which matches no timeout test and is reported as
		// unknown in the failure body.
		final String msg = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
		final SystemToast.SystemToastId id;
		final Component title;
		final Component body;
		if (msg.contains("timeout")) {
			id = SystemToast.SystemToastId.NARRATOR_TOGGLE;
			title = Component.translatable("toast.tunnelcraft.join.timeout.title");
			body = Component.translatable("toast.tunnelcraft.join.timeout.body");
		} else {
			id = SystemToast.SystemToastId.NARRATOR_TOGGLE;
			title = Component.translatable("toast.tunnelcraft.join.failed.title");
			body = Component.translatable("toast.tunnelcraft.join.failed.body", reason == null ? "unknown" : reason);
		}
		showToast(id, title, body);
		// Tracking always ends here, so later ticks cannot show slow or stalled toasts for this
		// join.
		cancel();
	}

	public void onClientTick(final Minecraft client) {
		if (!isActive() || !isConnectScreen()) {
			return;
		}

		final long now = System.currentTimeMillis();
		if (!slowToastShown && now - startedAt >= FIRST_HINT_MS) {
			// The flag is set even when notifications are disabled and showToast drops the toast,
			// so the toast is not retried later in the same join.
			slowToastShown = true;
			showToast(SystemToast.SystemToastId.NARRATOR_TOGGLE,
					Component.translatable("toast.tunnelcraft.join.slow.title"),
					Component.translatable("toast.tunnelcraft.join.slow.body", secondsBetween(startedAt, now)));
		}

		if (!stalledToastShown && now - lastProgressAt >= STALLED_HINT_MS) {
			stalledToastShown = true;
			showToast(SystemToast.SystemToastId.NARRATOR_TOGGLE,
					Component.translatable("toast.tunnelcraft.join.stalled.title"),
					Component.translatable("toast.tunnelcraft.join.stalled.body"));
		}
	}

	private void showToast(final SystemToast.SystemToastId id, final Component title, final Component body) {
		// With relay notifications off, every toast is dropped, while the caller's state still
		// changes.
		if (!TunnelcraftCommon.get().relayNotificationsEnabled()) {
			return;
		}
		ClientCompat.systemToast(Minecraft.getInstance(), id, title, body);
	}

	private static String secondsBetween(final long start, final long end) {
		// Integer division floors the value and the result is at least 1; for example, 15,400 ms
		// gives 15.
		final long seconds = Math.max(1L, (end - start) / 1000L);
		return Long.toString(seconds);
	}

	private boolean isActive() {
		return trackingAddress != null;
	}

	private boolean isConnectScreen() {
		return ClientScreenCompat.currentScreen(Minecraft.getInstance()) instanceof ConnectScreen;
	}

	private boolean isTracking(final TunnelAddress address) {
		return trackingAddress != null && trackingAddress.equals(address);
	}
}
