/*
 * Watches a single in-progress tunnel join and raises hint toasts while the connect screen is
 * open. begin starts tracking an address, and progress for that same address restarts the stall
 * timer. fail shows a timeout or failure toast, and cancel clears every field. The tick handler
 * shows a "slow" toast once, 15 s after begin, and a "stalled" toast after 45 s without progress.
 * All state sits in plain, unsynchronized fields of the singleton.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class ClientTunnelJoinWatchdog {
    private static final ClientTunnelJoinWatchdog INSTANCE = new ClientTunnelJoinWatchdog();
    /**
     * Example: with begin at t=0 and progress at t=20 s, the slow toast shows on the first tick at
     * or after 15 s and the stalled toast at or after 65 s.
     */
    private static final long FIRST_HINT_MS = 15_000L;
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

    /**
     * A null address is ignored, so any earlier tracking continues. Otherwise the new address
     * replaces the old one and both timers and toast flags restart.
     */
    public void begin(TunnelAddress address) {
        if (address == null) {
            return;
        }
        this.trackingAddress = address;
        long now = System.currentTimeMillis();
        this.startedAt = now;
        this.lastProgressAt = now;
        this.slowToastShown = false;
        this.stalledToastShown = false;
    }

    /**
     * Clearing the stalled flag lets the stalled toast appear again after another 45 s without
     * progress. The slow toast is not re-armed here.
     */
    public void progress(TunnelAddress address) {
        if (!isTracking(address)) {
            return;
        }
        this.lastProgressAt = System.currentTimeMillis();
        this.stalledToastShown = false;
    }

    public void cancel() {
        this.trackingAddress = null;
        this.startedAt = 0L;
        this.lastProgressAt = 0L;
        this.slowToastShown = false;
        this.stalledToastShown = false;
    }

    /**
     * If tracking has stopped or the connect screen is gone, the failure is dropped silently and
     * only the state is cleared.
     */
    public void fail(String reason) {
        if (!isActive() || !isConnectScreen()) {
            cancel();
            return;
        }
        // A reason containing "timeout" in any case gets the timeout toast without the reason
        // text. Any other reason, or a null shown as "unknown", fills the failure body.
        String lower = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        SystemToast.SystemToastId toastId;
        Component title;
        Component body;
        if (lower.contains("timeout")) {
            toastId = SystemToast.SystemToastId.NARRATOR_TOGGLE;
            title = Component.translatable("toast.tunnelcraft.join.timeout.title");
            body = Component.translatable("toast.tunnelcraft.join.timeout.body");
        } else {
            toastId = SystemToast.SystemToastId.NARRATOR_TOGGLE;
            title = Component.translatable("toast.tunnelcraft.join.failed.title");
            body = Component.translatable("toast.tunnelcraft.join.failed.body", reason == null ? "unknown" : reason);
        }
        showToast(toastId, title, body);
        cancel();
    }

    public void onClientTick(ClientTickEvent.Pre event) {
        if (!isActive() || !isConnectScreen()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Each flag is set before showToast runs, so a toast suppressed by settings is not
        // replayed later in the same join.
        if (!slowToastShown && now - startedAt >= FIRST_HINT_MS) {
            slowToastShown = true;
            showToast(
                    SystemToast.SystemToastId.NARRATOR_TOGGLE,
                    Component.translatable("toast.tunnelcraft.join.slow.title"),
                        Component.translatable("toast.tunnelcraft.join.slow.body", secondsBetween(startedAt, now))
            );
        }
        if (!stalledToastShown && now - lastProgressAt >= STALLED_HINT_MS) {
            stalledToastShown = true;
            showToast(
                    SystemToast.SystemToastId.NARRATOR_TOGGLE,
                    Component.translatable("toast.tunnelcraft.join.stalled.title"),
                    Component.translatable("toast.tunnelcraft.join.stalled.body")
            );
        }
    }

    private void showToast(SystemToast.SystemToastId id, Component title, Component description) {
        // With relay notifications disabled, every watchdog toast is skipped.
        if (!TunnelcraftCommon.get().relayNotificationsEnabled()) {
            return;
        }
        ClientCompat.systemToast(Minecraft.getInstance(), id, title, description);
    }

    private static String secondsBetween(long start, long end) {
        // Milliseconds are floored to whole seconds, with a minimum of 1: 15,400 ms gives "15" and
        // 300 ms gives "1".
        long seconds = Math.max(1L, (end - start) / 1000L);
        return Long.toString(seconds);
    }

    private boolean isActive() {
        return trackingAddress != null;
    }

    private boolean isConnectScreen() {
        return Minecraft.getInstance().screen instanceof ConnectScreen;
    }

    private boolean isTracking(TunnelAddress address) {
        return trackingAddress != null && trackingAddress.equals(address);
    }
}
