/*
 * Carries many per-client streams over one RelaySession by putting a 16-byte client id in front of
 * every frame. A single inbound thread polls the relay bridge and routes each frame by its id to
 * one of four places: an attached player, a TCP or UDP port-forward, or a bounded backlog for a
 * player announced by expectPlayer but not yet attached. Player payloads that start with UDP_MAGIC
 * go to the UdpTunnelManager instead. Each attached stream gets a pool task that polls its bridge
 * and sends id-prefixed frames back to the relay. A scheduled task reports metrics for each player
 * every second, and termination callbacks remove slots and send disconnect control messages.
 */
package de.solvolor.tunnelcraft.neoforge.server.relay;

import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftConstants;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.UdpTunnelManager;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RelayConnection {

    /**
     * On the wire an id is 16 bytes; as a map key it is 32 lowercase hex characters.
     */
    private static final int CLIENT_ID_BYTES = 16;
    /**
     * The 1 ms poll timeout lets every loop re-check shutdown and isOpen often, instead of
     * blocking on an empty bridge.
     */
    private static final Duration ROUTING_POLL_INTERVAL = Duration.ofMillis(1L);
    /**
     * These are per-backlog limits: bufferPendingFrame drops the oldest payloads until at most 32
     * frames and 2,000,000 bytes remain.
     */
    private static final int MAX_PENDING_FRAMES = 32;
    private static final int MAX_PENDING_BYTES = 2_000_000;

    private final RelaySession session;
    private final ExecutorService relayPumpExecutor;
    private final ExecutorService forwardExecutor;
    /**
     * All keys are normalized ids; routeFrame checks players first, then tcpForwards, then
     * udpForwards.
     */
    private final ConcurrentMap<String, PlayerSlot> players = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ForwardTcpSlot> tcpForwards = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ForwardUdpSlot> udpForwards = new ConcurrentHashMap<>();
    /**
     * Holds backlogs only for ids announced by expectPlayer; the map also serves as the lock that
     * orders routing against player attach.
     */
    private final ConcurrentMap<String, PendingBacklog> pendingInbound = new ConcurrentHashMap<>();
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private final ScheduledExecutorService metricsExecutor;
    /**
     * This field is read without locking by the metrics thread and by the event senders, so a
     * replacement through updateTunnelAddress is visible to them.
     */
    private volatile TunnelAddress tunnelAddress;
    private volatile UdpTunnelManager udpTunnelManager;
    private Future<?> inboundPump;

    public RelayConnection(final TunnelAddress tunnelAddress, final RelaySession session) {
        this.session = Objects.requireNonNull(session, "session");
        this.tunnelAddress = Objects.requireNonNull(tunnelAddress, "tunnelAddress");
        // A single thread routes frames in the order the relay bridge yields them; the daemon
        // threads do not keep the JVM alive.
        this.relayPumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "TunnelCraft-RelayInbound");
            thread.setDaemon(true);
            return thread;
        });
        // Each attached stream holds one long-running task here, so the cached pool grows one
        // thread per stream.
        this.forwardExecutor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "TunnelCraft-RelayForward");
            thread.setDaemon(true);
            return thread;
        });
        // The pump starts before any player is attached; until then, frames for ids without a
        // backlog are dropped.
        this.inboundPump = relayPumpExecutor.submit(this::pumpInboundFrames);
        this.metricsExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "TunnelCraft-RelayMetrics");
            thread.setDaemon(true);
            return thread;
        });
        // The first report runs after 1 s, then one runs every second.
        this.metricsExecutor.scheduleAtFixedRate(this::broadcastPlayerMetrics, 1, 1, TimeUnit.SECONDS);
    }

    public void updateTunnelAddress(final TunnelAddress address) {
        this.tunnelAddress = Objects.requireNonNull(address, "address");
    }

    public void attachUdpTunnel(final UdpTunnelManager manager) {
        this.udpTunnelManager = manager;
    }

    /**
     * The session and its forwarder start before the slot is published; a malformed id throws
     * IllegalArgumentException before anything starts.
     */
    public void attachPlayer(final String clientId, final String username, final String ip, final Socket socket) throws IOException {
        final String normalizedId = normalizeClientId(clientId);
        final byte[] clientIdBytes = decodeClientId(normalizedId);
        final RelayPlayerSession playerSession = new RelayPlayerSession(normalizedId, username, ip, socket,
                report -> handleTermination(report, normalizedId));
        playerSession.start();
        final Future<?> forwardTask = forwardExecutor.submit(() -> forwardOutboundFrames(normalizedId,
                clientIdBytes, playerSession));
        // routeFrame looks the slot up under the same lock, so every frame is either in the
        // backlog replayed here or routed after the replay.
        synchronized (pendingInbound) {
            final PlayerSlot previous = players.put(normalizedId, new PlayerSlot(playerSession, forwardTask, username, ip));
            if (previous != null) {
                // Closing with REQUESTED makes handleTermination return early, so replacing a
                // session sends no disconnect event for the old one.
                previous.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
                previous.forwarder().cancel(true);
            }
            // The flush runs inside the lock and goes through deliverToPlayer, so buffered
            // UDP-magic payloads still reach the UDP manager.
            flushPendingFrames(normalizedId, playerSession);
        }
        TunnelLogger.forArea("Server").info("Relay player {} connected ({})", username, normalizedId);
    }

    /**
     * Does nothing if the id has no attached player; a malformed id throws
     * IllegalArgumentException.
     */
    public void closePlayer(final String clientId, final boolean notifyEdge, final String reason) {
        final String normalized = normalizeClientId(clientId);
        final PlayerSlot slot = players.remove(normalized);
        if (slot == null) {
            return;
        }
        // Removing the backlog means later frames for this id find none and are dropped in
        // bufferPendingFrame.
        pendingInbound.remove(normalized);
        releaseUdpEndpoint(normalized);
        slot.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
        slot.forwarder().cancel(true);
        if (notifyEdge) {
            sendDisconnectEvent(normalized, reason);
        }
        TunnelLogger.forArea("Server").info("Relay player {} removed: {}", slot.username(), reason);
    }

    /**
     * Connects to localPort on the loopback address and reuses RelayPlayerSession as a plain byte
     * stream, labelled "tcp:" plus the port.
     */
    public void attachTcpForward(final String clientId, final int localPort, final String remoteIp) throws IOException {
        final String normalizedId = normalizeClientId(clientId);
        final byte[] clientIdBytes = decodeClientId(normalizedId);
        final Socket socket = new Socket();
        // The connect waits up to 2000 ms; a refused or timed-out connect throws IOException to
        // the caller.
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), 2000);
        final RelayPlayerSession stream = new RelayPlayerSession(normalizedId, "tcp:" + localPort, remoteIp, socket,
                report -> handleTcpForwardTermination(report, normalizedId));
        stream.start();
        final Future<?> forwardTask = forwardExecutor.submit(() -> forwardOutboundFrames(normalizedId, clientIdBytes, stream));
        final ForwardTcpSlot previous = tcpForwards.put(normalizedId, new ForwardTcpSlot(stream, forwardTask, localPort));
        if (previous != null) {
            previous.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
            previous.forwarder().cancel(true);
        }
        // Forward backlogs are replayed straight into the bridge, with no check for UDP magic.
        flushPendingFrames(normalizedId, stream.bridge());
        TunnelLogger.forArea("Server").info("TCP port-forward stream {} connected to local port {}", normalizedId, localPort);
    }

    /**
     * Mirrors attachTcpForward, but the stream is a RelayUdpForwardSession bound to localPort, and
     * its outbound frames are polled by forwardUdpOutboundFrames.
     */
    public void attachUdpForward(final String clientId, final int localPort) throws IOException {
        final String normalizedId = normalizeClientId(clientId);
        final byte[] clientIdBytes = decodeClientId(normalizedId);
        final RelayUdpForwardSession stream = new RelayUdpForwardSession(normalizedId, localPort,
                report -> handleUdpForwardTermination(report, normalizedId));
        stream.start();
        final Future<?> forwardTask = forwardExecutor.submit(() -> forwardUdpOutboundFrames(normalizedId, clientIdBytes, stream));
        final ForwardUdpSlot previous = udpForwards.put(normalizedId, new ForwardUdpSlot(stream, forwardTask, localPort));
        if (previous != null) {
            previous.session().close(RelayUdpForwardSession.TerminationCause.REQUESTED);
            previous.forwarder().cancel(true);
        }
        flushPendingFrames(normalizedId, stream.bridge());
        TunnelLogger.forArea("Server").info("UDP port-forward stream {} connected to local port {}", normalizedId, localPort);
    }

    /**
     * Closes both a TCP and a UDP forward under the same id, if present, and sends no control
     * message.
     */
    public void closePortForward(final String clientId, final String reason) {
        final String normalized = normalizeClientId(clientId);
        final ForwardTcpSlot tcp = tcpForwards.remove(normalized);
        if (tcp != null) {
            pendingInbound.remove(normalized);
            tcp.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
            tcp.forwarder().cancel(true);
        }
        final ForwardUdpSlot udp = udpForwards.remove(normalized);
        if (udp != null) {
            pendingInbound.remove(normalized);
            udp.session().close(RelayUdpForwardSession.TerminationCause.REQUESTED);
            udp.forwarder().cancel(true);
        }
    }

    public void shutdown() {
        // The compareAndSet makes shutdown run only once, however many callers reach it.
        if (!shutdown.compareAndSet(false, true)) {
            return;
        }
        if (inboundPump != null) {
            inboundPump.cancel(true);
        }
        // The pump and metrics stop first, so nothing new is routed or reported while the slots
        // are torn down.
        relayPumpExecutor.shutdownNow();
        metricsExecutor.shutdownNow();
        // Iterating the key sets of these concurrent maps tolerates the removals that closePlayer
        // and closePortForward make during the loop.
        for (final String clientId : players.keySet()) {
            closePlayer(clientId, false, "relay_shutdown");
        }
        for (final String clientId : tcpForwards.keySet()) {
            closePortForward(clientId, "relay_shutdown");
        }
        for (final String clientId : udpForwards.keySet()) {
            closePortForward(clientId, "relay_shutdown");
        }
        // The forward pool stops last, after every forwarder has already been cancelled by the
        // close calls.
        forwardExecutor.shutdownNow();
    }

    private void pumpInboundFrames() {
        final PacketBridge bridge = session.bridge();
        while (!shutdown.get()) {
            try {
                // A null result means the 1 ms wait timed out; the loop goes round and re-checks
                // shutdown.
                final byte[] frame = bridge.pollFromRelay(ROUTING_POLL_INTERVAL);
                if (frame == null) {
                    continue;
                }
                routeFrame(frame);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            } catch (final Exception ex) {
                TunnelLogger.forArea("Server")
                        .error("Failed to route relay frame: {}", ex.getMessage());
            }
        }
    }

    /**
     * A frame is laid out as [16 id bytes][payload]; a frame of exactly 16 bytes carries an empty
     * payload.
     */
    private void routeFrame(final byte[] frame) {
        if (frame.length < CLIENT_ID_BYTES) {
            TunnelLogger.forArea("Server").warn("Received truncated relay frame ({} bytes)", frame.length);
            return;
        }
        // This gives the same form as normalizeClientId: the id bytes 0x0A 0xFF ... become
        // "0aff...".
        final String clientId = bytesToHex(frame, 0, CLIENT_ID_BYTES);
        final PlayerSlot slot;
        // The slot lookups and buffering happen under the lock, while delivery to an attached
        // player happens after the lock is released.
        synchronized (pendingInbound) {
            slot = players.get(clientId);
            if (slot == null) {
                final ForwardTcpSlot tcpSlot = tcpForwards.get(clientId);
                if (tcpSlot != null) {
                    tcpSlot.session().bridge().submitToMinecraft(Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length));
                    return;
                }
                final ForwardUdpSlot udpSlot = udpForwards.get(clientId);
                if (udpSlot != null) {
                    udpSlot.session().bridge().submitToMinecraft(Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length));
                    return;
                }
                // Frames for an announced player that is not attached yet are kept until its
                // attach call flushes them.
                bufferPendingFrame(clientId, Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length));
                return;
            }
        }
        deliverToPlayer(clientId, slot.session(), Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length));
    }

    /**
     * Routes one payload of an attached player, live or replayed from its backlog.
     */
    private void deliverToPlayer(final String clientId, final RelayPlayerSession playerSession, final byte[] payload) {
        // Check for UDP framing
        if (isUdpPayload(payload)) {
            // A payload with the UDP magic prefix goes to the manager with the magic stripped; if
            // no manager is attached or it is disabled, the payload is dropped and never reaches
            // the Minecraft bridge.
            final UdpTunnelManager manager = this.udpTunnelManager;
            if (manager != null && manager.isEnabled()) {
                final byte[] udpPayload = Arrays.copyOfRange(payload, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
                manager.handleClientPayload(clientId, udpPayload);
            }
            return;
        }
        playerSession.bridge().submitToMinecraft(payload);
    }

    /**
     * Runs on the forward pool until shutdown, until the session closes, or until cancel(true)
     * interrupts the poll.
     */
    private void forwardOutboundFrames(final String clientId, final byte[] header, final RelayPlayerSession playerSession) {
        final PacketBridge bridge = playerSession.bridge();
        while (!shutdown.get() && playerSession.isOpen()) {
            try {
                final byte[] payload = bridge.pollToSend(ROUTING_POLL_INTERVAL);
                if (payload == null) {
                    continue;
                }
                sendFrame(header, payload);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Only the first 16 bytes of the header are copied; for example, a 100-byte payload becomes a
     * 116-byte frame.
     */
    private void sendFrame(final byte[] header, final byte[] payload) {
        final byte[] frame = new byte[CLIENT_ID_BYTES + payload.length];
        System.arraycopy(header, 0, frame, 0, CLIENT_ID_BYTES);
        System.arraycopy(payload, 0, frame, CLIENT_ID_BYTES, payload.length);
        session.bridge().submitToRelay(frame);
    }

    private void forwardUdpOutboundFrames(final String clientId, final byte[] header, final RelayUdpForwardSession udpSession) {
        final PacketBridge bridge = udpSession.bridge();
        while (!shutdown.get() && udpSession.isOpen()) {
            try {
                final byte[] payload = bridge.pollToSend(ROUTING_POLL_INTERVAL);
                if (payload == null) {
                    continue;
                }
                sendFrame(header, payload);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The clientId is used as a map key without normalizing, so it must already be 32 lowercase
     * hex characters; an id with no attached player is ignored. The frame sent is the id, then
     * UDP_MAGIC, then the payload.
     */
    public void sendUdpToClient(final String clientId, final byte[] payload) {
        final PlayerSlot slot = players.get(clientId);
        if (slot == null) {
            return;
        }
        final byte[] header = decodeClientId(clientId);
        final byte[] framedPayload = prependMagic(payload);
        final byte[] frame = new byte[CLIENT_ID_BYTES + framedPayload.length];
        System.arraycopy(header, 0, frame, 0, CLIENT_ID_BYTES);
        System.arraycopy(framedPayload, 0, frame, CLIENT_ID_BYTES, framedPayload.length);
        session.bridge().submitToRelay(frame);
    }

    /**
     * Checks for a prefix match on UDP_MAGIC; a null payload or one shorter than the magic is not
     * treated as UDP.
     */
    private static boolean isUdpPayload(final byte[] payload) {
        if (payload == null || payload.length < TunnelcraftConstants.UDP_MAGIC.length) {
            return false;
        }
        for (int i = 0; i < TunnelcraftConstants.UDP_MAGIC.length; i++) {
            if (payload[i] != TunnelcraftConstants.UDP_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] prependMagic(final byte[] payload) {
        final byte[] out = new byte[TunnelcraftConstants.UDP_MAGIC.length + payload.length];
        System.arraycopy(TunnelcraftConstants.UDP_MAGIC, 0, out, 0, TunnelcraftConstants.UDP_MAGIC.length);
        System.arraycopy(payload, 0, out, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
        return out;
    }

    /**
     * Evicts oldest-first. For example, a 33rd frame pushes out the first one, and a single
     * payload over 2,000,000 bytes is appended and then evicted in turn, leaving the backlog
     * empty.
     */
    private void bufferPendingFrame(final String clientId, final byte[] payload) {
        // Only an id that expectPlayer announced has a backlog, so frames for a departed player
        // are dropped.
        final PendingBacklog backlog = pendingInbound.get(clientId);
        if (payload == null || backlog == null) {
            return;
        }
        backlog.frames().addLast(payload);
        backlog.bytes().addAndGet(payload.length);
        while (backlog.frames().size() > MAX_PENDING_FRAMES || backlog.bytes().get() > MAX_PENDING_BYTES) {
            final byte[] dropped = backlog.frames().pollFirst();
            if (dropped != null) {
                backlog.bytes().addAndGet(-dropped.length);
            }
        }
    }

    /**
     * Removing the backlog first means frames routed later are not buffered again; stored payloads
     * replay in arrival order.
     */
    private void flushPendingFrames(final String clientId, final RelayPlayerSession playerSession) {
        final PendingBacklog backlog = pendingInbound.remove(clientId);
        if (backlog == null) {
            return;
        }
        for (final byte[] payload : backlog.frames()) {
            deliverToPlayer(clientId, playerSession, payload);
        }
        backlog.clear();
    }

    /**
     * A null or empty backlog is left as is; otherwise the backlog is removed and replayed in
     * arrival order.
     */
    private void flushPendingFrames(final String clientId, final PacketBridge bridge) {
        final PendingBacklog backlog = pendingInbound.remove(clientId);
        if (backlog == null || backlog.frames().isEmpty()) {
            return;
        }
        backlog.frames().forEach(bridge::submitToMinecraft);
        backlog.clear();
    }

    private void handleTermination(final RelayPlayerSession.TerminationReport report, final String normalizedId) {
        // REQUESTED closes come from this class, which has already done the cleanup itself.
        if (report.cause() == RelayPlayerSession.TerminationCause.REQUESTED) {
            return;
        }
        // Removing the slot first means at most one disconnect event is sent, even if the callback
        // fires again. A replacement attached under the same id is still open, so only the closed
        // session's own slot is removed.
        final PlayerSlot removed = players.get(normalizedId);
        // The two-argument remove takes out only this exact slot instance, and only if its session
        // is closed.
        if (removed != null && !removed.session().isOpen() && players.remove(normalizedId, removed)) {
            pendingInbound.remove(normalizedId);
            releaseUdpEndpoint(normalizedId);
            removed.forwarder().cancel(true);
            // The reason is the termination cause's enum name, lower-cased with Locale.ROOT.
            sendDisconnectEvent(normalizedId, report.cause().name().toLowerCase(Locale.ROOT));
            TunnelLogger.forArea("Server").info("Relay player {} closed ({})", removed.username(), report.cause());
        }
    }

    private void handleTcpForwardTermination(final RelayPlayerSession.TerminationReport report, final String normalizedId) {
        if (report.cause() == RelayPlayerSession.TerminationCause.REQUESTED) {
            return;
        }
        // Removes the forward and sends a port_forward_disconnect event with reason tcp_closed.
        final ForwardTcpSlot removed = tcpForwards.remove(normalizedId);
        if (removed != null) {
            pendingInbound.remove(normalizedId);
            removed.forwarder().cancel(true);
            sendPortForwardDisconnectEvent(normalizedId, "tcp_closed");
        }
    }

    private void handleUdpForwardTermination(final RelayUdpForwardSession.TerminationReport report, final String normalizedId) {
        if (report.cause() == RelayUdpForwardSession.TerminationCause.REQUESTED) {
            return;
        }
        // Removes the forward and sends a port_forward_disconnect event with reason udp_closed.
        final ForwardUdpSlot removed = udpForwards.remove(normalizedId);
        if (removed != null) {
            pendingInbound.remove(normalizedId);
            removed.forwarder().cancel(true);
            sendPortForwardDisconnectEvent(normalizedId, "udp_closed");
        }
    }

    /**
     * Skips the whole round when shutting down, when there is no address, or when the relay
     * session is closed; otherwise sends one player_metrics message per open player.
     */
    private void broadcastPlayerMetrics() {
        if (shutdown.get()) {
            return;
        }
        final TunnelAddress address = tunnelAddress;
        if (address == null) {
            return;
        }
        if (!session.isOpen()) {
            return;
        }
        players.forEach((clientId, slot) -> {
            final RelayPlayerSession playerSession = slot.session();
            if (playerSession == null || !playerSession.isOpen()) {
                return;
            }
            final RelayPlayerSession.PlayerMetrics metrics = playerSession.snapshotMetrics();
            final JsonObject payload = new JsonObject();
            payload.addProperty("type", "player_metrics");
            payload.addProperty("tunnelId", address.value());
            payload.addProperty("clientId", clientId);
            payload.addProperty("username", slot.username());
            payload.addProperty("ip", slot.ip());
            payload.addProperty("upstream_bytes", metrics.upstreamBytes());
            payload.addProperty("downstream_bytes", metrics.downstreamBytes());
            final long now = System.currentTimeMillis();
            // Both ages are clamped at zero; for example, connectedAt 1000 and now 6000 give an
            // uptime_ms of 5000.
            payload.addProperty("uptime_ms", Math.max(0L, now - metrics.connectedAt()));
            payload.addProperty("last_activity_ms", Math.max(0L, now - metrics.lastActivityAt()));
            session.sendControlMessage(payload);
        });
    }

    private void sendDisconnectEvent(final String clientId, final String reason) {
        final TunnelAddress address = tunnelAddress;
        if (address == null) {
            return;
        }
        final JsonObject payload = new JsonObject();
        // The message carries both "op" and "type" set to player_disconnect; a null reason leaves
        // out the reason field.
        payload.addProperty("op", "player_disconnect");
        payload.addProperty("type", "player_disconnect");
        payload.addProperty("tunnelId", address.value());
        payload.addProperty("clientId", clientId);
        if (reason != null) {
            payload.addProperty("reason", reason);
        }
        session.sendControlMessage(payload);
    }

    private void sendPortForwardDisconnectEvent(final String clientId, final String reason) {
        final TunnelAddress address = tunnelAddress;
        if (address == null) {
            return;
        }
        final JsonObject payload = new JsonObject();
        payload.addProperty("type", "port_forward_disconnect");
        // Unlike player events, this message names the tunnel under the "address" key, not
        // "tunnelId".
        payload.addProperty("address", address.value());
        payload.addProperty("clientId", clientId);
        if (reason != null) {
            payload.addProperty("reason", reason);
        }
        session.sendControlMessage(payload);
    }

    /**
     * Drops any backlog and sends a disconnect event; an already attached slot under this id is
     * not touched.
     */
    public void rejectPlayer(final String clientId, final String reason) {
        final String normalized = normalizeClientId(clientId);
        pendingInbound.remove(normalized);
        sendDisconnectEvent(normalized, reason);
    }

    /**
     * Called when the relay announces a player, before its socket is opened. Frames for the id are
     * buffered from here until it attaches or is rejected.
     */
    public void expectPlayer(final String clientId) {
        // putIfAbsent keeps an existing backlog and its buffered frames when the id is announced
        // twice.
        pendingInbound.putIfAbsent(normalizeClientId(clientId), new PendingBacklog());
    }

    private void releaseUdpEndpoint(final String clientId) {
        final UdpTunnelManager manager = this.udpTunnelManager;
        if (manager != null) {
            manager.removeClient(clientId);
        }
    }

    /**
     * Strips every non-hex character, then lower-cases. For example, a hyphenated 36-character id
     * with 4 hyphens becomes 32 hex characters; a null input or any other length throws
     * IllegalArgumentException.
     */
    private static String normalizeClientId(final String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("Missing clientId");
        }
        final String clean = raw.replaceAll("[^0-9a-fA-F]", "").toLowerCase(Locale.ROOT);
        if (clean.length() != CLIENT_ID_BYTES * 2) {
            throw new IllegalArgumentException("Invalid clientId: " + raw);
        }
        return clean;
    }

    /**
     * Expects a normalized id and parses each pair in base 16; for example, "ff" becomes (byte)
     * -1.
     */
    private static byte[] decodeClientId(final String clientId) {
        final byte[] bytes = new byte[CLIENT_ID_BYTES];
        for (int i = 0; i < CLIENT_ID_BYTES; i++) {
            final int index = i * 2;
            bytes[i] = (byte) Integer.parseInt(clientId.substring(index, index + 2), 16);
        }
        return bytes;
    }

    /**
     * Formatting a negative byte with %02x adds 256 first, so (byte) -1 prints as "ff", matching
     * the decode side.
     */
    private static String bytesToHex(final byte[] data, final int offset, final int length) {
        final StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            builder.append(String.format(Locale.ROOT, "%02x", data[i]));
        }
        return builder.toString();
    }

    /**
     * The username and ip are kept only for logs and metrics messages.
     */
    private record PlayerSlot(RelayPlayerSession session, Future<?> forwarder, String username, String ip) {
    }

    private record ForwardTcpSlot(RelayPlayerSession session, Future<?> forwarder, int localPort) {
    }

    private record ForwardUdpSlot(RelayUdpForwardSession session, Future<?> forwarder, int localPort) {
    }

    /**
     * The running byte count sits next to the deque, so the limit check never re-sums the
     * payloads; clear resets both together.
     */
    private static final class PendingBacklog {
        private final ConcurrentLinkedDeque<byte[]> frames = new ConcurrentLinkedDeque<>();
        private final AtomicInteger bytes = new AtomicInteger();

        ConcurrentLinkedDeque<byte[]> frames() {
            return frames;
        }

        AtomicInteger bytes() {
            return bytes;
        }

        void clear() {
            frames.clear();
            bytes.set(0);
        }
    }

}
