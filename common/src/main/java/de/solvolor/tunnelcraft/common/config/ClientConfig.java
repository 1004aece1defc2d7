/*
 * Client-side settings are loaded from and written to the client config file: the relay URL, a
 * preferred tunnel address, the reconnect flag, the ping interval, the debug overlay and relay
 * notification flags. convert reads each present key into a builder, so absent keys keep the
 * builder defaults. toMap writes the same six keys back, which lets reload fill a partial file
 * with the missing entries. ClientConfigData is an immutable record, and changes go through
 * with-methods passed to update.
 */
package de.solvolor.tunnelcraft.common.config;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftConstants;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClientConfig extends AbstractTomlConfig<ClientConfig.ClientConfigData> {

    public ClientConfig(Path configDirectory) {
        super(configDirectory, TunnelcraftConstants.CLIENT_CONFIG_FILE);
        // Loads or creates the file at once, so get returns the file's values right after
        // construction.
        reload();
    }

    @Override
    protected ClientConfigData defaults() {
        return ClientConfigData.builder().build();
    }

    @Override
    protected ClientConfigData convert(SimpleTomlTable table) {
        ClientConfigData.Builder builder = ClientConfigData.builder();
        String relay = table.getString("relay_url");
        // A blank relay_url falls back to DEFAULT_RELAY_URI. Otherwise the trimmed text is parsed,
        // and a malformed URI throws IllegalArgumentException out of reload.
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
            // Math.toIntExact throws ArithmeticException for values beyond int range; values that
            // fit are clamped by the builder.
            builder.pingIntervalSeconds(Math.toIntExact(ping));
        }
        Boolean debug = table.getBoolean("debug_overlay");
        if (debug != null) {
            builder.debugOverlay(debug);
        }
        Boolean notifications = table.getBoolean("relay_notifications");
        if (notifications != null) {
            builder.relayNotifications(notifications);
        }
        return builder.build();
    }

    @Override
    protected Map<String, Object> toMap(ClientConfigData data) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Key names must match those read in convert, or the written values would be ignored on
        // the next load.
        map.put("relay_url", data.relayUri().toString());
        map.put("preferred_address", data.preferredAddress());
        map.put("auto_reconnect", data.autoReconnect());
        map.put("ping_interval_seconds", data.pingIntervalSeconds());
        map.put("debug_overlay", data.debugOverlay());
        map.put("relay_notifications", data.relayNotifications());
        return map;
    }

    private static URI parseUri(String raw) {
        if (raw == null || raw.isBlank()) {
            return TunnelcraftConstants.DEFAULT_RELAY_URI;
        }
        return URI.create(raw.trim());
    }

    public record ClientConfigData(
            URI relayUri,
            String preferredAddress,
            boolean autoReconnect,
            int pingIntervalSeconds,
            boolean debugOverlay,
            boolean relayNotifications
    ) {

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Copies every other component unchanged, so it can be passed to update without losing
         * settings.
         */
        public ClientConfigData withRelayNotifications(boolean enabled) {
            return new ClientConfigData(
                    relayUri,
                    preferredAddress,
                    autoReconnect,
                    pingIntervalSeconds,
                    debugOverlay,
                    enabled
            );
        }

        public TunnelAddress preferredTunnelAddress() {
            // Returns null rather than an Optional when TunnelAddress.from does not accept the
            // stored text.
            return TunnelAddress.from(preferredAddress()).orElse(null);
        }

        public static final class Builder {
            /**
             * These builder defaults also serve as the values for keys missing from the file.
             */
            private URI relayUri = TunnelcraftConstants.DEFAULT_RELAY_URI;
            private String preferredAddress = "";
            private boolean autoReconnect = true;
            private int pingIntervalSeconds = 20;
            private boolean debugOverlay = false;
            private boolean relayNotifications = true;

            public Builder relayUri(URI relayUri) {
                // Null is ignored so the default URI remains; preferredAddress treats null the
                // same way.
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
                // Clamped to at least 5 seconds, e.g. 0 or 3 become 5 while 20 stays 20.
                this.pingIntervalSeconds = Math.max(5, pingIntervalSeconds);
                return this;
            }

            public Builder debugOverlay(boolean debugOverlay) {
                this.debugOverlay = debugOverlay;
                return this;
            }

            public Builder relayNotifications(boolean relayNotifications) {
                this.relayNotifications = relayNotifications;
                return this;
            }

            public ClientConfigData build() {
                return new ClientConfigData(
                        relayUri,
                        preferredAddress,
                        autoReconnect,
                        pingIntervalSeconds,
                        debugOverlay,
                        relayNotifications
                );
            }
        }
    }
}
