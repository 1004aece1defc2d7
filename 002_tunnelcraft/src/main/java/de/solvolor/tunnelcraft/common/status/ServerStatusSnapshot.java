/*
 * Holds one relay status reading (message of the day, player counts, icon text, latency, online
 * and ban flags) as an immutable value that is only created through Builder. Builder clamps
 * numbers and ignores null strings, so every snapshot has non-null strings, onlinePlayers of at
 * least 0, maxPlayers of at least 1 and latency of at least -1. fromJson maps the relay's
 * snake_case keys onto a fresh builder and runs the icon through cleanIcon, which reduces it to
 * standard Base64 text or "". decodeIcon turns the stored text back into bytes for rendering.
 */
package de.solvolor.tunnelcraft.common.status;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Objects;

/**
 * Immutable representation of the status payload exchanged between the relay backend and
 * the Fabric client UI. Values are sanitised and validated before they are cached or
 * rendered in the multiplayer server list.
 */
public final class ServerStatusSnapshot {

    /**
     * Limit in characters on the icon text once cleanIcon has stripped it. The check runs before
     * decoding, and longer input becomes "" rather than being cut short.
     */
    private static final int MAX_ICON_BASE64 = 12_288;

    private final String motd;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final String iconBase64;
    private final long latencyMs;
    private final boolean online;
    private final boolean banned;
    private final String banReason;

    private ServerStatusSnapshot(final Builder builder) {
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
        return this.motd;
    }

    public int onlinePlayers() {
        return this.onlinePlayers;
    }

    public int maxPlayers() {
        return this.maxPlayers;
    }

    public String iconBase64() {
        return this.iconBase64;
    }

    public long latencyMs() {
        return this.latencyMs;
    }

    public boolean online() {
        return this.online;
    }

    public boolean banned() {
        return this.banned;
    }

    public String banReason() {
        return this.banReason;
    }

    /**
     * Never throws and never returns null: blank text and malformed Base64 both give an empty
     * array, which callers read as "no icon". A data URI is cut down to what follows its first
     * comma. For example, "data:image/png;base64," followed by a 4-character body decodes to 3
     * bytes.
     */
    public byte[] decodeIcon() {
        if (this.iconBase64 == null || this.iconBase64.isBlank()) {
            return new byte[0];
        }
        String data = this.iconBase64.trim();
        if (data.startsWith("data:image")) {
            int comma = data.indexOf(',');
            if (comma >= 0) {
                data = data.substring(comma + 1);
            }
        }
        // The basic decoder rejects line breaks, so they are removed here, but any other
        // whitespace still fails decoding. Text that came through fromJson has already lost all
        // whitespace in cleanIcon, so this step matters for icons set directly on the builder.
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
     * Passes -1, the same "unknown latency" value as the builder default.
     */
    public static ServerStatusSnapshot fromJson(final JsonObject payload) {
        return fromJson(payload, -1L);
    }

    /**
     * fallbackLatencyMs is used only when payload is null. A payload without "latency_ms" keeps
     * the builder default of -1. Absent keys keep builder defaults, so a missing "online" counts
     * as online. "motd", "icon" and "ban_reason" set to JSON null keep their defaults too.
     */
    public static ServerStatusSnapshot fromJson(final JsonObject payload, final long fallbackLatencyMs) {
        Builder builder = builder();
        if (payload == null) {
            // Every other field keeps its default, so the result reads as online, "TunnelCraft
            // Relay", 0 of 20 players. A fallback of -5 is clamped to -1.
            return builder.latencyMs(Math.max(-1L, fallbackLatencyMs)).build();
        }
        if (payload.has("motd") && !payload.get("motd").isJsonNull()) {
            builder.motd(payload.get("motd").getAsString());
        }
        // Values pass through the builder's clamps, so players_online -3 becomes 0 and players_max
        // 0 becomes 1. Unlike motd, icon and ban_reason, a JSON null under the numeric and boolean
        // keys is not skipped, and the Gson getter's exception propagates out of fromJson.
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
            // A rejected icon is stored as "", never as the raw payload text.
            builder.iconBase64(cleanIcon(payload.get("icon").getAsString()));
        }
        if (payload.has("online")) {
            builder.online(payload.get("online").getAsBoolean());
        }
        if (payload.has("banned")) {
            builder.banned(payload.get("banned").getAsBoolean());
        }
        if (payload.has("ban_reason") && !payload.get("ban_reason").isJsonNull()
                && !payload.get("ban_reason").getAsString().isBlank()) {
            builder.banReason(payload.get("ban_reason").getAsString());
        }
        return builder.build();
    }

    /**
     * Fields start at the defaults a snapshot keeps for anything not set. Setters return this for
     * chaining, and each build call copies the current values into a new snapshot.
     */
    public static final class Builder {
        private String motd = "TunnelCraft Relay";
        private int onlinePlayers = 0;
        private int maxPlayers = 20;
        private String iconBase64 = "";
        private long latencyMs = -1L;
        private boolean online = true;
        private boolean banned = false;
        private String banReason = "";

        /**
         * A null argument leaves the previous value in place, which is why motd, iconBase64 and
         * banReason are never null.
         */
        public Builder motd(final String motd) {
            if (motd != null) {
                this.motd = motd;
            }
            return this;
        }

        public Builder onlinePlayers(final int onlinePlayers) {
            this.onlinePlayers = Math.max(0, onlinePlayers);
            return this;
        }

        public Builder maxPlayers(final int maxPlayers) {
            // Clamped to at least 1, so 0 or -4 become 1. onlinePlayers is not capped by this
            // value, so 25 of 20 can be stored.
            this.maxPlayers = Math.max(1, maxPlayers);
            return this;
        }

        public Builder iconBase64(final String iconBase64) {
            if (iconBase64 != null) {
                this.iconBase64 = iconBase64;
            }
            return this;
        }

        public Builder latencyMs(final long latency) {
            // -1 is the floor and means unknown; for example, -200 becomes -1.
            this.latencyMs = Math.max(-1L, latency);
            return this;
        }

        public Builder online(final boolean online) {
            this.online = online;
            return this;
        }

        public Builder banned(final boolean banned) {
            this.banned = banned;
            return this;
        }

        public Builder banReason(final String banReason) {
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
        // Icon and ban reason are left out, so two snapshots that print the same can still be
        // unequal.
        return "ServerStatusSnapshot{" +
            "motd='%s', online=%d, max=%d, latency=%d, up=%s, banned=%s".formatted(
                this.motd,
                this.onlinePlayers,
                this.maxPlayers,
                this.latencyMs,
                this.online,
                this.banned
            ) + '}';
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ServerStatusSnapshot other) {
            return Objects.equals(this.motd, other.motd)
                && this.onlinePlayers == other.onlinePlayers
                && this.maxPlayers == other.maxPlayers
                && Objects.equals(this.iconBase64, other.iconBase64)
                && this.latencyMs == other.latencyMs
                && this.online == other.online
                && this.banned == other.banned
                && Objects.equals(this.banReason, other.banReason);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.motd, this.onlinePlayers, this.maxPlayers, this.iconBase64, this.latencyMs, this.online,
            this.banned, this.banReason);
    }

    /**
     * For example, " data:image/png;base64,AB CD\n" is trimmed, cut after the comma, stripped to
     * "ABCD" and re-encoded. Text that fails to decode, or that is longer than MAX_ICON_BASE64
     * after stripping, becomes "".
     */
    private static String cleanIcon(final String value) {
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
        // The first pass removes all whitespace. The second removes every character outside the
        // standard alphabet and '=', so stray characters are dropped instead of failing the
        // decode.
        data = data.replaceAll("[\\r\\n\\s]", "");
        data = data.replaceAll("[^0-9A-Za-z+/=]", "");
        if (data.isEmpty()) {
            return "";
        }
        if (data.length() > MAX_ICON_BASE64) {
            return "";
        }
        try {
            final byte[] decoded = Base64.getDecoder().decode(data);
            // Decoding and re-encoding normalises the text. A 3-character body without padding
            // decodes to 2 bytes and is stored as 4 characters ending in '='.
            data = Base64.getEncoder().encodeToString(decoded);
            return data;
        } catch (final IllegalArgumentException ex) {
            return "";
        }
    }
}
