/*
 * Client HUD overlay that turns relay events into on-screen text. markConnected, markReconnecting
 * and markLoading set the state, text lines and counters, and each appends a sample to a
 * fixed-size ring of lag values and issue codes. render then draws either the stats panel or the
 * small debug panel. The session history is guarded by historyLock, while the displayed values are
 * separate volatile fields read without it, so one frame can mix values from two updates.
 */
package de.solvolor.tunnelcraft.fabric.client;

import de.solvolor.tunnelcraft.common.TunnelAddress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Singleton overlay. The stats panel, when enabled, draws in every state; otherwise the debug
 * panel draws only while debug is on and the state is LOADING or RECONNECTING.
 */
public final class ClientRelayStatusOverlay {
    public enum State {
        IDLE,
        CONNECTED,
        LOADING,
        RECONNECTING
    }

    private static final ClientRelayStatusOverlay INSTANCE = new ClientRelayStatusOverlay();
    /**
     * Ring size; at one throttled loading sample per second it holds 30 minutes, after which the
     * oldest samples are overwritten.
     */
    private static final int HISTORY_CAPACITY = 1800;
    private static final long HISTORY_SAMPLE_INTERVAL_MS = 1_000L;
    /**
     * markLoading counts a sample as stalled once the last activity is more than 2000 ms old;
     * exactly 2000 is not stalled.
     */
    private static final long STALL_THRESHOLD_MS = 2_000L;
    /**
     * Nine levels for the ping graph, lowest first; lagToGraphChar maps a lag ratio of 0 to 1 onto
     * indexes 0 to 8.
     */
    private static final char[] LAG_GRAPH_CHARS = {'.', ':', '-', '=', '+', '*', '#', '%', '@'};

    private volatile State state = State.IDLE;
    private volatile Component statusLine = Component.empty();
    private volatile Component detailLine = Component.empty();
    private volatile boolean debugEnabled = false;
    private volatile boolean statsPanelEnabled;
    private volatile boolean statsPanelFullEnabled;
    private volatile String tunnelAddress = "-";
    private volatile long downstreamBytes;
    private volatile long upstreamBytes;
    private volatile long uptimeMs;
    private volatile long lastActivityMs;

    /**
     * Bytes per second, computed by refreshRates from the change between two markLoading calls.
     */
    private volatile long downstreamRateBps;
    private volatile long upstreamRateBps;
    private volatile long lastRateSampleAt;
    private volatile long lastRateDownBytes;
    private volatile long lastRateUpBytes;

    private volatile boolean relayLoadHigh;
    private volatile long relayLagMs;
    private volatile long relayBandwidthBps;
    private volatile int reconnectAttempt;
    private volatile int reconnectMax;
    private volatile String reconnectReason = "relay";

    /**
     * Guards the two history arrays and every history counter below, which recordHistorySample
     * writes and buildHistoryGraph reads as a set.
     */
    private final Object historyLock = new Object();
    private final int[] lagHistoryMs = new int[HISTORY_CAPACITY];
    private final byte[] issueHistory = new byte[HISTORY_CAPACITY];
    private int historyWriteIndex;
    private int historySize;
    private long historySessionStartedAt;
    private long historyLastSampleAt;
    /**
     * These running totals cover every sample since the last resetHistory, including samples
     * already overwritten in the ring. Average and max can therefore span more than the graph
     * shows.
     */
    private long historyLagTotalMs;
    private int historyLagSamples;
    private int historyLagMaxMs;
    private int historyHighLoadSamples;
    private int historyStallSamples;
    private int historyReconnectSamples;

    private ClientRelayStatusOverlay() {
    }

    public static ClientRelayStatusOverlay get() {
        return INSTANCE;
    }

    /**
     * A changed address, or a session start of 0 after reset, begins a new history session;
     * reconnecting to the same address keeps the graph. The sample is recorded unthrottled,
     * flagged only by the current relay load.
     */
    public void markConnected(TunnelAddress address) {
        String newAddress = address == null ? "-" : address.value();
        if (!newAddress.equals(this.tunnelAddress) || this.historySessionStartedAt == 0L) {
            resetHistory(System.currentTimeMillis());
        }
        this.state = State.CONNECTED;
        this.statusLine = Component.empty();
        this.detailLine = Component.empty();
        this.tunnelAddress = newAddress;
        recordHistorySample(this.relayLagMs, this.relayLoadHigh, false, false, false);
    }

    /**
     * Blank reasons show no detail line and are stored as relay. The sample is flagged both
     * reconnecting and stalled, but reconnecting takes priority, so it is stored as issue 3 and
     * counted once as a reconnect.
     */
    public void markReconnecting(String reason) {
        this.state = State.RECONNECTING;
        this.statusLine = Component.translatable("overlay.tunnelcraft.reconnecting");
        if (reason == null || reason.isBlank()) {
            this.detailLine = Component.empty();
        } else {
            this.detailLine = Component.translatable("overlay.tunnelcraft.reason", reason);
        }
        this.reconnectReason = sanitizeReason(reason);
        recordHistorySample(this.relayLagMs, this.relayLoadHigh, true, true, false);
    }

    /**
     * Negative counters are clamped to zero before they are stored and used for rates. The history
     * sample is throttled, so repeated progress updates add at most one sample per second.
     * Example: a lastActivityMs of 2500 records issue 2, a stall, even when the load is high.
     */
    public void markLoading(long downstreamBytes, long upstreamBytes, long uptimeMs, long lastActivityMs) {
        this.state = State.LOADING;
        this.downstreamBytes = Math.max(0L, downstreamBytes);
        this.upstreamBytes = Math.max(0L, upstreamBytes);
        this.uptimeMs = Math.max(0L, uptimeMs);
        this.lastActivityMs = Math.max(0L, lastActivityMs);
        refreshRates(this.downstreamBytes, this.upstreamBytes);
        // The text lines use the raw arguments; the formatters already render zero or negative
        // values as 0 B, 0s or now.
        this.statusLine = Component.translatable("overlay.tunnelcraft.loading",
                formatBytes(downstreamBytes));
        this.detailLine = Component.translatable(
                "overlay.tunnelcraft.loading.detail",
                formatBytes(upstreamBytes),
        formatDuration(uptimeMs),
        formatDelay(lastActivityMs));
        boolean stalled = this.lastActivityMs > STALL_THRESHOLD_MS;
        recordHistorySample(this.relayLagMs, this.relayLoadHigh, false, stalled, true);
    }

    public void reset() {
        this.state = State.IDLE;
        this.statusLine = Component.empty();
        this.detailLine = Component.empty();
        this.tunnelAddress = "-";
        this.downstreamBytes = 0L;
        this.upstreamBytes = 0L;
        this.uptimeMs = 0L;
        this.lastActivityMs = 0L;
        this.downstreamRateBps = 0L;
        this.upstreamRateBps = 0L;
        this.lastRateSampleAt = 0L;
        this.lastRateDownBytes = 0L;
        this.lastRateUpBytes = 0L;
        this.relayLoadHigh = false;
        this.relayLagMs = 0L;
        this.relayBandwidthBps = 0L;
        this.reconnectAttempt = 0;
        this.reconnectMax = 0;
        this.reconnectReason = "relay";
        // resetHistory(0) marks the session as unstarted, so the next markConnected opens a fresh
        // session and the next recorded sample stamps its start time.
        resetHistory(0L);
    }

    /**
     * Turning debug off while the stats panel is off also resets the state to IDLE, so re-enabling
     * never shows stale lines.
     */
    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
        if (!enabled && !this.statsPanelEnabled) {
            reset();
        }
    }

    public boolean toggleDebug() {
        boolean newState = !debugEnabled;
        setDebugEnabled(newState);
        return newState;
    }

    public void setStatsPanelEnabled(boolean enabled, boolean full) {
        this.statsPanelEnabled = enabled;
        // Full mode is kept only while the panel is enabled, so disabling the panel also clears
        // full mode.
        this.statsPanelFullEnabled = enabled && full;
        if (!enabled && !this.debugEnabled) {
            reset();
        }
    }

    /**
     * Always passes full as false, so toggling on shows the compact panel and drops any full mode
     * set earlier.
     */
    public boolean toggleStatsPanel() {
        boolean newState = !this.statsPanelEnabled;
        if (newState) {
            setStatsPanelEnabled(true, false);
        } else {
            setStatsPanelEnabled(false, false);
        }
        return newState;
    }

    public boolean isStatsPanelFullEnabled() {
        return this.statsPanelFullEnabled;
    }

    public boolean shouldRender() {
        return this.statsPanelEnabled
            || (debugEnabled && (state == State.RECONNECTING || state == State.LOADING));
    }

    /**
     * Returns before drawing when nothing should show or there is no local player. An enabled
     * stats panel replaces the debug panel entirely.
     */
    public void render(GuiGraphicsExtractor guiGraphics) {
        if (!shouldRender()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        if (this.statsPanelEnabled) {
            renderStatsPanel(guiGraphics, minecraft.font);
            return;
        }
        Font font = minecraft.font;
        Component title = state == State.LOADING
                ? Component.translatable("overlay.tunnelcraft.title.loading")
                : Component.translatable("overlay.tunnelcraft.title");
        Component status = statusLine;
        Component detail = detailLine;

        boolean hasDetail = detail != null && !detail.getString().isBlank();

        int width = Math.max(font.width(title), font.width(status));
        if (hasDetail) {
            width = Math.max(width, font.width(detail));
        }
        int lines = 2 + (hasDetail ? 1 : 0);
        // Each line is lineHeight high with 2 pixels between lines. With lineHeight of 9 and a
        // detail line, the height is 3 * 9 + 2 * 2 = 31.
        int totalHeight = lines * font.lineHeight + (lines - 1) * 2;

        int x = 6;
        int y = 6;

        // The background extends 4 pixels past the text on the left, top and bottom, and 6 pixels
        // on the right.
        guiGraphics.fill(x - 4, y - 4, x + width + 6, y + totalHeight + 4, 0xB0000000);
        guiGraphics.text(font, title, x, y, 0xFFFAC710, false);
        guiGraphics.text(font, status, x, y + font.lineHeight + 2, 0xFFFFFFFF, false);
        if (hasDetail) {
            guiGraphics.text(font, detail, x, y + (font.lineHeight + 2) * 2, 0xFFCCCCCC, false);
        }
    }

    /**
     * Builds seven base lines, adds one for reconnect info when needed and seven more in full
     * mode, then sizes the background to the widest line. Height is lines * (lineHeight + 2) - 2,
     * which drops the gap after the last line: with lineHeight 9, seven lines give 7 * 11 - 2 = 75
     * pixels.
     */
    private void renderStatsPanel(GuiGraphicsExtractor guiGraphics, Font font) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("TunnelCraft Stats"));
        lines.add(Component.literal("Tunnel: " + ((this.tunnelAddress != null && !this.tunnelAddress.isBlank()) ? this.tunnelAddress : "-")));
        lines.add(Component.literal("State: " + stateLabel(this.state)));
        lines.add(Component.literal("Transfer: " + formatBytes(this.downstreamBytes) + " down / " + formatBytes(this.upstreamBytes) + " up"));
        lines.add(Component.literal("Rate: " + formatRate(this.downstreamRateBps) + " down / " + formatRate(this.upstreamRateBps) + " up"));
        lines.add(Component.literal("Uptime: " + formatDuration(this.uptimeMs) + " | Last packet: " + formatDelay(this.lastActivityMs)));
        lines.add(Component.literal("Relay load: " + (this.relayLoadHigh ? "HIGH" : "normal") + " | lag " + this.relayLagMs + " ms | traffic " + formatRate(this.relayBandwidthBps)));

        // Shown while reconnecting or after any attempt. A zero or negative attempt count displays
        // as 1, and a missing max equals the attempt, giving 1/1.
        if (this.state == State.RECONNECTING || this.reconnectAttempt > 0) {
            int attempt = this.reconnectAttempt <= 0 ? 1 : this.reconnectAttempt;
            int max = this.reconnectMax <= 0 ? attempt : this.reconnectMax;
            lines.add(Component.literal("Reconnect: " + attempt + "/" + max + " (" + sanitizeReason(this.reconnectReason) + ")"));
        }

        if (this.statsPanelFullEnabled) {
            HistoryGraph graph = buildHistoryGraph(64);
            lines.add(Component.literal("Session: " + formatDuration(graph.sessionDurationMs) + " | samples: " + graph.sampleCount));
            lines.add(Component.literal("Ping graph:   " + graph.pingGraph));
            lines.add(Component.literal("Issues graph: " + graph.issueGraph));
            lines.add(Component.literal("Lag avg/max: " + graph.averageLagMs + " ms / " + graph.maxLagMs + " ms"));
            lines.add(Component.literal("Issue samples: load " + graph.highLoadSamples
                + ", stall " + graph.stallSamples
                + ", reconnect " + graph.reconnectSamples));
            lines.add(Component.literal("Legend ping(low->high): .:-=+*#%@"));
            lines.add(Component.literal("Legend issue(.=idle ,:=lag !=load ~=stall x=reconnect)"));
        }

        int width = 0;
        for (Component line : lines) {
            width = Math.max(width, font.width(line));
        }
        int lineHeight = font.lineHeight + 2;
        int height = lines.size() * lineHeight - 2;
        int x = 6;
        int y = 6;
        int bg = 0xC0141414;
        guiGraphics.fill(x - 4, y - 4, x + width + 6, y + height + 4, bg);
        for (int i = 0; i < lines.size(); i++) {
            int color = i == 0 ? 0xFF7CD3FF : 0xFFFFFFFF;
            guiGraphics.text(font, lines.get(i), x, y + i * lineHeight, color, false);
        }
    }

    /**
     * The first call after reset only stores a baseline, because lastRateSampleAt is 0. Later
     * calls divide the byte growth by the elapsed time, floored at 1 ms so the division is never
     * by zero, and counters that shrink give a rate of 0. Example: 50000 more bytes after 500 ms
     * gives 50000 * 1000 / 500 = 100000 B/s.
     */
    private void refreshRates(long downBytes, long upBytes) {
        long now = System.currentTimeMillis();
        long previousAt = this.lastRateSampleAt;
        if (previousAt > 0L) {
            long elapsed = Math.max(1L, now - previousAt);
            long downDelta = Math.max(0L, downBytes - this.lastRateDownBytes);
            long upDelta = Math.max(0L, upBytes - this.lastRateUpBytes);
            this.downstreamRateBps = (downDelta * 1000L) / elapsed;
            this.upstreamRateBps = (upDelta * 1000L) / elapsed;
        }
        this.lastRateSampleAt = now;
        this.lastRateDownBytes = downBytes;
        this.lastRateUpBytes = upBytes;
    }

    private void resetHistory(long startedAtMs) {
        synchronized (this.historyLock) {
            this.historyWriteIndex = 0;
            this.historySize = 0;
            this.historySessionStartedAt = startedAtMs;
            this.historyLastSampleAt = 0L;
            this.historyLagTotalMs = 0L;
            this.historyLagSamples = 0;
            this.historyLagMaxMs = 0;
            this.historyHighLoadSamples = 0;
            this.historyStallSamples = 0;
            this.historyReconnectSamples = 0;
        }
    }

    /**
     * Lag is clamped to 0 to 10000 ms before the int cast, and the issue code takes the most
     * severe flag: 3 reconnecting, 2 stalled, 1 high load, 0 none. Throttled calls within one
     * second of the previous sample are dropped. Unthrottled calls still move historyLastSampleAt,
     * which delays the next throttled sample. The write index wraps from 1799 to 0.
     */
    private void recordHistorySample(long lagMs, boolean highLoad, boolean reconnecting, boolean stalled, boolean throttle) {
        long now = System.currentTimeMillis();
        synchronized (this.historyLock) {
            if (this.historySessionStartedAt == 0L) {
                this.historySessionStartedAt = now;
            }
            if (throttle && this.historyLastSampleAt > 0L && (now - this.historyLastSampleAt) < HISTORY_SAMPLE_INTERVAL_MS) {
                return;
            }
            this.historyLastSampleAt = now;
            int lag = (int) Math.max(0L, Math.min(10_000L, lagMs));
            byte issue;
            if (reconnecting) {
                issue = 3;
            } else if (stalled) {
                issue = 2;
            } else if (highLoad) {
                issue = 1;
            } else {
                issue = 0;
            }
            this.lagHistoryMs[this.historyWriteIndex] = lag;
            this.issueHistory[this.historyWriteIndex] = issue;
            this.historyWriteIndex = (this.historyWriteIndex + 1) % HISTORY_CAPACITY;
            if (this.historySize < HISTORY_CAPACITY) {
                this.historySize++;
            }

            this.historyLagTotalMs += lag;
            this.historyLagSamples++;
            this.historyLagMaxMs = Math.max(this.historyLagMaxMs, lag);
            if (issue == 1) {
                this.historyHighLoadSamples++;
            } else if (issue == 2) {
                this.historyStallSamples++;
            } else if (issue == 3) {
                this.historyReconnectSamples++;
            }
        }
    }

    /**
     * Resamples the ring from oldest to newest into width columns by nearest index: column c reads
     * offset c * (size - 1) / (width - 1), so the first column is the oldest sample and the last
     * column the newest. Example: 10 samples over 64 columns give offset 9 at column 63 and offset
     * 1 at column 7, so samples repeat. With 1800 samples, column 1 reads offset 28 and samples in
     * between are skipped. With no samples both graphs are dashes of the requested width.
     */
    private HistoryGraph buildHistoryGraph(int width) {
        synchronized (this.historyLock) {
            if (this.historySize <= 0 || width <= 0) {
                return new HistoryGraph(repeat('-', Math.max(1, width)), repeat('-', Math.max(1, width)), 0, 0L, 0, 0, 0, 0, 0L);
            }

            int safeWidth = Math.max(1, width);
            char[] pingChars = new char[safeWidth];
            char[] issueChars = new char[safeWidth];
            int[] sampledLag = new int[safeWidth];
            byte[] sampledIssue = new byte[safeWidth];
            // Adding HISTORY_CAPACITY keeps the modulus non-negative: write index 5 with 1800
            // samples gives oldest 5, and write index 10 with 10 samples gives 0.
            int oldest = (this.historyWriteIndex - this.historySize + HISTORY_CAPACITY) % HISTORY_CAPACITY;
            // The scale is the largest lag among the sampled columns only, not historyLagMaxMs, so
            // each graph is relative to what it shows.
            int lagScaleMax = 0;

            for (int column = 0; column < safeWidth; column++) {
                int sampleOffset = (int) ((long) column * (this.historySize - 1) / Math.max(1, safeWidth - 1));
                int index = (oldest + sampleOffset) % HISTORY_CAPACITY;
                int lag = this.lagHistoryMs[index];
                byte issue = this.issueHistory[index];
                sampledLag[column] = lag;
                sampledIssue[column] = issue;
                if (lag > lagScaleMax) {
                    lagScaleMax = lag;
                }
            }

            for (int column = 0; column < safeWidth; column++) {
                int lag = sampledLag[column];
                byte issue = sampledIssue[column];
                pingChars[column] = lagToGraphChar(lag, lagScaleMax);
                issueChars[column] = issueToGraphChar(issue, lag, lagScaleMax);
            }

            // The average uses integer division over all samples since the session reset.
            long averageLag = this.historyLagSamples <= 0 ? 0L : (this.historyLagTotalMs / this.historyLagSamples);
            long sessionDuration = this.historySessionStartedAt <= 0L
                ? 0L
                : Math.max(0L, System.currentTimeMillis() - this.historySessionStartedAt);
            return new HistoryGraph(
                new String(pingChars),
                new String(issueChars),
                this.historySize,
                averageLag,
                this.historyLagMaxMs,
                this.historyHighLoadSamples,
                this.historyStallSamples,
                this.historyReconnectSamples,
                sessionDuration
            );
        }
    }

    /**
     * Rounds lag / scaleMax times 8 to a level, lifting any positive lag that rounds to 0 up to
     * level 1 so it never looks like zero lag. Example with scaleMax 400: 10 ms gives level 0,
     * raised to ':'; 50 ms gives level 1, ':'; 400 ms gives level 8, '@'.
     */
    private static char lagToGraphChar(int lagMs, int scaleMax) {
        if (lagMs <= 0 || scaleMax <= 0) {
            return '.';
        }
        int normalizedMax = Math.max(1, scaleMax);
        double ratio = Math.min(1.0D, (double) lagMs / (double) normalizedMax);
        int charIndex = (int) Math.round(ratio * (LAG_GRAPH_CHARS.length - 1));
        if (charIndex == 0 && lagMs > 0) {
            charIndex = 1;
        }
        return LAG_GRAPH_CHARS[Math.max(0, Math.min(LAG_GRAPH_CHARS.length - 1, charIndex))];
    }

    /**
     * An issue code always wins over lag. With no issue, lag below half the scale shows ',' and
     * lag from half upward shows ':'. Example with scale 400: 150 ms gives ',' and 200 ms gives
     * ':', because 200 < 200 is false.
     */
    private static char issueToGraphChar(byte issue, int lagMs, int lagScaleMax) {
        return switch (issue) {
            case 1 -> '!';
            case 2 -> '~';
            case 3 -> 'x';
            default -> lagMs <= 0 ? '.' : (lagMs < Math.max(1, lagScaleMax) / 2 ? ',' : ':');
        };
    }

    private static String repeat(char value, int count) {
        StringBuilder builder = new StringBuilder(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            builder.append(value);
        }
        return builder.toString();
    }

    private static String stateLabel(State value) {
        if (value == null) {
            return "unknown";
        }
        return switch (value) {
            case IDLE -> "idle";
            case CONNECTED -> "connected";
            case LOADING -> "loading";
            case RECONNECTING -> "reconnecting";
        };
    }

    private static String sanitizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "relay";
        }
        return reason;
    }

    /**
     * Divides by 1024 up to GB and no further, so 1536 gives 1.5 KB and very large values stay in
     * GB. String.format uses the default locale, which can change the decimal separator.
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
     * Drops the smallest unit once a larger one appears: 3725000 ms is 3725 s, 62 min and 1 h,
     * shown as 1h 2m.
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

    /**
     * Any delay above zero but under one second rounds up to 1 sec. From 60 s on, minutes are
     * truncated, so 125000 ms gives 2 mins.
     */
    private static String formatDelay(long ms) {
        if (ms <= 0) {
            return "now";
        }
        long seconds = Math.max(1, ms / 1000);
        if (seconds >= 60) {
            long minutes = seconds / 60;
            return minutes == 1 ? "1 min" : minutes + " mins";
        }
        return seconds == 1 ? "1 sec" : seconds + " secs";
    }

    private static String formatRate(long bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    /**
     * Immutable result of buildHistoryGraph, copied under historyLock so renderStatsPanel reads it
     * without locking.
     */
    private static final class HistoryGraph {
        private final String pingGraph;
        private final String issueGraph;
        private final int sampleCount;
        private final long averageLagMs;
        private final int maxLagMs;
        private final int highLoadSamples;
        private final int stallSamples;
        private final int reconnectSamples;
        private final long sessionDurationMs;

        private HistoryGraph(
            String pingGraph,
            String issueGraph,
            int sampleCount,
            long averageLagMs,
            int maxLagMs,
            int highLoadSamples,
            int stallSamples,
            int reconnectSamples,
            long sessionDurationMs
        ) {
            this.pingGraph = pingGraph;
            this.issueGraph = issueGraph;
            this.sampleCount = sampleCount;
            this.averageLagMs = averageLagMs;
            this.maxLagMs = maxLagMs;
            this.highLoadSamples = highLoadSamples;
            this.stallSamples = stallSamples;
            this.reconnectSamples = reconnectSamples;
            this.sessionDurationMs = sessionDurationMs;
        }
    }
}
