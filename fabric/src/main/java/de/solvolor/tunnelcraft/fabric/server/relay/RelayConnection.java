/*
 * Multiplexes many player sockets over one relay session. Each routed frame on the shared session
 * bridge starts with a 16-byte client id, followed by either a Minecraft payload or a UDP payload
 * marked by UDP_MAGIC. One inbound pump thread reads relay frames and routes each one to the
 * matching player's bridge or to the UDP tunnel manager. One forwarder task per player prefixes
 * that player's outbound payloads with its id and submits them to the relay. The players map ties
 * each normalized id to its session and forwarder; closes, replacements and socket failures remove
 * slots from it and report disconnects to the edge as control messages, while a scheduler pushes
 * per-player traffic metrics every second.
 */
package de.solvolor.tunnelcraft.fabric.server.relay;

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
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the mapping between Minecraft clients and their individual relay sockets.
 */
public final class RelayConnection {
    /**
     * Client ids are 16 raw bytes on the wire and 32 lowercase hex characters as map keys.
     */
    private static final int CLIENT_ID_BYTES = 16;
    /**
     * Caps how long each pump loop blocks per poll, and so how quickly it notices shutdown or a
     * closed player session.
     */
    private static final Duration ROUTING_POLL_INTERVAL = Duration.ofMillis(200);

    private final RelaySession session;
    /**
     * Single daemon thread that runs pumpInboundFrames; daemon threads in all three pools keep
     * them from holding the JVM open.
     */
    private final ExecutorService relayPumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayInbound");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Cached pool because each attached player gets its own long-running forwardOutboundFrames
     * task.
     */
    private final ExecutorService forwardExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayForward");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by normalized client id, with at most one slot per id; a newer attach under the same
     * id replaces the older slot.
     */
    private final ConcurrentMap<String, PlayerSlot> players = new ConcurrentHashMap<>();
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private final ScheduledExecutorService metricsExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayMetrics");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because updateTunnelAddress replaces it while the metrics thread and disconnect
     * events read it.
     */
    private volatile TunnelAddress tunnelAddress;
    /**
     * Stays null until attachUdpTunnel; readers copy it into a local first, so the null check and
     * the use see the same value.
     */
    private volatile UdpTunnelManager udpTunnelManager;
    private Future<?> inboundPump;

    public RelayConnection(TunnelAddress tunnelAddress, RelaySession session) {
        this.session = Objects.requireNonNull(session, "session");
        this.tunnelAddress = Objects.requireNonNull(tunnelAddress, "tunnelAddress");
        // Routing and metrics start inside the constructor, so the session must already be usable
        // when this object is built.
        this.inboundPump = relayPumpExecutor.submit(this::pumpInboundFrames);
        this.metricsExecutor.scheduleAtFixedRate(this::broadcastPlayerMetrics, 1, 1, TimeUnit.SECONDS);
    }

    public void updateTunnelAddress(TunnelAddress address) {
        this.tunnelAddress = Objects.requireNonNull(address, "address");
    }

    public void attachUdpTunnel(UdpTunnelManager manager) {
        this.udpTunnelManager = manager;
    }

    /**
     * A malformed id makes normalizeClientId throw IllegalArgumentException before any thread
     * starts or the socket is touched. decodeClientId then builds the 16-byte header that every
     * outbound frame for this player reuses.
     */
    public void attachPlayer(String clientId, String username, String ip, Socket socket) throws IOException {
        String normalizedId = normalizeClientId(clientId);
        byte[] clientIdBytes = decodeClientId(normalizedId);
        // Socket-driven ends of this session report back to handleTermination under the same
        // normalized id.
        RelayPlayerSession playerSession = new RelayPlayerSession(normalizedId, username, ip, socket, report -> {
            handleTermination(report, normalizedId);
        });
        playerSession.start();
        Future<?> forwardTask = forwardExecutor.submit(() -> forwardOutboundFrames(normalizedId, clientIdBytes, playerSession));
        // The new slot is stored before the old one is closed. The old session closes with
        // REQUESTED, which handleTermination ignores, so it can neither remove the new slot nor
        // send a disconnect.
        PlayerSlot previous = players.put(normalizedId, new PlayerSlot(playerSession, forwardTask, username, ip));
        if (previous != null) {
            previous.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
            previous.forwarder().cancel(true);
        }
        TunnelLogger.forArea("Server").info("Relay player {} connected ({})", username, normalizedId);
    }

    /**
     * Removing the slot first means a second call for the same id finds nothing and returns.
     * Closing with REQUESTED keeps handleTermination from reporting again, so the edge hears of
     * this close only when notifyEdge is true.
     */
    public void closePlayer(String clientId, boolean notifyEdge, String reason) {
        String normalized = normalizeClientId(clientId);
        PlayerSlot slot = players.remove(normalized);
        if (slot == null) {
            return;
        }
        releaseUdpEndpoint(normalized);
        slot.session().close(RelayPlayerSession.TerminationCause.REQUESTED);
        slot.forwarder().cancel(true);
        if (notifyEdge) {
            sendDisconnectEvent(normalized, reason);
        }
        TunnelLogger.forArea("Server").info("Relay player {} removed: {}", slot.username(), reason);
    }

    public void shutdown() {
        // compareAndSet lets only the first call proceed; later calls return at once.
        if (!shutdown.compareAndSet(false, true)) {
            return;
        }

        if (inboundPump != null) {
            inboundPump.cancel(true);
        }

        relayPumpExecutor.shutdownNow();
        metricsExecutor.shutdownNow();
        // Players are closed without notifying the edge. Iterating the concurrent map's key set
        // while closePlayer removes entries is allowed.
        for (String clientId : players.keySet()) {
            closePlayer(clientId, false, "relay_shutdown");
        }
        forwardExecutor.shutdownNow();
    }

    /**
     * Runs until shutdown; a null poll result just means the 200 ms wait timed out. An interrupt
     * from shutdown ends the loop, while any other exception is logged and the loop goes on, so
     * one bad frame does not stop routing for every player.
     */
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

    private void routeFrame(byte[] frame) {
        // A frame shorter than the 16-byte id cannot name a client, so it is dropped.
        if (frame.length < CLIENT_ID_BYTES) {
            TunnelLogger.forArea("Server").warn("Received truncated relay frame ({} bytes)", frame.length);
            return;
        }

        // bytesToHex yields the same lowercase form that normalizeClientId produces, so this
        // lookup matches the keys stored by attachPlayer.
        String clientId = bytesToHex(frame, 0, CLIENT_ID_BYTES);
        PlayerSlot slot = players.get(clientId);
        if (slot == null) {
            TunnelLogger.forArea("Server").warn("Ignoring relay payload for unknown client {}", clientId);
            return;
        }

        byte[] payload = Arrays.copyOfRange(frame, CLIENT_ID_BYTES, frame.length);
        // A UDP payload never reaches Minecraft; without an enabled UDP manager it is dropped.
        if (isUdpPayload(payload)) {
            UdpTunnelManager manager = this.udpTunnelManager;
            if (manager != null && manager.isEnabled()) {
                // Strips the magic prefix so the manager receives only the datagram body.
                byte[] udpPayload = Arrays.copyOfRange(payload, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
                manager.handleClientPayload(clientId, udpPayload);
            }
            return;
        }

        slot.session().bridge().submitToMinecraft(payload);
    }

    /**
     * Per-player loop that ends when the relay shuts down, the player session closes, or
     * cancel(true) interrupts the task.
     */
    private void forwardOutboundFrames(String clientId, byte[] header, RelayPlayerSession playerSession) {
        PacketBridge bridge = playerSession.bridge();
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

    /**
     * Example: a 5-byte payload becomes a 21-byte frame, with bytes 0 to 15 holding the id header
     * and bytes 16 to 20 the payload.
     */
    private void sendFrame(byte[] header, byte[] payload) {
        byte[] frame = new byte[CLIENT_ID_BYTES + payload.length];
        System.arraycopy(header, 0, frame, 0, CLIENT_ID_BYTES);
        System.arraycopy(payload, 0, frame, CLIENT_ID_BYTES, payload.length);
        session.bridge().submitToRelay(frame);
    }

    /**
     * clientId must already be in the normalized lowercase form, because it is looked up directly
     * and an unknown id drops the datagram. The frame is laid out as id, then UDP_MAGIC, then
     * payload, the same layout routeFrame recognizes as UDP.
     */
    public void sendUdpToClient(String clientId, byte[] payload) {
        PlayerSlot slot = players.get(clientId);
        if (slot == null) {
            return;
        }

        byte[] header = decodeClientId(clientId);
        byte[] framedPayload = prependMagic(payload);
        byte[] frame = new byte[CLIENT_ID_BYTES + framedPayload.length];
        System.arraycopy(header, 0, frame, 0, CLIENT_ID_BYTES);
        System.arraycopy(framedPayload, 0, frame, CLIENT_ID_BYTES, framedPayload.length);
        session.bridge().submitToRelay(frame);
    }

    /**
     * True only when the payload begins with every byte of UDP_MAGIC; null or shorter payloads are
     * never UDP.
     */
    private static boolean isUdpPayload(byte[] payload) {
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

    private static byte[] prependMagic(byte[] payload) {
        byte[] out = new byte[TunnelcraftConstants.UDP_MAGIC.length + payload.length];
        System.arraycopy(TunnelcraftConstants.UDP_MAGIC, 0, out, 0, TunnelcraftConstants.UDP_MAGIC.length);
        System.arraycopy(payload, 0, out, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
        return out;
    }

    /**
     * Runs on whichever thread ended the player session. REQUESTED closes come from closePlayer or
     * from a replacement, and those paths do their own cleanup, so only socket-driven ends are
     * handled here. The cause name in lowercase, such as socket_error, becomes the disconnect
     * reason.
     */
    private void handleTermination(RelayPlayerSession.TerminationReport report, String normalizedId) {
        if (report.cause() == RelayPlayerSession.TerminationCause.REQUESTED) {
            return;
        }

        // A replacement attached under the same id is still open, so only the closed session's own
        // slot is removed.
        PlayerSlot removed = players.get(normalizedId);
        if (removed != null && !removed.session().isOpen() && players.remove(normalizedId, removed)) {
            releaseUdpEndpoint(normalizedId);
            removed.forwarder().cancel(true);
            sendDisconnectEvent(normalizedId, report.cause().name().toLowerCase(Locale.ROOT));
            TunnelLogger.forArea("Server").info("Relay player {} closed ({})", removed.username(), report.cause());
        }
    }

    private void releaseUdpEndpoint(String clientId) {
        UdpTunnelManager manager = this.udpTunnelManager;
        if (manager != null) {
            manager.removeClient(clientId);
        }
    }

    /**
     * Runs every second on the metrics thread. It does nothing while the relay is shutting down or
     * the relay session is closed, and it skips players whose sessions are already closed.
     */
    private void broadcastPlayerMetrics() {
        if (shutdown.get()) {
            return;
        }
        TunnelAddress address = tunnelAddress;
        if (address == null || !session.isOpen()) {
            return;
        }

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
            // Math.max clamps negative spans if the wall clock moves backwards. For example,
            // connectedAt 10,000 and now 70,000 give uptime_ms 60,000.
            payload.addProperty("uptime_ms", Math.max(0L, now - metrics.connectedAt()));
            payload.addProperty("last_activity_ms", Math.max(0L, now - metrics.lastActivityAt()));
            session.sendControlMessage(payload);
        });
    }

    /**
     * Both op and type carry player_disconnect, and reason is left out when it is null.
     */
    private void sendDisconnectEvent(String clientId, String reason) {
        TunnelAddress address = tunnelAddress;
        if (address == null) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("op", "player_disconnect");
        payload.addProperty("type", "player_disconnect");
        payload.addProperty("tunnelId", address.value());
        payload.addProperty("clientId", clientId);
        if (reason != null) {
            payload.addProperty("reason", reason);
        }
        session.sendControlMessage(payload);
    }

    /**
     * Only notifies the edge; it neither looks up nor changes any local slot.
     */
    public void rejectPlayer(String clientId, String reason) {
        sendDisconnectEvent(normalizeClientId(clientId), reason);
    }

    /**
     * Strips every non-hex character and requires exactly 32 to remain, then lowercases them. For
     * example, 123E4567-E89B-12D3-A456-426614174000 becomes 123e4567e89b12d3a456426614174000. Null
     * or any other length throws IllegalArgumentException.
     */
    private static String normalizeClientId(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("Missing clientId");
        }
        String clean = raw.replaceAll("[^0-9a-fA-F]", "").toLowerCase(Locale.ROOT);
        if (clean.length() != CLIENT_ID_BYTES * 2) {
            throw new IllegalArgumentException("Invalid clientId: " + raw);
        }
        return clean;
    }

    /**
     * Expects the normalized 32-character form; each hex pair becomes one byte, so ff parses to
     * 255 and the cast turns it into -1.
     */
    private static byte[] decodeClientId(String clientId) {
        byte[] bytes = new byte[CLIENT_ID_BYTES];
        for (int i = 0; i < CLIENT_ID_BYTES; i++) {
            int index = i * 2;
            bytes[i] = (byte) Integer.parseInt(clientId.substring(index, index + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // %02x prints a byte in unsigned two-digit form, so -1 gives ff, which is the reverse
            // of decodeClientId.
            builder.append(String.format(Locale.ROOT, "%02x", data[i]));
        }
        return builder.toString();
    }

    /**
     * Keeps username and ip next to the session so metrics and log lines can read them from the
     * slot.
     */
    private record PlayerSlot(RelayPlayerSession session, Future<?> forwarder, String username, String ip) {
    }
}
