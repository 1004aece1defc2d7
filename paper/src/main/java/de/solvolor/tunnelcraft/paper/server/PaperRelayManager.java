/*
 * Connects a Paper server to the TunnelCraft relay so that players reaching the tunnel address are
 * fed into the local server. attach picks a tunnel address, opens a relay session whose
 * RelayListener dispatches control messages, and starts a daemon scheduler that publishes status
 * and reopens a dropped session. session, relayConnection and loginHandler are built together in
 * openRelaySession and torn down together in closeRelayComponents. The UDP tunnel manager and the
 * scheduler outlive reconnects. shutdown reverses attach and sends the offline status and client
 * disconnect before the session is closed.
 */
package de.solvolor.tunnelcraft.paper.server;

import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.config.ServerConfig;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.RelayTextMessage;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;
import de.solvolor.tunnelcraft.paper.server.relay.LoginHandler;
import de.solvolor.tunnelcraft.paper.server.relay.RelayConnection;
import de.solvolor.tunnelcraft.common.relay.UdpTunnelManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Responsible for bridging the Paper server with the relay gateway.
 */
public final class PaperRelayManager {

    private Server server;
    private RelaySession session;
    private ScheduledExecutorService executor;
    private TunnelAddress activeAddress;
    private RelayConnection relayConnection;
    private LoginHandler loginHandler;
    private UdpTunnelManager udpTunnelManager;
    /**
     * Keyed by the random request id sent with each set_address message; an entry is removed when
     * its reply arrives, and all entries are cleared whenever the relay components close, so
     * replies arriving after a reconnect find nothing and are ignored.
     */
    private final Map<String, PendingAddressRequest> pendingAddressRequests = new ConcurrentHashMap<>();
    /**
     * Backoff applied after the relay reports this tunnel as banned: 60 s, i.e. 60000 ms.
     */
    private static final long BANNED_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(60);
    /**
     * Wall-clock millis before which ensureRelayConnected will not reopen the session; 0 means no
     * wait. It is volatile because the scheduler thread reads it while relay callbacks write it.
     */
    private volatile long nextReconnectAllowedAt = 0L;
    /**
     * Remembers the last address printed, so the access-code banner is logged once per distinct
     * address rather than on every address update.
     */
    private String lastLoggedAccessCode;

    public void attach(Server server) {
        this.server = server;
        TunnelcraftCommon common = TunnelcraftCommon.get();
        this.activeAddress = determineAddress(common);
        // The UDP manager is created only once and is kept across reconnects. Its callback reads
        // relayConnection at send time, so datagrams go out through whichever connection is
        // current and are dropped while none exists.
        if (udpTunnelManager == null) {
            udpTunnelManager = new UdpTunnelManager((clientId, raw) -> {
                RelayConnection conn = this.relayConnection;
                if (conn != null) {
                    conn.sendUdpToClient(clientId, raw);
                }
            });
        }
        logAccessCode();
        openRelaySession(common);
        // Falls back to a 5 second status interval when no server config is present.
        int intervalSeconds = common.serverConfig().map(ServerConfig.ServerConfigData::statusIntervalSeconds).orElse(5);
        startStatusLoop(intervalSeconds);
    }

    /**
     * The offline status and the disconnect_clients message are sent first, because
     * closeRelayComponents nulls the session that disconnectClients needs.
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
        if (session != null) {
            session.close();
            session = null;
        }
        server = null;
    }

    /**
     * Prefers the address in use and otherwise reports the address assigned by the common layer,
     * which is empty if none is assigned.
     */
    public Optional<String> currentAddress() {
        if (activeAddress != null) {
            return Optional.of(activeAddress.value());
        }
        return TunnelcraftCommon.get().assignedServerAddress().map(TunnelAddress::value);
    }

    /**
     * Enabling requires an open session so the relay can be told at once; on success the
     * advertisement carries the requesting player's identity.
     */
    public boolean enableUdpTunnel(int port, UUID requesterUuid, String requesterName) {
        if (udpTunnelManager == null) {
            return false;
        }
        if (session == null || !session.isOpen()) {
            return false;
        }
        boolean ok = udpTunnelManager.enable(port);
        if (ok) {
            advertiseUdpTunnel(requesterUuid, requesterName);
        }
        return ok;
    }

    public int activeUdpPort() {
        // Reports 0 both when no UDP manager exists and when the tunnel is disabled.
        return udpTunnelManager == null ? 0 : (udpTunnelManager.isEnabled() ? udpTunnelManager.targetPort() : 0);
    }

    /**
     * The desired address is trimmed and lower-cased (" MyServer " becomes "myserver", null
     * becomes ""), and the relay's reply is matched back to the player through a 32-hex-char
     * request id in handleAddressChangeReply.
     */
    public void requestCustomAddress(Player player, String desired) {
        if (player == null) {
            return;
        }
        if (session == null || !session.isOpen()) {
            player.sendMessage("TunnelCraft relay is offline; try again later.");
            return;
        }
        String normalized = desired == null ? "" : desired.trim().toLowerCase();
        String requestId = UUID.randomUUID().toString().replace("-", "");
        pendingAddressRequests.put(requestId, new PendingAddressRequest(player.getUniqueId(), player.getName(), normalized));
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "set_address");
        payload.addProperty("address", normalized);
        payload.addProperty("requestId", requestId);
        payload.addProperty("requesterUuid", sanitizeUuid(player.getUniqueId()));
        payload.addProperty("requesterName", player.getName());
        session.sendControlMessage(payload);
        player.sendMessage("Requesting custom TunnelCraft address \"" + normalized + "\"…");
    }

    private void startStatusLoop(int intervalSeconds) {
        // Calling this again replaces the old scheduler, so at most one status loop runs.
        if (executor != null) {
            executor.shutdownNow();
        }
        // A daemon thread, so the scheduler does not keep the JVM alive on its own.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TunnelCraft-PaperScheduler");
            t.setDaemon(true);
            return t;
        });
        // Status goes out after 2 s and then every interval. The reconnect check starts after 5 s
        // and never runs more often than every 5 s: an interval of 2 gives 5 s, and an interval of
        // 10 gives 10 s.
        executor.scheduleAtFixedRate(this::publishStatus, 2, intervalSeconds, TimeUnit.SECONDS);
        executor.scheduleAtFixedRate(this::ensureRelayConnected, 5, Math.max(5, intervalSeconds), TimeUnit.SECONDS);
    }

    /**
     * Publishes nothing while the session is closed or no address is known. The icon is read from
     * disk again on each tick, and latency is always reported as 0.
     */
    private void publishStatus() {
        if (server == null || session == null || !session.isOpen() || activeAddress == null) {
            return;
        }
        ServerStatusSnapshot snapshot = ServerStatusSnapshot.builder()
            .motd(server.getMotd())
            .onlinePlayers(server.getOnlinePlayers().size())
            .maxPlayers(server.getMaxPlayers())
            .iconBase64(loadIcon())
            .latencyMs(0L)
            .online(true)
            .build();
        TunnelcraftCommon.get().publishServerStatus(activeAddress, snapshot);
    }

    /**
     * Same snapshot as publishStatus but marked offline, and it only needs a non-null session, not
     * an open one.
     */
    private void publishOfflineStatus() {
        if (server == null || activeAddress == null || session == null) {
            return;
        }
        ServerStatusSnapshot snapshot = ServerStatusSnapshot.builder()
            .motd(server.getMotd())
            .onlinePlayers(server.getOnlinePlayers().size())
            .maxPlayers(server.getMaxPlayers())
            .iconBase64(loadIcon())
            .latencyMs(0L)
            .online(false)
            .build();
        TunnelcraftCommon.get().publishServerStatus(activeAddress, snapshot);
    }

    /**
     * Runs on the scheduler; returns early while the session is open or while the ban backoff is
     * in effect. The deadline is reset before reopening so a later failure does not inherit the
     * old value.
     */
    private void ensureRelayConnected() {
        if (server == null) {
            return;
        }
        if (session != null && session.isOpen()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (nextReconnectAllowedAt > now) {
            return;
        }
        TunnelLogger.forArea("Server").warn("Relay session not connected, attempting to reconnect…");
        nextReconnectAllowedAt = 0L;
        openRelaySession(TunnelcraftCommon.get());
    }

    /**
     * Always closes any previous session first, so two sessions are never open at once. The
     * connection, the UDP attachment and the login handler are rebuilt around the new session.
     */
    private void openRelaySession(TunnelcraftCommon common) {
        closeRelayComponents();
        session = common.connectServer(activeAddress, true, new RelayListener());
        relayConnection = new RelayConnection(activeAddress, session);
        if (udpTunnelManager != null) {
            relayConnection.attachUdpTunnel(udpTunnelManager);
        }
        // Each call of the supplier opens a fresh loopback socket to the server's own port,
        // reading the server field at call time.
        loginHandler = new LoginHandler(() -> openLoopbackSocket(server.getPort()), relayConnection);
        // The current UDP state is re-advertised after every (re)connect, so the relay learns
        // about a tunnel that was enabled before the drop.
        advertiseUdpTunnel();
    }

    /**
     * Leaves the UDP manager and the scheduler alone so they survive reconnects. loginHandler is
     * nulled, so player connect and disconnect messages are ignored until the next
     * openRelaySession.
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
    }

    /**
     * Precedence: the address assigned by the common layer, then the configured preference if it
     * parses as a TunnelAddress, then a random one.
     */
    private TunnelAddress determineAddress(TunnelcraftCommon common) {
        Optional<TunnelAddress> assigned = common.assignedServerAddress();
        if (assigned.isPresent()) {
            return assigned.get();
        }
        Optional<TunnelAddress> preference = common.serverConfig().map(ServerConfig.ServerConfigData::addressPreference).flatMap(TunnelAddress::from);
        return preference.orElseGet(PaperRelayManager::generateAddress);
    }

    /**
     * Builds "plpx-" followed by 6 characters from a 36-symbol alphabet, e.g. "plpx-a1b2c3".
     * orElseThrow relies on TunnelAddress.from accepting that form.
     */
    private static TunnelAddress generateAddress() {
        Random random = new Random();
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder("plpx-");
        for (int i = 0; i < 6; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return TunnelAddress.from(builder.toString()).orElseThrow();
    }

    /**
     * Looks for server-icon.png in the world container first and then in the working directory,
     * and returns it as a PNG data URI. A missing file gives null; a read error is logged and also
     * gives null.
     */
    private String loadIcon() {
        if (server == null) {
            return null;
        }
        try {
            File icon = new File(server.getWorldContainer(), "server-icon.png");
            if (!icon.exists()) {
                icon = new File("server-icon.png");
            }
            if (!icon.exists()) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(icon.toPath());
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (IOException ex) {
            TunnelLogger.forArea("Server").warn("Unable to read server icon: {}", ex.getMessage());
            return null;
        }
    }

    private void logAccessCode() {
        if (activeAddress == null) {
            return;
        }
        String value = activeAddress.value();
        if (value == null || value.equals(lastLoggedAccessCode)) {
            return;
        }
        lastLoggedAccessCode = value;
        TunnelLogger.forArea("Server").info("\n==============================\n TunnelCraft Access Code:\n   {}\n==============================", value);
    }

    /**
     * Gives 32 hex characters without dashes, or "" for a null UUID.
     */
    private static String sanitizeUuid(UUID uuid) {
        return uuid == null ? "" : uuid.toString().replace("-", "");
    }

    /**
     * Asks the relay to drop every client of this address with the given reason; it does nothing
     * without a session or an address.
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
        advertiseUdpTunnel(null, null);
    }

    /**
     * Sends the enabled flag, the port (0 when disabled) and the address. The requester fields are
     * added only when supplied, so the reconnect-time advertisement carries none.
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
     * Tries IPv4 loopback, then IPv6 loopback, then the JVM's loopback address, each with a 2000
     * ms connect timeout. It returns the first socket that connects and otherwise rethrows the
     * last failure.
     */
    private Socket openLoopbackSocket(int port) throws IOException {
        IOException lastError = null;
        InetSocketAddress[] candidates = new InetSocketAddress[]{
            new InetSocketAddress("127.0.0.1", port),
            new InetSocketAddress("::1", port),
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
        };
        for (InetSocketAddress address : candidates) {
            try {
                Socket socket = new Socket();
                socket.connect(address, 2000);
                TunnelLogger.forArea("Server").debug("Loopback tunnel connected via {}", address);
                return socket;
            } catch (IOException ex) {
                lastError = ex;
            }
        }
        throw lastError != null ? lastError : new IOException("Unable to connect to loopback interface");
    }

    /**
     * A success clears any ban backoff. Failures other than a ban are ignored here, and the
     * session stays as it is.
     */
    private void handleServerRegistered(JsonObject payload) {
        boolean success = payload.has("success") && payload.get("success").getAsBoolean();
        if (success) {
            nextReconnectAllowedAt = 0L;
            return;
        }
        String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
        // A ban is recognised either by reason "banned" or by a true "banned" flag.
        boolean banned = "banned".equals(reason) || (payload.has("banned") && payload.get("banned").getAsBoolean());
        if (!banned) {
            return;
        }
        String message = payload.has("ban_message") ? payload.get("ban_message").getAsString() : "This tunnel has been banned on TunnelCraft.";
        String addressValue = activeAddress != null ? activeAddress.value() : "(unknown)";
        TunnelLogger.forArea("Server").error("TunnelCraft relay rejected tunnel {} because it is banned: {}", addressValue, message);
        // Example: rejected at time t, the next reconnect is allowed no earlier than t + 60000 ms,
        // on the first reconnect tick after that. Closing the components makes
        // ensureRelayConnected see a closed session.
        nextReconnectAllowedAt = System.currentTimeMillis() + BANNED_RETRY_DELAY_MS;
        closeRelayComponents();
    }

    /**
     * The pending entry is removed before the player lookup, so a reply for a player who has gone
     * offline is consumed and dropped. A missing requestId becomes "", which matches no entry.
     */
    private void handleAddressChangeReply(JsonObject payload) {
        String requestId = payload.has("requestId") ? payload.get("requestId").getAsString() : "";
        PendingAddressRequest pending = pendingAddressRequests.remove(requestId);
        if (pending == null || server == null) {
            return;
        }
        Player player = server.getPlayer(pending.playerUuid);
        if (player == null) {
            return;
        }
        boolean success = payload.has("success") && payload.get("success").getAsBoolean();
        // When the relay omits the address, the message shows the address the player asked for.
        String respondedAddress = payload.has("address") ? payload.get("address").getAsString() : pending.desiredAddress;
        if (success) {
            player.sendMessage("TunnelCraft address changed to " + respondedAddress + ". Restart the server to apply.");
        } else {
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
            player.sendMessage("Unable to set tunnel address " + respondedAddress + ": " + translateReason(reason));
        }
    }

    /**
     * Maps relay reason codes to player-facing text; any unrecognised code is shown verbatim in
     * parentheses.
     */
    private String translateReason(String reason) {
        return switch (reason) {
            case "missing_requester" -> "Missing your account in the request.";
            case "not_op" -> "The relay session is not marked as operator.";
            case "requester_not_premium" -> "You need TunnelCraft premium to use vanity tunnels.";
            case "invalid_address" -> "Invalid tunnel address.";
            case "banned" -> "That tunnel address has been banned.";
            case "no_active_address" -> "Server has no active tunnel.";
            case "players_connected" -> "Players are currently connected; try later.";
            case "address_in_use" -> "That address is already connected.";
            case "address_taken" -> "That address belongs to another server.";
            case "server_offline" -> "Relay session is offline.";
            default -> "Unknown reason (" + reason + ").";
        };
    }

    /**
     * Relay callbacks for the current session; a new instance is created for each
     * openRelaySession.
     */
    private final class RelayListener implements RelayLifecycleListener {
        /**
         * Set on open or after the first unrecognised message, so the fallback address discovery
         * in the default branch runs at most once per listener.
         */
        private boolean notifiedConnected;
        @Override
        public void onOpen(RelaySession session) {
            TunnelLogger.forArea("Server").info("Relay session connected.");
            notifiedConnected = true;
        }

        @Override
        public void onControlMessage(RelaySession session, RelayTextMessage message) {
            // A message without a type is routed to the default branch.
            String type = message.payload().has("type") ? message.payload().get("type").getAsString() : "";
            switch (type) {
                case "player_connect" -> handlePlayerConnected(message.payload());
                case "player_disconnect" -> handlePlayerDisconnected(message.payload());
                case "address_update" -> handleAddressUpdate(message.payload(), true);
                case "address_changed" -> handleAddressUpdate(message.payload(), false);
                case "server_registered" -> handleServerRegistered(message.payload());
                case "set_address_reply" -> handleAddressChangeReply(message.payload());
                case "speedtest" -> handleSpeedtest(session, message.payload());
                // Before the connection has been noted, a message of any other type is treated as
                // address discovery.
                default -> {
                    if (!notifiedConnected) {
                        handleAddressUpdate(message.payload(), true);
                        notifiedConnected = true;
                    }
                }
            }
        }

        /**
         * A reply is always sent, echoing clientId, requestId and mode, with ok set to false and
         * the exception message when processing throws.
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
                    // Download size is clamped to 0..65536 bytes: a request of 100000 returns
                    // 65536 random bytes, and a request of -5 returns 0.
                    int clamped = Math.max(0, Math.min(64 * 1024, size));
                    byte[] data = new byte[clamped];
                    new Random().nextBytes(data);
                    reply.addProperty("size", clamped);
                    reply.addProperty("data", Base64.getEncoder().encodeToString(data));
                } else if ("upload".equalsIgnoreCase(mode)) {
                    String encoded = payload.has("data") ? payload.get("data").getAsString() : "";
                    // Upload reports the decoded byte count. Malformed Base64 throws
                    // IllegalArgumentException, which the catch turns into an ok=false reply.
                    byte[] data = encoded.isEmpty() ? new byte[0] : Base64.getDecoder().decode(encoded);
                    reply.addProperty("size", data.length);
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

        @Override
        public void onError(RelaySession session, Throwable throwable) {
            TunnelLogger.forArea("Server").error("Relay failure: {}", throwable.getMessage());
        }

        private void handlePlayerConnected(JsonObject payload) {
            if (loginHandler == null) {
                return;
            }
            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : "";
            String username = payload.has("username") ? payload.get("username").getAsString() : "unknown";
            String ip = payload.has("ip") ? payload.get("ip").getAsString() : "0.0.0.0";
            loginHandler.handlePlayerConnect(clientId, username, ip);
        }

        private void handlePlayerDisconnected(JsonObject payload) {
            if (loginHandler == null) {
                return;
            }
            String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : "";
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "server";
            loginHandler.handlePlayerDisconnect(clientId, reason);
        }

        /**
         * An address_changed message (discovery false) does not replace a known address; the
         * current one is pushed to the connection again, which is why a custom address only takes
         * effect after a restart. In every other case a parseable address is adopted, logged and
         * published at once.
         */
        private void handleAddressUpdate(JsonObject payload, boolean discovery) {
            if (activeAddress != null && !discovery) {
                relayConnection.updateTunnelAddress(activeAddress);
                return;
            }
            if (payload.has("address")) {
                // An absent or unparseable address leaves the state unchanged.
                TunnelAddress updated = TunnelAddress.from(payload.get("address").getAsString()).orElse(null);
                if (updated != null) {
                    PaperRelayManager.this.activeAddress = updated;
                    relayConnection.updateTunnelAddress(updated);
                    logAccessCode();
                    publishStatus();
                }
            }
        }
    }

    /**
     * Holds what a set_address reply needs: the player to notify and the address to show if the
     * relay omits it.
     */
    private static final class PendingAddressRequest {
        private final UUID playerUuid;
        private final String playerName;
        private final String desiredAddress;

        private PendingAddressRequest(UUID playerUuid, String playerName, String desiredAddress) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.desiredAddress = desiredAddress;
        }
    }
}
