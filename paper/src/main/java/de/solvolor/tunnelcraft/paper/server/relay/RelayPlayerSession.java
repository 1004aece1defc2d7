/*
 * Carries one player's traffic in both directions between a socket and a PacketBridge. After
 * start(), one pooled daemon thread copies socket input into the bridge and another polls the
 * bridge and writes to the socket. Both threads share the closed flag, the byte counters and the
 * last-activity time. Whichever path reaches terminate() first wins: it clears the bridge, closes
 * the socket, stops the threads and reports the cause once.
 */
package de.solvolor.tunnelcraft.paper.server.relay;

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
 * Bridges a Minecraft player socket with the relay-side packet bridge.
 */
public final class RelayPlayerSession {

    /**
     * The writer waits at most this long for a payload, so it rechecks the closed flag at least
     * that often.
     */
    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(1);

    private final String clientId;
    private final String username;
    private final String remoteIp;
    private final Socket socket;
    private final PacketBridge bridge = new PacketBridge();
    /**
     * Two threads are enough, one per direction; they are daemon threads, so they do not keep the
     * JVM running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayPlayer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set once by terminate(); both pump loops test it to stop.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Makes sure the termination callback runs no more than once.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();
    private final Consumer<TerminationReport> onTermination;
    private final AtomicLong upstreamBytes = new AtomicLong();
    private final AtomicLong downstreamBytes = new AtomicLong();
    private final long connectedAt = System.currentTimeMillis();
    private final AtomicLong lastActivity = new AtomicLong(connectedAt);

    public RelayPlayerSession(String clientId, String username, String remoteIp, Socket socket, Consumer<TerminationReport> onTermination) {
        this.clientId = Objects.requireNonNull(clientId, "clientId");
        this.username = username == null ? "unknown" : username;
        this.remoteIp = remoteIp == null ? "0.0.0.0" : remoteIp;
        this.socket = Objects.requireNonNull(socket, "socket");
        this.onTermination = onTermination;
        tuneSocket(socket);
    }

    /**
     * Failures here are ignored, so the session still runs with the socket's default settings.
     * Each buffer requests 256 * 1024 = 262144 bytes.
     */
    private static void tuneSocket(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(256 * 1024);
            socket.setSendBufferSize(256 * 1024);
        } catch (IOException ignored) {
        }
    }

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
        return new PlayerMetrics(
            upstreamBytes.get(),
            downstreamBytes.get(),
            connectedAt,
            lastActivity.get()
        );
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

    /**
     * Reports the given cause with a null error; nothing happens if the session already ended.
     */
    public void close(TerminationCause cause) {
        terminate(cause, null);
    }

    private void pumpSocketToBridge() {
        try {
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Ends on end-of-stream (-1) or when closed; a read that is blocked is released when
            // terminate() closes the socket.
            while (!closed.get() && (read = input.read(buffer)) != -1) {
                // The buffer is reused on the next read, so only the bytes read are copied; a
                // 300-byte read yields a 300-byte payload.
                byte[] payload = Arrays.copyOf(buffer, read);
                upstreamBytes.addAndGet(read);
                lastActivity.set(System.currentTimeMillis());
                bridge.submitToRelay(payload);
            }
            // If the session was already closed elsewhere, terminate() returns at once and this
            // cause is dropped.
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
                // A null result means the poll timed out with no data, so the loop goes back to
                // check the closed flag.
                if (payload == null) {
                    continue;
                }
                output.write(payload);
                output.flush();
                downstreamBytes.addAndGet(payload.length);
                lastActivity.set(System.currentTimeMillis());
            }
        } catch (IOException ex) {
            terminate(TerminationCause.SOCKET_ERROR, ex);
        } catch (InterruptedException ex) {
            // shutdownNow() in terminate() interrupts this thread; the interrupt status is set
            // again before the call reaches the already-closed guard.
            Thread.currentThread().interrupt();
            terminate(TerminationCause.SOCKET_ERROR, ex);
        }
    }

    private void terminate(TerminationCause cause, Throwable error) {
        // Only the first caller continues; later calls, such as the other pump failing on the
        // closed socket, stop here.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        bridge.clear();
        try {
            // Closing the socket unblocks the reader thread.
            socket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
        if (terminated.compareAndSet(false, true) && onTermination != null) {
            onTermination.accept(new TerminationReport(clientId, cause, error));
        }
        // Only failures that come with an exception are logged; normal closes and requested closes
        // are not logged.
        if (cause == TerminationCause.SOCKET_ERROR && error != null) {
            TunnelLogger.forArea("Server").warn("Relay player session {} failed: {}", clientId, error.getMessage());
        }
    }

    public enum TerminationCause {
        REQUESTED,
        SOCKET_CLOSED,
        SOCKET_ERROR
    }

    public record TerminationReport(String clientId, TerminationCause cause, Throwable error) {
    }

    public record PlayerMetrics(
        long upstreamBytes,
        long downstreamBytes,
        long connectedAt,
        long lastActivityAt
    ) {
    }

}
