/*
 * Lets the game client join a server through a relay by putting a local loopback endpoint in front
 * of it. For a tunnel address, the code binds a loopback server socket on a free port and opens a
 * relay session. It then hands the first local TCP connection it accepts to a bridge that carries
 * the traffic to the relay. resolve() points the tunnel host at that loopback endpoint, so the
 * game's normal connect path lands on the socket. Prepared connections live in a concurrent map
 * keyed by lower-cased address, and atomic references hold the active key and the last tunnel for
 * rejoining. Relay events pass through a listener into the connection, which retries drops,
 * rejoins after outages or redirects, and handles speedtest, UDP, premium and ban messages.
 */
package de.solvolor.tunnelcraft.fabric.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.RelayTextMessage;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;
import de.solvolor.tunnelcraft.common.network.TcpWebSocketBridge;
import de.solvolor.tunnelcraft.common.network.UdpWebSocketBridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Manages client-side tunnel sessions: prepares loopback sockets, bridges relay payloads into local TCP,
 * and resolves tunnel host names to the local loopback endpoint.
 */
public final class ClientTunnelConnectionManager {
    /**
     * Client instance used for the user profile, for running work on the client thread through
     * execute, for disconnect and connect, and for toasts.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Keyed by normalizeKey of the tunnel address value, so lookups ignore case. A key holds one
     * connection at a time: put replaces it, and the manager's prepare closes the replaced one.
     */
    private final Map<String, PreparedTunnelConnection> pending = new ConcurrentHashMap<>();
    /**
     * Key of the tunnel the client is using now, or null. clearActiveAddress clears it only when
     * it still holds the same key; clearActiveTunnel clears it outright.
     */
    private final AtomicReference<String> activeTunnelAddress = new AtomicReference<>();
    /**
     * This and the next field are written together on each successful prepare and are never
     * cleared here, so reconnectLastKnown can still rejoin after the active entry is gone.
     */
    private final AtomicReference<String> lastTunnelAddress = new AtomicReference<>();
    private final AtomicReference<ServerData> lastTunnelServerData = new AtomicReference<>();

    /**
     * Limit for relay reconnection attempts before giving up.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * Short localized date and time in the system time zone, used for premium and ban expiry
     * messages.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault());

    /**
     * Returns empty for server addresses that are not tunnel addresses and when the local tunnel
     * could not be started. The entry is stored before connection.prepare() so that relay
     * callbacks fired during startRelay already see it as the active tunnel. A previous connection
     * under the same key is closed.
     */
    public Optional<PreparedTunnelConnection> prepare(ServerData serverData) {
        // A serverData.ip that is not a tunnel address makes TunnelAddress.from empty, so nothing
        // is created or replaced.
        return TunnelAddress.from(serverData.ip).map(address -> {
            PreparedTunnelConnection connection = new PreparedTunnelConnection(serverData, address);
            String key = normalizeKey(address.value());
            PreparedTunnelConnection previous = pending.put(key, connection);
            if (previous != null) {
                previous.close();
            }
            connection.prepare();
            // The connection's prepare calls close() when binding fails, which sets closed.
            // Returning null from the map lambda turns the result into Optional.empty.
            if (connection.closed) {
                return null;
            }
            // The watchdog starts only after the loopback socket and relay session are set up.
            ClientTunnelJoinWatchdog.get().begin(address);
            activeTunnelAddress.set(key);
            lastTunnelAddress.set(key);
            lastTunnelServerData.set(serverData);
            return connection;
        });
    }

    /**
     * Builds the address from the stored lower-cased key, not from the text the user typed. A
     * blank key counts as no tunnel.
     */
    public Optional<TunnelAddress> activeTunnelAddress() {
        String key = activeTunnelAddress.get();
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        return TunnelAddress.from(key);
    }

    /**
     * Empty when no key is set or when the map no longer holds an entry for that key.
     */
    public Optional<PreparedTunnelConnection> activeConnection() {
        String key = activeTunnelAddress.get();
        if (key == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(pending.get(key));
    }

    /**
     * Rejoins using the active connection's own server entry and address. When there is none, it
     * falls back to the remembered last tunnel.
     */
    public void reconnectActive() {
        activeConnection()
                .ifPresentOrElse(
                        connection -> reconnectToUpdatedAddress(connection.serverData, connection.address),
                        this::reconnectLastKnown);
    }

    /**
     * True only after at least one successful prepare.
     */
    public boolean hasLastTunnel() {
        return lastTunnelAddress.get() != null && lastTunnelServerData.get() != null;
    }

    public void reconnectLastKnown() {
        ServerData serverData = lastTunnelServerData.get();
        if (serverData == null) {
            return;
        }
        // The entry's current ip is tried first because a redirect may have rewritten it. The
        // stored key is the fallback, and the method returns silently when neither one parses.
        TunnelAddress address = TunnelAddress.from(serverData.ip)
                .or(() -> TunnelAddress.from(lastTunnelAddress.get()))
                .orElse(null);
        if (address == null) {
            return;
        }
        reconnectToUpdatedAddress(serverData, address);
    }

    /**
     * Runs at the end of every client tick. Once the player is in the world through the active
     * tunnel, the join has finished, so the join watchdog stops tracking it.
     */
    public void onClientTick(Minecraft client) {
        // A null level means the player is not in a world yet. The isTunnelActive check keeps
        // ticks on ordinary servers from touching the watchdog.
        if (client == null || client.level == null || !isTunnelActive()) {
            return;
        }
        ClientTunnelJoinWatchdog.get().cancel();
    }

    /**
     * Empty for hosts that are not tunnel addresses and for tunnel hosts with no prepared entry,
     * so the caller can fall back to normal resolution. A prepared tunnel bound to port 54321
     * resolves to loopback:54321.
     */
    public Optional<ResolvedServerAddress> resolve(ServerAddress serverAddress) {
        return TunnelAddress.from(serverAddress.getHost())
                .flatMap(address -> Optional.ofNullable(pending.get(normalizeKey(address.value()))))
                .map(PreparedTunnelConnection::asResolvedAddress);
    }

    /**
     * Removes and closes the entry for the host whatever its state. The active marker is cleared
     * only if it still names this key.
     */
    public void abort(String host) {
        TunnelAddress.from(host).ifPresent(address -> {
            String key = normalizeKey(address.value());
            PreparedTunnelConnection connection = pending.remove(key);
            if (connection != null) {
                connection.close();
            }
            clearActiveAddress(key);
        });
    }

    /**
     * Called by the bridge's close callback and on accept failure. The entry is removed only if the
     * map still holds this connection, so a replaced connection leaves the newer one alone.
     */
    void cleanup(TunnelAddress address, PreparedTunnelConnection connection) {
        String key = normalizeKey(address.value());
        boolean removed = pending.remove(key, connection);
        // The passed connection is closed even when it was not removed, so a connection that has
        // already been replaced still releases its sockets and relay session.
        connection.close();
        if (removed) {
            clearActiveAddress(key);
        }
    }

    /**
     * Stays true while a key is set, even if the map entry for that key has already been removed.
     */
    public boolean isTunnelActive() {
        return activeTunnelAddress.get() != null;
    }

    public void clearActiveTunnel() {
        // getAndSet makes the resets run once even when two callers race. Unlike
        // clearActiveAddress, this path also empties the premium roster.
        if (activeTunnelAddress.getAndSet(null) != null) {
            ClientRelayStatusOverlay.get().reset();
            ClientTunnelJoinWatchdog.get().cancel();
            ClientPremiumRegistry.get().clearRoster();
        }
    }

    private void clearActiveAddress(String value) {
        if (value == null) {
            return;
        }
        // compareAndSet skips the reset when a newer tunnel already holds the active slot, so
        // closing an old connection does not reset the overlay or watchdog of the new one.
        if (activeTunnelAddress.compareAndSet(value, null)) {
            ClientRelayStatusOverlay.get().reset();
            ClientTunnelJoinWatchdog.get().cancel();
        }
    }

    private void handleAddressRedirect(ServerData serverData, String oldAddress, String newAddress) {
        String normalizedOld = normalizeHost(oldAddress);
        String normalizedNew = normalizeHost(newAddress);
        // Both sides are reduced to lower-cased hosts without a port. If neither parses as a
        // tunnel address, "Foo:25565" and "foo" both become "foo" and nothing happens. A null new
        // address becomes "" and also stops here.
        if (normalizedOld.isEmpty() || normalizedNew.isEmpty() || normalizedOld.equals(normalizedNew)) {
            return;
        }
        // Runs on the client thread because it edits ServerData and the saved server list and
        // starts a reconnect.
        minecraft.execute(() -> {
            // The entry is rewritten only if its host still equals the old address. Any ":port"
            // suffix is kept.
            if (serverData != null && hostMatches(serverData.ip, oldAddress)) {
                serverData.ip = replaceHostPreservingPort(serverData.ip, newAddress);
            }
            // The connection under the old key is dropped, so it no longer resolves or counts as
            // active.
            PreparedTunnelConnection connection = pending.remove(normalizedOld);
            if (connection != null) {
                connection.close();
            }
            clearActiveAddress(normalizedOld);
            // Saved multiplayer entries that point at the old host are rewritten as well.
            updateSavedServerList(oldAddress, newAddress);
            // If the new address is not a tunnel address this is null, and the reconnect uses
            // serverData.ip as it was already rewritten above.
            TunnelAddress redirectAddress = TunnelAddress.from(newAddress).orElse(null);
            reconnectToUpdatedAddress(serverData, redirectAddress);
        });
    }

    private void updateSavedServerList(String oldAddress, String newAddress) {
        if (oldAddress == null || newAddress == null) {
            return;
        }
        // Loads a fresh list from disk and writes it back only when at least one entry changed.
        ServerList serverList = new ServerList(minecraft);
        serverList.load();
        boolean changed = false;
        for (int i = 0; i < serverList.size(); i++) {
            ServerData entry = serverList.get(i);
            if (entry != null && hostMatches(entry.ip, oldAddress)) {
                entry.ip = replaceHostPreservingPort(entry.ip, newAddress);
                changed = true;
            }
        }
        if (changed) {
            serverList.save();
        }
    }

    /**
     * Reconnects with serverData.ip unchanged.
     */
    private void reconnectToUpdatedAddress(ServerData serverData) {
        reconnectToUpdatedAddress(serverData, null);
    }

    private void reconnectToUpdatedAddress(ServerData serverData, TunnelAddress address) {
        // A null entry does nothing. The ip is rewritten on the calling thread, before the queued
        // task reads it.
        if (serverData == null) {
            return;
        }
        if (address != null) {
            serverData.ip = replaceHostPreservingPort(serverData.ip, address.value());
        }
        // On the client thread, the current session is disconnected behind a "disconnecting"
        // screen. A new connect then starts from the rewritten ip, which goes back through
        // resolve.
        minecraft.execute(() -> {
            minecraft.disconnect(new GenericMessageScreen(Component.translatable("menu.disconnecting")), false);
            ServerAddress serverAddress = ServerAddress.parseString(serverData.ip);
            ConnectScreen.startConnecting(null, minecraft, serverAddress, serverData, false, null);
        });
    }

    /**
     * One tunnel attempt: a loopback ServerSocket, a relay session, and the bridges created once
     * the local client connects. closed becomes true when close() runs and never resets;
     * isActiveTunnel and the retry and resume tasks rely on it.
     */
    public final class PreparedTunnelConnection {
        private final ServerData serverData;
        private final TunnelAddress address;
        private final String originalServerIp;
        /**
         * Set in prepare from the bound socket and returned by asResolvedAddress.
         */
        private InetSocketAddress localEndpoint;
        private ServerSocket serverSocket;
        private RelaySession relaySession;
        private CompletableFuture<Void> acceptFuture;
        private TcpWebSocketBridge bridge;
        private UdpWebSocketBridge udpBridge;
        /**
         * 0 while no UDP bridge is running.
         */
        private int udpPort;
        /**
         * Guards reconnectAttempts, reconnectExhausted and the creation of reconnectTask.
         */
        private final Object reconnectLock = new Object();
        private CompletableFuture<Void> reconnectTask;
        private int reconnectAttempts;
        /**
         * Set once the retry limit is reached, which stops further retries. Only
         * handleRelayRestored clears it.
         */
        private boolean reconnectExhausted;
        private volatile boolean closed;
        /**
         * Updated by markRelayActivity and read by the resume check.
         */
        private volatile long lastRelayActivityMs = System.currentTimeMillis();
        /**
         * True while a resume check is pending. Any relay activity clears it.
         */
        private volatile boolean awaitingRemoteResume;
        private CompletableFuture<Void> resumeCheckTask;
        /**
         * Set after the local socket is accepted and on each relay drop. markRelayActivity clears
         * it. handleRelayRestored reads it to decide whether the game must rejoin.
         */
        private volatile boolean requireFullReconnect;

        /**
         * Pending speedtests by request id. handleSpeedtestReply removes and completes them.
         */
        private final Map<String, CompletableFuture<SpeedtestControlReply>> speedtestRequests = new ConcurrentHashMap<>();

        public CompletableFuture<SpeedtestControlReply> requestSpeedtest(String mode, int sizeBytes, byte[] uploadPayload) {
            // Fails at once when no relay session exists, for example after close().
            RelaySession session = relaySession;
            if (session == null) {
                return CompletableFuture.failedFuture(new IllegalStateException("relay_not_ready"));
            }

            // The id is a random UUID without dashes, so it is 32 hex characters.
            String requestId = UUID.randomUUID().toString().replace("-", "");
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "speedtest");
            payload.addProperty("requestId", requestId);
            payload.addProperty("mode", mode == null ? "ping" : mode);
            // Negative sizes are clamped, so -5 is sent as 0. Upload data is only attached when it
            // is non-empty.
            payload.addProperty("size", Math.max(0, sizeBytes));
            if (uploadPayload != null && uploadPayload.length > 0) {
                payload.addProperty("data", Base64.getEncoder().encodeToString(uploadPayload));
            }

            CompletableFuture<SpeedtestControlReply> future = new CompletableFuture<>();
            speedtestRequests.put(requestId, future);
            session.sendControlMessage(payload);
            // The returned future completes exceptionally if no reply arrives within 30 seconds.
            return future.orTimeout(30, TimeUnit.SECONDS);
        }

        void handleSpeedtestReply(JsonObject payload) {
            // Replies without an id, or with an id that is not pending, are ignored. Because the
            // first reply removes the entry, a duplicate reply finds nothing.
            if (payload == null || !payload.has("requestId")) {
                return;
            }
            String requestId = payload.get("requestId").getAsString();
            CompletableFuture<SpeedtestControlReply> future = speedtestRequests.remove(requestId);
            if (future == null) {
                return;
            }
            // Missing fields fall back to ok false, mode "ping", size 0, and empty data and error.
            boolean ok = payload.has("ok") && payload.get("ok").getAsBoolean();
            String mode = payload.has("mode") ? payload.get("mode").getAsString() : "ping";
            int size = payload.has("size") ? payload.get("size").getAsInt() : 0;
            String data = payload.has("data") ? payload.get("data").getAsString() : "";
            String error = payload.has("error") ? payload.get("error").getAsString() : "";
            future.complete(new SpeedtestControlReply(mode, ok, size, data, error));
        }

        private PreparedTunnelConnection(ServerData serverData, TunnelAddress address) {
            this.serverData = serverData;
            this.address = address;
            // Falls back to the address value when there is no server entry.
            this.originalServerIp = serverData != null ? serverData.ip : address.value();
        }

        void prepare() {
            try {
                this.serverSocket = new ServerSocket();
                // Port 0 on the loopback address lets the system pick a free port that is
                // reachable only from this machine.
                this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                this.localEndpoint = (InetSocketAddress) this.serverSocket.getLocalSocketAddress();
                // The relay starts before the accept task, because acceptClient reads relaySession
                // as soon as a client connects.
                startRelay();
                // accept blocks until the game connects, so it runs off the calling thread.
                this.acceptFuture = CompletableFuture.runAsync(this::acceptClient);
                TunnelLogger.forArea("Client").info("Prepared tunnel {} on {}", address.value(), localEndpoint);
                markRelayActivity();
            } catch (IOException ex) {
                // On failure, close() sets closed and releases whatever was opened, and the
                // manager's prepare then returns empty.
                TunnelLogger.forArea("Client").error("Failed to start local tunnel: {}", ex.getMessage());
                close();
                pending.remove(address.value(), this);
                clearActiveAddress(address.value());
            }
        }

        private void startRelay() {
            // Without a profile id, an offline player gets a fixed name-based UUID from
            // "OfflinePlayer:" plus the name. With no name either, a random id is used.
            UUID profileId = minecraft.getUser().getProfileId();
            if (profileId == null) {
                String username = minecraft.getUser().getName();
                if (username != null && !username.isBlank()) {
                    profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
                } else {
                    profileId = UUID.randomUUID();
                }
            }
            String playerName = minecraft.getUser().getName();
            // The listener is given this connection so that relay events reach it.
            this.relaySession = TunnelcraftCommon.get().connectClient(
                    address,
                    profileId,
                    playerName,
                    new ClientRelayListener(serverData, address, profileId, this)
            );
        }

        private void acceptClient() {
            try {
                // Only one local client is accepted. The finally block closes the server socket,
                // so later connects to the port are refused.
                Socket socket = serverSocket.accept();
                // Disables Nagle's algorithm so small game packets are sent at once.
                socket.setTcpNoDelay(true);
                PacketBridge packetBridge = this.relaySession.bridge();
                // When the bridge closes it calls cleanup, which removes this entry only if the
                // map still holds it. UDP frames from the relay are routed to handleUdpFromRelay.
                this.bridge = new TcpWebSocketBridge(socket, this.relaySession, packetBridge,
                        () -> cleanup(address, this),
                        this::handleUdpFromRelay,
                        true);
                this.bridge.start();
            } catch (IOException ex) {
                TunnelLogger.forArea("Client").error("Failed to accept local tunnel for {}: {}", address.value(), ex.getMessage());
                cleanup(address, this);
            } finally {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
            // Set whether accept succeeded or failed. It marks that the game stream exists, so a
            // relay reopen after an outage must rejoin.
            this.requireFullReconnect = true;
        }

        ResolvedServerAddress asResolvedAddress() {
            return ResolvedServerAddress.from(localEndpoint);
        }

        void close() {
            // closed is set first so that running retry and resume tasks see it and stop.
            this.closed = true;
            cancelReconnectTask();
            cancelResumeCheck();
            if (udpBridge != null) {
                udpBridge.close();
                udpBridge = null;
            }
            if (bridge != null) {
                bridge.close();
            }
            if (relaySession != null) {
                relaySession.close();
                relaySession = null;
            }
            if (acceptFuture != null) {
                // Cancelling a runAsync future does not interrupt the blocked accept. Closing the
                // server socket below is what unblocks it.
                acceptFuture.cancel(true);
                acceptFuture = null;
            }
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }

        private void handleUdpFromRelay(byte[] payload) {
            // The field is read once, so a close between the check and the call cannot cause a
            // null dereference. Datagrams that arrive with no bridge are dropped.
            UdpWebSocketBridge bridgeRef = udpBridge;
            if (bridgeRef != null) {
                bridgeRef.forwardFromRelay(payload);
            }
        }

        void configureUdpTunnel(boolean enabled, int port) {
            // Disabling tears down the bridge and resets the port to 0.
            if (!enabled) {
                if (udpBridge != null) {
                    udpBridge.close();
                    udpBridge = null;
                }
                udpPort = 0;
                return;
            }
            // An out-of-range port is only logged, and any running bridge is kept.
            if (port <= 0 || port > 65535) {
                TunnelLogger.forArea("Client").warn("Invalid UDP tunnel port {}; ignoring", port);
                return;
            }
            // A signal for the port already in use is a no-op. A different port replaces the
            // bridge.
            if (udpBridge != null && udpPort == port) {
                return;
            }
            if (udpBridge != null) {
                udpBridge.close();
            }
            udpPort = port;
            udpBridge = new UdpWebSocketBridge(port, relaySession.bridge());
            // If the bridge fails to start, the fields are reset so that a later signal can try
            // again.
            if (!udpBridge.start()) {
                udpBridge = null;
                udpPort = 0;
            } else {
                TunnelLogger.forArea("Client").info("UDP tunnel ready on localhost:{} for {}", port, address.value());
            }
        }

        void handleRelayRestored() {
            boolean shouldNotify;
            synchronized (reconnectLock) {
                // Notifies only when this open follows failed attempts or exhaustion. The counters
                // are reset under the lock so that a concurrent drop sees consistent values.
                shouldNotify = reconnectAttempts > 0 || reconnectExhausted;
                this.reconnectAttempts = 0;
                this.reconnectExhausted = false;
                cancelReconnectTask();
            }
            if (shouldNotify) {
                showToast(
                        Component.translatable("toast.tunnelcraft.reconnect.restored.title"),
                        Component.translatable("toast.tunnelcraft.reconnect.restored.body")
                );
            }
            // Only an open after an outage rejoins: on the first open the local socket may already
            // have been accepted, which is the join itself and not a dropped stream.
            if (requireFullReconnect && shouldNotify) {
                requireFullReconnect = false;
                minecraft.execute(() -> reconnectToUpdatedAddress(serverData, address));
            } else {
                // Otherwise the resume check decides, from relay activity, whether the stream
                // survived.
                scheduleResumeCheck();
            }
        }

        void handleRelayDrop(String reason) {
            // Drops on a replaced or closed connection, or when the session is already open again,
            // are ignored.
            if (!isActiveTunnel()) {
                return;
            }
            if (relaySession != null && relaySession.isOpen()) {
                return;
            }
            requireFullReconnect = true;
            int attemptNumber;
            synchronized (reconnectLock) {
                if (reconnectExhausted) {
                    return;
                }
                // Only one retry waits at a time, so repeated drop events do not use up extra
                // attempts.
                if (reconnectTask != null && !reconnectTask.isDone()) {
                    return;
                }
                // After five attempts, the next drop shows the failure toast and stops retrying
                // until the relay opens again.
                if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                    reconnectExhausted = true;
                    showToast(
                            Component.translatable("toast.tunnelcraft.reconnect.failed.title"),
                            Component.translatable("toast.tunnelcraft.reconnect.failed.body")
                    );
                    return;
                }
                reconnectAttempts++;
                attemptNumber = reconnectAttempts;
                // The delay grows one second per attempt, so the third attempt waits 3000 ms and
                // the fifth waits 5000 ms. With at most five attempts the cap is never exceeded.
                long delayMs = Math.min(5000L, 1000L * attemptNumber);
                reconnectTask = CompletableFuture.runAsync(() -> {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Checked again after sleeping, because the tunnel may have been closed or
                    // replaced in the meantime.
                    if (!isActiveTunnel() || relaySession == null) {
                        return;
                    }
                    if (!relaySession.isOpen()) {
                        TunnelLogger.forArea("Client").info("Retrying relay connection attempt {}/{} for {}", attemptNumber, MAX_RECONNECT_ATTEMPTS, address.value());
                        // A successful open is reported through the listener's onOpen, which calls
                        // handleRelayRestored and resets the counters.
                        relaySession.open();
                    }
                });
            }
            // The toast shows the attempt number out of the maximum and the drop reason.
            showToast(
                    Component.translatable("toast.tunnelcraft.reconnect.title"),
                    Component.translatable("toast.tunnelcraft.reconnect.body", attemptNumber, MAX_RECONNECT_ATTEMPTS, formatReason(reason))
            );
        }

        private boolean isActiveTunnel() {
            if (closed) {
                return false;
            }
            String key = normalizeKey(address.value());
            PreparedTunnelConnection current = pending.get(key);
            // Identity check: true only while the map still holds this exact object.
            return current == this;
        }

        private void cancelReconnectTask() {
            // The field is cleared before the cancel. The cancelled task's sleeping thread is not
            // interrupted, so its own checks after the sleep keep it from reopening a closed or
            // already open session.
            CompletableFuture<Void> task = reconnectTask;
            this.reconnectTask = null;
            if (task != null && !task.isDone()) {
                task.cancel(true);
            }
        }

        private void markRelayActivity() {
            this.lastRelayActivityMs = System.currentTimeMillis();
            // Any status, metrics, registration or UDP message counts as activity. It ends a
            // pending resume check and removes the need for a full rejoin.
            if (awaitingRemoteResume) {
                this.awaitingRemoteResume = false;
                cancelResumeCheck();
            }
            this.requireFullReconnect = false;
        }

        private void scheduleResumeCheck() {
            // At most one check is pending at a time.
            if (resumeCheckTask != null && !resumeCheckTask.isDone()) {
                return;
            }
            this.awaitingRemoteResume = true;
            this.resumeCheckTask = CompletableFuture.runAsync(() -> {
                try {
                    // The check fires after 4000 ms. It rejoins unless activity cleared the flag
                    // or the last activity is at most 3000 ms old. Activity 2500 ms before
                    // scheduling with none after gives 6500 ms, which triggers a rejoin.
                    Thread.sleep(4000L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!awaitingRemoteResume || closed || !isActiveTunnel()) {
                    return;
                }
                long since = System.currentTimeMillis() - lastRelayActivityMs;
                if (since <= 3000L) {
                    return;
                }
                awaitingRemoteResume = false;
                // The rejoin is queued on the client thread.
                minecraft.execute(() -> reconnectToUpdatedAddress(serverData, address));
            });
        }

        private void cancelResumeCheck() {
            CompletableFuture<Void> task = resumeCheckTask;
            this.resumeCheckTask = null;
            if (task != null && !task.isDone()) {
                task.cancel(true);
            }
        }

        private void showToast(Component title, Component body) {
            // Queued with execute so that the toast is added on the client thread.
            minecraft.execute(() -> SystemToast.add(
                    minecraft.getToastManager(),
                    SystemToast.SystemToastId.NARRATOR_TOGGLE,
                    title,
                    body
            ));
        }

        private String formatReason(String reason) {
            // A null or blank reason is shown as "relay".
            if (reason == null || reason.isBlank()) {
                return "relay";
            }
            return reason;
        }
    }

    /**
     * Result of a speedtest, with defaults for missing fields filled in by handleSpeedtestReply.
     */
    public record SpeedtestControlReply(
            String mode,
            boolean ok,
            int size,
            String data,
            String error
    ) {

    }

    /**
     * One listener per connection, turning relay callbacks into calls on that connection and the
     * client-side registries. The last-premium and last-load fields suppress repeated
     * announcements.
     */
    private final class ClientRelayListener implements RelayLifecycleListener {
        private final ServerData serverData;
        private final TunnelAddress address;
        private final UUID profileUuid;
        private final PreparedTunnelConnection connection;
        /**
         * These start as false and 0, so an initial inactive premium with expiry 0 is not
         * announced and an initial normal load shows no toast.
         */
        private boolean lastPremiumActive;
        private long lastPremiumExpiry;
        private boolean lastLoadHigh;

        private ClientRelayListener(ServerData serverData, TunnelAddress address, UUID profileUuid, PreparedTunnelConnection connection) {
            this.serverData = serverData;
            this.address = address;
            this.profileUuid = profileUuid;
            this.connection = connection;
        }

        @Override
        public void onOpen(RelaySession session) {
            TunnelLogger.forArea("Client").info("Relay session open for {}", address.value());
            // handleRelayRestored may already schedule a resume check. The second call then
            // returns early, but after a full rejoin it does schedule one.
            ClientRelayStatusOverlay.get().markConnected(address);
            ClientTunnelJoinWatchdog.get().progress(address);
            connection.handleRelayRestored();
            connection.scheduleResumeCheck();
        }

        @Override
        public void onStatus(RelaySession session, ServerStatusSnapshot snapshot) {
            // The snapshot is cached under this tunnel's address and also counts as relay
            // activity.
            TunnelcraftCommon.get().statusCache().put(address, snapshot);
            connection.markRelayActivity();
        }

        @Override
        public void onControlMessage(RelaySession session, RelayTextMessage message) {
            // Unknown types are ignored. Only some types count as relay activity.
            switch (message.type()) {
                case "set_address_reply" -> {
                    if (message.payload().has("address")) {
                        TunnelcraftCommon.get().storeAssignedAddress(message.payload().get("address").getAsString());
                    }
                }
                case "address_redirect" -> {
                    // A redirect without "address" yields null, which handleAddressRedirect
                    // ignores. A missing old address means this tunnel.
                    String newAddress = message.payload().has("address") ? message.payload().get("address").getAsString() : null;
                    String oldAddress = message.payload().has("old_address")
                            ? message.payload().get("old_address").getAsString()
                            : address.value();
                    handleAddressRedirect(serverData, oldAddress, newAddress);
                }
                case "player_metrics" -> handlePlayerMetrics(message.payload());
                case "client_registered" -> {
                    handleClientRegistered(message.payload());
                    connection.markRelayActivity();
                }
                case "player_status" -> handlePlayerStatus(message.payload());
                case "premium_roster" -> handlePremiumRoster(message.payload());
                case "udp_tunnel" -> {
                    handleUdpSignal(message.payload());
                    connection.markRelayActivity();
                }
                case "relay_load" -> handleRelayLoad(message.payload());
                case "speedtest_reply" -> connection.handleSpeedtestReply(message.payload());
                default -> {
                }
            }
        }

        @Override
        public void onError(RelaySession session, Throwable throwable) {
            // Records the error on the server entry, marks the overlay as reconnecting, fails the
            // join watchdog and starts the retry logic.
            TunnelLogger.forArea("Client").error("Relay error for {}: {}", address.value(), throwable.getMessage());
            this.serverData.status = Component.translatable("message.tunnelcraft.relay_error", throwable.getMessage());
            ClientRelayStatusOverlay.get().markReconnecting(throwable.getMessage());
            ClientTunnelJoinWatchdog.get().fail(throwable == null ? "relay" : throwable.getMessage());
            connection.handleRelayDrop(throwable == null ? "relay" : throwable.getMessage());
        }

        @Override
        public void onClosed(RelaySession session, int code, String reason) {
            // Follows the same path as onError, without changing the entry's status text.
            ClientRelayStatusOverlay.get().markReconnecting(reason);
            ClientTunnelJoinWatchdog.get().fail(reason);
            connection.handleRelayDrop(reason);
        }

        private void handlePlayerMetrics(JsonObject payload) {
            if (payload == null) {
                return;
            }
            // A missing tunnelId means this tunnel. Metrics for another tunnel (compared ignoring
            // case) are ignored and do not count as activity.
            String tunnelId = payload.has("tunnelId") ? payload.get("tunnelId").getAsString() : address.value();
            if (tunnelId == null || !tunnelId.equalsIgnoreCase(address.value())) {
                return;
            }
            connection.markRelayActivity();
            // Counters may be nested under "stats" or sit directly in the payload. Missing
            // counters read as 0.
            JsonObject stats = payload.has("stats") && payload.get("stats").isJsonObject()
                    ? payload.get("stats").getAsJsonObject()
                    : payload;
            long downstream = stats.has("downstream_bytes") ? stats.get("downstream_bytes").getAsLong() : 0L;
            long upstream = stats.has("upstream_bytes") ? stats.get("upstream_bytes").getAsLong() : 0L;
            long uptime = stats.has("uptime_ms") ? stats.get("uptime_ms").getAsLong() : 0L;
            long lastActivity = stats.has("last_activity_ms") ? stats.get("last_activity_ms").getAsLong() : 0L;
            ClientRelayStatusOverlay.get().markLoading(downstream, upstream, uptime, lastActivity);
            ClientTunnelJoinWatchdog.get().progress(address);
        }

        private void handleRelayLoad(JsonObject payload) {
            if (payload == null) {
                return;
            }
            String state = payload.has("state") ? payload.get("state").getAsString() : "normal";
            // Any state other than "high", including a missing one, counts as normal.
            boolean high = "high".equalsIgnoreCase(state);
            boolean preferred = payload.has("preferred") && payload.get("preferred").getAsBoolean();
            // A toast appears only when the level changes. Normal to high shows the high toast, a
            // second high is ignored, and "preferred" selects the premium wording.
            if (high == lastLoadHigh) {
                return;
            }
            lastLoadHigh = high;
            Component title = high
                    ? Component.translatable("toast.tunnelcraft.load.high.title")
                    : Component.translatable("toast.tunnelcraft.load.normal.title");
            Component body = high
                    ? Component.translatable(preferred
                    ? "toast.tunnelcraft.load.high.premium"
                    : "toast.tunnelcraft.load.high.standard")
                    : Component.translatable("toast.tunnelcraft.load.normal.body");
            minecraft.execute(() -> SystemToast.add(
                    minecraft.getToastManager(),
                    SystemToast.SystemToastId.NARRATOR_TOGGLE,
                    title,
                    body
            ));
        }

        private void handleClientRegistered(JsonObject payload) {
            if (payload == null) {
                return;
            }
            // The premium object is optional. A missing "active" reads as inactive.
            if (payload.has("premium") && payload.get("premium").isJsonObject()) {
                JsonObject premiumJson = payload.getAsJsonObject("premium");
                boolean active = premiumJson.has("active") && premiumJson.get("active").getAsBoolean();
                long expiresAt = getOptionalLong(premiumJson, "expiresAt");
                updateSelfPremium(active, expiresAt);
            }
            // This message only announces bans and never announces that a ban was cleared.
            if (payload.has("banned") && payload.get("banned").getAsBoolean()) {
                String reason = payload.has("ban_message") ? payload.get("ban_message").getAsString() : "relay";
                long until = getOptionalLong(payload, "ban_expires_at");
                announceBan(true, reason, until);
            }
            // Registration can only enable UDP. A missing or zero port leaves the current UDP
            // state as it is.
            int udpPort = payload.has("udp_port") ? payload.get("udp_port").getAsInt() : 0;
            if (udpPort > 0 && connection != null) {
                connection.configureUdpTunnel(true, udpPort);
            }
        }

        private void handlePlayerStatus(JsonObject payload) {
            if (payload == null) {
                return;
            }
            String status = payload.has("status") ? payload.get("status").getAsString() : "";
            // Unknown statuses are ignored.
            switch (status) {
                case "premium" -> {
                    boolean active = payload.has("premiumActive") && payload.get("premiumActive").getAsBoolean();
                    long expiresAt = getOptionalLong(payload, "premiumExpiresAt");
                    updateSelfPremium(active, expiresAt);
                }
                case "ban" -> {
                    boolean banned = payload.has("banned") && payload.get("banned").getAsBoolean();
                    // The reason falls back from banReason to ban_message to "relay". The expiry
                    // tries the camel-case key first, then the snake-case one, and 0 means no
                    // expiry.
                    String reason = payload.has("banReason")
                            ? payload.get("banReason").getAsString()
                            : payload.has("ban_message") ? payload.get("ban_message").getAsString() : "relay";
                    long until = getOptionalLong(payload, "banExpiresAt");
                    if (until == 0L) {
                        until = getOptionalLong(payload, "ban_expires_at");
                    }
                    // With banned false this announces that the ban was cleared.
                    announceBan(banned, reason, until);
                }
                default -> {
                    // no-op
                }
            }
        }

        private void handlePremiumRoster(JsonObject payload) {
            // A malformed payload leaves the roster untouched.
            if (payload == null || !payload.has("players") || !payload.get("players").isJsonArray()) {
                return;
            }
            JsonArray array = payload.getAsJsonArray("players");
            Set<UUID> premiumSet = new HashSet<>();
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i).isJsonObject()) {
                    continue;
                }
                JsonObject entry = array.get(i).getAsJsonObject();
                boolean premiumFlag = entry.has("premium") && entry.get("premium").getAsBoolean();
                if (!premiumFlag || !entry.has("uuid")) {
                    continue;
                }
                UUID uuid = parseUuid(entry.get("uuid").getAsString());
                if (uuid != null) {
                    premiumSet.add(uuid);
                }
            }
            // The whole roster is replaced, so an empty players array clears it.
            ClientPremiumRegistry.get().replaceRoster(premiumSet);
        }

        private UUID parseUuid(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            // Accepts ids with or without dashes. "0123456789abcdef0123456789abcdef" becomes
            // "01234567-89ab-cdef-0123-456789abcdef". Other lengths are parsed as given, and any
            // id that fails to parse yields null.
            String normalized = raw.replace("-", "");
            if (normalized.length() == 32) {
                normalized = normalized.substring(0, 8) + "-" +
                        normalized.substring(8, 12) + "-" +
                        normalized.substring(12, 16) + "-" +
                        normalized.substring(16, 20) + "-" +
                        normalized.substring(20);
            } else {
                normalized = raw;
            }
            try {
                return UUID.fromString(normalized);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }

        private void updateSelfPremium(boolean active, long expiresAt) {
            if (profileUuid == null) {
                return;
            }
            // The registry is updated on every call. The chat message is sent only when the active
            // flag or the expiry differs from the last one seen.
            ClientPremiumRegistry.get().updateSelf(profileUuid, active, expiresAt);
            if (lastPremiumActive != active || lastPremiumExpiry != expiresAt) {
                lastPremiumActive = active;
                lastPremiumExpiry = expiresAt;
                announcePremiumState(active, expiresAt);
            }
        }

        private void announcePremiumState(boolean active, long expiresAt) {
            minecraft.execute(() -> {
                // Messages are dropped while player is null.
                if (minecraft.player == null) {
                    return;
                }
                // An expiry of 0 or less shows the permanent text through formatTimestamp.
                Component message = active
                        ? Component.translatable("message.tunnelcraft.premium.active", formatTimestamp(expiresAt))
                        : Component.translatable("message.tunnelcraft.premium.inactive");
                minecraft.player.sendSystemMessage(message);
            });
        }

        private void handleUdpSignal(JsonObject payload) {
            if (payload == null) {
                return;
            }
            // A missing "enabled" disables UDP. Enabled with a missing port gives port 0, which is
            // logged as invalid and leaves any running bridge in place.
            boolean enabled = payload.has("enabled") && payload.get("enabled").getAsBoolean();
            int port = payload.has("port") ? payload.get("port").getAsInt() : 0;
            if (connection != null) {
                connection.configureUdpTunnel(enabled, port);
            }
        }

        private void announceBan(boolean banned, String reason, long until) {
            minecraft.execute(() -> {
                if (minecraft.player == null) {
                    return;
                }
                // Runs on the client thread and is dropped when there is no player. A null or
                // blank reason is shown as "relay".
                Component detail = Component.literal(reason == null || reason.isBlank() ? "relay" : reason);
                Component message;
                if (banned) {
                    // Only a positive expiry adds the formatted end time.
                    if (until > 0L) {
                        message = Component.translatable("message.tunnelcraft.ban.until", formatTimestamp(until), detail);
                    } else {
                        message = Component.translatable("message.tunnelcraft.ban.notice", detail);
                    }
                } else {
                    message = Component.translatable("message.tunnelcraft.ban.cleared");
                }
                minecraft.player.sendSystemMessage(message);
            });
        }

        private Component formatTimestamp(long epochMillis) {
            // Values of 0 or less mean no expiry and are shown as permanent.
            if (epochMillis <= 0L) {
                return Component.translatable("message.tunnelcraft.premium.permanent");
            }
            String formatted = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
            return Component.literal(formatted);
        }

        private long getOptionalLong(JsonObject src, String memberName) {
            // A missing, null or non-numeric member gives 0, which callers treat as no value.
            if (src == null || memberName == null || !src.has(memberName)) {
                return 0L;
            }
            try {
                JsonElement element = src.get(memberName);
                if (element == null || element.isJsonNull()) {
                    return 0L;
                }
                return element.getAsLong();
            } catch (UnsupportedOperationException | NumberFormatException ex) {
                return 0L;
            }
        }
    }

    private static boolean hostMatches(String candidate, String target) {
        // False when either side is null.
        if (candidate == null || target == null) {
            return false;
        }
        return normalizeHost(candidate).equals(normalizeHost(target));
    }

    private static String normalizeHost(String value) {
        if (value == null) {
            return "";
        }
        // A tunnel address maps to its lower-cased value. Any other text keeps only what comes
        // before the first colon, so "Play.Example:25565" becomes "play.example".
        return TunnelAddress.from(value)
                .map(TunnelAddress::value)
                .map(ClientTunnelConnectionManager::normalizeKey)
                .orElseGet(() -> {
                    String base = value;
                    int colon = base.indexOf(':');
                    if (colon >= 0) {
                        base = base.substring(0, colon);
                    }
                    return normalizeKey(base);
                });
    }

    private static String replaceHostPreservingPort(String original, String newHost) {
        if (newHost == null) {
            return original;
        }
        if (original == null) {
            return newHost;
        }
        int colon = original.indexOf(':');
        // Everything from the first colon on is kept, so "old:25565" with "new" becomes
        // "new:25565". Without a colon the result is just "new".
        if (colon >= 0) {
            return newHost + original.substring(colon);
        }
        return newHost;
    }

    private static String normalizeKey(String value) {
        // Locale.ROOT makes lower-casing independent of the default locale, so keys match the same
        // way on every system.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
