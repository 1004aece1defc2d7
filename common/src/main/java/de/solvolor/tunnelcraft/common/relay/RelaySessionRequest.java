/*
 * Holds the parameters for one relay connection as an immutable record. The Builder fills in
 * defaults and ignores null, blank or non-positive values for most fields. build() insists on an
 * address, and the compact constructor rejects nulls for the five required components.
 */
package de.solvolor.tunnelcraft.common.relay;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftConstants;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable connection request passed to {@link RelaySession}.
 */
public record RelaySessionRequest(URI relayUri, TunnelAddress address, RelayRole role, UUID nodeUuid,
                                  String modVersion, String minecraftVersion, int minecraftProtocol,
                                  boolean autoReconnect, boolean op, UUID playerUuid,
                                  String playerName) {
    /**
     * Only these five components are required. minecraftVersion, playerUuid and playerName may be
     * null when the record is built directly.
     */
    public RelaySessionRequest {
        Objects.requireNonNull(relayUri, "relayUri");
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(nodeUuid, "nodeUuid");
        Objects.requireNonNull(modVersion, "modVersion");
    }

    /**
     * The role is fixed when the builder is created and cannot be changed later.
     */
    public static Builder builder(final RelayRole role) {
        return new Builder(role);
    }

    public static final class Builder {
        private final RelayRole role;
        private URI relayUri = TunnelcraftConstants.DEFAULT_RELAY_URI;
        private TunnelAddress address;
        /**
         * Each builder gets a random node UUID unless one is supplied.
         */
        private UUID nodeUuid = UUID.randomUUID();
        private String modVersion = "0.0.0";
        private String minecraftVersion = "unknown";
        /**
         * -1 marks an unknown protocol, and the setter accepts only positive values.
         */
        private int minecraftProtocol = -1;
        private boolean autoReconnect = true;
        private boolean op;
        private UUID playerUuid;
        private String playerName;

        private Builder(final RelayRole role) {
            this.role = Objects.requireNonNull(role, "role");
        }

        /**
         * Passing null keeps the default relay URI instead of clearing it.
         */
        public Builder relayUri(final URI relayUri) {
            if (relayUri != null) {
                this.relayUri = relayUri;
            }
            return this;
        }

        /**
         * Null is accepted here; a missing address fails only in build().
         */
        public Builder address(final TunnelAddress address) {
            this.address = address;
            return this;
        }

        public Builder nodeUuid(final UUID nodeUuid) {
            if (nodeUuid != null) {
                this.nodeUuid = nodeUuid;
            }
            return this;
        }

        public Builder modVersion(final String modVersion) {
            if (modVersion != null) {
                this.modVersion = modVersion;
            }
            return this;
        }

        public Builder minecraftVersion(final String minecraftVersion) {
            // Null or blank values are ignored, so the "unknown" default remains.
            if (minecraftVersion != null && !minecraftVersion.isBlank()) {
                this.minecraftVersion = minecraftVersion;
            }
            return this;
        }

        public Builder minecraftProtocol(final int minecraftProtocol) {
            if (minecraftProtocol > 0) {
                this.minecraftProtocol = minecraftProtocol;
            }
            return this;
        }

        public Builder autoReconnect(final boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        public Builder op(final boolean op) {
            this.op = op;
            return this;
        }

        public Builder playerUuid(final UUID playerUuid) {
            // As with playerName, a null value is ignored, so a value once set cannot be cleared
            // through the builder.
            if (playerUuid != null) {
                this.playerUuid = playerUuid;
            }
            return this;
        }

        public Builder playerName(final String playerName) {
            if (playerName != null && !playerName.isBlank()) {
                this.playerName = playerName;
            }
            return this;
        }

        public RelaySessionRequest build() {
            // The address is the only field without a default, so a builder that never set it
            // fails here.
            Objects.requireNonNull(address, "address");
            return new RelaySessionRequest(relayUri, address, role, nodeUuid, modVersion,
                    minecraftVersion, minecraftProtocol, autoReconnect, op, playerUuid, playerName);
        }
    }
}
