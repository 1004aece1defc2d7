/*
 * Tunnel hosts are joined through a local TCP endpoint. Prepare binds a loopback server socket on
 * a free port, opens a relay session for the tunnel address, and registers the connection in the
 * pending map under the lowercased address, so that resolve hands the game the loopback endpoint
 * instead of the tunnel host. The first accepted socket is bridged to the relay by
 * TcpWebSocketBridge, and a UDP bridge is added when the relay signals a port. Relay lifecycle
 * events and control messages reach the connection through ClientRelayListener, which drives
 * retries, forced full reconnects, address redirects, premium and ban notices, and speedtests.
 * Timed work runs on one shared daemon scheduler thread, and anything that touches the game is
 * posted back with minecraft.execute.
 */
package de.solvolor.tunnelcraft.neoforge.client;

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
import java.nio.ByteBuffer;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Holds the tunnel state shared between the game thread and the scheduler and relay callbacks. The
 * map and references use concurrent types for that reason; reconnectInProgress is only read and
 * written inside minecraft.execute tasks.
 */
public final class ClientTunnelConnectionManager {

    /**
     * Refreshed on every prepare call, so later callbacks and scheduled tasks use the current
     * client instance.
     */
    private Minecraft minecraft = Minecraft.getInstance();
    /**
     * Keyed by normalizeKey(address.value()), so at most one connection exists per tunnel host
     * regardless of letter case; a replaced entry is closed by whoever replaces it.
     */
    private final Map<String, PreparedTunnelConnection> pending = new ConcurrentHashMap<>();
    /**
     * Key of the tunnel currently in use, or null when none is. It is cleared through
     * compareAndSet, so clearing a stale key cannot wipe a newer one.
     */
    private final AtomicReference<String> activeTunnelAddress = new AtomicReference<>();
    /**
     * This field and lastTunnelServerData survive clearing of the active tunnel, so
     * reconnectLastKnown can rebuild a tunnel after its connection is gone.
     */
    private final AtomicReference<String> lastTunnelAddress = new AtomicReference<>();
    private final AtomicReference<ServerData> lastTunnelServerData = new AtomicReference<>();
    /**
     * Re-entry guard for reconnectToUpdatedAddress. It is reset in a finally block, so an
     * exception thrown while reconnecting does not block later reconnects.
     */
    private boolean reconnectInProgress;
    /**
     * Retries allowed per run of relay drops; handleRelayRestored resets the counter to zero.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * A single daemon thread runs retries, resume checks and queued hard reconnects one after
     * another, and it does not keep the JVM alive at shutdown. It is static, so every manager
     * instance shares it.
     */
    private static final ScheduledExecutorService CONNECTION_SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-ClientConnection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Short, locale-dependent date-time pattern in the system zone, used to show premium and ban
     * expiry times.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault());

    /**
     * Returns empty when the server ip is not a tunnel address, or when setup fails: the mapping
     * lambda returns null, which turns the Optional empty. On success the connection becomes both
     * the active tunnel and the last known tunnel.
     */
    public Optional<PreparedTunnelConnection> prepare(ServerData serverData) {
        this.minecraft = Minecraft.getInstance();
        return TunnelAddress.from(serverData.ip).map(address -> {
            PreparedTunnelConnection connection = new PreparedTunnelConnection(serverData, address);
            String key = normalizeKey(address.value());
            // The connection is stored before prepare() runs, so that the failure path's
            // pending.remove(key, this) finds it. The previous connection for the same key is
            // closed to release its socket and relay session.
            PreparedTunnelConnection previous = pending.put(key, connection);
            if (previous != null) {
                previous.close();
            }
            connection.prepare();
            // A failed prepare() has already closed and removed the connection: nothing is active.
            if (connection.closed) {
                return null;
            }
            // The join watchdog only starts once the local socket and relay session exist.
            ClientTunnelJoinWatchdog.get().begin(address);
            activeTunnelAddress.set(key);
            lastTunnelAddress.set(key);
            lastTunnelServerData.set(serverData);
            return connection;
        });
    }

    /**
     * A null or blank key yields empty; otherwise the stored lowercase key is parsed back into a
     * TunnelAddress.
     */
    public Optional<TunnelAddress> activeTunnelAddress() {
        String key = activeTunnelAddress.get();
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        return TunnelAddress.from(key);
    }

    /**
     * Empty if no key is active, and also if the active key no longer has a pending connection,
     * for example after cleanup removed it.
     */
    public Optional<PreparedTunnelConnection> activeConnection() {
        String key = activeTunnelAddress.get();
        if (key == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(pending.get(key));
    }

    /**
     * A live connection is rebuilt from its own server data and address. Without one, the saved
     * last-known tunnel is used, which does nothing if nothing was ever prepared.
     */
    public void reconnectActive() {
        activeConnection()
                .ifPresentOrElse(
                        connection -> reconnectToUpdatedAddress(connection.serverData, connection.address),
                        this::reconnectLastKnown);
    }

    /**
     * True only after at least one prepare call succeeded.
     */
    public boolean hasLastTunnel() {
        return lastTunnelAddress.get() != null && lastTunnelServerData.get() != null;
    }

    /**
     * serverData.ip is tried first because a redirect may have rewritten it to the new host. The
     * stored last key is the fallback when that ip no longer parses as a tunnel address.
     */
    public void reconnectLastKnown() {
        ServerData serverData = lastTunnelServerData.get();
        if (serverData == null) {
            return;
        }
        TunnelAddress address = TunnelAddress.from(serverData.ip)
                .or(() -> TunnelAddress.from(lastTunnelAddress.get()))
                .orElse(null);
        if (address == null) {
            return;
        }
        reconnectToUpdatedAddress(serverData, address);
    }

    /**
     * Only hosts with a prepared connection resolve, and they resolve to its loopback endpoint. A
     * tunnel host with no pending entry yields empty, the same as a non-tunnel host.
     */
    public Optional<ResolvedServerAddress> resolve(ServerAddress serverAddress) {
        return TunnelAddress.from(serverAddress.getHost())
                .flatMap(address -> Optional.ofNullable(pending.get(normalizeKey(address.value()))))
                .map(PreparedTunnelConnection::asResolvedAddress);
    }

    /**
     * Removes and closes the prepared connection for a tunnel host. The active marker is cleared
     * only if it still points at this host.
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
     * Removes whatever connection is mapped to the address, without checking which instance it is.
     */
    void cleanup(TunnelAddress address) {
        cleanup(address, null);
    }

    /**
     * When expected is given, the map entry is removed only if it still maps to that exact
     * instance, so cleanup from an old connection cannot evict the connection that replaced it.
     * The expected connection is closed either way, but the active marker is cleared only when it
     * was actually removed.
     */
    void cleanup(TunnelAddress address, PreparedTunnelConnection expected) {
        String key = normalizeKey(address.value());
        if (expected != null) {
            boolean removed = pending.remove(key, expected);
            expected.close();
            if (removed) {
                clearActiveAddress(key);
            }
            return;
        }
        PreparedTunnelConnection connection = pending.remove(key);
        if (connection != null) {
            connection.close();
            clearActiveAddress(key);
        }
    }

    public boolean isTunnelActive() {
        return activeTunnelAddress.get() != null;
    }

    /**
     * Clears the active marker unconditionally, unlike clearActiveAddress. It also clears the
     * premium roster. The overlay, watchdog and roster are only reset if a tunnel was actually
     * active.
     */
    public void clearActiveTunnel() {
        if (activeTunnelAddress.getAndSet(null) != null) {
            ClientRelayStatusOverlay.get().reset();
            ClientTunnelJoinWatchdog.get().cancel();
            ClientPremiumRegistry.get().clearRoster();
        }
    }

    /**
     * Clears the marker only when it still equals this key. The premium roster is left alone here.
     */
    private void clearActiveAddress(String value) {
        if (value == null) {
            return;
        }
        if (activeTunnelAddress.compareAndSet(value, null)) {
            ClientRelayStatusOverlay.get().reset();
            ClientTunnelJoinWatchdog.get().cancel();
        }
    }

    /**
     * Hosts are compared after normalizeHost strips any port and lowercases them, so
     * "Old.host:25565" and "old.host" count as the same host and cause nothing to happen. A
     * missing new address normalizes to "" and is ignored as well.
     */
    private void handleAddressRedirect(ServerData serverData, String oldAddress, String newAddress) {
        String normalizedOld = normalizeHost(oldAddress);
        String normalizedNew = normalizeHost(newAddress);
        if (normalizedOld.isEmpty() || normalizedNew.isEmpty() || normalizedOld.equals(normalizedNew)) {
            return;
        }
        // Runs on the game thread. It rewrites the server entry, drops the old connection and its
        // active marker, persists the new host to the saved list, and then reconnects. If
        // newAddress is not a tunnel address, redirectAddress is null and the reconnect uses
        // serverData.ip exactly as it was rewritten here.
        minecraft.execute(() -> {
            if (serverData != null && hostMatches(serverData.ip, oldAddress)) {
                serverData.ip = replaceHostPreservingPort(serverData.ip, newAddress);
            }
            PreparedTunnelConnection connection = pending.remove(normalizedOld);
            if (connection != null) {
                connection.close();
            }
            clearActiveAddress(normalizedOld);
            updateSavedServerList(oldAddress, newAddress);
            TunnelAddress redirectAddress = TunnelAddress.from(newAddress).orElse(null);
            reconnectToUpdatedAddress(serverData, redirectAddress);
        });
    }

    /**
     * Loads a fresh copy of the saved server list, rewrites every entry whose host matches the old
     * address while keeping each entry's port, and saves only when at least one entry changed.
     */
    private void updateSavedServerList(String oldAddress, String newAddress) {
        if (oldAddress == null || newAddress == null) {
            return;
        }
        ServerList serverList = new ServerList(minecraft);
        serverList.load();
        boolean changed = false;
        for (int i = 0; i < serverList.size(); i++) {
            ServerData entry = serverList.get(i);
            if (entry == null) {
                continue;
            }
            if (hostMatches(entry.ip, oldAddress)) {
                entry.ip = replaceHostPreservingPort(entry.ip, newAddress);
                changed = true;
            }
        }
        if (changed) {
            serverList.save();
        }
    }

    /**
     * Reconnects using serverData.ip exactly as it stands.
     */
    private void reconnectToUpdatedAddress(ServerData serverData) {
        reconnectToUpdatedAddress(serverData, null);
    }

    /**
     * A non-null address replaces the host in serverData.ip and keeps the port; for example,
     * "old.host:25566" with "new.host" becomes "new.host:25566". A null serverData means there is
     * nothing to connect to.
     */
    private void reconnectToUpdatedAddress(ServerData serverData, TunnelAddress address) {
        if (serverData == null) {
            return;
        }
        if (address != null) {
            serverData.ip = replaceHostPreservingPort(serverData.ip, address.value());
        }
        minecraft.execute(() -> {
            // Skips the reconnect when a connect is already showing on screen, so two connect
            // attempts cannot stack.
            if (minecraft.screen instanceof ConnectScreen) {
                return;
            }
            if (reconnectInProgress) {
                return;
            }
            reconnectInProgress = true;
            try {
                // prepare runs before the disconnect and the new connect, so the new loopback
                // endpoint is already pending when the connect screen resolves the host. It also
                // closes any previous connection under the same key.
                prepare(serverData);
                minecraft.disconnect(new GenericMessageScreen(Component.translatable("menu.disconnecting")), false);
                ServerAddress parsed = ServerAddress.parseString(serverData.ip);
                ConnectScreen.startConnecting(null, minecraft, parsed, serverData, false, null);
            } finally {
                reconnectInProgress = false;
            }
        });
    }

    /**
     * One tunnel attempt: the loopback listener, the relay session, the TCP and UDP bridges, and
     * the retry and resume state. The lifecycle is prepare, then acceptClient, then close. Once
     * closed, the instance is never reused; a reconnect creates a new instance through the outer
     * prepare.
     */
    public final class PreparedTunnelConnection {
        private final ServerData serverData;
        private final TunnelAddress address;
        private final String originalServerIp;

        /**
         * The loopback address with the port the OS chose. asResolvedAddress hands it to the game.
         */
        private InetSocketAddress localEndpoint;
        private ServerSocket serverSocket;
        private RelaySession relaySession;
        private CompletableFuture<Void> acceptFuture;
        private TcpWebSocketBridge bridge;

        private UdpWebSocketBridge udpBridge;
        /**
         * Zero when no UDP bridge is running.
         */
        private int udpPort;

        /**
         * Guards reconnectAttempts, reconnectExhausted and reconnectTask, which are touched from
         * relay callbacks and from the scheduler thread.
         */
        private final Object reconnectLock = new Object();
        private ScheduledFuture<?> reconnectTask;
        private int reconnectAttempts;
        private boolean reconnectExhausted;
        /**
         * Volatile because scheduled tasks on the connection thread read it to bail out after
         * close.
         */
        private volatile boolean closed;
        private volatile long lastRelayActivityMs = System.currentTimeMillis();
        private volatile long lastTunnelTrafficMs = System.currentTimeMillis();
        /**
         * Set when the relay comes back after the tunnel was established. The first binary frame
         * clears it; if none arrives, the resume check forces a full reconnect.
         */
        private volatile boolean awaitingRemoteResume;
        private ScheduledFuture<?> resumeCheckTask;
        /**
         * Set when acceptClient finishes and again on every relay drop. It is cleared only when
         * traffic resumes while awaitingRemoteResume is set.
         */
        private volatile boolean requireFullReconnect;
        /**
         * Limits each run of drops to one queued hard reconnect. Only handleRelayRestored resets
         * it.
         */
        private volatile boolean hardReconnectQueued;
        /**
         * Set at the end of acceptClient. From then on, a drop during play forces a full reconnect
         * instead of a relay retry.
         */
        private volatile boolean tunnelEstablished;

        /**
         * Pending speedtest futures keyed by request id. A reply removes its entry; close fails
         * every entry still waiting.
         */
        private final Map<String, CompletableFuture<SpeedtestControlReply>> speedtestRequests = new ConcurrentHashMap<>();

        /**
         * Fails at once when no relay session exists yet. Otherwise it sends a speedtest control
         * message and returns a future that completes from handleSpeedtestReply, or fails with a
         * TimeoutException after 30 seconds. A null mode is sent as "ping", a negative size is
         * sent as 0, and the upload bytes travel as Base64 only when there are any.
         */
        public CompletableFuture<SpeedtestControlReply> requestSpeedtest(String mode, int sizeBytes, byte[] uploadPayload) {
            RelaySession session = relaySession;
            if (session == null) {
                return CompletableFuture.failedFuture(new IllegalStateException("relay_not_ready"));
            }

            // A random UUID without dashes gives a 32-character hex id.
            String requestId = UUID.randomUUID().toString().replace("-", "");
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "speedtest");
            payload.addProperty("requestId", requestId);
            payload.addProperty("mode", mode == null ? "ping" : mode);
            payload.addProperty("size", Math.max(0, sizeBytes));
            if (uploadPayload != null && uploadPayload.length > 0) {
                payload.addProperty("data", Base64.getEncoder().encodeToString(uploadPayload));
            }

            CompletableFuture<SpeedtestControlReply> future = new CompletableFuture<>();
            // The future is registered before the message is sent, so even an immediate reply
            // finds it.
            speedtestRequests.put(requestId, future);
            session.sendControlMessage(payload);
            return future.orTimeout(30, TimeUnit.SECONDS);
        }

        /**
         * Replies without a requestId, with an unknown id, or repeated for an id that was already
         * completed are ignored, because remove returns null for them. Missing fields default to
         * "ping", false, 0 and empty strings.
         */
        void handleSpeedtestReply(JsonObject payload) {
            if (payload == null || !payload.has("requestId")) {
                return;
            }
            String requestId = payload.get("requestId").getAsString();
            CompletableFuture<SpeedtestControlReply> future = speedtestRequests.remove(requestId);
            if (future == null) {
                return;
            }
            boolean ok = payload.has("ok") && payload.get("ok").getAsBoolean();
            String mode = payload.has("mode") ? payload.get("mode").getAsString() : "ping";
            int size = payload.has("size") ? payload.get("size").getAsInt() : 0;
            String data = payload.has("data") ? payload.get("data").getAsString() : "";
            String error = payload.has("error") ? payload.get("error").getAsString() : "";
            future.complete(new SpeedtestControlReply(mode, ok, size, data, error));
        }

        /**
         * Keeps the ip as it was at construction, falling back to the tunnel address when there is
         * no server data.
         */
        private PreparedTunnelConnection(ServerData serverData, TunnelAddress address) {
            this.serverData = serverData;
            this.address = address;
            this.originalServerIp = serverData != null ? serverData.ip : address.value();
        }

        /**
         * Binding to port 0 on loopback lets the OS pick a free port that only local processes can
         * reach. The relay session starts before the accept task, so relaySession is set by the
         * time a client connects. On IOException the connection closes itself, removes its map
         * entry only if the entry still points to this instance, and clears the active marker; the
         * outer prepare sees closed and returns empty.
         */
        void prepare() {
            try {
                this.serverSocket = new ServerSocket();
                this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                this.localEndpoint = (InetSocketAddress) serverSocket.getLocalSocketAddress();
                startRelay();
                // The blocking accept runs asynchronously on the common pool, so prepare returns
                // right away.
                this.acceptFuture = CompletableFuture.runAsync(this::acceptClient);
                TunnelLogger.forArea("Client")
                        .info("Prepared tunnel {} on {}", address.value(), localEndpoint);
                markRelayActivity();
            } catch (IOException ex) {
                TunnelLogger.forArea("Client").error("Failed to start local tunnel: {}", ex.getMessage());
                close();
                String key = normalizeKey(address.value());
                pending.remove(key, this);
                clearActiveAddress(key);
            }
        }

        /**
         * The relay identifies the player by profile id and name. When the client has no profile
         * id, the offline-mode name UUID is used, and a random UUID is used when the name is blank
         * too.
         */
        private void startRelay() {
            UUID profileId = minecraft.getUser().getProfileId();
            if (profileId == null) {
                // Offline accounts get the same name-based UUID the vanilla server would assign
                String username = minecraft.getUser().getName();
                if (username != null && !username.isBlank()) {
                    profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
                } else {
                    profileId = UUID.randomUUID();
                }
            }
            String playerName = minecraft.getUser().getName();
            // The listener is bound to this instance, so relay callbacks update this connection
            // and not a later one under the same key.
            relaySession = TunnelcraftCommon.get().connectClient(
                    address,
                    profileId,
                    playerName,
                    new ClientRelayListener(serverData, address, profileId, this));
        }

        /**
         * Accepts exactly one local client. The server socket is closed in the finally block, so
         * later connects to the port are refused. If close() shuts the socket first, accept throws
         * and the failure path runs cleanup, which only removes this instance if it is still
         * mapped. Both bridge callbacks refer back to this connection: the TCP bridge's close
         * action and the UDP frames forwarded from the relay.
         */
        private void acceptClient() {
            try {
                Socket socket = serverSocket.accept();
                // Disables Nagle's algorithm so small game packets are sent without delay.
                socket.setTcpNoDelay(true);
                PacketBridge packetBridge = relaySession.bridge();
                this.bridge = new TcpWebSocketBridge(
                        socket,
                        relaySession,
                        packetBridge,
                        () -> ClientTunnelConnectionManager.this.cleanup(address, this),
                        this::handleUdpFromRelay,
                        true
                );
                bridge.start();
            } catch (IOException ex) {
                TunnelLogger.forArea("Client").error("Failed to accept local tunnel for {}: {}", address.value(),
                        ex.getMessage());
                ClientTunnelConnectionManager.this.cleanup(address, this);
            } finally {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
            // These flags are set after the try block and its finally clause, whichever branch
            // ran.
            tunnelEstablished = true;
            requireFullReconnect = true;
        }

        ResolvedServerAddress asResolvedAddress() {
            return ResolvedServerAddress.from(localEndpoint);
        }

        /**
         * closed is set first, so scheduled tasks that run afterwards return early. Each speedtest
         * still waiting fails with "closed". Cancelling the CompletableFuture does not interrupt a
         * blocked accept; closing the server socket afterwards is what makes accept throw.
         */
        void close() {
            closed = true;
            cancelReconnectTask();
            cancelResumeCheck();
            speedtestRequests.values().forEach(future -> future.completeExceptionally(new IllegalStateException("closed")));
            speedtestRequests.clear();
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
                acceptFuture.cancel(true);
                acceptFuture = null;
            }
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * UDP frames from the relay are dropped while no UDP bridge is configured. The field is
         * read once, so a concurrent reconfigure cannot null it between the check and the call.
         */
        private void handleUdpFromRelay(byte[] payload) {
            UdpWebSocketBridge bridgeRef = udpBridge;
            if (bridgeRef != null) {
                bridgeRef.forwardFromRelay(payload);
            }
        }

        /**
         * Disabling closes any bridge and resets the port to 0. Ports outside 1 to 65535 are
         * logged and ignored, and the current bridge stays. A request for the port already running
         * does nothing; a different port replaces the bridge. If start() fails, the state returns
         * to no bridge and port 0. The relay session must be open here, since its packet bridge is
         * passed on.
         */
        void configureUdpTunnel(boolean enabled, int port) {
            if (!enabled) {
                if (udpBridge != null) {
                    udpBridge.close();
                    udpBridge = null;
                }
                udpPort = 0;
                return;
            }
            if (port <= 0 || port > 65_535) {
                TunnelLogger.forArea("Client").warn("Invalid UDP tunnel port {}; ignoring", port);
                return;
            }
            if (udpBridge != null && udpPort == port) {
                return;
            }
            if (udpBridge != null) {
                udpBridge.close();
            }
            udpPort = port;
            udpBridge = new UdpWebSocketBridge(port, relaySession.bridge());
            if (!udpBridge.start()) {
                udpBridge = null;
                udpPort = 0;
            } else {
                TunnelLogger.forArea("Client").info("UDP tunnel ready on localhost:{} for {}", port,
                        address.value());
            }
        }

        /**
         * A toast is shown only if retries had started or had run out, so the first open of a
         * session stays silent. The counters reset under the lock, and then the resume check is
         * armed.
         */
        void handleRelayRestored() {
            boolean shouldNotify;
            synchronized (reconnectLock) {
                shouldNotify = reconnectAttempts > 0 || reconnectExhausted;
                reconnectAttempts = 0;
                reconnectExhausted = false;
                cancelReconnectTask();
            }
            hardReconnectQueued = false;
            ClientRelayStatusOverlay.get().clearReconnectAttempt();
            if (shouldNotify) {
                showToast(
                        Component.translatable("toast.tunnelcraft.reconnect.restored.title"),
                        Component.translatable("toast.tunnelcraft.reconnect.restored.body"));
            }
            scheduleResumeCheck();
        }

        /**
         * Drops for a connection that is no longer current are ignored, and so are callbacks that
         * arrive while the session reports open. During play with an established tunnel, the drop
         * goes to a full reconnect. Otherwise retries wait min(5000, 1000 × attempt) ms: attempts
         * 1 to 5 wait 1 s, 2 s, 3 s, 4 s and 5 s. The drop after the fifth attempt marks the
         * retries exhausted and shows a failure toast.
         */
        void handleRelayDrop(String reason) {
            if (!isActiveTunnel()) {
                return;
            }
            if (relaySession != null && relaySession.isOpen()) {
                return;
            }
            requireFullReconnect = true;
            if (shouldForceHardReconnect()) {
                queueHardReconnect(reason);
                return;
            }
            int attemptNumber;
            synchronized (reconnectLock) {
                if (reconnectExhausted) {
                    return;
                }
                // A retry that is still scheduled absorbs further drop events, so one outage does
                // not use up several attempts.
                if (reconnectTask != null && !reconnectTask.isDone()) {
                    return;
                }
                if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                    reconnectExhausted = true;
                    ClientRelayStatusOverlay.get().markReconnectAttempt(MAX_RECONNECT_ATTEMPTS, MAX_RECONNECT_ATTEMPTS, formatReason(reason));
                    showToast(
                            Component.translatable("toast.tunnelcraft.reconnect.failed.title"),
                            Component.translatable("toast.tunnelcraft.reconnect.failed.body"));
                    return;
                }
                reconnectAttempts++;
                attemptNumber = reconnectAttempts;
                long delayMs = Math.min(5_000L, 1_000L * attemptNumber);
                // The task checks again before reopening, because the relay may have recovered or
                // the connection may have been replaced during the delay.
                reconnectTask = CONNECTION_SCHEDULER.schedule(() -> {
                    if (!isActiveTunnel() || relaySession == null || relaySession.isOpen()) {
                        return;
                    }
                    TunnelLogger.forArea("Client").info("Retrying relay connection attempt {}/{} for {}", attemptNumber,
                            MAX_RECONNECT_ATTEMPTS, address.value());
                    relaySession.open();
                }, delayMs, TimeUnit.MILLISECONDS);
            }
            // The overlay and the toast are updated outside the lock; attemptNumber was captured
            // inside it.
            ClientRelayStatusOverlay.get().markReconnectAttempt(attemptNumber, MAX_RECONNECT_ATTEMPTS, formatReason(reason));
            showToast(
                    Component.translatable("toast.tunnelcraft.reconnect.title"),
                    Component.translatable("toast.tunnelcraft.reconnect.body", attemptNumber, MAX_RECONNECT_ATTEMPTS,
                            formatReason(reason)));
        }

        /**
         * Current means not closed and still the exact instance mapped under its own key.
         */
        private boolean isActiveTunnel() {
            if (closed) {
                return false;
            }
            String key = normalizeKey(address.value());
            PreparedTunnelConnection current = pending.get(key);
            return current == this;
        }

        /**
         * cancel(false) lets a reopen that is already running finish; it only stops tasks that
         * have not started.
         */
        private void cancelReconnectTask() {
            ScheduledFuture<?> task = reconnectTask;
            reconnectTask = null;
            if (task != null && !task.isDone() && !task.isCancelled()) {
                task.cancel(false);
            }
        }

        private void markRelayActivity() {
            lastRelayActivityMs = System.currentTimeMillis();
        }

        /**
         * The first binary frame after a relay restore shows that the stream resumed, so no full
         * reconnect is needed and the pending check is dropped.
         */
        private void markTunnelTraffic() {
            lastTunnelTrafficMs = System.currentTimeMillis();
            if (awaitingRemoteResume) {
                awaitingRemoteResume = false;
                requireFullReconnect = false;
                cancelResumeCheck();
            }
        }

        /**
         * The check is armed only after a drop, only once the tunnel was established, and only
         * when no check is pending.
         */
        private void scheduleResumeCheck() {
            if (!requireFullReconnect) {
                return;
            }
            if (resumeCheckTask != null && !resumeCheckTask.isDone()) {
                return;
            }
            if (!tunnelEstablished) {
                return;
            }
            awaitingRemoteResume = true;
            // If no tunnel traffic arrives shortly after the relay comes back, force a full reconnect
            resumeCheckTask = CONNECTION_SCHEDULER.schedule(() -> {
                // Skipped when traffic already resumed, the connection closed or was replaced, or
                // the player is not in a world.
                if (!awaitingRemoteResume || closed || !isActiveTunnel()) {
                    return;
                }
                if (minecraft.level == null || minecraft.getConnection() == null) {
                    return;
                }
                // since counts from the last binary frame; 2.5 s or less means the stream is
                // considered alive and nothing is done.
                long since = System.currentTimeMillis() - lastTunnelTrafficMs;
                if (since <= 2_500) {
                    return;
                }
                awaitingRemoteResume = false;
                // The reconnect is posted to the game thread because it changes screens and the
                // connection.
                minecraft.execute(() -> reconnectToUpdatedAddress(serverData, address));
            }, 4_000, TimeUnit.MILLISECONDS);
        }

        /**
         * True only with an established tunnel while the player is in a world with a live
         * connection, which is when a dropped relay stream cannot just be resumed.
         */
        private boolean shouldForceHardReconnect() {
            return tunnelEstablished && minecraft.level != null && minecraft.getConnection() != null;
        }

        /**
         * Runs at most once until the relay is restored. It stops retries and the resume check so
         * they cannot race the full reconnect, and then hands the reconnect to the game thread
         * after 300 ms unless the connection closed or was replaced in the meantime. The toast
         * reports attempt 1 of 1.
         */
        private void queueHardReconnect(String reason) {
            if (hardReconnectQueued) {
                return;
            }
            hardReconnectQueued = true;
            synchronized (reconnectLock) {
                cancelReconnectTask();
            }
            cancelResumeCheck();
            awaitingRemoteResume = false;
            showToast(
                    Component.translatable("toast.tunnelcraft.reconnect.title"),
                    Component.translatable("toast.tunnelcraft.reconnect.body", 1, 1,
                            formatReason(reason)));
            TunnelLogger.forArea("Client").warn("Relay dropped during active play for {}. Forcing full reconnect to avoid stream desync.", address.value());
            CONNECTION_SCHEDULER.schedule(() -> {
                if (closed || !isActiveTunnel()) {
                    return;
                }
                minecraft.execute(() -> reconnectToUpdatedAddress(serverData, address));
            }, 300, TimeUnit.MILLISECONDS);
        }

        private void cancelResumeCheck() {
            ScheduledFuture<?> task = resumeCheckTask;
            resumeCheckTask = null;
            if (task != null && !task.isDone() && !task.isCancelled()) {
                task.cancel(false);
            }
        }

        /**
         * Does nothing when relay notifications are turned off. Toasts are posted to the game
         * thread.
         */
        private void showToast(Component title, Component body) {
            if (!relayNotificationsEnabled()) {
                return;
            }
            minecraft.execute(() -> ClientCompat.systemToast(minecraft, SystemToast.SystemToastId.NARRATOR_TOGGLE, title, body));
        }

        /**
         * A null or blank reason is shown as "relay".
         */
        private String formatReason(String reason) {
            if (reason == null || reason.isBlank()) {
                return "relay";
            }
            return reason;
        }

    }

    /**
     * Result of a relay speedtest. data is the string the relay sent, or "" when none was sent.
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
     * One listener per prepared connection. It forwards relay lifecycle events to that connection
     * and turns control messages into overlay updates, registry updates, chat lines and toasts.
     * The last* fields remember what was last announced, so repeated relay messages do not spam
     * the player.
     */
    private final class ClientRelayListener implements RelayLifecycleListener {
        private final ServerData serverData;
        private final TunnelAddress address;
        private final UUID profileUuid;
        private final PreparedTunnelConnection connection;
        private boolean lastPremiumActive;
        private long lastPremiumExpiry;
        private boolean lastLoadHigh;

        private ClientRelayListener(ServerData serverData, TunnelAddress address, UUID profileUuid,
                                    PreparedTunnelConnection connection) {
            this.serverData = serverData;
            this.address = address;
            this.profileUuid = profileUuid;
            this.connection = connection;
        }

        /**
         * The overlay and watchdog hear about the open first; then the connection resets its retry
         * state and arms the resume check.
         */
        @Override
        public void onOpen(RelaySession session) {
            TunnelLogger.forArea("Client").info("Relay session open for {}", address.value());
            ClientRelayStatusOverlay.get().markConnected(address);
            ClientTunnelJoinWatchdog.get().progress(address);
            connection.handleRelayRestored();
        }

        /**
         * Each status snapshot is cached under the tunnel address and counts as relay activity.
         */
        @Override
        public void onStatus(RelaySession session, ServerStatusSnapshot snapshot) {
            TunnelcraftCommon.get().statusCache().put(address, snapshot);
            connection.markRelayActivity();
        }

        /**
         * Only the arrival time of tunnel data matters here; the buffer itself is not read.
         */
        @Override
        public void onBinary(RelaySession session, ByteBuffer buffer) {
            connection.markTunnelTraffic();
        }

        /**
         * Dispatches on the message type; unknown types are ignored. For address_redirect, a
         * missing old_address defaults to this tunnel's address, and a missing new address becomes
         * null, which handleAddressRedirect ignores.
         */
        @Override
        public void onControlMessage(RelaySession session, RelayTextMessage message) {
            switch (message.type()) {
                case "set_address_reply" -> {
                    if (message.payload().has("address")) {
                        TunnelcraftCommon.get().storeAssignedAddress(message.payload().get("address").getAsString());
                    }
                }
                case "address_redirect" -> {
                    String newAddress = message.payload().has("address")
                            ? message.payload().get("address").getAsString()
                            : null;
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
                case "relay_chat" -> handleRelayChat(message.payload());
                case "tc_advancements_sync" -> handleAchievementSync(message.payload());
                case "tc_advancement_unlocked" -> handleAchievementUnlocked(message.payload());
                case "speedtest_reply" -> connection.handleSpeedtestReply(message.payload());
                default -> {
                }
            }
        }

        /**
         * Records the error on the server entry and the overlay, fails the join watchdog, and
         * treats the error as a relay drop.
         */
        @Override
        public void onError(RelaySession session, Throwable throwable) {
            TunnelLogger.forArea("Client").error("Relay error for {}: {}", address.value(), throwable.getMessage());
            serverData.status = Component.translatable("message.tunnelcraft.relay_error", throwable.getMessage());
            ClientRelayStatusOverlay.get().markReconnecting(throwable.getMessage());
            ClientTunnelJoinWatchdog.get().fail(throwable == null ? "relay" : throwable.getMessage());
            connection.handleRelayDrop(throwable == null ? "relay" : throwable.getMessage());
        }

        /**
         * A close is handled like an error drop, using the close reason.
         */
        @Override
        public void onClosed(RelaySession session, int code, String reason) {
            ClientRelayStatusOverlay.get().markReconnecting(reason);
            ClientTunnelJoinWatchdog.get().fail(reason);
            connection.handleRelayDrop(reason);
        }

        /**
         * Metrics for another tunnel are ignored, compared without regard to case; a missing
         * tunnelId counts as this tunnel. Counters are read from a nested "stats" object when
         * present, otherwise from the payload itself, and missing ones read as 0.
         */
        private void handlePlayerMetrics(JsonObject payload) {
            if (payload == null) {
                return;
            }
            String tunnelId = payload.has("tunnelId") ? payload.get("tunnelId").getAsString() : address.value();
            if (tunnelId == null || !tunnelId.equalsIgnoreCase(address.value())) {
                return;
            }
            connection.markRelayActivity();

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

        /**
         * The overlay is updated on every message, but a toast appears only when the high flag
         * changes. lastLoadHigh starts false, so a first "normal" message is silent while a first
         * "high" message shows a toast. Any state other than "high" counts as normal.
         */
        private void handleRelayLoad(JsonObject payload) {
            if (payload == null) {
                return;
            }
            String state = payload.has("state") ? payload.get("state").getAsString() : "normal";
            boolean high = "high".equalsIgnoreCase(state);
            boolean preferred = payload.has("preferred") && payload.get("preferred").getAsBoolean();
            long lagMs = payload.has("lag_ms") ? payload.get("lag_ms").getAsLong() : 0L;
            long bandwidthBps = payload.has("bandwidth_bps") ? payload.get("bandwidth_bps").getAsLong() : 0L;
            ClientRelayStatusOverlay.get().markRelayLoad(high, lagMs, bandwidthBps);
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
            connection.showToast(title, body);
        }

        /**
         * Registration counts as rejected only when "success" is present and false; a payload
         * without it takes the accepted path. A rejection reason is taken from ban_message, then
         * reason, then "relay". After a rejection, a ban notice is shown if one is flagged, the
         * watchdog fails, and this connection is cleaned up on the game thread. An accepted
         * registration applies premium state, the ban flag, and a positive udp_port.
         */
        private void handleClientRegistered(JsonObject payload) {
            if (payload == null) {
                return;
            }
            if (payload.has("success") && !payload.get("success").getAsBoolean()) {
                String reason = payload.has("ban_message")
                        ? payload.get("ban_message").getAsString()
                        : payload.has("reason") ? payload.get("reason").getAsString() : "relay";
                if (payload.has("banned") && payload.get("banned").getAsBoolean()) {
                    long until = getOptionalLong(payload, "ban_expires_at");
                    announceBan(true, reason, until);
                }
                connection.showToast(
                        Component.translatable("toast.tunnelcraft.join.failed.title"),
                        Component.translatable("toast.tunnelcraft.join.failed.body", reason));
                ClientTunnelJoinWatchdog.get().fail(reason);
                minecraft.execute(() -> {
                    serverData.status = Component.translatable("message.tunnelcraft.relay_error", reason);
                    // Passing the connection makes the cleanup a no-op for the map if a newer
                    // connection already took the key.
                    ClientTunnelConnectionManager.this.cleanup(address, connection);
                });
                return;
            }
            if (payload.has("premium") && payload.get("premium").isJsonObject()) {
                JsonObject premiumJson = payload.getAsJsonObject("premium");
                boolean active = premiumJson.has("active") && premiumJson.get("active").getAsBoolean();
                long expiresAt = getOptionalLong(premiumJson, "expiresAt");
                updateSelfPremium(active, expiresAt);
            }
            if (payload.has("achievements") && payload.get("achievements").isJsonObject()) {
                handleAchievementSync(payload.getAsJsonObject("achievements"));
            }
            if (payload.has("banned") && payload.get("banned").getAsBoolean()) {
                String reason = payload.has("ban_message") ? payload.get("ban_message").getAsString() : "relay";
                long until = getOptionalLong(payload, "ban_expires_at");
                announceBan(true, reason, until);
            }
            int udpPort = payload.has("udp_port") ? payload.get("udp_port").getAsInt() : 0;
            if (udpPort > 0 && connection != null) {
                connection.configureUdpTunnel(true, udpPort);
            }
        }

        /**
         * Only "premium" and "ban" statuses are handled. Ban fields use camelCase names first; the
         * expiry falls back to the snake_case key only when the camelCase one reads as 0.
         * banned=false produces the "cleared" message.
         */
        private void handlePlayerStatus(JsonObject payload) {
            if (payload == null) {
                return;
            }
            String status = payload.has("status") ? payload.get("status").getAsString() : "";
            switch (status) {
                case "premium" -> {
                    boolean active = payload.has("premiumActive") && payload.get("premiumActive").getAsBoolean();
                    long expiresAt = getOptionalLong(payload, "premiumExpiresAt");
                    updateSelfPremium(active, expiresAt);
                }
                case "ban" -> {
                    boolean banned = payload.has("banned") && payload.get("banned").getAsBoolean();
                    String reason = payload.has("banReason")
                            ? payload.get("banReason").getAsString()
                            : payload.has("ban_message") ? payload.get("ban_message").getAsString() : "relay";
                    long until = getOptionalLong(payload, "banExpiresAt");
                    if (until == 0) {
                        until = getOptionalLong(payload, "ban_expires_at");
                    }
                    announceBan(banned, reason, until);
                }
                default -> {
                }
            }
        }

        /**
         * Blank messages are dropped. The text is shown as a system message on the game thread,
         * and only while a player exists.
         */
        private void handleRelayChat(JsonObject payload) {
            if (payload == null) {
                return;
            }
            String text = payload.has("message") ? payload.get("message").getAsString() : "";
            if (text == null || text.isBlank()) {
                return;
            }
            minecraft.execute(() -> {
                if (minecraft.player != null) {
                    minecraft.player.sendSystemMessage(Component.translatable("message.tunnelcraft.relay_chat", Component.literal(text)));
                }
            });
        }

        private void handleAchievementSync(JsonObject payload) {
        }

        /**
         * The toast body is the description when it is non-blank, and the title otherwise; the
         * title defaults to "TunnelCraft" when absent.
         */
        private void handleAchievementUnlocked(JsonObject payload) {
            if (payload == null || !payload.has("achievement") || !payload.get("achievement").isJsonObject()) {
                return;
            }
            JsonObject achievement = payload.getAsJsonObject("achievement");
            String title = achievement.has("title") ? achievement.get("title").getAsString() : "TunnelCraft";
            String description = achievement.has("description") ? achievement.get("description").getAsString() : "";
            String reward = achievement.has("rewardMessage") ? achievement.get("rewardMessage").getAsString() : "";
            minecraft.execute(() -> connection.showToast(
                    Component.translatable("toast.tunnelcraft.achievement.title"),
                    description != null && !description.isBlank()
                            ? Component.literal(description)
                            : Component.literal(title)));
        }

        /**
         * Replaces the whole roster with the premium players listed. Entries that are not objects,
         * are not flagged premium, lack a uuid, or fail to parse are skipped, so an empty array
         * clears the roster.
         */
        private void handlePremiumRoster(JsonObject payload) {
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
            ClientPremiumRegistry.get().replaceRoster(premiumSet);
        }

        /**
         * A 32-character value with its dashes removed is split 8-4-4-4-12 and dashed again, so
         * both forms parse. Any other length is passed to UUID.fromString unchanged. An unparsable
         * or blank value returns null.
         */
        private UUID parseUuid(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            // Accept both dashed and undashed UUID forms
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

        /**
         * The registry is always updated, but the chat announcement fires only when the active
         * flag or the expiry changed. The fields start at false and 0, so a first "inactive, no
         * expiry" update stays silent.
         */
        private void updateSelfPremium(boolean active, long expiresAt) {
            if (profileUuid == null) {
                return;
            }
            ClientPremiumRegistry.get().updateSelf(profileUuid, active, expiresAt);
            if (lastPremiumActive != active || lastPremiumExpiry != expiresAt) {
                lastPremiumActive = active;
                lastPremiumExpiry = expiresAt;
                announcePremiumState(active, expiresAt);
            }
        }

        /**
         * Dropped when no player exists, for example on a menu screen.
         */
        private void announcePremiumState(boolean active, long expiresAt) {
            minecraft.execute(() -> {
                if (minecraft.player == null) {
                    return;
                }
                Component message = active
                        ? Component.translatable("message.tunnelcraft.premium.active", formatTimestamp(expiresAt))
                        : Component.translatable("message.tunnelcraft.premium.inactive");
                minecraft.player.sendSystemMessage(message);
            });
        }

        /**
         * A positive until adds the expiry time to the message. A blank reason is shown as
         * "relay".
         */
        private void announceBan(boolean banned, String reason, long until) {
            minecraft.execute(() -> {
                if (minecraft.player == null) {
                    return;
                }
                Component detail = Component.literal(reason == null || reason.isBlank() ? "relay" : reason);
                Component message;
                if (banned) {
                    if (until > 0) {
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

        /**
         * A missing "enabled" field counts as false and tears down the UDP bridge.
         */
        private void handleUdpSignal(JsonObject payload) {
            if (payload == null) {
                return;
            }
            boolean enabled = payload.has("enabled") && payload.get("enabled").getAsBoolean();
            int port = payload.has("port") ? payload.get("port").getAsInt() : 0;
            if (connection != null) {
                connection.configureUdpTunnel(enabled, port);
            }
        }

        /**
         * Zero or negative times mean no expiry and are shown as "permanent".
         */
        private Component formatTimestamp(long epochMillis) {
            if (epochMillis <= 0) {
                return Component.translatable("message.tunnelcraft.premium.permanent");
            }
            String formatted = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
            return Component.literal(formatted);
        }

        /**
         * A missing member, JSON null, or a value whose conversion throws one of the caught
         * exceptions reads as 0. Callers therefore treat 0 as "no expiry".
         */
        private long getOptionalLong(JsonObject src, String memberName) {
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

    /**
     * Null on either side never matches; otherwise both hosts are compared after normalizeHost.
     */
    private static boolean hostMatches(String candidate, String target) {
        if (candidate == null || target == null) {
            return false;
        }
        return normalizeHost(candidate).equals(normalizeHost(target));
    }

    /**
     * Tunnel addresses normalize through TunnelAddress. Any other value is cut at its first colon
     * and lowercased, so "Host.Example:25565" becomes "host.example". Null becomes "".
     */
    private static String normalizeHost(String value) {
        if (value == null) {
            return "";
        }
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

    /**
     * Everything from the first colon of the original is kept as the port suffix: "a.host:25566"
     * with "b.host" gives "b.host:25566". Without a colon the result is just the new host.
     */
    private static String replaceHostPreservingPort(String original, String newHost) {
        if (newHost == null) {
            return original;
        }
        if (original == null) {
            return newHost;
        }
        int colon = original.indexOf(':');
        if (colon >= 0) {
            return newHost + original.substring(colon);
        }
        return newHost;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the user's locale, so map keys stay consistent.
     */
    private static String normalizeKey(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Controls whether showToast displays anything.
     */
    private static boolean relayNotificationsEnabled() {
        return TunnelcraftCommon.get().relayNotificationsEnabled();
    }
}
