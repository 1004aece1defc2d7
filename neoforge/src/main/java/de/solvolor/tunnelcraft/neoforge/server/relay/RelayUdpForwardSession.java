/*
 * Forwards datagrams between a PacketBridge and a UDP service on a local port over loopback. One
 * pump polls the bridge and sends each payload as a single datagram to that port. The other
 * receives the service's replies on this session's own socket and submits them back to the bridge.
 * The socket opens in the constructor, which can throw, and the pumps run only after start.
 * terminate ends the session once and reports its cause.
 */
package de.solvolor.tunnelcraft.neoforge.server.relay;

import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class RelayUdpForwardSession {

    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(1);

    private final String clientId;
    /**
     * Destination port on loopback for every forwarded datagram; it is not range-checked here.
     */
    private final int localPort;
    private final DatagramSocket socket;
    private final PacketBridge bridge = new PacketBridge();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayUdpForward");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean terminated = new AtomicBoolean();
    private final Consumer<TerminationReport> onTermination;

    public RelayUdpForwardSession(String clientId, int localPort, Consumer<TerminationReport> onTermination) throws SocketException {
        this.clientId = Objects.requireNonNull(clientId, "clientId");
        this.localPort = localPort;
        this.onTermination = onTermination;
        // Binding an ephemeral loopback port gives the local service a reply address, which
        // pumpUdpToBridge reads from.
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    public void start() {
        executor.submit(this::pumpBridgeToUdp);
        executor.submit(this::pumpUdpToBridge);
    }

    public PacketBridge bridge() {
        return bridge;
    }

    public boolean isOpen() {
        return !closed.get();
    }

    public void close(TerminationCause cause) {
        terminate(cause, null);
    }

    private void pumpBridgeToUdp() {
        // terminate, called from a catch below, sets the flag, so the loop ends on its next check.
        while (!closed.get()) {
            try {
                byte[] payload = bridge.pollFromRelay(BRIDGE_POLL_INTERVAL);
                if (payload == null) {
                    continue;
                }
                DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), localPort);
                socket.send(packet);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // Any failure to send ends the whole session rather than dropping just that
                // datagram.
                terminate(TerminationCause.SOCKET_ERROR, ex);
            } catch (IOException ex) {
                terminate(TerminationCause.SOCKET_ERROR, ex);
            }
        }
    }

    private void pumpUdpToBridge() {
        // Reused for every receive; the copy below keeps exactly the received length.
        byte[] buffer = new byte[65_535];
        while (!closed.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() <= 0) {
                    continue;
                }
                bridge.submitToRelay(Arrays.copyOf(packet.getData(), packet.getLength()));
            } catch (IOException ex) {
                // A receive that fails because terminate closed the socket is skipped; only
                // failures on an open session end it.
                if (!closed.get()) {
                    terminate(TerminationCause.SOCKET_ERROR, ex);
                }
            }
        }
    }

    private void terminate(TerminationCause cause, Throwable error) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        bridge.clear();
        // Closing the socket unblocks the pending receive in pumpUdpToBridge.
        socket.close();
        executor.shutdownNow();
        if (terminated.compareAndSet(false, true) && onTermination != null) {
            onTermination.accept(new TerminationReport(clientId, cause, error));
        }
        if (cause == TerminationCause.SOCKET_ERROR && error != null) {
            // Logged at debug level, and only when an exception was passed in.
            TunnelLogger.forArea("Server").debug("UDP port-forward session {} failed: {}", clientId, error.getMessage());
        }
    }

    /**
     * Unlike the TCP session there is no closed-by-peer cause, since UDP has no end of stream.
     */
    public enum TerminationCause {
        REQUESTED,
        SOCKET_ERROR
    }

    public record TerminationReport(String clientId, TerminationCause cause, Throwable error) {
    }
}
