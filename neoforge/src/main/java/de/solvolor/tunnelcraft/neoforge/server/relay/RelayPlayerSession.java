/*
 * Relays one remote player's TCP socket through a PacketBridge using two threads. One reads socket
 * bytes and submits them to the relay, and the other polls the relay and writes to the socket.
 * Both count bytes and stamp the last activity time. start must be called after construction to
 * begin pumping. terminate tears everything down once, whichever pump or caller gets there first,
 * and reports the cause to the callback.
 */
package de.solvolor.tunnelcraft.neoforge.server.relay;

import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Holds TCP socket and per-session resources for a remotely connected player.
 */
public final class RelayPlayerSession {

    /**
     * Longest wait in one poll, so the writer rechecks the closed flag at least every millisecond.
     */
    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(1);

    private final String clientId;
    private final String username;
    private final String remoteIp;
    private final Socket socket;
    private final PacketBridge bridge = new PacketBridge();
    /**
     * Exactly two threads, one per direction.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayPlayer");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * closed guards the teardown and terminated guards the callback; both are set only inside
     * terminate.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();
    private final Consumer<TerminationReport> onTermination;
    private final AtomicLong upstreamBytes = new AtomicLong();
    private final AtomicLong downstreamBytes = new AtomicLong();
    private final long connectedAt = System.currentTimeMillis();
    /**
     * Starts at the connect time, so a session that never moves data reports lastActivity equal to
     * connectedAt.
     */
    private final AtomicLong lastActivity = new AtomicLong(connectedAt);

    public RelayPlayerSession(String clientId,
                              String username,
                              String remoteIp,
                              Socket socket,
                              Consumer<TerminationReport> onTermination) {
        this.clientId = Objects.requireNonNull(clientId, "clientId");
        this.username = username == null ? "unknown" : username;
        this.remoteIp = remoteIp == null ? "0.0.0.0" : remoteIp;
        this.socket = Objects.requireNonNull(socket, "socket");
        this.onTermination = onTermination;
        tuneSocket(this.socket);
    }

    /**
     * Turning Nagle off sends small game packets without waiting; the 256 * 1024 = 262,144-byte
     * buffer sizes are requests, and any failure leaves the defaults in place.
     */
    private static void tuneSocket(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(256 * 1024);
            socket.setSendBufferSize(256 * 1024);
        } catch (IOException ignored) {
            // ignore failures; defaults are acceptable
        }
    }

    /**
     * Kept out of the constructor, so callers can register the session before any bytes flow.
     */
    public void start() {
        executor.submit(this::pumpSocketToBridge);
        executor.submit(this::pumpBridgeToSocket);
    }

    public String clientId() {
        return clientId;
    }

    public PacketBridge bridge() {
        return bridge;
    }

    public long upstreamBytes() {
        return upstreamBytes.get();
    }

    public long downstreamBytes() {
        return downstreamBytes.get();
    }

    public long connectedAt() {
        return connectedAt;
    }

    public long lastActivityAt() {
        return lastActivity.get();
    }

    public PlayerMetrics snapshotMetrics() {
        // Each counter is read separately, so a snapshot taken under traffic may mix values from
        // slightly different moments.
        return new PlayerMetrics(upstreamBytes.get(), downstreamBytes.get(), connectedAt, lastActivity.get());
    }

    public String username() {
        return username;
    }

    public String remoteIp() {
        return remoteIp;
    }

    public boolean isOpen() {
        return !closed.get();
    }

    public void close(TerminationCause cause) {
        terminate(cause, null);
    }

    private void pumpSocketToBridge() {
        try {
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The flag is checked before each read, but a read already blocked only ends when
            // terminate closes the socket and the read throws.
            while (!closed.get() && (read = input.read(buffer)) != -1) {
                // Copies only the bytes read: a 300-byte read gives a 300-byte payload even though
                // the buffer is 8192 bytes.
                byte[] payload = Arrays.copyOf(buffer, read);
                upstreamBytes.addAndGet(read);
                lastActivity.set(System.currentTimeMillis());
                bridge.submitToRelay(payload);
            }
            // End of stream from the player gives SOCKET_CLOSED; if the session was already
            // terminated, this call does nothing.
            terminate(TerminationCause.SOCKET_CLOSED, null);
        } catch (IOException ex) {
            terminate(TerminationCause.SOCKET_ERROR, ex);
        }
    }

    private void pumpBridgeToSocket() {
        try {
            OutputStream output = socket.getOutputStream();
            while (!closed.get()) {
                byte[] payload = bridge.pollFromRelay(BRIDGE_POLL_INTERVAL);
                // A null poll result means nothing arrived within the interval, so the loop goes
                // back to check the closed flag.
                if (payload == null) {
                    continue;
                }
                output.write(payload);
                // Flushing after each payload sends it at once instead of holding it in the
                // stream.
                output.flush();
                downstreamBytes.addAndGet(payload.length);
                lastActivity.set(System.currentTimeMillis());
            }
        } catch (IOException ex) {
            terminate(TerminationCause.SOCKET_ERROR, ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; when shutdownNow caused the interrupt, closed is
            // already set and terminate returns at once.
            Thread.currentThread().interrupt();
            terminate(TerminationCause.SOCKET_ERROR, ex);
        }
    }

    private void terminate(TerminationCause cause, Throwable error) {
        // Only the first caller, whether a pump or close, runs the teardown; every later call
        // returns here.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        bridge.clear();
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closing
        }
        // Interrupts both pump threads, which may include the thread running this method; the
        // remaining steps still run.
        executor.shutdownNow();
        if (terminated.compareAndSet(false, true) && onTermination != null) {
            onTermination.accept(new TerminationReport(clientId, cause, error));
        }
        // Only errors that carry an exception are logged; REQUESTED and SOCKET_CLOSED end
        // silently.
        if (cause == TerminationCause.SOCKET_ERROR && error != null) {
            TunnelLogger.forArea("Server").warn("Relay player session {} failed: {}", clientId, error.getMessage());
        }
    }

    public record TerminationReport(String clientId, TerminationCause cause, Throwable error) {
    }

    public enum TerminationCause {
        REQUESTED,
        SOCKET_CLOSED,
        SOCKET_ERROR
    }

    public record PlayerMetrics(long upstreamBytes, long downstreamBytes, long connectedAt, long lastActivityAt) {
    }
}
