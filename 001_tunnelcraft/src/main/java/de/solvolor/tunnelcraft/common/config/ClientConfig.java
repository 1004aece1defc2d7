/*
 * Maps the client TOML file tunnelcraft-client.toml to an immutable ClientConfigData record and
 * back. The constructor calls reload immediately after the base setup. convert starts from the
 * builder's defaults and overrides only the keys present in the table, while toMap writes all five
 * keys back. The builder keeps its default when given null and enforces a minimum ping interval of
 * 5 seconds, so both loaded and defaulted data follow the same rules.
 */
package de.solvolor.tunnelcraft.common.config;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftConstants;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Liest und schreibt die Client-spezifischen Einstellungen inklusive Relay-Adresse und UI-Optionen.
 */
public final class ClientConfig extends AbstractTomlConfig<ClientConfig.ClientConfigData> {

    public ClientConfig(Path configDirectory) {
        super(configDirectory, "tunnelcraft-client.toml");
        // Reads the file during construction, so a freshly built instance already holds loaded or
        // default data.
        reload();
    }

    @Override
    protected ClientConfigData defaults() {
        // Builder defaults: DEFAULT_RELAY_URI, an empty preferred address, auto-reconnect on, a
        // 20-second ping interval and the debug overlay off.
        return ClientConfigData.builder().build();
    }

    @Override
    protected ClientConfigData convert(SimpleTomlTable table) {
        ClientConfigData.Builder builder = ClientConfigData.builder();
        // A missing key leaves the builder default in place. A present but blank value also falls
        // back to the default URI through parseUri.
        String relay = table.getString("relay_url");
        if (relay != null) {
            builder.relayUri(parseUri(relay));
        }
        String preferred = table.getString("preferred_address");
        if (preferred != null) {
            builder.preferredAddress(preferred);
        }
        Boolean auto = table.getBoolean("auto_reconnect");
        if (auto != null) {
            builder.autoReconnect(auto);
        }
        Long ping = table.getLong("ping_interval_seconds");
        if (ping != null) {
            // Math.toIntExact throws ArithmeticException for values outside the int range. The
            // builder then clamps small values, so 2 becomes 5.
            builder.pingIntervalSeconds(Math.toIntExact(ping));
        }
        Boolean debug = table.getBoolean("debug_overlay");
        if (debug != null) {
            builder.debugOverlay(debug);
        }
        return builder.build();
    }

    @Override
    protected Map<String, Object> toMap(ClientConfigData data) {
        // LinkedHashMap keeps the keys in insertion order, so they come out in the same order as
        // written here.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("relay_url", data.relayUri().toString());
        map.put("preferred_address", data.preferredAddress());
        map.put("auto_reconnect", data.autoReconnect());
        map.put("ping_interval_seconds", data.pingIntervalSeconds());
        map.put("debug_overlay", data.debugOverlay());
        return map;
    }

    private static URI parseUri(String raw) {
        // Non-blank input is trimmed, and URI.create throws IllegalArgumentException on malformed
        // syntax.
        if (raw == null || raw.isBlank()) {
            return TunnelcraftConstants.DEFAULT_RELAY_URI;
        }
        return URI.create(raw.trim());
    }

    public record ClientConfigData(URI relayUri, String preferredAddress, boolean autoReconnect,
                                   int pingIntervalSeconds, boolean debugOverlay) {

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Returns null instead of an Optional when the address does not parse. The default empty
         * string is one such case.
         */
        public TunnelAddress preferredTunnelAddress() {
            return TunnelAddress.from(preferredAddress()).orElse(null);
        }

        public static final class Builder {
            private URI relayUri = TunnelcraftConstants.DEFAULT_RELAY_URI;
            private String preferredAddress = "";
            private boolean autoReconnect = true;
            private int pingIntervalSeconds = 20;
            private boolean debugOverlay;

            public Builder relayUri(URI relayUri) {
                // Null is ignored, so data built here always has a non-null relayUri.
                if (relayUri != null) {
                    this.relayUri = relayUri;
                }
                return this;
            }

            public Builder preferredAddress(String preferredAddress) {
                if (preferredAddress != null) {
                    this.preferredAddress = preferredAddress;
                }
                return this;
            }

            public Builder autoReconnect(boolean autoReconnect) {
                this.autoReconnect = autoReconnect;
                return this;
            }

            public Builder pingIntervalSeconds(int pingIntervalSeconds) {
                // Values below 5 are raised to 5, so 3 becomes 5 while 30 stays 30.
                this.pingIntervalSeconds = Math.max(5, pingIntervalSeconds);
                return this;
            }

            public Builder debugOverlay(boolean debugOverlay) {
                this.debugOverlay = debugOverlay;
                return this;
            }

            public ClientConfigData build() {
                return new ClientConfigData(relayUri, preferredAddress, autoReconnect, pingIntervalSeconds,
                        debugOverlay);
            }
        }
    }
}
