/*
 * Tracks one join attempt to a tunnel address and raises toasts while the connect screen stays
 * open. begin() starts both timers, and progress() for the same address refreshes the stall timer.
 * Each client tick, onClientTick() compares the elapsed time against the 15 s "slow" and 45 s
 * "stalled" thresholds. fail() shows a timeout or failure toast and then clears the state through
 * cancel(). A single shared instance holds all of this, so a new begin() replaces any earlier
 * attempt, and every toast is suppressed when relay notifications are disabled.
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

/**
 * Detects unusually long TunnelCraft connect screens and surfaces short toasts
 * about slow, stalled or failed joins.
 */
public final class ClientTunnelJoinWatchdog {
    private static final ClientTunnelJoinWatchdog INSTANCE = new ClientTunnelJoinWatchdog();
    /**
     * "Slow" counts from begin(), while "stalled" counts from the last progress() call.
     */
    private static final long FIRST_HINT_MS = 15_000L;
    private static final long STALLED_HINT_MS = 45_000L;

    /**
     * A null value means idle; every tick and progress call does nothing while it is null.
     */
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
     * A null address is ignored and leaves any current tracking untouched.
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
     * Calls for any other address are ignored. Clearing stalledToastShown re-arms the stall toast,
     * so it can show again after another 45 s without progress.
     */
    public void progress(TunnelAddress address) {
        if (!this.isTracking(address)) {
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

    public void fail(String reason) {
        // Off the connect screen, no toast is shown, but the tracking state is still cleared.
        if (!this.isActive() || !this.isConnectScreen()) {
            this.cancel();
            return;
        }
        // Matching ignores case, so "Read Timeout" selects the timeout toast. A null reason gets
        // the failure toast with "unknown" as its detail.
        String normalized = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        SystemToast.SystemToastId id;
        Component title;
        Component detail;
        if (normalized.contains("timeout")) {
            id = SystemToast.SystemToastId.NARRATOR_TOGGLE;
            title = Component.translatable("toast.tunnelcraft.join.timeout.title");
            detail = Component.translatable("toast.tunnelcraft.join.timeout.body");
        } else {
            id = SystemToast.SystemToastId.NARRATOR_TOGGLE;
            title = Component.translatable("toast.tunnelcraft.join.failed.title");
            detail = Component.translatable("toast.tunnelcraft.join.failed.body", reason == null ? "unknown" : reason);
        }
        this.showToast(id, title, detail);
        this.cancel();
    }

    public void onClientTick(ClientTickEvent.Pre event) {
        if (!this.isActive() || !this.isConnectScreen()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Shown at most once per begin(), because progress() does not reset slowToastShown.
        if (!this.slowToastShown && now - this.startedAt >= FIRST_HINT_MS) {
            this.slowToastShown = true;
            this.showToast(
                SystemToast.SystemToastId.NARRATOR_TOGGLE,
                Component.translatable("toast.tunnelcraft.join.slow.title"),
                Component.translatable("toast.tunnelcraft.join.slow.body", secondsBetween(this.startedAt, now))
            );
        }
        if (!this.stalledToastShown && now - this.lastProgressAt >= STALLED_HINT_MS) {
            this.stalledToastShown = true;
            this.showToast(
                SystemToast.SystemToastId.NARRATOR_TOGGLE,
                Component.translatable("toast.tunnelcraft.join.stalled.title"),
                Component.translatable("toast.tunnelcraft.join.stalled.body")
            );
        }
    }

    private void showToast(SystemToast.SystemToastId id, Component title, Component description) {
        if (!TunnelcraftCommon.get().relayNotificationsEnabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        SystemToast.add(minecraft.getToasts(), id, title, description);
    }

    /**
     * Rounds down with a floor of 1. For example, 15,999 ms gives "15" and 400 ms gives "1".
     */
    private static String secondsBetween(long start, long end) {
        long seconds = Math.max(1L, (end - start) / 1000L);
        return Long.toString(seconds);
    }

    private boolean isActive() {
        return this.trackingAddress != null;
    }

    private boolean isConnectScreen() {
        return Minecraft.getInstance().screen instanceof ConnectScreen;
    }

    private boolean isTracking(TunnelAddress address) {
        return this.trackingAddress != null && this.trackingAddress.equals(address);
    }
}
