/*
 * Tracks one tunnel join at a time in a shared singleton and shows toasts while it drags on. A
 * caller starts tracking with begin, reports activity with progress for the same address, and ends
 * it with cancel, or with fail, which first shows a timeout or failure toast. onClientTick
 * compares the clock with the start and last-progress times to raise a one-off slow hint and a
 * stalled hint. Toasts appear only while tracking is active and the current screen is a class_412;
 * otherwise fail just drops the tracking state.
 */
package de.solvolor.tunnelcraft.fabric.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_412;

/**
 * Watches the tunnel join process for hangs and timeouts, and surfaces feedback
 * via vanilla toasts so the player knows something is still happening.
 */
public final class ClientTunnelJoinWatchdog {
    private static final ClientTunnelJoinWatchdog INSTANCE = new ClientTunnelJoinWatchdog();

    /**
     * Age of the join, measured from begin, after which the slow hint appears once. For example, a
     * tick 15.2 s after begin shows it with "15", because secondsBetween truncates to whole
     * seconds and never reports less than 1.
     */
    private static final long FIRST_HINT_MS = 15_000L;
    /**
     * Measured from the last progress call, not from begin, so steady progress keeps the stalled
     * hint away.
     */
    private static final long STALLED_HINT_MS = 45_000L;

    /**
     * Null means nothing is tracked; isActive and isTracking both test it.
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
     * A null address is ignored and leaves any earlier tracking untouched. A new address replaces
     * the old one and restarts both clocks and both hints.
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

    public void progress(TunnelAddress address) {
        if (!isTracking(address)) {
            return;
        }
        this.lastProgressAt = System.currentTimeMillis();
        // Re-arming the stalled hint lets it show again after another 45 s without progress. For
        // example, progress at 30 s moves the stalled hint from 45 s to 75 s, while the slow hint
        // still shows only once per begin.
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
        if (!isActive() || !isConnectScreen()) {
            cancel();
            return;
        }
        // A null reason becomes an empty string, so it never matches "timeout". It falls to the
        // failed branch, whose body then reads "unknown".
        String lower = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        class_370.class_9037 toastId;
        class_2561 title;
        class_2561 body;
        if (lower.contains("timeout")) {
            toastId = class_370.class_9037.field_47583;
            title = class_2561.method_43471("toast.tunnelcraft.join.timeout.title");
            body = class_2561.method_43471("toast.tunnelcraft.join.timeout.body");
        } else {
            toastId = class_370.class_9037.field_47583;
            title = class_2561.method_43471("toast.tunnelcraft.join.failed.title");
            body = class_2561.method_43469("toast.tunnelcraft.join.failed.body", reason == null ? "unknown" : reason);
        }
        showToast(toastId, title, body);
        // Tracking ends after the toast, so later ticks raise no slow or stalled hints for this
        // join.
        cancel();
    }

    public void onClientTick(class_310 minecraft) {
        if (!isActive() || !isConnectScreen()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!this.slowToastShown && now - this.startedAt >= FIRST_HINT_MS) {
            this.slowToastShown = true;
            showToast(
                class_370.class_9037.field_47583,
                class_2561.method_43471("toast.tunnelcraft.join.slow.title"),
                class_2561.method_43469("toast.tunnelcraft.join.slow.body", secondsBetween(this.startedAt, now))
            );
        }
        if (!this.stalledToastShown && now - this.lastProgressAt >= STALLED_HINT_MS) {
            this.stalledToastShown = true;
            showToast(
                class_370.class_9037.field_47583,
                class_2561.method_43471("toast.tunnelcraft.join.stalled.title"),
                class_2561.method_43471("toast.tunnelcraft.join.stalled.body")
            );
        }
    }

    private void showToast(class_370.class_9037 id, class_2561 title, class_2561 description) {
        class_310 minecraft = class_310.method_1551();
        class_370.method_27024(minecraft.method_1566(), id, title, description);
    }

    private static String secondsBetween(long start, long end) {
        long seconds = Math.max(1L, (end - start) / 1000L);
        return Long.toString(seconds);
    }

    private boolean isActive() {
        return this.trackingAddress != null;
    }

    private boolean isConnectScreen() {
        return class_310.method_1551().field_1755 instanceof class_412;
    }

    private boolean isTracking(TunnelAddress address) {
        return this.trackingAddress != null && this.trackingAddress.equals(address);
    }
}
