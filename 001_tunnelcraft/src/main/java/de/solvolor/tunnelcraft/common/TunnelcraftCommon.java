/*
 * Keeps one shared instance that holds the client and server configuration, the single server
 * relay session, a status pinger and a status cache. Client code must call initializeClient before
 * connectClient or ping, and server code must call initializeServer before connectServer;
 * otherwise those methods throw IllegalStateException. connectServer stores the session it opens,
 * and publishServerStatus, serverBridge and shutdown all read that stored session. Until a config
 * is initialized, its Optional accessors return empty and storeAssignedAddress does nothing.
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
 * Fassaden-Eintrittspunkt für Konfiguration, Relay-Sitzungen und Statusabfragen.
 */
public final class TunnelcraftCommon {

    /**
     * Created eagerly when the class loads, so get() always returns this same object.
     */
    private static final TunnelcraftCommon INSTANCE = new TunnelcraftCommon();

    private final RelayClient relayClient = new RelayClient();
    /**
     * Both configs are volatile so that a value set by an initialize call on one thread is visible
     * to other threads. Each stays null until its initialize method runs.
     */
    private volatile ClientConfig clientConfig;
    private volatile ServerConfig serverConfig;
    /**
     * Replaced only inside the synchronized connectServer, but read without a lock by
     * publishServerStatus, serverBridge and shutdown.
     */
    private volatile RelaySession serverSession;
    /**
     * Sent in every session request until setModVersion receives a non-blank value.
     */
    private volatile String modVersion = "0.0.0";
    private final RelayPinger pinger = new RelayPinger();
    private final ServerStatusCache statusCache = new ServerStatusCache();

    private TunnelcraftCommon() {
    }

    public static TunnelcraftCommon get() {
        return INSTANCE;
    }

    public void initializeClient(Path configDirectory) {
        this.clientConfig = new ClientConfig(configDirectory);
    }

    public void initializeServer(Path configDirectory) {
        this.serverConfig = new ServerConfig(configDirectory);
    }

    public Optional<ClientConfig.ClientConfigData> clientConfig() {
        return Optional.ofNullable(this.clientConfig).map(AbstractTomlConfig::get);
    }

    public Optional<ServerConfig.ServerConfigData> serverConfig() {
        return Optional.ofNullable(this.serverConfig).map(AbstractTomlConfig::get);
    }

    public Optional<TunnelAddress> assignedServerAddress() {
        // Empty when there is no server config or when TunnelAddress.from cannot parse the stored
        // address.
        return serverConfig().map(ServerConfig.ServerConfigData::assignedAddress)
                .flatMap(TunnelAddress::from);
    }

    public void setModVersion(String version) {
        // Null or blank input keeps the previous value, so setModVersion("  ") leaves "0.0.0" in
        // place.
        if (version != null && !version.isBlank()) {
            this.modVersion = version;
        }
    }

    public ServerStatusCache statusCache() {
        return statusCache;
    }

    public boolean isTunnelAddress(String host) {
        return TunnelAddress.isTunnelAddress(host);
    }

    public RelaySession connectClient(TunnelAddress address, UUID profileUuid, String profileName,
            RelayLifecycleListener listener) {
        ClientConfig.ClientConfigData config = clientConfig()
                .orElseThrow(() -> new IllegalStateException("Client config not initialized"));
        // The profile UUID fills both the node and player UUID fields, and client sessions never
        // request op.
        RelaySessionRequest request = RelaySessionRequest.builder(RelayRole.CLIENT)
                .relayUri(config.relayUri())
                .address(address)
                .nodeUuid(profileUuid)
                .playerUuid(profileUuid)
                .playerName(profileName)
                .modVersion(modVersion)
                .autoReconnect(config.autoReconnect())
                .op(false)
                .build();
        return relayClient.open(request, listener);
    }

    /**
     * Synchronized so that concurrent calls cannot interleave the close-old and open-new steps on
     * serverSession.
     */
    public synchronized RelaySession connectServer(TunnelAddress address, RelayLifecycleListener listener) {
        ServerConfig.ServerConfigData config = serverConfig()
                .orElseThrow(() -> new IllegalStateException("Server config not initialized"));
        // The server role always requests auto-reconnect and op, regardless of config, and sets no
        // player fields.
        RelaySessionRequest request = RelaySessionRequest.builder(RelayRole.SERVER)
                .relayUri(config.relayUri())
                .address(address)
                .nodeUuid(config.serverUuid())
                .modVersion(modVersion)
                .autoReconnect(true)
                .op(true)
                .build();
        // Any still-open previous session is closed before it is replaced, so it does not stay
        // connected after being dropped.
        if (serverSession != null && serverSession.isOpen()) {
            serverSession.close();
        }
        this.serverSession = relayClient.open(request, listener);
        return serverSession;
    }

    public void publishServerStatus(TunnelAddress address, ServerStatusSnapshot snapshot) {
        // Reads the volatile field once, so the open check and the send both use the same session.
        RelaySession session = serverSession;
        if (session != null && session.isOpen()) {
            session.sendStatus(address, snapshot);
        }
    }

    public PacketBridge serverBridge() {
        // Returns null before the first connectServer and after shutdown.
        return serverSession != null ? serverSession.bridge() : null;
    }

    public void shutdown() {
        // Closes the session without checking isOpen, then clears the field so later publishes
        // become no-ops.
        if (serverSession != null) {
            serverSession.close();
            serverSession = null;
        }
        statusCache.clear();
    }

    public void storeAssignedAddress(String value) {
        if (serverConfig == null) {
            return;
        }
        // The update callback produces a copy of the data with only the assigned address replaced.
        serverConfig.update(data -> data.withAssignedAddress(value));
    }

    public CompletableFuture<ServerStatusSnapshot> ping(TunnelAddress address) {
        ClientConfig.ClientConfigData config = clientConfig()
                .orElseThrow(() -> new IllegalStateException("Client config not initialized"));
        // Uses the client config's relay URI, so pinging also requires initializeClient.
        return pinger.ping(config.relayUri(), address);
    }
}
