/*
 * Server-side settings are loaded from and written to the server config file: the relay URL, the
 * requested and the assigned tunnel address, address and access flags, the status interval, a
 * forwarded ports string and a server UUID. Parsing uses a builder with defaults that present keys
 * override, and toMap writes eight keys back in a fixed order. The builder draws a random UUID
 * whenever server_uuid is absent, and reload persists the result. So the first load writes a new
 * UUID that later loads read back, keeping the server identity stable across restarts.
 */
package de.solvolor.tunnelcraft.common.config;

import de.solvolor.tunnelcraft.common.TunnelcraftConstants;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ServerConfig extends AbstractTomlConfig<ServerConfig.ServerConfigData> {

    public ServerConfig(Path configDirectory) {
        super(configDirectory, TunnelcraftConstants.SERVER_CONFIG_FILE);
        // Loading at construction also fixes the server UUID on disk.
        reload();
    }

    @Override
    protected ServerConfigData defaults() {
        return ServerConfigData.builder().build();
    }

    @Override
    protected ServerConfigData convert(SimpleTomlTable table) {
        ServerConfigData.Builder builder = ServerConfigData.builder();
        String relay = table.getString("relay_url");
        if (relay != null) {
            builder.relayUri(parseUri(relay));
        }
        String preferred = table.getString("preferred_address");
        if (preferred != null) {
            // The file key preferred_address feeds the addressPreference component, and toMap
            // writes it back under the same key.
            builder.addressPreference(preferred);
        }
        String assigned = table.getString("assigned_address");
        if (assigned != null) {
            builder.assignedAddress(assigned);
        }
        Boolean sticky = table.getBoolean("sticky_address");
        if (sticky != null) {
            builder.stickyAddress(sticky);
        }
        Boolean premium = table.getBoolean("premium_only");
        if (premium != null) {
            builder.premiumOnly(premium);
        }
        // A missing key gives 5, and the builder raises anything below 2 to 2, e.g. 0 becomes 2.
        builder.statusIntervalSeconds(intOrDefault(table, "status_interval_seconds", 5));
        String forwardedPorts = table.getString("forwarded_ports");
        if (forwardedPorts != null) {
            builder.forwardedPorts(forwardedPorts);
        }
        // A blank or absent value leaves the builder's random UUID in place. A malformed one makes
        // UUID.fromString throw IllegalArgumentException, which reload does not catch.
        if (table.contains("server_uuid")) {
            String id = table.getString("server_uuid");
            if (id != null && !id.isBlank()) {
                builder.serverUuid(UUID.fromString(id));
            }
        }
        return builder.build();
    }

    @Override
    protected Map<String, Object> toMap(ServerConfigData data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("relay_url", data.relayUri().toString());
        map.put("preferred_address", data.addressPreference());
        map.put("assigned_address", data.assignedAddress());
        map.put("sticky_address", data.stickyAddress());
        map.put("premium_only", data.premiumOnly());
        map.put("status_interval_seconds", data.statusIntervalSeconds());
        map.put("forwarded_ports", data.forwardedPorts());
        // Written on every persist, so the UUID chosen by the builder survives the next reload.
        map.put("server_uuid", data.serverUuid().toString());
        return map;
    }

    private static int intOrDefault(SimpleTomlTable table, String key, int fallback) {
        // A null table, a missing key or a null from getLong yields the fallback. Values outside
        // int range throw ArithmeticException.
        if (table == null || !table.contains(key)) {
            return fallback;
        }
        Long value = table.getLong(key);
        if (value == null) {
            return fallback;
        }
        return Math.toIntExact(value);
    }

    /**
     * Blank text gives DEFAULT_RELAY_URI; any other text is trimmed before parsing.
     */
    private static URI parseUri(String raw) {
        if (raw == null || raw.isBlank()) {
            return TunnelcraftConstants.DEFAULT_RELAY_URI;
        }
        return URI.create(raw.trim());
    }

    public record ServerConfigData(
            URI relayUri,
            String addressPreference,
            String assignedAddress,
            boolean stickyAddress,
            boolean premiumOnly,
            int statusIntervalSeconds,
            String forwardedPorts,
            UUID serverUuid
    ) {

        public static Builder builder() {
            return new Builder();
        }

        public ServerConfigData withAssignedAddress(String address) {
            // Null is stored as an empty string, and all other components are copied unchanged.
            return new ServerConfigData(
                    relayUri,
                    addressPreference,
                    address == null ? "" : address,
                    stickyAddress,
                    premiumOnly,
                    statusIntervalSeconds,
                    forwardedPorts,
                    serverUuid
            );
        }

        public static final class Builder {
            private URI relayUri = TunnelcraftConstants.DEFAULT_RELAY_URI;
            private String addressPreference = "";
            private String assignedAddress = "";
            /**
             * Addresses are sticky and access is not premium-only unless the file says otherwise.
             */
            private boolean stickyAddress = true;
            private boolean premiumOnly = false;
            private int statusIntervalSeconds = 5;
            private String forwardedPorts = "";
            /**
             * Each builder starts with a fresh random UUID that only a non-null serverUuid call
             * replaces, so each defaults call also yields a different one.
             */
            private UUID serverUuid = UUID.randomUUID();

            public Builder relayUri(URI relayUri) {
                if (relayUri != null) {
                    this.relayUri = relayUri;
                }
                return this;
            }

            public Builder addressPreference(String addressPreference) {
                if (addressPreference != null) {
                    this.addressPreference = addressPreference;
                }
                return this;
            }

            public Builder assignedAddress(String assignedAddress) {
                if (assignedAddress != null) {
                    this.assignedAddress = assignedAddress;
                }
                return this;
            }

            public Builder stickyAddress(boolean stickyAddress) {
                this.stickyAddress = stickyAddress;
                return this;
            }

            public Builder premiumOnly(boolean premiumOnly) {
                this.premiumOnly = premiumOnly;
                return this;
            }

            public Builder statusIntervalSeconds(int statusIntervalSeconds) {
                // Clamped to at least 2 seconds.
                this.statusIntervalSeconds = Math.max(2, statusIntervalSeconds);
                return this;
            }

            public Builder forwardedPorts(String forwardedPorts) {
                if (forwardedPorts != null) {
                    this.forwardedPorts = forwardedPorts;
                }
                return this;
            }

            public Builder serverUuid(UUID serverUuid) {
                if (serverUuid != null) {
                    this.serverUuid = serverUuid;
                }
                return this;
            }

            public ServerConfigData build() {
                return new ServerConfigData(
                        relayUri,
                        addressPreference,
                        assignedAddress,
                        stickyAddress,
                        premiumOnly,
                        statusIntervalSeconds,
                        forwardedPorts,
                        serverUuid
                );
            }
        }
    }
}
