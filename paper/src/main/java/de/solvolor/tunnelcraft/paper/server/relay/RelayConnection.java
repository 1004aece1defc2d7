/*
 * Multiplexes many player streams over one RelaySession. A single pump thread polls the relay
 * bridge, reads the 16-byte client id at the front of each frame and hands the rest to that
 * player's RelayPlayerSession, or to the UDP tunnel manager when the payload starts with
 * UDP_MAGIC. Each attached player gets a forwarder task that puts the id header in front of its
 * outgoing payloads and submits them to the relay. Frames for ids announced by expectPlayer but
 * not yet attached wait in a bounded backlog, which attachPlayer replays under the pendingInbound
 * lock. A scheduled task reports per-player metrics every second, and removals send a
 * player_disconnect control message.
 */
package de.solvolor.tunnelcraft.paper.server.relay;

import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftConstants;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.UdpTunnelManager;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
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

/**
 * Multiplexes relayed player sessions over a single relay session, routing frames
 * by their client id header and reporting player metrics and disconnects.
 */
public final class RelayConnection {

    /**
     * Length of the id header on the wire; as a map key the same id is 32 lowercase hex
     * characters.
     */
    private static final int CLIENT_ID_BYTES = 16;
    /**
     * Poll timeout, kept short so the loops recheck shutdown and isOpen about every millisecond.
     */
    private static final Duration ROUTING_POLL_INTERVAL = Duration.ofMillis(1);
    /**
     * Per-client backlog limits; when either is exceeded the oldest frames are dropped first.
     */
    private static final int MAX_PENDING_FRAMES = 32;
    private static final int MAX_PENDING_BYTES = 2_000_000;

    private final RelaySession session;
    /**
     * One thread, so inbound frames are routed in the order the relay bridge gives them.
     */
    private final ExecutorService relayPumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayInbound");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs one long-lived forwarder task per attached player.
     */
    private final ExecutorService forwardExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayForward");
        thread.setDaemon(true);
        return thread;
    });
    private final ConcurrentMap<String, PlayerSlot> players = new ConcurrentHashMap<>();
    /**
     * The map object is also the lock that hands frames over between routeFrame and attachPlayer.
     */
    private final ConcurrentMap<String, PendingBacklog> pendingInbound = new ConcurrentHashMap<>();
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private final ScheduledExecutorService metricsExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayMetrics");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile because the metrics thread reads it while updateTunnelAddress may replace it.
     */
    private volatile TunnelAddress tunnelAddress;
    private volatile UdpTunnelManager udpTunnelManager;
    private Future<?> inboundPump;

    /**
     * The pump starts at once and the first metrics report runs one second after construction.
     */
    public RelayConnection(TunnelAddress tunnelAddress, RelaySession session) {
        this.session = Objects.requireNonNull(session, "session");
        this.tunnelAddress = Objects.requireNonNull(tunnelAddress, "tunnelAddress");
        this.inboundPump = relayPumpExecutor.submit(this::pumpInboundFrames);
        metricsExecutor.scheduleAtFixedRate(this::broadcastPlayerMetrics, 1, 1, TimeUnit.SECONDS);
    }

    public void updateTunnelAddress(TunnelAddress address) {
        this.tunnelAddress = Objects.requireNonNull(address, "address");
    }

    /**
     * While no manager is set, or it is disabled, magic-prefixed payloads from players are
     * dropped.
     */
    public void attachUdpTunnel(UdpTunnelManager manager) {
        this.udpTunnelManager = manager;
    }

    public void attachPlayer(String clientId, String username, String ip, Socket socket) throws IOException {
        // Throws IllegalArgumentException for a bad id before any session or task is created.
        String normalizedId = normalizeClientId(clientId);
        byte[] clientIdBytes = decodeClientId(normalizedId);
        RelayPlayerSession playerSession = new RelayPlayerSession(normalizedId, username, ip, socket, report ->
            handleTermination(report, normalizedId));
        playerSession.start();

        // The forwarder is created before the slot exists and carries the decoded header, so
        // sendFrame needs no lookup.
        Future<?> forwarder = forwardExecutor.submit(() -> forwardOutboundFrames(normalizedId, clientIdBytes, playerSession));
        // routeFrame looks the slot up under the same lock, so every frame is either in the
        // backlog replayed here or routed after the replay.
        synchronized (pendingInbound) {
            PlayerSlot previous = players.put(normalizedId, new PlayerSlot(playerSession, forwarder, username, ip));
            if (previous != null) {
                // Closing with REQUESTED makes handleTermination ignore the old session, so it
                // cannot remove the new slot.
                previous.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
                previous.forwarder().cancel(true);
            }
            flushPendingFrames(normalizedId, playerSession);
        }
        TunnelLogger.forArea("Server").info("Relay player {} connected ({})", username, normalizedId);
    }

    /**
     * Does nothing for an id with no slot, not even send an event.
     */
    public void closePlayer(String clientId, boolean notifyEdge, String reason) {
        String normalized = normalizeClientId(clientId);
        // The slot is removed first, so routeFrame finds no slot and, with the backlog removed
        // next, drops further frames for this id.
        PlayerSlot slot = players.remove(normalized);
        if (slot == null) {
            return;
        }
        pendingInbound.remove(normalized);
        releaseUdpEndpoint(normalized);
        slot.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
        // cancel(true) interrupts the forwarder's poll so its loop ends.
        slot.forwarder().cancel(true);
        if (notifyEdge) {
            sendDisconnectEvent(normalized, reason);
        }
        TunnelLogger.forArea("Server").info("Relay player {} removed: {}", slot.username(), reason);
    }

    public void shutdown() {
        // Only the first call runs; later calls return at once.
        if (!shutdown.compareAndSet(false, true)) {
            return;
        }
        if (inboundPump != null) {
            inboundPump.cancel(true);
        }
        relayPumpExecutor.shutdownNow();
        metricsExecutor.shutdownNow();
        // Players are closed without notifying the edge; the concurrent map allows removal during
        // this loop.
        for (String clientId : players.keySet()) {
            closePlayer(clientId, false, "relay_shutdown");
        }
        forwardExecutor.shutdownNow();
    }

    private void pumpInboundFrames() {
        PacketBridge bridge = session.bridge();
        while (!shutdown.get()) {
            try {
                byte[] frame = bridge.pollFromRelay(ROUTING_POLL_INTERVAL);
                if (frame == null) {
                    continue;
                }
                routeFrame(frame);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                TunnelLogger.forArea("Server").error("Failed to route relay frame: {}", ex.getMessage());
            }
        }
    }

    // Each frame starts with the 16-byte client id; frames for announced clients are buffered until they attach.
    private void routeFrame(byte[] frame) {
        // A frame of exactly 16 bytes passes and routes an empty payload.
        if (frame.length < CLIENT_ID_BYTES) {
            TunnelLogger.forArea("Server").warn("Received truncated relay frame ({} bytes)", frame.length);
            return;
        }
        // Produces the same lowercase form as normalizeClientId, so the map lookup matches.
        String clientId = bytesToHex(frame, 0, CLIENT_ID_BYTES);
        PlayerSlot slot;
        synchronized (pendingInbound) {
            slot = players.get(clientId);
            if (slot == null) {
                // The id header is stripped before buffering; the replay hands each payload to
                // deliverToPlayer, as below.
                bufferPendingFrame(clientId, Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length));
                return;
            }
        }
        // Delivery happens outside the lock so a slow bridge does not block attachPlayer.
        deliverToPlayer(clientId, slot.session(), Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length));
    }

    /**
     * Routes one payload of an attached player, live or replayed from its backlog.
     */
    private void deliverToPlayer(String clientId, RelayPlayerSession playerSession, byte[] payload) {
        if (payload.length >= TunnelcraftConstants.UDP_MAGIC.length
            && startsWithMagic(payload, TunnelcraftConstants.UDP_MAGIC)) {
            UdpTunnelManager manager = udpTunnelManager;
            if (manager != null && manager.isEnabled()) {
                // With a magic of m bytes, a payload of m+5 bytes leaves 5 bytes for the manager.
                byte[] udpPayload = Arrays.copyOfRange(payload, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
                manager.handleClientPayload(clientId, udpPayload);
            }
            return;
        }
        // Every other payload goes unchanged to the player's bridge.
        playerSession.bridge().submitToMinecraft(payload);
    }

    private void forwardOutboundFrames(String clientId, byte[] header, RelayPlayerSession playerSession) {
        PacketBridge bridge = playerSession.bridge();
        // Ends on shutdown, when the player session closes, or on interruption from cancel(true).
        while (!shutdown.get() && playerSession.isOpen()) {
            try {
                byte[] payload = bridge.pollToSend(ROUTING_POLL_INTERVAL);
                if (payload == null) {
                    continue;
                }
                sendFrame(header, payload);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void sendFrame(byte[] header, byte[] payload) {
        // Layout: id header, then payload; a 100-byte payload gives a 116-byte frame.
        byte[] frame = new byte[CLIENT_ID_BYTES + payload.length];
        System.arraycopy(header, 0, frame, 0, CLIENT_ID_BYTES);
        System.arraycopy(payload, 0, frame, CLIENT_ID_BYTES, payload.length);
        session.bridge().submitToRelay(frame);
    }

    /**
     * Expects the normalized 32-hex id, since it is used as the map key and decoded as is; unknown
     * ids are dropped.
     */
    public void sendUdpToClient(String clientId, byte[] payload) {
        PlayerSlot slot = players.get(clientId);
        if (slot == null) {
            return;
        }
        byte[] header = decodeClientId(clientId);
        byte[] magicPrefixed = prependMagic(payload);
        byte[] frame = new byte[CLIENT_ID_BYTES + magicPrefixed.length];
        System.arraycopy(header, 0, frame, 0, CLIENT_ID_BYTES);
        // The frame is id header, UDP_MAGIC, then the datagram, the layout deliverToPlayer
        // recognizes on the inbound side.
        System.arraycopy(magicPrefixed, 0, frame, CLIENT_ID_BYTES, magicPrefixed.length);
        session.bridge().submitToRelay(frame);
    }

    private static byte[] prependMagic(byte[] payload) {
        byte[] out = new byte[TunnelcraftConstants.UDP_MAGIC.length + payload.length];
        System.arraycopy(TunnelcraftConstants.UDP_MAGIC, 0, out, 0, TunnelcraftConstants.UDP_MAGIC.length);
        System.arraycopy(payload, 0, out, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
        return out;
    }

    private static boolean startsWithMagic(byte[] payload, byte[] magic) {
        if (payload.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (payload[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    private void bufferPendingFrame(String clientId, byte[] payload) {
        // Only an id that expectPlayer announced has a backlog, so frames for a departed player
        // are dropped.
        PendingBacklog backlog = pendingInbound.get(clientId);
        if (payload == null || backlog == null) {
            return;
        }
        backlog.frames().addLast(payload);
        backlog.bytes().addAndGet(payload.length);
        // With 32 frames held, adding one makes 33, so the oldest is dropped; a single payload
        // over 2,000,000 bytes drops itself and leaves the backlog empty.
        while (backlog.frames().size() > MAX_PENDING_FRAMES || backlog.bytes().get() > MAX_PENDING_BYTES) {
            byte[] dropped = backlog.frames().pollFirst();
            if (dropped != null) {
                backlog.bytes().addAndGet(-dropped.length);
            }
        }
    }

    private void flushPendingFrames(String clientId, RelayPlayerSession playerSession) {
        // Removing the backlog first means frames after the replay are delivered live, not
        // buffered again.
        PendingBacklog backlog = pendingInbound.remove(clientId);
        if (backlog == null || backlog.frames().isEmpty()) {
            return;
        }
        // Replays in arrival order, oldest first.
        backlog.frames().forEach(payload -> deliverToPlayer(clientId, playerSession, payload));
        backlog.clear();
    }

    private void handleTermination(RelayPlayerSession.TerminationReport report, String normalizedId) {
        // Requested closes come from closePlayer or a replacing attach, which clean up themselves.
        if (report.cause() == RelayPlayerSession.TerminationCause.REQUESTED) {
            return;
        }
        // A replacement attached under the same id is still open, so only the closed session's own
        // slot is removed.
        PlayerSlot removed = players.get(normalizedId);
        // remove(key, value) removes the slot only while it is still this one, so a slot swapped
        // in meanwhile survives.
        if (removed != null && !removed.session().isOpen() && players.remove(normalizedId, removed)) {
            pendingInbound.remove(normalizedId);
            releaseUdpEndpoint(normalizedId);
            removed.forwarder().cancel(true);
            // The reason sent is the cause's enum name in lower case.
            sendDisconnectEvent(normalizedId, report.cause().name().toLowerCase(Locale.ROOT));
            TunnelLogger.forArea("Server").info("Relay player {} closed ({})", removed.username(), report.cause());
        }
    }

    private void broadcastPlayerMetrics() {
        if (shutdown.get()) {
            return;
        }
        TunnelAddress address = tunnelAddress;
        // Reports are skipped while the relay session is closed.
        if (address == null || !session.isOpen()) {
            return;
        }
        // Sends one control message per open player each run.
        players.forEach((clientId, slot) -> {
            RelayPlayerSession playerSession = slot.session();
            if (playerSession == null || !playerSession.isOpen()) {
                return;
            }
            RelayPlayerSession.PlayerMetrics metrics = playerSession.snapshotMetrics();
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "player_metrics");
            payload.addProperty("tunnelId", address.value());
            payload.addProperty("clientId", clientId);
            payload.addProperty("username", slot.username());
            payload.addProperty("ip", slot.ip());
            payload.addProperty("upstream_bytes", metrics.upstreamBytes());
            payload.addProperty("downstream_bytes", metrics.downstreamBytes());
            long now = System.currentTimeMillis();
            // Clamped at zero, so a timestamp ahead of now reports 0; connectedAt 5000 ms before
            // now gives 5000.
            payload.addProperty("uptime_ms", Math.max(0L, now - metrics.connectedAt()));
            payload.addProperty("last_activity_ms", Math.max(0L, now - metrics.lastActivityAt()));
            session.sendControlMessage(payload);
        });
    }

    private void sendDisconnectEvent(String clientId, String reason) {
        TunnelAddress address = tunnelAddress;
        if (address == null) {
            return;
        }
        JsonObject payload = new JsonObject();
        // The event carries both op and type with the same value.
        payload.addProperty("op", "player_disconnect");
        payload.addProperty("type", "player_disconnect");
        payload.addProperty("tunnelId", address.value());
        payload.addProperty("clientId", clientId);
        // A null reason leaves the reason field out.
        if (reason != null) {
            payload.addProperty("reason", reason);
        }
        session.sendControlMessage(payload);
    }

    /**
     * Leaves the players map untouched and sends the event even if the id was never announced.
     */
    public void rejectPlayer(String clientId, String reason) {
        String normalized = normalizeClientId(clientId);
        pendingInbound.remove(normalized);
        sendDisconnectEvent(normalized, reason);
    }

    private void releaseUdpEndpoint(String clientId) {
        UdpTunnelManager manager = udpTunnelManager;
        if (manager != null) {
            manager.removeClient(clientId);
        }
    }

    /**
     * Called when the relay announces a player, before its socket is opened. Frames for the id are
     * buffered from here until it attaches or is rejected.
     */
    public void expectPlayer(String clientId) {
        // putIfAbsent keeps a backlog that already holds frames if the id is announced again.
        pendingInbound.putIfAbsent(normalizeClientId(clientId), new PendingBacklog());
    }

    private static String normalizeClientId(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("Missing clientId");
        }
        // Drops every non-hex character and lowercases, so "0123456789ABCDEF-0123456789abcdef"
        // becomes 32 lowercase hex characters; any other resulting length throws.
        String clean = raw.replaceAll("[^0-9a-fA-F]", "").toLowerCase(Locale.ROOT);
        if (clean.length() != CLIENT_ID_BYTES * 2) {
            throw new IllegalArgumentException("Invalid clientId: " + raw);
        }
        return clean;
    }

    private static byte[] decodeClientId(String clientId) {
        byte[] bytes = new byte[CLIENT_ID_BYTES];
        for (int i = 0; i < CLIENT_ID_BYTES; i++) {
            int index = i * 2;
            // Each pair of hex digits becomes one byte, e.g. "0a" gives 10 and "ff" gives 255,
            // stored as -1.
            bytes[i] = (byte) Integer.parseInt(clientId.substring(index, index + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // %02x on a byte prints two lowercase digits, e.g. -1 gives "ff" and 10 gives "0a".
            builder.append(String.format(Locale.ROOT, "%02x", data[i]));
        }
        return builder.toString();
    }

    /**
     * Everything closePlayer and handleTermination need to tear down one player and report it.
     */
    private record PlayerSlot(
        RelayPlayerSession session,
        Future<?> forwarder,
        String username,
        String ip
    ) {
    }

    /**
     * The deque and running byte total are updated separately; bufferPendingFrame and clear keep
     * them in step.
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
