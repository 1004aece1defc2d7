/*
 * Holds the single process-wide state shared by the client and server sides: the two config files,
 * the version details sent to the relay, one server relay session, a pinger and a status cache.
 * Callers must run initializeClient or initializeServer before the matching connect or ping
 * methods, which otherwise throw IllegalStateException, while the read accessors return empty or
 * fallback values instead. connectClient and connectServer turn the loaded config plus the version
 * fields into a RelaySessionRequest and hand it to RelayClient. Only the server session is kept
 * here, and publishServerStatus, serverBridge and shutdown all act on it.
 */
package de.solvolor.tunnelcraft.common;

import de.solvolor.tunnelcraft.common.config.ClientConfig;
import de.solvolor.tunnelcraft.common.config.ClientConfig.ClientConfigData;
import de.solvolor.tunnelcraft.common.config.ServerConfig;
import de.solvolor.tunnelcraft.common.config.ServerConfig.ServerConfigData;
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

public final class TunnelcraftCommon {
    private static final TunnelcraftCommon INSTANCE = new TunnelcraftCommon();

    private final RelayClient relayClient = new RelayClient();
    /**
     * Null until the matching initialize method runs; volatile so other threads see the loaded
     * config without locking.
     */
    private volatile ClientConfig clientConfig;
    private volatile ServerConfig serverConfig;
    /**
     * The only session kept by this object; it is replaced under the lock in connectServer and
     * cleared by shutdown. Client sessions go back to the caller and are not stored.
     */
    private volatile RelaySession serverSession;
    /**
     * These values go into every request until the setters receive valid input; the protocol stays
     * -1 until a positive number is set.
     */
    private volatile String modVersion = "0.0.0";
    private volatile String minecraftVersion = "unknown";
    private volatile int minecraftProtocol = -1;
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

    public Optional<ClientConfigData> clientConfig() {
        return Optional.ofNullable(clientConfig).map(ClientConfig::get);
    }

    public boolean relayNotificationsEnabled() {
        // Defaults to true when the client config has not been loaded yet.
        return clientConfig()
                .map(ClientConfigData::relayNotifications)
                .orElse(true);
    }

    public void setRelayNotificationsEnabled(boolean enabled) {
        // Read into a local so that the null check and the update use the same object; the update
        // also rewrites the client config file.
        ClientConfig cfg = clientConfig;
        if (cfg == null) {
            return;
        }
        cfg.update(data -> data.withRelayNotifications(enabled));
    }

    public Optional<ServerConfigData> serverConfig() {
        return Optional.ofNullable(serverConfig).map(ServerConfig::get);
    }

    public Optional<TunnelAddress> assignedServerAddress() {
        // Empty when the server config is not loaded or when TunnelAddress.from yields nothing for
        // the stored text.
        return serverConfig().map(ServerConfigData::assignedAddress).flatMap(TunnelAddress::from);
    }

    public void setModVersion(String version) {
        // Null or blank input is ignored, so the previous value stays in place.
        if (version != null && !version.isBlank()) {
            this.modVersion = version;
        }
    }

    public void setMinecraftVersionInfo(String version, int protocol) {
        if (version != null && !version.isBlank()) {
            this.minecraftVersion = version;
        }
        // Zero or negative protocols are ignored, keeping the last positive value or -1.
        if (protocol > 0) {
            this.minecraftProtocol = protocol;
        }
    }

    public ServerStatusCache statusCache() {
        return statusCache;
    }

    public boolean isTunnelAddress(String host) {
        return TunnelAddress.isTunnelAddress(host);
    }

    public RelaySession connectClient(TunnelAddress address, UUID profileUuid, String profileName, RelayLifecycleListener listener) {
        // The profile UUID serves as both node and player identity. Client sessions are built with
        // auto-reconnect and op turned off.
        ClientConfigData cfg = clientConfig().orElseThrow(() -> new IllegalStateException("Client config not initialized"));
        RelaySessionRequest request = RelaySessionRequest.builder(RelayRole.CLIENT)
                .relayUri(cfg.relayUri())
                .address(address)
                .nodeUuid(profileUuid)
                .playerUuid(profileUuid)
                .playerName(profileName)
                .modVersion(modVersion)
                .minecraftVersion(minecraftVersion)
                .minecraftProtocol(minecraftProtocol)
                .autoReconnect(false)
                .op(false)
                .build();
        return relayClient.open(request, listener);
    }

    public synchronized RelaySession connectServer(TunnelAddress address, boolean isOp, RelayLifecycleListener listener) {
        // Server sessions reconnect automatically and identify with the UUID stored in the server
        // config rather than a player profile.
        ServerConfigData cfg = serverConfig().orElseThrow(() -> new IllegalStateException("Server config not initialized"));
        RelaySessionRequest request = RelaySessionRequest.builder(RelayRole.SERVER)
                .relayUri(cfg.relayUri())
                .address(address)
                .nodeUuid(cfg.serverUuid())
                .modVersion(modVersion)
                .minecraftVersion(minecraftVersion)
                .minecraftProtocol(minecraftProtocol)
                .autoReconnect(true)
                .op(isOp)
                .build();
        // Synchronized so that two callers cannot both see the old session and each open a new
        // one. An open previous session is closed before its replacement is opened.
        if (serverSession != null && serverSession.isOpen()) {
            serverSession.close();
        }
        serverSession = relayClient.open(request, listener);
        return serverSession;
    }

    public void publishServerStatus(TunnelAddress address, ServerStatusSnapshot snapshot) {
        // The local copy keeps the open check and the send on the same session if another thread
        // replaces the field. With no open session the snapshot is dropped silently.
        RelaySession session = serverSession;
        if (session != null && session.isOpen()) {
            session.sendStatus(address, snapshot);
        }
    }

    public PacketBridge serverBridge() {
        // Returns null, not an empty value, when no server session was opened or after shutdown.
        return serverSession != null ? serverSession.bridge() : null;
    }

    public void shutdown() {
        // Closes and forgets only the server session, then empties the status cache; client
        // sessions are left alone.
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
        // Does nothing before initializeServer. A null value is stored as an empty string, and the
        // change is written to disk at once.
        serverConfig.update(data -> data.withAssignedAddress(value));
    }

    public CompletableFuture<ServerStatusSnapshot> ping(TunnelAddress address) {
        // Uses the client relay URI, so it throws IllegalStateException before initializeClient.
        ClientConfigData cfg = clientConfig().orElseThrow(() -> new IllegalStateException("Client config not initialized"));
        return pinger.ping(cfg.relayUri(), address);
    }
}
