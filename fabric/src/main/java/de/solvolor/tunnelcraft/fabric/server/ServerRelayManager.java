/*
 * Keeps a Minecraft server registered with a relay: on attach it picks a tunnel address, opens a
 * relay session, and starts a daemon scheduler that publishes status and reconnects when the
 * session drops. An inner listener routes the relay's control messages by type: registration
 * results, address replies, player connect and disconnect passed to a LoginHandler, and
 * advancement grants run on the server thread. The session, RelayConnection and LoginHandler are
 * built together by openRelaySession and torn down together by closeRelayComponents, while the UDP
 * tunnel manager outlives reconnects. attach must run before the other public methods do anything,
 * and shutdown notifies the relay before closing.
 */
package de.solvolor.tunnelcraft.fabric.server;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.config.ServerConfig;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.RelayTextMessage;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;
import de.solvolor.tunnelcraft.fabric.server.relay.LoginHandler;
import de.solvolor.tunnelcraft.fabric.server.relay.RelayConnection;
import de.solvolor.tunnelcraft.common.relay.UdpTunnelManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/**
 * Maintains the relay session for the server.
 */
public final class ServerRelayManager {
    /**
     * Backoff after a ban, 60,000 ms. handleServerRegistered adds it to the current time, and
     * ensureRelayConnected skips reconnects until that moment passes.
     */
    private static final long BANNED_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(60);

    private MinecraftServer server;
    private RelaySession session;
    private ScheduledExecutorService executor;
    /**
     * Current tunnel address. It starts from determineAddress and is replaced whenever a relay
     * message carries a valid address, so readers copy it into a local first.
     */
    private TunnelAddress activeAddress;
    private RelayConnection relayConnection;
    private LoginHandler loginHandler;
    private UdpTunnelManager udpTunnelManager;
    /**
     * Address requests awaiting a set_address_reply, keyed by a random request id. Every close of
     * the relay components clears them, so a reply arriving after a reconnect finds no entry and
     * the player gets no message.
     */
    private final java.util.Map<String, PendingAddressRequest> pendingAddressRequests = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps a relay clientId to the username from its player_connect. findRelayPlayer uses it when
     * a UUID lookup fails. Entries stay until the relay components close.
     */
    private final java.util.Map<String, String> relayPlayerNames = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Earliest wall-clock time a reconnect may start. 0 means no wait. It is volatile so the
     * scheduler thread sees values written from listener callbacks.
     */
    private volatile long nextReconnectAllowedAt = 0L;
    /**
     * Last access code written to the log, so the banner appears once per distinct address.
     */
    private String lastLoggedAccessCode;

    /**
     * The address is chosen first because logAccessCode and openRelaySession both read it. The UDP
     * manager is created only once and reused across reconnects. Its send callback reads
     * relayConnection at send time, so packets go through whichever connection exists then and are
     * dropped while there is none. The status interval falls back to 5 seconds without a server
     * config.
     */
    public void attach(MinecraftServer server) {
        this.server = server;
        TunnelcraftCommon common = TunnelcraftCommon.get();
        this.activeAddress = determineAddress(common);
        if (udpTunnelManager == null) {
            udpTunnelManager = new UdpTunnelManager((clientId, bytes) -> {
                RelayConnection connection = relayConnection;
                if (connection != null) {
                    connection.sendUdpToClient(clientId, bytes);
                }
            });
        }
        logAccessCode();
        openRelaySession(common);
        startStatusLoop(common.serverConfig().map(ServerConfig.ServerConfigData::statusIntervalSeconds).orElse(5));
    }


    /**
     * Asks the relay for a player's advancements, sending the UUID without dashes. It silently
     * does nothing when the session is closed, no address is known, or the UUID is null. The
     * listener applies tc_advancements_sync messages through handleAchievementSync.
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
     * Order matters: the offline status and disconnect_clients message go out first, because
     * closeRelayComponents nulls the session and both methods return early without one. Clearing
     * server last makes any scheduled task that still fires return early.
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
     * Falls back to the stored assigned address when no address is active, for example before
     * attach.
     */
    public Optional<String> currentAddress() {
        if (activeAddress != null) {
            return Optional.of(activeAddress.value());
        }
        return TunnelcraftCommon.get().assignedServerAddress().map(TunnelAddress::value);
    }

    /**
     * Fails when there is no UDP manager or no open session. Otherwise it returns the manager's
     * result and advertises the new port together with the requesting player only on success.
     */
    public boolean enableUdpTunnel(int port, UUID requesterUuid, String requesterName) {
        if (udpTunnelManager == null || session == null || !session.isOpen()) {
            return false;
        }
        boolean enabled = udpTunnelManager.enable(port);
        if (enabled) {
            advertiseUdpTunnel(requesterUuid, requesterName);
        }
        return enabled;
    }

    /**
     * Returns 0 for a disabled tunnel, the same convention the udp_tunnel payload uses for its
     * port.
     */
    public int activeUdpPort() {
        return udpTunnelManager != null && udpTunnelManager.isEnabled()
            ? udpTunnelManager.targetPort()
            : 0;
    }

    /**
     * Replaces any earlier scheduler. With a single thread the two tasks never overlap, and the
     * daemon flag keeps the thread from holding the JVM open. Status starts after 2 s and repeats
     * every intervalSeconds, which must be positive because scheduleAtFixedRate rejects a
     * non-positive period. The reconnect check starts after 5 s and repeats every max(5,
     * interval): an interval of 2 gives 5 s, and 10 gives 10 s.
     */
    private void startStatusLoop(int intervalSeconds) {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TunnelCraft-ServerScheduler");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(this::publishStatus, 2, intervalSeconds, TimeUnit.SECONDS);
        executor.scheduleAtFixedRate(this::ensureRelayConnected, 5, Math.max(5, intervalSeconds), TimeUnit.SECONDS);
    }

    /**
     * Publishes an online snapshot only while a server, an open session and an address all exist.
     * Otherwise the tick is skipped.
     */
    private void publishStatus() {
        if (server == null || session == null || !session.isOpen()) {
            return;
        }
        if (activeAddress == null) {
            return;
        }
        TunnelcraftCommon.get().publishServerStatus(activeAddress, buildSnapshot(true));
    }

    /**
     * Latency is always reported as 0, and the icon is read from disk again on every snapshot.
     */
    private ServerStatusSnapshot buildSnapshot(boolean online) {
        return ServerStatusSnapshot.builder()
                .motd(server.getMotd())
                .onlinePlayers(server.getPlayerCount())
                .maxPlayers(server.getMaxPlayers())
                .iconBase64(loadIcon())
                .latencyMs(0L)
                .online(online)
                .build();
    }

    /**
     * Unlike publishStatus, this needs only a non-null session, not an open one, so it still runs
     * when the relay reports server_disconnected.
     */
    private void publishOfflineStatus() {
        if (server == null || activeAddress == null || session == null) {
            return;
        }
        TunnelcraftCommon.get().publishServerStatus(activeAddress, buildSnapshot(false));
    }

    /**
     * Does nothing while the session is open or during ban backoff. For example, after a ban at
     * time t, every check before t + 60000 ms returns here. The timestamp is reset before
     * reconnecting, so a later ban reply can set a fresh one.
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
        TunnelLogger.forArea("Server").warn("Relay session not connected, attempting to reconnect...");
        nextReconnectAllowedAt = 0L;
        openRelaySession(TunnelcraftCommon.get());
    }
    /**
     * Closes the previous components first so an old session and connection never run beside the
     * new ones. The LoginHandler's supplier opens a loopback socket to the server's game port each
     * time it is called. The final advertise tells a fresh relay session the current UDP state, so
     * a tunnel enabled before a reconnect is announced again.
     */
    private void openRelaySession(TunnelcraftCommon common) {
        closeRelayComponents();
        session = common.connectServer(activeAddress, server != null && server.isDedicatedServer(), new ServerRelayListener());
        relayConnection = new RelayConnection(activeAddress, session);
        if (udpTunnelManager != null) {
            relayConnection.attachUdpTunnel(udpTunnelManager);
        }
        loginHandler = new LoginHandler(() -> openLoopbackSocket(server.getPort()), relayConnection);
        advertiseUdpTunnel();
    }

    /**
     * The connection is shut down before its session is closed. Clearing the pending requests and
     * the clientId names keeps state tied to the old session from leaking into the next one.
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
        relayPlayerNames.clear();
    }

    /**
     * Logs a banner only when the address value differs from the last one logged. Repeated
     * registrations with the same code therefore stay quiet.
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
        TunnelLogger.forArea("Server").info("\n==============================\n TunnelCraft Access Code:\n   {}\n==============================", value);
    }

    /**
     * Produces the 32-hex-digit form without dashes that the relay payloads use. Null becomes an
     * empty string.
     */
    private static String sanitizeUuid(UUID uuid) {
        return uuid == null ? "" : uuid.toString().replace("-", "");
    }

    /**
     * Accepts dashed or undashed input. A 32-character string such as
     * 0123456789abcdef0123456789abcdef is regrouped 8-4-4-4-12 before parsing. Any other length
     * has no dashes left, so UUID.fromString rejects it and null is returned instead of an
     * exception.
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
     * If the relay is offline the player is told at once, with the raw desired text. Otherwise the
     * text is trimmed and lowercased, so " MyServer " becomes "myserver", and null becomes "". The
     * pending entry is stored before sending so the reply can be matched by its requestId.
     */
    public void requestCustomAddress(ServerPlayer player, String desired) {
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
        String normalized = desired == null ? "" : desired.trim().toLowerCase();
        String requestId = UUID.randomUUID().toString().replace("-", "");
        pendingAddressRequests.put(requestId, new PendingAddressRequest(player.getUUID(), profileName(player.getGameProfile()), normalized));

        JsonObject payload = new JsonObject();
        payload.addProperty("type", "set_address");
        payload.addProperty("address", normalized);
        payload.addProperty("requestId", requestId);
        payload.addProperty("requesterUuid", sanitizeUuid(player.getUUID()));
        payload.addProperty("requesterName", profileName(player.getGameProfile()));
        session.sendControlMessage(payload);
        player.sendSystemMessage(Component.translatable("commands.tunnelcraft.address.requesting", normalized));
    }

    /**
     * Asks the relay to drop every client on this address with the given reason. It needs a
     * session and an address, otherwise nothing is sent.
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

    /**
     * Advertises the tunnel state without naming a player who requested it.
     */
    private void advertiseUdpTunnel() {
        advertiseUdpTunnel(null, null);
    }

    /**
     * Reports port 0 when the tunnel is disabled. The requester UUID (without dashes) and name are
     * added only when present and not blank. An info line is logged only for an enabled tunnel.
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
     * Tries IPv4 loopback, then IPv6 loopback, then the JVM's loopback address, each with a
     * 2-second connect timeout. It returns the first socket that connects and, if all fail,
     * rethrows the last failure.
     */
    private Socket openLoopbackSocket(int port) throws IOException {
        IOException failure = null;
        InetSocketAddress[] candidates = new InetSocketAddress[]{
            new InetSocketAddress("127.0.0.1", port),
            new InetSocketAddress("::1", port),
            new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port)
        };
        for (InetSocketAddress candidate : candidates) {
            try {
                Socket socket = new Socket();
                socket.connect(candidate, 2000);
                TunnelLogger.forArea("Server").debug("Loopback tunnel connected via {}", candidate);
                return socket;
            } catch (IOException ex) {
                failure = ex;
            }
        }
        throw failure == null ? new IOException("Unable to open loopback socket") : failure;
    }

    /**
     * Returns the icon as a PNG data URI, or "" when the file is missing or cannot be read.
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
     * Tries a name() accessor first and getName() second, so it works with either style of
     * profile. It yields "" when neither returns a non-empty string.
     */
    private static String profileName(Object profile) {
        String name = invoke(profile, "name");
        return name != null && !name.isEmpty() ? name : invoke(profile, "getName");
    }

    /**
     * Returns "" for a null target, a missing or failing method, or a result that is not a String,
     * so callers never get null.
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
     * Priority is a stored assigned address, then the configured preference if TunnelAddress.from
     * accepts it, then a freshly generated random address.
     */
    private TunnelAddress determineAddress(TunnelcraftCommon common) {
        Optional<TunnelAddress> assigned = common.assignedServerAddress();
        if (assigned.isPresent()) {
            return assigned.get();
        }
        Optional<TunnelAddress> preferred = common.serverConfig()
                .map(ServerConfig.ServerConfigData::addressPreference)
                .flatMap(TunnelAddress::from);
        return preferred.orElseGet(ServerRelayManager::generateAddress);
    }

    /**
     * Builds "plpx-" plus 6 symbols from a 36-character alphabet using SecureRandom, which gives
     * 36^6 = 2,176,782,336 possible codes. orElseThrow relies on TunnelAddress.from accepting this
     * form.
     */
    private static TunnelAddress generateAddress() {
        SecureRandom random = new SecureRandom();
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder("plpx-");
        for (int i = 0; i < 6; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return TunnelAddress.from(builder.toString()).orElseThrow();
    }

    /**
     * Inner class, so each callback reads the manager's current fields, such as activeAddress and
     * loginHandler, rather than copies taken when it was created.
     */
    private final class ServerRelayListener implements RelayLifecycleListener {
        @Override
        public void onOpen(RelaySession session) {
            TunnelLogger.forArea("Server").info("Relay session established for {}", activeAddress.value());
        }

        @Override
        public void onStatus(RelaySession session, ServerStatusSnapshot snapshot) {
            // Caches the snapshot under whatever address is active when it arrives.
            TunnelcraftCommon.get().statusCache().put(activeAddress, snapshot);
        }

        @Override
        public void onControlMessage(RelaySession session, RelayTextMessage message) {
            // For server_registered, the ban check runs before the forced address update. For
            // set_address_reply, the address is updated before the player is told. Any other
            // message type that carries an address field is treated as a forced address update.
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
         * Needs a parseable uuid and an unlocked array, otherwise the message is ignored. The root
         * advancement is always requested first, then every non-null entry. clientId is optional
         * and only helps locate the player.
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
         * Ignores messages without a parseable UUID or with a blank achievementId.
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
         * The id is lowercased and any character outside a-z, 0-9, _, -, . or / becomes _, so
         * "First Join!" turns into "first_join_". The work runs on the server thread through
         * execute. Root is awarded before the target, but only if the target advancement exists.
         * An unknown id therefore awards nothing, not even root.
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

                AdvancementHolder root = findAdvancement(currentServer, "tunnelcraft:relay/root");
                if (root != null) {
                    player.getAdvancements().award(root, "relay");
                }
                player.getAdvancements().award(holder, "relay");
            });
        }

        /**
         * Looks the player up by UUID first. It then tries the name recorded for the clientId as
         * an exact match, and finally a case-insensitive scan of the online players' profile
         * names.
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
         * Linear scan comparing full id strings such as tunnelcraft:relay/root. Returns null when
         * none matches.
         */
        private AdvancementHolder findAdvancement(MinecraftServer currentServer, String id) {
            for (AdvancementHolder holder : currentServer.getAdvancements().getAllAdvancements()) {
                if (holder != null && holder.id().toString().equals(id)) {
                    return holder;
                }
            }
            return null;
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
         * A missing reason defaults to "edge_request". A message without a clientId is dropped
         * silently.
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
            loginHandler.handlePlayerDisconnect(clientId, reason);
        }

        /**
         * With force, any address is applied. Without force, only an explicit success false blocks
         * it, so a reply with no success field still counts. The raw string is stored before
         * validation, but only a value TunnelAddress.from accepts becomes active and is pushed to
         * the relay connection.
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
            // Only logs the throwable's message. Recovery is left to the scheduled reconnect
            // check.
            TunnelLogger.forArea("Server").error("Relay failure: {}", throwable.getMessage());
        }
    }

    /**
     * Success clears the backoff. A failure that is not a ban is ignored. A ban, signalled by
     * reason "banned" or a true banned flag, is logged, sets a 60-second backoff and closes the
     * components. The scheduler then sees no open session and retries only after the delay.
     */
    private void handleServerRegistered(JsonObject payload) {
        boolean success = payload.has("success") && payload.get("success").getAsBoolean();
        if (success) {
            nextReconnectAllowedAt = 0L;
            return;
        }
        String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
        boolean banned = "banned".equals(reason) || (payload.has("banned") && payload.get("banned").getAsBoolean());
        if (!banned) {
            return;
        }
        String banMessage = payload.has("ban_message") ? payload.get("ban_message").getAsString() : "This tunnel has been banned on TunnelCraft.";
        String address = activeAddress != null ? activeAddress.value() : "(unknown)";
        TunnelLogger.forArea("Server").error("TunnelCraft relay rejected tunnel {} because it is banned: {}", address, banMessage);
        nextReconnectAllowedAt = System.currentTimeMillis() + BANNED_RETRY_DELAY_MS;
        closeRelayComponents();
    }

    /**
     * A missing requestId becomes "", which matches no entry. The player must still be online. The
     * reply's address is shown if present, otherwise the requested one. Unlike
     * handleAddressUpdate, a missing success flag counts as failure. The reason picks a
     * translation key, for example "unknown" gives message.tunnelcraft.address_error.unknown.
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
            player.sendSystemMessage(Component.translatable("commands.tunnelcraft.address.success", address));
            player.sendSystemMessage(Component.translatable("commands.tunnelcraft.address.restart_hint"));
        } else {
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "unknown";
            Component reasonComponent = Component.translatable("message.tunnelcraft.address_error." + reason);
            player.sendSystemMessage(Component.translatable("commands.tunnelcraft.address.failed", address, reasonComponent));
        }
    }

    /**
     * Records who asked for an address change and what they asked for, so the reply can be
     * reported back to that player.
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
