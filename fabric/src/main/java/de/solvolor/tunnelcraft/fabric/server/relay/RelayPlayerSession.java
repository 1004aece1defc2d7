/*
 * Bridges one player's TCP socket to a PacketBridge using two pump threads. One thread reads
 * socket bytes into the bridge and counts upstream traffic; the other drains the bridge into the
 * socket and counts downstream traffic. Pumping begins only when start is called. Every way the
 * session ends (socket end of stream, socket error, interrupt or an outside close) goes through
 * terminate, which tears everything down once and reports the first cause to the termination
 * callback.
 */
package de.solvolor.tunnelcraft.fabric.server.relay;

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
 * Relay-side representation of a Minecraft player session.
 */
public final class RelayPlayerSession {
    /**
     * Limits how long the writer waits per poll, so it notices closed within about 200 ms.
     */
    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(200);
    private final String clientId;
    private final String username;
    private final String remoteIp;
    private final Socket socket;
    private final PacketBridge bridge = new PacketBridge();
    /**
     * Exactly two threads, one for each pump direction.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayPlayer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * closed gates teardown and stops both pump loops, while terminated separately guards the
     * callback so it fires at most once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean terminated = new AtomicBoolean();
    private final Consumer<TerminationReport> onTermination;
    private final AtomicLong upstreamBytes = new AtomicLong();
    private final AtomicLong downstreamBytes = new AtomicLong();
    /**
     * Wall-clock millis; connectedAt also seeds lastActivity, so an idle session reports its
     * activity time from connect.
     */
    private final long connectedAt = System.currentTimeMillis();
    private final AtomicLong lastActivity = new AtomicLong(connectedAt);

    public RelayPlayerSession(
            String clientId,
            String username,
            String remoteIp,
            Socket socket,
            Consumer<TerminationReport> onTermination
    ) {
        this.clientId = Objects.requireNonNull(clientId, "clientId");
        // A null username or IP falls back to a placeholder, so metrics never carry null for them.
        this.username = username == null ? "unknown" : username;
        this.remoteIp = remoteIp == null ? "0.0.0.0" : remoteIp;
        this.socket = Objects.requireNonNull(socket, "socket");
        this.onTermination = onTermination;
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

    /**
     * Each counter is read separately, so the four values may come from slightly different
     * moments.
     */
    public PlayerMetrics snapshotMetrics() {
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

    /**
     * Only the first terminate call has any effect, so closing a session that has already failed
     * keeps its original cause.
     */
    public void close(TerminationCause cause) {
        terminate(cause, null);
    }

    /**
     * Copies only the bytes actually read; for example, a 300-byte read yields a 300-byte payload
     * from the 8192-byte buffer. End of stream ends the session as SOCKET_CLOSED. If the loop
     * stops because closed was set elsewhere, this terminate call does nothing.
     */
    private void pumpSocketToBridge() {
        try {
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (!closed.get() && (read = input.read(buffer)) != -1) {
                byte[] payload = Arrays.copyOf(buffer, read);
                upstreamBytes.addAndGet(read);
                lastActivity.set(System.currentTimeMillis());
                bridge.submitToRelay(payload);
            }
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
                if (payload == null) {
                    continue;
                }
                // The counter and the activity time change only after the write and flush succeed.
                output.write(payload);
                output.flush();
                downstreamBytes.addAndGet(payload.length);
                lastActivity.set(System.currentTimeMillis());
            }
        } catch (IOException ex) {
            terminate(TerminationCause.SOCKET_ERROR, ex);
        } catch (InterruptedException ex) {
            // An interrupt usually comes from shutdownNow during teardown; by then closed is
            // already set, so the SOCKET_ERROR reported here is discarded by terminate.
            Thread.currentThread().interrupt();
            terminate(TerminationCause.SOCKET_ERROR, ex);
        }
    }

    /**
     * Closing the socket unblocks a read waiting in the other pump, which then fails, calls
     * terminate again and returns at once. shutdownNow interrupts a thread waiting in
     * pollFromRelay. The callback runs on whichever thread ended the session, which may be one of
     * the pump threads.
     */
    private void terminate(TerminationCause cause, Throwable error) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        bridge.clear();
        try {
            socket.close();
        } catch (IOException ignored) {
            // Swallow secondary close errors.
        }
        executor.shutdownNow();
        if (terminated.compareAndSet(false, true) && onTermination != null) {
            onTermination.accept(new TerminationReport(clientId, cause, error));
        }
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

    /**
     * Timestamps are epoch millis taken from System.currentTimeMillis.
     */
    public record PlayerMetrics(long upstreamBytes, long downstreamBytes, long connectedAt, long lastActivityAt) {
    }
}
