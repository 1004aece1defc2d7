/*
 * Connects a running Minecraft server to a remote relay so that outside players can reach it
 * through a tunnel address. attach chooses the address and creates the UDP tunnel manager. It
 * starts a daemon scheduler that publishes status and reopens the relay session. It opens a
 * session right away only for a dedicated server or a LAN-published world with a port. The nested
 * listener routes each relay control message by type to login, port-forward, address, speedtest
 * and advancement handlers, and some of these hand work to the server thread. Shared fields are
 * read from both the scheduler and server threads, so most paths copy them into locals and
 * re-check them. shutdown reverses attach.
 */
package de.solvolor.tunnelcraft.neoforge.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.config.ServerConfig;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.RelayTextMessage;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;
import de.solvolor.tunnelcraft.neoforge.server.relay.LoginHandler;
import de.solvolor.tunnelcraft.neoforge.server.relay.RelayConnection;
import de.solvolor.tunnelcraft.common.relay.UdpTunnelManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages the NeoForge side of the TunnelCraft relay and the lifecycle glue required to expose
 * the local Minecraft server to remote players.
 */
public final class ServerRelayManager {

    /**
     * Back-off after a ban rejection: handleServerRegistered sets nextReconnectAllowedAt to now
     * plus 60 000 ms, and ensureRelayConnected skips reconnects until that moment has passed.
     */
    private static final long BANNED_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * Set by attach and cleared by shutdown; null means detached, which scheduled tasks and
     * handlers check before touching server state.
     */
    private MinecraftServer server;
    /**
     * Replaced by openRelaySession and nulled by closeRelayComponents, so callers copy it into a
     * local or null-check it before each use.
     */
    private RelaySession session;
    private ScheduledExecutorService executor;
    /**
     * Address placed in outgoing payloads; starts from determineAddress and is replaced whenever
     * handleAddressUpdate accepts an address from the relay.
     */
    private TunnelAddress activeAddress;

    /**
     * Rebuilt for every session in openRelaySession; carries player and port-forward traffic and
     * is the target of the UDP manager's send callback.
     */
    private RelayConnection relayConnection;
    /**
     * Created alongside each session; while null, player_connect and player_disconnect messages
     * are ignored.
     */
    private LoginHandler loginHandler;

    /**
     * Outlives individual sessions: created once in attach, attached to every new relayConnection,
     * and shut down only in shutdown.
     */
    private UdpTunnelManager udpTunnelManager;
    /**
     * Keyed by the random 32-character request id sent with set_address; an entry is removed when
     * its reply arrives, and all entries are dropped when relay components close.
     */
    private final Map<String, PendingAddressRequest> pendingAddressRequests = new ConcurrentHashMap<>();
    private final Map<String, PendingPortForwardRequest> pendingPortForwardRequests = new ConcurrentHashMap<>();
    /**
     * Relay clientId to username, filled by player_connect and emptied by player_disconnect; used
     * as a fallback when an advancement grant cannot find the player by UUID.
     */
    private final Map<String, String> relayPlayerNames = new ConcurrentHashMap<>();

    /**
     * Epoch milliseconds before which reconnects are suppressed; 0 means no wait. Volatile because
     * relay handlers write it and the scheduler thread reads it.
     */
    private volatile long nextReconnectAllowedAt;

    /**
     * Last address printed by logAccessCode, so the banner is printed again only when the value
     * actually changes.
     */
    private String lastLoggedAccessCode;

    /**
     * Entry point once the server is running; everything else assumes server has been set here.
     * The UDP manager is kept if one already exists.
     */
    public void attach(MinecraftServer server) {
        this.server = server;
        TunnelcraftCommon common = TunnelcraftCommon.get();
        this.activeAddress = determineAddress(common);
        if (this.udpTunnelManager == null) {
            // The callback reads the relayConnection field at send time instead of capturing it,
            // so it follows later session reopenings and drops packets while no connection exists.
            this.udpTunnelManager = new UdpTunnelManager((clientId, payload) -> {
                RelayConnection current = relayConnection;
                if (current != null) {
                    current.sendUdpToClient(clientId, payload);
                }
            });
        }
        logAccessCode();
        // Falls back to a 5 second status interval when no server config is present.
        int statusInterval = common.serverConfig().map(ServerConfig.ServerConfigData::statusIntervalSeconds).orElse(5);
        startStatusLoop(statusInterval);
        // A singleplayer world not yet opened to LAN has no port to forward to; the periodic
        // ensureRelayConnected opens the session once the world is published.
        if (canAcceptRelayPlayers()) {
            openRelaySession(common);
        } else {
            TunnelLogger.forArea("Server").info("TunnelCraft relay waiting until this singleplayer world is opened to LAN.");
        }
    }


    /**
     * Sends tc_request_advancements for one player, with the UUID as 32 hex characters without
     * dashes. It returns silently when there is no open session, no address, or a null UUID.
     */
    public void requestAdvancementSync(UUID playerUuid) {
        RelaySession currentSession = session;
        TunnelAddress currentAddress = activeAddress;
        if (currentSession == null || !currentSession.isOpen() || currentAddress == null || playerUuid == null) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "tc_request_advancements");
        payload.addProperty("address", currentAddress.value());
        payload.addProperty("uuid", sanitizeUuid(playerUuid));
        currentSession.sendControlMessage(payload);
    }

    /**
     * Order matters: the offline status and disconnect_clients need the session, so they come
     * before closeRelayComponents nulls it. publishOfflineStatus only queues a task on the server
     * thread, and that task re-checks that the same session is still open before it sends.
     */
    public void shutdown() {
        publishOfflineStatus();
        disconnectClients("server_shutdown");
        closeRelayComponents();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (udpTunnelManager != null) {
            udpTunnelManager.shutdown();
            udpTunnelManager = null;
        }

        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        // With server cleared, any scheduled or queued task that still runs returns at its first
        // null check.
        this.server = null;
    }

    /**
     * Prefers the live address and otherwise falls back to the address stored in the common layer,
     * which handleAddressUpdate writes.
     */
    public Optional<String> currentAddress() {
        return activeAddress != null ? Optional.of(activeAddress.value()) : TunnelcraftCommon.get().assignedServerAddress().map(TunnelAddress::value);
    }

    /**
     * UDP forwarding can only be turned on while a session is open. On success the new state is
     * advertised together with the requesting player.
     */
    public boolean enableUdpTunnel(int port, UUID requesterUuid, String requesterName) {
        if (udpTunnelManager == null || session == null || !session.isOpen()) {
            return false;
        }
        boolean ok = udpTunnelManager.enable(port);
        if (ok) {
            advertiseUdpTunnel(requesterUuid, requesterName);
        }
        return ok;
    }

    /**
     * 0 means no UDP tunnel is active.
     */
    public int activeUdpPort() {
        return udpTunnelManager != null && udpTunnelManager.isEnabled() ? udpTunnelManager.targetPort() : 0;
    }

    /**
     * Replaces any previous scheduler so repeated attaches do not stack tasks. Both tasks share
     * one daemon thread, which does not keep the JVM alive. Status starts after 2 s and repeats at
     * the configured interval. Reconnect checks start after 5 s and repeat at least every 5 s. For
     * example, an interval of 2 gives status every 2 s and reconnect checks every 5 s.
     */
    private void startStatusLoop(int intervalSeconds) {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "TunnelCraft-ServerScheduler");
            thread.setDaemon(true);
            return thread;
        });

        executor.scheduleAtFixedRate(this::publishStatus, 2, intervalSeconds, TimeUnit.SECONDS);
        executor.scheduleAtFixedRate(this::ensureRelayConnected, 5, Math.max(5, intervalSeconds), TimeUnit.SECONDS);
    }

    /**
     * Runs on the scheduler thread but builds the snapshot on the server thread, because it reads
     * live server state.
     */
    private void publishStatus() {
        MinecraftServer currentServer = server;
        RelaySession currentSession = session;
        TunnelAddress currentAddress = activeAddress;
        if (currentServer == null || currentSession == null || currentAddress == null || !currentSession.isOpen()) {
            return;
        }

        currentServer.execute(() -> {
            // The captured server and session must still be the current ones and the session open;
            // otherwise a shutdown or reconnect happened in between and the stale publish is
            // dropped.
            if (server != currentServer || session != currentSession || !currentSession.isOpen()) {
                return;
            }
            TunnelAddress address = activeAddress;
            if (address == null) {
                return;
            }
            ServerStatusSnapshot snapshot = buildSnapshot(true);
            TunnelcraftCommon.get().publishServerStatus(address, snapshot);
        });
    }

    /**
     * Requires a non-null server. Latency is always reported as 0 here. The icon is re-read from
     * disk and encoded on every call.
     */
    private ServerStatusSnapshot buildSnapshot(boolean online) {
        return ServerStatusSnapshot.builder()
                .motd(server.getMotd())
                .onlinePlayers(server.getPlayerCount())
                .maxPlayers(server.getMaxPlayers())
                .iconBase64(loadIcon())
                .latencyMs(0)
                .online(online)
                .build();
    }

    /**
     * Same hand-off and re-check as publishStatus, with online=false. Called on shutdown, on a
     * server_disconnected message, and when the world stops accepting relay players.
     */
    private void publishOfflineStatus() {
        MinecraftServer currentServer = server;
        RelaySession currentSession = session;
        TunnelAddress currentAddress = activeAddress;
        if (currentServer == null || currentAddress == null || currentSession == null || !currentSession.isOpen()) {
            return;
        }

        currentServer.execute(() -> {
            if (server != currentServer || session != currentSession || !currentSession.isOpen()) {
                return;
            }
            TunnelAddress address = activeAddress;
            if (address == null) {
                return;
            }
            TunnelcraftCommon.get().publishServerStatus(address, buildSnapshot(false));
        });
    }

    /**
     * Periodic check with three outcomes. If the world can no longer accept relay players, the
     * session is torn down. If the session is open, nothing happens. Otherwise a reconnect is
     * attempted, unless a ban back-off is pending.
     */
    private void ensureRelayConnected() {
        if (server == null) {
            return;
        }

        // Example: a LAN world that stops being published while a session exists gets an offline
        // status and then a teardown. With no session, it simply waits.
        if (!canAcceptRelayPlayers()) {
            if (session != null) {
                publishOfflineStatus();
                // Queued behind the offline status, which needs the session still open.
                server.execute(this::closeRelayComponents);
            }
            return;
        }

        if (session != null && session.isOpen()) {
            return;
        }

        // Example: a ban at t=1 000 000 sets 1 060 000. A check at 1 030 000 returns, and one at 1
        // 065 000 reconnects.
        long now = System.currentTimeMillis();
        if (nextReconnectAllowedAt > now) {
            return;
        }

        TunnelLogger.forArea("Server").warn("Relay session not connected, attempting to reconnect...");
        nextReconnectAllowedAt = 0L;
        openRelaySession(TunnelcraftCommon.get());
    }

    /**
     * Closes any previous components first so only one session and connection exist at a time.
     * Only a dedicated server is reported as op. UDP state is advertised at once;
     * advertiseUdpTunnel checks only that the session is non-null, not that it is open.
     */
    private void openRelaySession(TunnelcraftCommon common) {
        closeRelayComponents();

        boolean isOp = server != null && server.isDedicatedServer();
        this.session = common.connectServer(activeAddress, isOp, new ServerRelayListener());
        this.relayConnection = new RelayConnection(activeAddress, session);
        if (udpTunnelManager != null) {
            relayConnection.attachUdpTunnel(udpTunnelManager);
        }
        // The supplier resolves the server port each time it is invoked rather than once here, and
        // opens a loopback socket to that port.
        this.loginHandler = new LoginHandler(() -> openLoopbackSocket(resolveLocalServerPort()), relayConnection);
        advertiseUdpTunnel();
    }

    /**
     * Can be called repeatedly. Clearing the pending maps means replies to requests made on an
     * older session find no entry and notify nobody. Client name mappings are dropped with the
     * connection.
     */
    private void closeRelayComponents() {
        if (relayConnection != null) {
            relayConnection.shutdown();
            relayConnection = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        loginHandler = null;
        pendingAddressRequests.clear();
        pendingPortForwardRequests.clear();
        relayPlayerNames.clear();
    }

    /**
     * Does nothing without an address or when the value equals the one last printed, so repeated
     * identical address updates do not repeat the banner.
     */
    private void logAccessCode() {
        if (activeAddress == null) {
            return;
        }

        String value = activeAddress.value();
        if (value == null || value.equals(lastLoggedAccessCode)) {
            return;
        }

        lastLoggedAccessCode = value;
        TunnelLogger.forArea("Server").info(
                "\n==============================\n TunnelCraft Access Code:\n   {}\n==============================",
                value);
    }

    /**
     * Example: 01234567-89ab-cdef-0123-456789abcdef becomes 0123456789abcdef0123456789abcdef; null
     * becomes an empty string.
     */
    private static String sanitizeUuid(UUID uuid) {
        return uuid == null ? "" : uuid.toString().replace("-", "");
    }

    /**
     * Accepts dashed or undashed input. Dashes are stripped first, and a 32-character result is
     * re-dashed in 8-4-4-4-12 groups. Other lengths go to UUID.fromString unchanged. A blank or
     * unparseable value yields null instead of throwing.
     */
    private static UUID parseRelayUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.replace("-", "");
        if (normalized.length() == 32) {
            normalized = normalized.substring(0, 8) + "-"
                    + normalized.substring(8, 12) + "-"
                    + normalized.substring(12, 16) + "-"
                    + normalized.substring(16, 20) + "-"
                    + normalized.substring(20);
        }
        try {
            return UUID.fromString(normalized);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Sends a vanity address change request to the relay and remembers which player initiated it.
     */
    public void requestCustomAddress(ServerPlayer player, String desired) {
        // Offline requests get an immediate failure message and are not queued.
        if (player == null) {
            return;
        }
        if (session == null || !session.isOpen()) {
            player.sendSystemMessage(Component.translatable(
                    "commands.tunnelcraft.address.failed",
                    desired,
                    Component.translatable("message.tunnelcraft.address_error.server_offline")
            ));
            return;
        }
        // Trims and lowercases the requested address, so " MyWorld " is sent as "myworld". A null
        // request becomes an empty string and is still sent.
        String normalized = desired == null ? "" : desired.trim().toLowerCase();
        String requestId = UUID.randomUUID().toString().replace("-", "");
        String requesterName = profileName(player.getGameProfile());
        // Stored before sending so that handleAddressChangeReply can find the requester by request
        // id when the reply arrives.
        pendingAddressRequests.put(requestId, new PendingAddressRequest(player.getUUID(), requesterName, normalized));

        JsonObject payload = new JsonObject();
        payload.addProperty("type", "set_address");
        payload.addProperty("address", normalized);
        payload.addProperty("requestId", requestId);
        payload.addProperty("requesterUuid", sanitizeUuid(player.getUUID()));
        payload.addProperty("requesterName", requesterName);
        session.sendControlMessage(payload);

        // This is only the "requesting" notice; success or failure is reported later by
        // handleAddressChangeReply.
        player.sendSystemMessage(Component.translatable(
                "commands.tunnelcraft.address.requesting",
                normalized
        ));
    }

    public void requestPortForward(ServerPlayer player, String protocol, int localPort, int publicPort, boolean enabled) {
        if (player == null) {
            return;
        }
        // The offline check runs before protocol validation, so an invalid protocol on a
        // disconnected server is reported as offline.
        if (session == null || !session.isOpen() || activeAddress == null) {
            player.sendSystemMessage(Component.translatable(
                    "commands.tunnelcraft.forward.failed",
                    Component.literal(protocol),
                    localPort,
                    Component.translatable("message.tunnelcraft.forward_error.server_offline")
            ));
            return;
        }
        // Example: " UDP " normalizes to "udp". Anything other than tcp or udp after trimming and
        // lowercasing is rejected before a request is queued.
        String normalizedProtocol = protocol == null ? "" : protocol.trim().toLowerCase();
        if (!"tcp".equals(normalizedProtocol) && !"udp".equals(normalizedProtocol)) {
            player.sendSystemMessage(Component.translatable(
                    "commands.tunnelcraft.forward.failed",
                    Component.literal(String.valueOf(protocol)),
                    localPort,
                    Component.translatable("message.tunnelcraft.forward_error.invalid_protocol")
            ));
            return;
        }
        String requestId = UUID.randomUUID().toString().replace("-", "");
        String requesterName = profileName(player.getGameProfile());
        pendingPortForwardRequests.put(requestId, new PendingPortForwardRequest(
                player.getUUID(),
                requesterName,
                normalizedProtocol,
                localPort,
                publicPort,
                enabled
        ));

        JsonObject payload = new JsonObject();
        payload.addProperty("type", "port_forward");
        payload.addProperty("enabled", enabled);
        payload.addProperty("address", activeAddress.value());
        payload.addProperty("protocol", normalizedProtocol);
        payload.addProperty("localPort", localPort);
        // A non-positive public port is left out of the payload entirely.
        if (publicPort > 0) {
            payload.addProperty("publicPort", publicPort);
        }
        payload.addProperty("requestId", requestId);
        payload.addProperty("requesterUuid", sanitizeUuid(player.getUUID()));
        payload.addProperty("requesterName", requesterName);
        session.sendControlMessage(payload);

        // The same request type both starts and stops a forward; the enabled flag picks the
        // confirmation text.
        player.sendSystemMessage(enabled
                ? Component.translatable("commands.tunnelcraft.forward.requesting", Component.literal(normalizedProtocol), localPort)
                : Component.translatable("commands.tunnelcraft.forward.stopping", Component.literal(normalizedProtocol), localPort));
    }

    /**
     * Checks only that the session is non-null, not that it is open.
     */
    private void disconnectClients(String reason) {
        if (session == null || activeAddress == null) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "disconnect_clients");
        payload.addProperty("address", activeAddress.value());
        payload.addProperty("reason", reason);
        session.sendControlMessage(payload);
    }

    private void advertiseUdpTunnel() {
        // Used for advertisements not triggered by a player, so no requester fields are added.
        advertiseUdpTunnel(null, null);
    }

    /**
     * Reports the current UDP state: when disabled, the message says enabled=false with port 0.
     * Requester fields are included only when known, and the UUID is sent without dashes.
     */
    private void advertiseUdpTunnel(UUID requesterUuid, String requesterName) {
        if (session == null || activeAddress == null || udpTunnelManager == null) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "udp_tunnel");
        payload.addProperty("enabled", udpTunnelManager.isEnabled());
        payload.addProperty("port", udpTunnelManager.isEnabled() ? udpTunnelManager.targetPort() : 0);
        payload.addProperty("address", activeAddress.value());
        if (requesterUuid != null) {
            payload.addProperty("requesterUuid", requesterUuid.toString().replace("-", ""));
        }
        if (requesterName != null && !requesterName.isBlank()) {
            payload.addProperty("requesterName", requesterName);
        }
        session.sendControlMessage(payload);
        if (udpTunnelManager.isEnabled()) {
            TunnelLogger.forArea("Server").info("Advertised UDP tunnel on {}", udpTunnelManager.targetPort());
        }
    }

    /**
     * Called after a successful registration. It sends one enabling port_forward for each valid
     * comma-separated forwarded_ports entry from the server config. These payloads carry no
     * requestId, so their replies match no pending request and are only logged.
     */
    private void advertiseConfiguredPortForwards() {
        RelaySession currentSession = session;
        TunnelAddress currentAddress = activeAddress;
        if (currentSession == null || currentAddress == null || !currentSession.isOpen()) {
            return;
        }
        String spec = TunnelcraftCommon.get().serverConfig()
                .map(ServerConfig.ServerConfigData::forwardedPorts)
                .orElse("");
        if (spec == null || spec.isBlank()) {
            return;
        }
        // Entries are parsed one at a time, so one malformed entry is logged and skipped without
        // blocking the others.
        for (String rawEntry : spec.split(",")) {
            ForwardSpec forward = ForwardSpec.parse(rawEntry);
            if (forward == null) {
                TunnelLogger.forArea("Server").warn("Ignoring invalid forwarded_ports entry: {}", rawEntry);
                continue;
            }
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "port_forward");
            payload.addProperty("enabled", true);
            payload.addProperty("address", currentAddress.value());
            payload.addProperty("protocol", forward.protocol);
            payload.addProperty("localPort", forward.localPort);
            if (forward.publicPort > 0) {
                payload.addProperty("publicPort", forward.publicPort);
            }
            currentSession.sendControlMessage(payload);
        }
    }

    /**
     * Rejects ports outside 1..65535 up front. It then tries the IPv4 loopback, the IPv6 loopback
     * and the JVM loopback address in turn, each with a 2 second connect timeout, and returns the
     * first socket that connects.
     */
    private Socket openLoopbackSocket(int port) throws IOException {
        if (port <= 0 || port > 65535) {
            throw new IOException("Minecraft server is not listening on a valid LAN port: " + port);
        }

        IOException failure = null;
        for (InetSocketAddress address : new InetSocketAddress[]{
                new InetSocketAddress("127.0.0.1", port),
                new InetSocketAddress("::1", port),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
        }) {
            try {
                Socket socket = new Socket();
                socket.connect(address, 2_000);
                TunnelLogger.forArea("Server").debug("Loopback tunnel connected via {}", address);
                return socket;
            } catch (IOException ex) {
                failure = ex;
            }
        }

        // If every address fails, the last connect exception is rethrown.
        throw failure == null ? new IOException("Unable to open loopback socket") : failure;
    }

    /**
     * A dedicated server always qualifies. An integrated world qualifies only when it is published
     * to LAN and reports a positive port.
     */
    private boolean canAcceptRelayPlayers() {
        MinecraftServer current = server;
        if (current == null) {
            return false;
        }
        return current.isDedicatedServer() || (current.isPublished() && resolveLocalServerPort() > 0);
    }

    /**
     * -1 when detached, which fails both the publish check and openLoopbackSocket's range check.
     */
    private int resolveLocalServerPort() {
        MinecraftServer current = server;
        return current == null ? -1 : current.getPort();
    }

    /**
     * Reads server-icon.png and returns it as a PNG data URI, or an empty string when the file is
     * missing or unreadable.
     */
    private String loadIcon() {
        try {
            Path icon = server.getFile("server-icon.png");
            if (!Files.exists(icon)) {
                return "";
            }
            String data = Base64.getEncoder().encodeToString(Files.readAllBytes(icon));
            return "data:image/png;base64," + data;
        } catch (IOException ex) {
            TunnelLogger.forArea("Server").debug("Unable to read server icon: {}", ex.getMessage());
            return "";
        }
    }

    /**
     * Lifecycle listener responsible for reacting to relay events on the server (control messages, status updates, etc.).
     */
    private final class ServerRelayListener implements RelayLifecycleListener {

        @Override
        public void onOpen(RelaySession session) {
            TunnelLogger.forArea("Server").info("Relay session established for {}", activeAddress.value());
        }

        @Override
        public void onStatus(RelaySession session, ServerStatusSnapshot snapshot) {
            // Caches the relay's status snapshot under the current address in the shared status
            // cache.
            TunnelcraftCommon.get().statusCache().put(activeAddress, snapshot);
        }

        @Override
        public void onControlMessage(RelaySession session, RelayTextMessage message) {
            // Dispatch by message type. server_registered handles success or ban first and then
            // forces the address update. set_address_reply updates the address only when
            // successful and then notifies the requester. Unrecognized types still update the
            // address whenever they carry one.
            switch (message.type()) {
                case "server_registered" -> {
                    handleServerRegistered(message.payload());
                    handleAddressUpdate(message.payload(), true);
                }
                case "set_address_reply" -> {
                    handleAddressUpdate(message.payload(), false);
                    handleAddressChangeReply(message.payload());
                }
                case "server_disconnected" -> publishOfflineStatus();
                case "player_connect" -> handlePlayerConnected(message.payload());
                case "player_disconnect" -> handlePlayerDisconnected(message.payload());
                case "port_forward_connect" -> handlePortForwardConnected(message.payload());
                case "port_forward_disconnect" -> handlePortForwardDisconnected(message.payload());
                case "port_forward_reply" -> handlePortForwardReply(message.payload());
                case "speedtest" -> handleSpeedtest(session, message.payload());
                case "tc_advancements_sync" -> handleAchievementSync(message.payload());
                case "tc_advancement_unlocked" -> handleAchievementUnlocked(message.payload());
                default -> {
                    if (message.payload().has("address")) {
                        handleAddressUpdate(message.payload(), true);
                    }
                }
            }
        }

        /**
         * Requires a parseable UUID and an unlocked array. The root advancement is granted first,
         * then each listed id. JSON null entries are skipped.
         */
        private void handleAchievementSync(JsonObject payload) {
            if (payload == null || server == null) {
                return;
            }

            UUID playerUuid = payload.has("uuid") ? parseRelayUuid(payload.get("uuid").getAsString()) : null;
            if (playerUuid == null || !payload.has("unlocked") || !payload.get("unlocked").isJsonArray()) {
                return;
            }

            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : null;

            grantRelayAchievement(playerUuid, "root", clientId);

            JsonArray unlocked = payload.getAsJsonArray("unlocked");
            for (JsonElement element : unlocked) {
                if (element != null && !element.isJsonNull()) {
                    grantRelayAchievement(playerUuid, element.getAsString(), clientId);
                }
            }
        }

        /**
         * A missing achievementId defaults to an empty string and is rejected by the blank check.
         */
        private void handleAchievementUnlocked(JsonObject payload) {
            if (payload == null || server == null) {
                return;
            }

            UUID playerUuid = payload.has("uuid") ? parseRelayUuid(payload.get("uuid").getAsString()) : null;
            String achievementId = payload.has("achievementId") ? payload.get("achievementId").getAsString() : "";
            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : null;
            if (playerUuid == null || achievementId.isBlank()) {
                return;
            }

            grantRelayAchievement(playerUuid, achievementId, clientId);
        }

        /**
         * Sanitizes the id by lowercasing it and then replacing anything outside a-z, 0-9,
         * underscore, dash, dot and slash. Example: "Nether/Hot Stuff!" becomes
         * "nether/hot_stuff_". The grant runs on the server thread, because player advancements
         * are server state. Unknown ids or absent players are ignored.
         */
        private void grantRelayAchievement(UUID playerUuid, String achievementId, String clientId) {
            MinecraftServer currentServer = server;
            if (currentServer == null || playerUuid == null || achievementId == null || achievementId.isBlank()) {
                return;
            }

            String cleanId = achievementId.toLowerCase().replaceAll("[^a-z0-9_\\-./]", "_");
            currentServer.execute(() -> {
                ServerPlayer player = findRelayPlayer(currentServer, playerUuid, clientId);
                if (player == null) {
                    return;
                }

                AdvancementHolder holder = findAdvancement(currentServer, "tunnelcraft:relay/" + cleanId);
                if (holder == null) {
                    return;
                }

                // The root is awarded before the target, and both awards use the criterion name
                // relay.
                AdvancementHolder root = findAdvancement(currentServer, "tunnelcraft:relay/root");
                if (root != null) {
                    player.getAdvancements().award(root, "relay");
                }
                player.getAdvancements().award(holder, "relay");
            });
        }

        /**
         * Lookup order: the player's UUID first. Then the exact username recorded for the relay
         * clientId. Then a case-insensitive scan of online players by profile name. It returns
         * null when none match.
         */
        private ServerPlayer findRelayPlayer(MinecraftServer currentServer, UUID playerUuid, String clientId) {
            ServerPlayer player = currentServer.getPlayerList().getPlayer(playerUuid);
            if (player != null) {
                return player;
            }

            String playerName = clientId == null ? null : relayPlayerNames.get(clientId);
            if (playerName == null || playerName.isBlank()) {
                return null;
            }

            player = currentServer.getPlayerList().getPlayerByName(playerName);
            if (player != null) {
                return player;
            }

            for (ServerPlayer online : currentServer.getPlayerList().getPlayers()) {
                if (profileName(online.getGameProfile()).equalsIgnoreCase(playerName)) {
                    return online;
                }
            }
            return null;
        }

        /**
         * Linear scan over all loaded advancements, comparing full ids such as
         * tunnelcraft:relay/root.
         */
        private AdvancementHolder findAdvancement(MinecraftServer currentServer, String id) {
            for (AdvancementHolder holder : currentServer.getAdvancements().getAllAdvancements()) {
                if (holder != null && holder.id().toString().equals(id)) {
                    return holder;
                }
            }
            return null;
        }

        /**
         * Answers on the session that delivered the request. Download mode returns random bytes,
         * with size clamped to 0..2 MiB: 5 000 000 becomes 2 097 152, and -10 becomes 0. Upload
         * mode reports the decoded length of the sent data. Any other mode reports size 0.
         */
        private void handleSpeedtest(RelaySession session, JsonObject payload) {
            if (payload == null || session == null) {
                return;
            }
            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : "";
            String requestId = payload.has("requestId") ? payload.get("requestId").getAsString() : "";
            String mode = payload.has("mode") ? payload.get("mode").getAsString() : "ping";
            int size = payload.has("size") ? payload.get("size").getAsInt() : 0;

            JsonObject reply = new JsonObject();
            reply.addProperty("type", "speedtest_reply");
            reply.addProperty("clientId", clientId);
            reply.addProperty("requestId", requestId);
            reply.addProperty("mode", mode);

            try {
                if ("download".equalsIgnoreCase(mode)) {
                    int bytes = Math.max(0, Math.min(2 * 1024 * 1024, size));
                    byte[] data = new byte[bytes];
                    new Random().nextBytes(data);
                    reply.addProperty("size", bytes);
                    reply.addProperty("data", Base64.getEncoder().encodeToString(data));
                } else if ("upload".equalsIgnoreCase(mode)) {
                    String encoded = payload.has("data") ? payload.get("data").getAsString() : "";
                    byte[] decoded = encoded.isEmpty() ? new byte[0] : Base64.getDecoder().decode(encoded);
                    reply.addProperty("size", decoded.length);
                } else {
                    reply.addProperty("size", 0);
                }
                reply.addProperty("ok", true);
            } catch (RuntimeException ex) {
                reply.addProperty("ok", false);
                reply.addProperty("error", ex.getMessage() == null ? "error" : ex.getMessage());
            }
            session.sendControlMessage(reply);
        }

        private void handlePlayerConnected(JsonObject payload) {
            if (loginHandler == null) {
                return;
            }
            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : null;
            String playerName = payload.has("username") ? payload.get("username").getAsString() : "unknown";
            String ip = payload.has("ip") ? payload.get("ip").getAsString() : "0.0.0.0";
            if (clientId == null) {
                TunnelLogger.forArea("Server").warn("Received player_connect without clientId");
                return;
            }
            relayPlayerNames.put(clientId, playerName);
            loginHandler.handlePlayerConnect(clientId, playerName, ip);
        }

        /**
         * A missing reason defaults to edge_request. The name mapping is removed before the login
         * handler is told to disconnect.
         */
        private void handlePlayerDisconnected(JsonObject payload) {
            if (loginHandler == null) {
                return;
            }
            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : null;
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "edge_request";
            if (clientId == null) {
                return;
            }
            relayPlayerNames.remove(clientId);
            loginHandler.handlePlayerDisconnect(clientId, reason);
        }

        /**
         * Requires a clientId and a local port in 1..65535. udp selects a UDP forward; any other
         * protocol, including a missing one, is treated as TCP.
         */
        private void handlePortForwardConnected(JsonObject payload) {
            RelayConnection connection = relayConnection;
            if (connection == null || payload == null) {
                return;
            }

            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : null;
            String protocol = payload.has("protocol") ? payload.get("protocol").getAsString() : "tcp";
            int localPort = payload.has("localPort") ? payload.get("localPort").getAsInt() : 0;
            String ip = payload.has("ip") ? payload.get("ip").getAsString() : "0.0.0.0";
            if (clientId == null || localPort <= 0 || localPort > 65535) {
                return;
            }

            try {
                if ("udp".equalsIgnoreCase(protocol)) {
                    connection.attachUdpForward(clientId, localPort);
                } else {
                    connection.attachTcpForward(clientId, localPort, ip);
                }
            } catch (IOException ex) {
                TunnelLogger.forArea("Server").warn(
                        "Unable to attach {} port-forward {} -> local {}: {}",
                        protocol,
                        clientId,
                        localPort,
                        ex.getMessage()
                );
                connection.closePortForward(clientId, "local_connect_failed");
                JsonObject disconnect = new JsonObject();
                disconnect.addProperty("type", "port_forward_disconnect");
                disconnect.addProperty("clientId", clientId);
                disconnect.addProperty("reason", "local_connect_failed");
                ServerRelayManager.this.session.sendControlMessage(disconnect);
            }
        }

        /**
         * Ignored without a connection or clientId; a missing reason defaults to edge_closed.
         */
        private void handlePortForwardDisconnected(JsonObject payload) {
            RelayConnection connection = relayConnection;
            if (connection == null || payload == null || !payload.has("clientId")) {
                return;
            }
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "edge_closed";
            connection.closePortForward(payload.get("clientId").getAsString(), reason);
        }

        /**
         * The pending request is removed whether the reply succeeded or failed. There are three
         * outcomes. Success with a public host and port is logged and reported. Success with
         * enabled=false reports a stopped forward. Anything else is a rejection, whose reason
         * selects a message.tunnelcraft.forward_error.<reason> translation key. No player is
         * messaged when the request is unknown or the requester is offline.
         */
        private void handlePortForwardReply(JsonObject payload) {
            if (payload == null) {
                return;
            }

            boolean success = payload.has("success") && payload.get("success").getAsBoolean();
            String protocol = payload.has("protocol") ? payload.get("protocol").getAsString() : "tcp";
            int localPort = payload.has("localPort") ? payload.get("localPort").getAsInt() : 0;
            String requestId = payload.has("requestId") ? payload.get("requestId").getAsString() : "";
            PendingPortForwardRequest request = pendingPortForwardRequests.remove(requestId);
            ServerPlayer player = request == null || server == null
                    ? null
                    : server.getPlayerList().getPlayer(request.playerUuid);

            if (success && payload.has("publicHost") && payload.has("publicPort")) {
                TunnelLogger.forArea("Server").info(
                        "{} port-forward local {} is available at {}:{}",
                        protocol.toUpperCase(),
                        localPort,
                        payload.get("publicHost").getAsString(),
                        payload.get("publicPort").getAsInt()
                );
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(
                            "commands.tunnelcraft.forward.success",
                            Component.literal(protocol),
                            localPort,
                            payload.get("publicHost").getAsString(),
                            payload.get("publicPort").getAsInt()
                    ));
                }
                return;
            }

            if (success && payload.has("enabled") && !payload.get("enabled").getAsBoolean()) {
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(
                            "commands.tunnelcraft.forward.stopped",
                            Component.literal(protocol),
                            localPort
                    ));
                }
                return;
            }

            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
            TunnelLogger.forArea("Server").warn("{} port-forward local {} was rejected: {}", protocol.toUpperCase(), localPort, reason);
            if (player != null) {
                player.sendSystemMessage(Component.translatable(
                        "commands.tunnelcraft.forward.failed",
                        Component.literal(protocol),
                        localPort,
                        Component.translatable("message.tunnelcraft.forward_error." + reason)
                ));
            }
        }

        /**
         * With force=false, a set_address_reply marked failed leaves the address unchanged. The
         * raw string is stored in the common layer even when TunnelAddress.from rejects it. Only a
         * valid address becomes active, gets logged and is pushed to the relay connection.
         */
        private void handleAddressUpdate(JsonObject payload, boolean force) {
            if (!payload.has("address")) {
                return;
            }
            if (!force && payload.has("success") && !payload.get("success").getAsBoolean()) {
                return;
            }

            String address = payload.get("address").getAsString();
            TunnelcraftCommon.get().storeAssignedAddress(address);
            TunnelAddress.from(address).ifPresent(value -> {
                activeAddress = value;
                logAccessCode();
                if (relayConnection != null) {
                    relayConnection.updateTunnelAddress(value);
                }
            });
        }

        @Override
        public void onError(RelaySession session, Throwable throwable) {
            TunnelLogger.forArea("Server").error("Relay failure: {}", throwable.getMessage());
        }
    }

    /**
     * On success, any ban back-off is cleared and the configured port forwards are sent. A failure
     * that is not a ban changes nothing here. A ban, signalled either by the reason or by a banned
     * flag, logs the message, sets the 60 second back-off and tears down the session.
     */
    private void handleServerRegistered(JsonObject payload) {
        boolean success = payload.has("success") && payload.get("success").getAsBoolean();
        if (success) {
            nextReconnectAllowedAt = 0L;
            advertiseConfiguredPortForwards();
            return;
        }

        String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
        boolean banned = "banned".equals(reason) || (payload.has("banned") && payload.get("banned").getAsBoolean());
        if (!banned) {
            return;
        }

        String banMessage = payload.has("ban_message")
                ? payload.get("ban_message").getAsString()
                : "This tunnel has been banned on TunnelCraft.";
        String address = activeAddress != null ? activeAddress.value() : "(unknown)";
        TunnelLogger.forArea("Server").error(
                "TunnelCraft relay rejected tunnel {} because it is banned: {}",
                address,
                banMessage
        );
        nextReconnectAllowedAt = System.currentTimeMillis() + BANNED_RETRY_DELAY_MS;
        closeRelayComponents();
    }

    /**
     * Notifies only the player who made the request, and only while they are online. The address
     * shown comes from the reply, falling back to the requested value. A failure reason selects a
     * message.tunnelcraft.address_error.<reason> translation key.
     */
    private void handleAddressChangeReply(JsonObject payload) {
        String requestId = payload.has("requestId") ? payload.get("requestId").getAsString() : "";
        PendingAddressRequest request = pendingAddressRequests.remove(requestId);
        if (request == null || server == null) {
            return;
        }

        ServerPlayer player = server.getPlayerList().getPlayer(request.playerUuid);
        if (player == null) {
            return;
        }

        boolean success = payload.has("success") && payload.get("success").getAsBoolean();
        String address = payload.has("address") ? payload.get("address").getAsString() : request.desiredAddress;
        if (success) {
            player.sendSystemMessage(Component.translatable(
                    "commands.tunnelcraft.address.success",
                    address
            ));
            player.sendSystemMessage(Component.translatable("commands.tunnelcraft.address.restart_hint"));
        } else {
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
            Component reasonComponent = Component.translatable("message.tunnelcraft.address_error." + reason);
            player.sendSystemMessage(Component.translatable(
                    "commands.tunnelcraft.address.failed",
                    address,
                    reasonComponent
            ));
        }
    }

    /**
     * Reads a profile's name reflectively through a no-argument name() accessor, falling back to
     * getName() when that yields nothing. If both fail, the result is an empty string.
     */
    private static String profileName(Object profile) {
        String name = invoke(profile, "name");
        return name != null && !name.isEmpty() ? name : invoke(profile, "getName");
    }

    /**
     * Returns an empty string for a null target, a missing or failing method, or a non-String
     * result, so callers never see null.
     */
    private static String invoke(Object target, String methodName) {
        if (target == null) {
            return "";
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof String string ? string : "";
        } catch (ReflectiveOperationException ex) {
            return "";
        }
    }

    /**
     * Priority: the address already stored in the common layer, then a valid configured address
     * preference, then a freshly generated one.
     */
    private static TunnelAddress determineAddress(TunnelcraftCommon common) {
        Optional<TunnelAddress> assigned = common.assignedServerAddress();
        if (assigned.isPresent()) {
            return assigned.get();
        }

        Optional<TunnelAddress> preferred = common.serverConfig()
                .map(ServerConfig.ServerConfigData::addressPreference)
                .flatMap(TunnelAddress::from);
        if (preferred.isPresent()) {
            return preferred.get();
        }

        return generateAddress();
    }

    /**
     * Appends 6 characters drawn from 36 letters and digits to a fixed prefix, which gives 36^6 =
     * 2 176 782 336 possible suffixes. orElseThrow relies on TunnelAddress accepting this form.
     */
    private static TunnelAddress generateAddress() {
        Random random = new Random();
        String symbols = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder("plpx-");
        for (int i = 0; i < 6; i++) {
            builder.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        return TunnelAddress.from(builder.toString()).orElseThrow();
    }

    /**
     * Tracks vanity address requests so we can notify the initiating player of the outcome.
     */
    private record PendingAddressRequest(UUID playerUuid, String playerName, String desiredAddress) {
    }

    /**
     * The reply handler uses only playerUuid to find the requester. The protocol and port it
     * reports come from the reply payload.
     */
    private record PendingPortForwardRequest(
            UUID playerUuid,
            String playerName,
            String protocol,
            int localPort,
            int publicPort,
            boolean enabled
    ) {
    }

    /**
     * One forwarded_ports entry in protocol:localPort[:publicPort] form; a publicPort of 0 means
     * none was given.
     */
    private record ForwardSpec(String protocol, int localPort, int publicPort) {

        /**
         * Examples: "udp:19132" gives udp, 19132, 0. "tcp:25565:30000" keeps all three values.
         * "foo:80" is treated as tcp, because only udp is matched explicitly. "tcp:0", "tcp:80:x"
         * and "a:b:c:d" give null.
         */
        private static ForwardSpec parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            String[] parts = raw.trim().split(":");
            if (parts.length < 2 || parts.length > 3) {
                return null;
            }
            String protocol = parts[0].trim().equalsIgnoreCase("udp") ? "udp" : "tcp";
            int localPort = parsePort(parts[1]);
            int publicPort = parts.length == 3 ? parsePort(parts[2]) : 0;
            if (localPort <= 0 || (parts.length == 3 && publicPort <= 0)) {
                return null;
            }
            return new ForwardSpec(protocol, localPort, publicPort);
        }

        /**
         * Returns 0 for non-numeric input or anything outside 1..65535; parse treats 0 as invalid.
         */
        private static int parsePort(String raw) {
            try {
                int port = Integer.parseInt(raw.trim());
                return port > 0 && port <= 65535 ? port : 0;
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
    }
}
