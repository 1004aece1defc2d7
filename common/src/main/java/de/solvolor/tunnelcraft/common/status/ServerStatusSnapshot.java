/*
 * Holds one immutable view of a relay's status: message of the day, player counts, icon, latency,
 * online and ban flags. Instances come from the nested Builder, either set directly or filled by
 * fromJson, which reads a JSON payload key by key. The Builder clamps numbers and ignores null
 * strings, so every snapshot has non-null text fields and counts within fixed floors. Icon text
 * from JSON is cleaned and checked by cleanIcon before it is stored, and decodeIcon turns the
 * stored text back into bytes.
 */
package de.solvolor.tunnelcraft.common.status;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Objects;

public final class ServerStatusSnapshot {

    private final String motd;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final String iconBase64;
    private final long latencyMs;
    private final boolean online;
    private final boolean banned;
    private final String banReason;
    /**
     * Upper limit on the cleaned icon text length; 12,288 Base64 characters decode to at most
     * 9,216 bytes.
     */
    private static final int MAX_ICON_BASE64 = 12_288;

    private ServerStatusSnapshot(Builder builder) {
        this.motd = builder.motd;
        this.onlinePlayers = builder.onlinePlayers;
        this.maxPlayers = builder.maxPlayers;
        this.iconBase64 = builder.iconBase64;
        this.latencyMs = builder.latencyMs;
        this.online = builder.online;
        this.banned = builder.banned;
        this.banReason = builder.banReason;
    }

    public String motd() {
        return motd;
    }

    public int onlinePlayers() {
        return onlinePlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    public String iconBase64() {
        return iconBase64;
    }

    public long latencyMs() {
        return latencyMs;
    }

    public boolean online() {
        return online;
    }

    public boolean banned() {
        return banned;
    }

    public String banReason() {
        return banReason;
    }

    /**
     * Returns an empty array rather than throwing when there is no icon or the text is not valid
     * Base64. A "data:image/png;base64,<payload>" value is cut to the part after the first comma.
     * Only CR and LF are removed, so other whitespace inside the text makes the decode fail and
     * yields an empty array.
     */
    public byte[] decodeIcon() {
        if (iconBase64 == null || iconBase64.isBlank()) {
            return new byte[0];
        }
        String data = iconBase64.trim();
        if (data.startsWith("data:image")) {
            int comma = data.indexOf(',');
            if (comma >= 0) {
                data = data.substring(comma + 1);
            }
        }
        data = data.replace("\n", "").replace("\r", "");
        try {
            return Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException ex) {
            return new byte[0];
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passes -1 as the measured latency, so only "latency_ms" or "ping" from the payload can set
     * the latency.
     */
    public static ServerStatusSnapshot fromJson(JsonObject payload) {
        return fromJson(payload, -1);
    }

    /**
     * Missing keys keep the Builder defaults, and so do "motd", "icon" and "ban_reason" set to JSON
     * null. Any other key that holds a JSON null or the wrong type makes Gson's getAs* calls throw
     * rather than fall back.
     */
    public static ServerStatusSnapshot fromJson(JsonObject payload, long fallbackLatencyMs) {
        Builder builder = builder();
        if (payload == null) {
            // With no payload, every field keeps its Builder default and only the measured latency
            // is applied; any value below -1 becomes -1.
            return builder.latencyMs(Math.max(-1, fallbackLatencyMs)).build();
        }
        if (payload.has("motd") && !payload.get("motd").isJsonNull()) {
            builder.motd(payload.get("motd").getAsString());
        }
        if (payload.has("players_online")) {
            builder.onlinePlayers(payload.get("players_online").getAsInt());
        }
        if (payload.has("players_max")) {
            builder.maxPlayers(payload.get("players_max").getAsInt());
        }
        // Reported latency wins, then the measured fallback, then the legacy "ping" field
        if (payload.has("latency_ms")) {
            builder.latencyMs(payload.get("latency_ms").getAsLong());
        } else if (fallbackLatencyMs >= 0) {
            builder.latencyMs(fallbackLatencyMs);
        } else if (payload.has("ping")) {
            builder.latencyMs(payload.get("ping").getAsLong());
        }
        if (payload.has("icon") && !payload.get("icon").isJsonNull()) {
            builder.iconBase64(cleanIcon(payload.get("icon").getAsString()));
        }
        if (payload.has("online")) {
            builder.online(payload.get("online").getAsBoolean());
        }
        if (payload.has("banned")) {
            builder.banned(payload.get("banned").getAsBoolean());
        }
        // A blank reason is skipped, so the snapshot keeps the empty default instead of
        // whitespace.
        if (payload.has("ban_reason") && !payload.get("ban_reason").isJsonNull()
                && !payload.get("ban_reason").getAsString().isBlank()) {
            builder.banReason(payload.get("ban_reason").getAsString());
        }
        return builder.build();
    }

    /**
     * Defaults give a relay that is online and not banned, with 0 of 20 players and latency -1.
     * Setters never store null, so a missing value keeps the earlier one.
     */
    public static final class Builder {
        private String motd = "TunnelCraft Relay";
        private int onlinePlayers;
        private int maxPlayers = 20;
        private String iconBase64 = "";
        private long latencyMs = -1;
        private boolean online = true;
        private boolean banned = false;
        private String banReason = "";

        public Builder motd(String motd) {
            if (motd != null) {
                this.motd = motd;
            }
            return this;
        }

        public Builder onlinePlayers(int onlinePlayers) {
            // Negative counts become 0.
            this.onlinePlayers = Math.max(0, onlinePlayers);
            return this;
        }

        public Builder maxPlayers(int maxPlayers) {
            // Values below 1 become 1, so a reported maximum of 0 is stored as 1.
            this.maxPlayers = Math.max(1, maxPlayers);
            return this;
        }

        public Builder iconBase64(String iconBase64) {
            if (iconBase64 != null) {
                this.iconBase64 = iconBase64;
            }
            return this;
        }

        public Builder latencyMs(long latencyMs) {
            // -1 is the lowest value kept; fromJson treats a negative measured latency as absent.
            this.latencyMs = Math.max(-1, latencyMs);
            return this;
        }

        public Builder online(boolean online) {
            this.online = online;
            return this;
        }

        public Builder banned(boolean banned) {
            this.banned = banned;
            return this;
        }

        public Builder banReason(String banReason) {
            if (banReason != null) {
                this.banReason = banReason;
            }
            return this;
        }

        public ServerStatusSnapshot build() {
            return new ServerStatusSnapshot(this);
        }
    }

    @Override
    public String toString() {
        // Leaves out the icon and ban reason, so log lines stay short even for large icons.
        return "ServerStatusSnapshot{motd='%s', online=%d, max=%d, latency=%d, up=%s, banned=%s}".formatted(
            motd, onlinePlayers, maxPlayers, latencyMs, online, banned
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerStatusSnapshot other)) {
            return false;
        }
        // All eight fields take part, including the full icon text, and hashCode hashes the same
        // fields so the two stay consistent.
        return Objects.equals(motd, other.motd)
            && onlinePlayers == other.onlinePlayers
            && maxPlayers == other.maxPlayers
            && Objects.equals(iconBase64, other.iconBase64)
            && latencyMs == other.latencyMs
            && online == other.online
            && banned == other.banned
            && Objects.equals(banReason, other.banReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(motd, onlinePlayers, maxPlayers, iconBase64, latencyMs, online, banned, banReason);
    }

    /**
     * Returns an empty string for any input it cannot turn into valid Base64, so a bad icon leaves
     * the snapshot without an icon rather than failing the whole parse.
     */
    private static String cleanIcon(String value) {
        if (value == null) {
            return "";
        }
        String data = value.trim();
        if (data.startsWith("data:image")) {
            int comma = data.indexOf(',');
            if (comma >= 0) {
                data = data.substring(comma + 1);
            }
        }
        // The \s class already covers CR and LF, so all whitespace anywhere in the text is
        // removed.
        data = data.replaceAll("[\\r\\n\\s]", "");
        // Characters outside the standard Base64 alphabet are dropped rather than converted, so
        // URL-safe '-' and '_' are deleted.
        data = data.replaceAll("[^0-9A-Za-z+/=]", "");
        if (data.isEmpty()) {
            return "";
        }
        // The length check comes before decoding, so oversized text is rejected without allocating
        // its decoded bytes.
        if (data.length() > MAX_ICON_BASE64) {
            return "";
        }
        // Decode and re-encode to validate and normalise the icon data
        try {
            // The basic decoder accepts text without trailing padding but throws on a misplaced
            // '=' or a dangling single character. Re-encoding then always adds any missing '='
            // padding.
            byte[] decoded = Base64.getDecoder().decode(data);
            data = Base64.getEncoder().encodeToString(decoded);
        } catch (IllegalArgumentException ex) {
            return "";
        }
        return data;
    }
}
