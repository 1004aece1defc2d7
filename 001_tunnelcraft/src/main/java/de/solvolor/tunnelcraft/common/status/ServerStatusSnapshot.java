/*
 * Immutable status record for a relayed server: message of the day, player counts, icon, latency,
 * and online and ban flags. Instances come only from Builder, whose setters clamp numbers and
 * ignore null strings. Builder is used either directly or through fromJson, which reads snake_case
 * keys from a Gson object and normalizes the icon with cleanIcon. decodeIcon turns the stored icon
 * back into bytes and returns null rather than throwing. equals and hashCode compare all eight
 * fields.
 */
package de.solvolor.tunnelcraft.common.status;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Objects;

public final class ServerStatusSnapshot {
    /**
     * Upper bound on the Base64 characters that cleanIcon keeps: 12 * 1024 = 12288 characters, a
     * multiple of four, which decodes to at most 9216 bytes.
     */
    private static final int MAX_ICON_BASE64 = 12 * 1024;

    private final String motd;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final String iconBase64;
    private final long latencyMs;
    private final boolean online;
    private final boolean banned;
    private final String banReason;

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
     * Returns null for a blank icon, for text that fails Base64 decoding, or for zero decoded
     * bytes, so callers only need to test for null. Only a data-URI prefix up to the first comma
     * and line breaks are stripped here. Any other whitespace reaches the decoder, which throws,
     * and that also yields null.
     */
    public byte[] decodeIcon() {
        if (iconBase64 == null || iconBase64.isBlank()) {
            return null;
        }
        String data = iconBase64.trim();
        if (data.startsWith("data:image")) {
            int comma = data.indexOf(',');
            if (comma >= 0) {
                data = data.substring(comma + 1);
            }
        }
        data = data.replace("\n", "").replace("\r", "");
        if (data.isBlank()) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(data);
            return decoded.length == 0 ? null : decoded;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Uses -1, the lowest latency the builder allows, as the fallback.
     */
    public static ServerStatusSnapshot fromJson(JsonObject payload) {
        return fromJson(payload, -1L);
    }

    /**
     * The fallback latency is applied only when payload is null; a non-null payload without
     * latency_ms keeps the builder default of -1. Missing keys leave the builder defaults, so an
     * empty object yields the default snapshot. Example: players_online -3 and players_max 0
     * become 0 online and 1 max through the builder clamps.
     */
    public static ServerStatusSnapshot fromJson(JsonObject payload, long fallbackLatencyMs) {
        Builder builder = builder();
        if (payload == null) {
            return builder.latencyMs(Math.max(-1L, fallbackLatencyMs)).build();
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
        if (payload.has("latency_ms")) {
            builder.latencyMs(payload.get("latency_ms").getAsLong());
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
        // A blank ban_reason is skipped, so the field keeps the empty-string default instead of
        // whitespace.
        if (payload.has("ban_reason") && !payload.get("ban_reason").isJsonNull()
                && !payload.get("ban_reason").getAsString().isBlank()) {
            builder.banReason(payload.get("ban_reason").getAsString());
        }
        return builder.build();
    }

    /**
     * Mutable accumulator whose setters return this for chaining. build copies the current values,
     * so one builder can produce several independent snapshots.
     */
    public static final class Builder {
        /**
         * These defaults apply to any field never set, and to string setters given null.
         */
        private String motd = "TunnelCraft Relay";
        private int onlinePlayers = 0;
        private int maxPlayers = 20;
        private String iconBase64 = "";
        private long latencyMs = -1L;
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
            this.onlinePlayers = Math.max(0, onlinePlayers);
            return this;
        }

        public Builder maxPlayers(int maxPlayers) {
            this.maxPlayers = Math.max(1, maxPlayers);
            return this;
        }

        public Builder iconBase64(String iconBase64) {
            if (iconBase64 != null) {
                this.iconBase64 = iconBase64;
            }
            return this;
        }

        public Builder latencyMs(long latency) {
            // Raises everything below -1 to -1, so -5 becomes -1 while 0 stays 0.
            this.latencyMs = Math.max(-1L, latency);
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

    /**
     * Leaves out the icon and the ban reason, so two snapshots that print the same can still
     * differ under equals.
     */
    @Override
    public String toString() {
        return "ServerStatusSnapshot{motd='%s', online=%d, max=%d, latency=%d, up=%s, banned=%s}"
                .formatted(motd, onlinePlayers, maxPlayers, latencyMs, online, banned);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ServerStatusSnapshot other) {
            return Objects.equals(motd, other.motd)
                    && onlinePlayers == other.onlinePlayers
                    && maxPlayers == other.maxPlayers
                    && Objects.equals(iconBase64, other.iconBase64)
                    && latencyMs == other.latencyMs
                    && online == other.online
                    && banned == other.banned
                    && Objects.equals(banReason, other.banReason);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(motd, onlinePlayers, maxPlayers, iconBase64, latencyMs, online, banned, banReason);
    }

    /**
     * Turns icon text into padded Base64 that the decoder accepts. It removes a data-URI prefix,
     * all whitespace, and every character outside the Base64 alphabet, then cuts the text to
     * MAX_ICON_BASE64 and round-trips it through the decoder and encoder. Returns an empty string,
     * never null, when nothing usable remains or decoding throws. Example: a 20000-character
     * payload is cut to 12288 characters, decoded to 9216 bytes and re-encoded to 12288
     * characters.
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
        data = data.replaceAll("[\\r\\n\\s]", "");
        data = data.replaceAll("[^0-9A-Za-z+/=]", "");
        if (data.isEmpty()) {
            return "";
        }
        if (data.length() > MAX_ICON_BASE64) {
            data = data.substring(0, MAX_ICON_BASE64);
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(data);
            data = Base64.getEncoder().encodeToString(decoded);
        } catch (IllegalArgumentException ex) {
            return "";
        }
        return data;
    }
}
