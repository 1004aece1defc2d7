/*
 * Keeps one process-wide instance that owns the relay client, pinger and status cache, plus the
 * client and server configs once they are initialized. Client connections and pings take the relay
 * URI from the client config, and server connections take it from the server config. Each of these
 * calls throws IllegalStateException if its config is missing, so initializeClient or
 * initializeServer must run first. Only one server session is held: connectServer replaces it,
 * publishServerStatus and serverBridge read it, and shutdown closes and drops it and clears the
 * status cache.
 */
package de.solvolor.tunnelcraft.common;

import de.solvolor.tunnelcraft.common.config.AbstractTomlConfig;
import de.solvolor.tunnelcraft.common.config.ClientConfig;
import de.solvolor.tunnelcraft.common.config.ServerConfig;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.relay.RelayClient;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelayPinger;
import de.solvolor.tunnelcraft.common.relay.RelayRole;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.RelaySessionRequest;
import de.solvolor.tunnelcraft.common.status.ServerStatusCache;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Entry point for shared TunnelCraft services.
 */
public final class TunnelcraftCommon {

    private static final TunnelcraftCommon INSTANCE = new TunnelcraftCommon();

    private final RelayClient relayClient;
    /**
     * Configs and the server session are volatile, so a value assigned on one thread is seen by
     * reads on any other thread.
     */
    private volatile ClientConfig clientConfig;
    private volatile ServerConfig serverConfig;
    private volatile RelaySession serverSession;
    /**
     * Sent in every session request until setModVersion supplies a usable value.
     */
    private volatile String modVersion = "0.0.0";
    private final RelayPinger pinger;
    private final ServerStatusCache statusCache;

    private TunnelcraftCommon() {
        this.relayClient = new RelayClient();
        this.pinger = new RelayPinger();
        this.statusCache = new ServerStatusCache();
    }

    public static TunnelcraftCommon get() {
        return INSTANCE;
    }

    /** Initializes client configuration. */
    public void initializeClient(Path configDirectory) {
        // Replaces any earlier config, so calling again with another directory switches what later
        // calls read.
        this.clientConfig = new ClientConfig(configDirectory);
    }

    /** Initializes server configuration. */
    public void initializeServer(Path configDirectory) {
        this.serverConfig = new ServerConfig(configDirectory);
    }

    public Optional<ClientConfig.ClientConfigData> clientConfig() {
        // Empty until initializeClient has run; otherwise it is the config's current data from
        // get().
        return Optional.ofNullable(this.clientConfig).map(AbstractTomlConfig::get);
    }

    public Optional<ServerConfig.ServerConfigData> serverConfig() {
        return Optional.ofNullable(this.serverConfig).map(AbstractTomlConfig::get);
    }

    public Optional<TunnelAddress> assignedServerAddress() {
        // Empty either when the server config is missing or when TunnelAddress.from yields nothing
        // for the stored value.
        return serverConfig()
            .map(ServerConfig.ServerConfigData::assignedAddress)
            .flatMap(TunnelAddress::from);
    }

    public void setModVersion(String version) {
        // A null or blank value such as "  " is ignored and the previous version is kept.
        if (version != null && !version.isBlank()) {
            this.modVersion = version;
        }
    }

    public ServerStatusCache statusCache() {
        return this.statusCache;
    }

    public boolean isTunnelAddress(String host) {
        return TunnelAddress.isTunnelAddress(host);
    }

    public RelaySession connectClient(TunnelAddress address, UUID profileUuid, String profileName, RelayLifecycleListener listener) {
        ClientConfig.ClientConfigData config = clientConfig().orElseThrow(() -> new IllegalStateException("Client config not initialized"));
        // The profile UUID serves as both node and player id, with no auto-reconnect and no op.
        // The session is not stored here, so the caller must close it and shutdown never touches
        // it.
        RelaySessionRequest request = RelaySessionRequest.builder(RelayRole.CLIENT)
            .relayUri(config.relayUri())
            .address(address)
            .nodeUuid(profileUuid)
            .playerUuid(profileUuid)
            .playerName(profileName)
            .modVersion(this.modVersion)
            .autoReconnect(false)
            .op(false)
            .build();
        return relayClient.open(request, listener);
    }

    /**
     * Synchronized, so the check, close and replace of the stored session run as one step for
     * concurrent callers.
     */
    public synchronized RelaySession connectServer(TunnelAddress address, RelayLifecycleListener listener) {
        ServerConfig.ServerConfigData config = serverConfig().orElseThrow(() -> new IllegalStateException("Server config not initialized"));
        RelaySessionRequest request = RelaySessionRequest.builder(RelayRole.SERVER)
            .relayUri(config.relayUri())
            .address(address)
            .nodeUuid(config.serverUuid())
            .modVersion(this.modVersion)
            .autoReconnect(true)
            .op(true)
            .build();
        // The old session is closed only if it still reports open; one that is already closed is
        // just replaced.
        if (this.serverSession != null && this.serverSession.isOpen()) {
            this.serverSession.close();
        }
        this.serverSession = relayClient.open(request, listener);
        return this.serverSession;
    }

    public void publishServerStatus(TunnelAddress address, ServerStatusSnapshot snapshot) {
        // When there is no server session or it is not open, the status is silently dropped.
        if (this.serverSession != null && this.serverSession.isOpen()) {
            this.serverSession.sendStatus(address, snapshot);
        }
    }

    public PacketBridge serverBridge() {
        // Returns null rather than an Optional when no session exists. A closed session's bridge
        // is still returned until shutdown clears the field.
        return this.serverSession != null ? this.serverSession.bridge() : null;
    }

    public void shutdown() {
        if (this.serverSession != null) {
            this.serverSession.close();
            this.serverSession = null;
        }
        // The status cache is cleared even when there was no server session.
        this.statusCache.clear();
    }

    /** Updates the assigned tunnel address in the server config. */
    public void storeAssignedAddress(String value) {
        // Does nothing if initializeServer has not run.
        if (this.serverConfig == null) {
            return;
        }
        this.serverConfig.update(data -> data.withAssignedAddress(value));
    }

    /** Sends a ping request to the provided tunnel address. */
    public CompletableFuture<ServerStatusSnapshot> ping(TunnelAddress address) {
        ClientConfig.ClientConfigData config = clientConfig().orElseThrow(() -> new IllegalStateException("Client config not initialized"));
        return this.pinger.ping(config.relayUri(), address);
    }
}
