package de.solvolor.tunnelcraft.fabric.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Singleton debug overlay. It draws only while debug is on and the state is LOADING or
 * RECONNECTING; CONNECTED and IDLE keep empty lines.
 */
public final class ClientRelayStatusOverlay {
    public enum State {
        IDLE,
        CONNECTED,
        LOADING,
        RECONNECTING
    }

    private static final ClientRelayStatusOverlay INSTANCE = new ClientRelayStatusOverlay();

    private volatile State state = State.IDLE;
    private volatile class_2561 statusLine = class_2561.method_43473();
    private volatile class_2561 detailLine = class_2561.method_43473();
    private volatile boolean debugEnabled = false;

    private ClientRelayStatusOverlay() {
    }

    public static ClientRelayStatusOverlay get() {
        return INSTANCE;
    }

    public void markConnected(TunnelAddress address) {
        this.state = State.CONNECTED;
        this.statusLine = class_2561.method_43473();
        this.detailLine = class_2561.method_43473();
    }

    public void markReconnecting(String reason) {
        this.state = State.RECONNECTING;
        this.statusLine = class_2561.method_43471("overlay.tunnelcraft.reconnecting");
        if (reason == null || reason.isBlank()) {
            this.detailLine = class_2561.method_43473();
        } else {
            this.detailLine = class_2561.method_43469("overlay.tunnelcraft.reason", reason);
        }
    }

    public void markLoading(long downstreamBytes, long upstreamBytes, long uptimeMs, long lastActivityMs) {
        this.state = State.LOADING;
        this.statusLine = class_2561.method_43469("overlay.tunnelcraft.loading",
                formatBytes(downstreamBytes));
        this.detailLine = class_2561.method_43469(
                "overlay.tunnelcraft.loading.detail",
                formatBytes(upstreamBytes),
        formatDuration(uptimeMs),
        formatDelay(lastActivityMs));
    }

    public void reset() {
        this.state = State.IDLE;
        this.statusLine = class_2561.method_43473();
        this.detailLine = class_2561.method_43473();
    }

    /**
     * Turning debug off also resets the state to IDLE, so re-enabling never shows stale lines.
     */
    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
        if (!enabled) {
            reset();
        }
    }

    public boolean toggleDebug() {
        boolean newState = !debugEnabled;
        setDebugEnabled(newState);
        return newState;
    }

    public boolean shouldRender() {
        return debugEnabled && (state == State.RECONNECTING || state == State.LOADING);
    }

    public void render(class_332 guiGraphics) {
        if (!shouldRender()) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null) {
            return;
        }
        class_327 font = minecraft.field_1772;
        class_2561 title = state == State.LOADING
                ? class_2561.method_43471("overlay.tunnelcraft.title.loading")
                : class_2561.method_43471("overlay.tunnelcraft.title");
        class_2561 status = statusLine;
        class_2561 detail = detailLine;

        // The detail line is blank for a reconnect without a reason, and then only two lines are
        // drawn.
        boolean hasDetail = detail != null && !detail.getString().isBlank();

        int width = Math.max(font.method_27525(title), font.method_27525(status));
        if (hasDetail) {
            width = Math.max(width, font.method_27525(detail));
        }
        int height = 2 + (hasDetail ? 1 : 0);
        // Each line is field_2000 high with 2 pixels between lines. With field_2000 of 9 and a
        // detail line, the height is 3 * 9 + 2 * 2 = 31.
        int totalHeight = height * font.field_2000 + (height - 1) * 2;

        int x = 6;
        int y = 6;

        // The background extends 4 pixels past the text on the left, top and bottom, and 6 pixels
        // on the right.
        guiGraphics.method_25294(x - 4, y - 4, x + width + 6, y + totalHeight + 4, 0xB0000000);
        guiGraphics.method_51439(font, title, x, y, 0xFFFAC710, false);
        guiGraphics.method_51439(font, status, x, y + font.field_2000 + 2, 0xFFFFFFFF, false);
        if (hasDetail) {
            guiGraphics.method_51439(font, detail, x, y + (font.field_2000 + 2) * 2, 0xFFCCCCCC, false);
        }
    }

    /**
     * Divides by 1024 per step and stops at GB, so 1536 gives "1.5 KB" and larger values stay in
     * GB. The decimal separator follows the default locale.
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB"};
        int unitIndex = 0;
        double value = bytes;
        while (value >= 1024.0 && unitIndex < units.length - 1) {
            value /= 1024.0;
            unitIndex++;
        }
        return String.format("%.1f %s", value, units[unitIndex]);
    }

    /**
     * Shows only the two largest units, so 3725000 ms gives "1h 2m". Positive values below one
     * second give "0s".
     */
    private static String formatDuration(long ms) {
        if (ms <= 0) {
            return "0s";
        }
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes % 60);
        }
        if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        }
        return String.format("%ds", seconds);
    }

    private static String formatDelay(long ms) {
        if (ms <= 0) {
            return "now";
        }
        // Floors to whole seconds but never goes below one, so 1 to 999 ms reads "1 sec" and
        // 125000 ms reads "2 mins".
        long seconds = Math.max(1, ms / 1000);
        if (seconds >= 60) {
            long minutes = seconds / 60;
            return minutes == 1 ? "1 min" : minutes + " mins";
        }
        return seconds == 1 ? "1 sec" : seconds + " secs";
    }
}
