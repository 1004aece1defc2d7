/*
 * Connects each remote client's UDP payloads to a port on the loopback interface, giving every
 * client id its own loopback socket and a pump thread that hands the replies back, together with
 * the client id, to the outbound consumer. enable sets the target port and must come before any
 * payload is accepted. Endpoints are created lazily by the first payload of a client. They are
 * closed by removeClient, by disable and shutdown, and by enable when the port changes.
 */
package de.solvolor.tunnelcraft.common.relay;

import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * Bridges UDP traffic between remote clients and the world host. Client
 * payloads are forwarded into a local UDP port; responses are pumped back to
 * the outbound consumer.
 */
public final class UdpTunnelManager {

    /**
     * Each pump thread blocks in receive for the life of its endpoint, so the cached pool grows by
     * one thread per open endpoint; daemon threads do not keep the JVM running.
     */
    private final ExecutorService executor;
    /**
     * Keyed by client id, and a value may be a NoopEndpoint when its socket could not be opened.
     */
    private final Map<String, ClientEndpoint> endpoints = new ConcurrentHashMap<>();
    private final BiConsumer<String, byte[]> outbound;

    /**
     * Volatile because handleClientPayload reads these fields without holding the lock that enable
     * and disable take.
     */
    private volatile boolean enabled;
    private volatile int targetPort;

    public UdpTunnelManager(BiConsumer<String, byte[]> outboundConsumer) {
        this.outbound = Objects.requireNonNull(outboundConsumer, "outboundConsumer");
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TunnelCraft-UdpBridge");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * A port outside 1..65535 returns false and changes nothing. Re-enabling on the same port
     * keeps the existing endpoints, but moving, say, from 25565 to 25566 closes and clears them
     * all, because each endpoint fixed its port when it was created.
     */
    public synchronized boolean enable(int port) {
        if (port <= 0 || port > 65535) {
            return false;
        }
        if (enabled && targetPort != port) {
            endpoints.values().forEach(ClientEndpoint::close);
            endpoints.clear();
        }
        this.targetPort = port;
        this.enabled = true;
        TunnelLogger.forArea("Server").info("UDP tunnel enabled on port {}", port);
        return true;
    }

    public synchronized void disable() {
        enabled = false;
        targetPort = 0;
        // Closing each socket makes its blocked receive throw, and the pump loop then sees the
        // closed flag and exits.
        endpoints.values().forEach(ClientEndpoint::close);
        endpoints.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int targetPort() {
        return targetPort;
    }

    public void shutdown() {
        // disable runs first so every socket is closed and the pumps leave their loops before
        // shutdownNow interrupts the pool.
        disable();
        executor.shutdownNow();
    }

    /**
     * Closes the endpoint of a client that has left, which ends its pump thread.
     */
    public void removeClient(String clientId) {
        ClientEndpoint endpoint = endpoints.remove(clientId);
        if (endpoint != null) {
            endpoint.close();
        }
    }

    public void handleClientPayload(String clientId, byte[] payload) {
        // Payloads that arrive while disabled, and null or empty payloads, are dropped without
        // logging.
        if (!enabled || payload == null || payload.length == 0) {
            return;
        }
        // computeIfAbsent makes at most one endpoint per client id, and the endpoint takes the
        // target port read at this moment.
        ClientEndpoint endpoint = endpoints.computeIfAbsent(clientId, id -> startEndpoint(id, targetPort));
        endpoint.forwardToServer(payload);
    }

    private ClientEndpoint startEndpoint(String clientId, int port) {
        try {
            // Port 0 binds an ephemeral port on loopback, so the host's replies come back to this
            // client's own socket.
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            ClientEndpoint endpoint = new ClientEndpoint(clientId, socket, port, outbound);
            executor.submit(endpoint::pumpResponses);
            return endpoint;
        } catch (SocketException ex) {
            TunnelLogger.forArea("Server").warn("Unable to open UDP bridge for {}: {}", clientId, ex.getMessage());
            // The NoopEndpoint stays mapped under clientId, so that client's later payloads are
            // dropped until the client leaves, or disable or a port change clears the map.
            return new NoopEndpoint();
        }
    }

    private static class ClientEndpoint {
        private final String clientId;
        private final DatagramSocket socket;
        private final int serverPort;
        private final BiConsumer<String, byte[]> outboundConsumer;
        /**
         * Set only by close; it lets the pump tell a deliberate close apart from a receive
         * failure.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private ClientEndpoint(String clientId, DatagramSocket socket, int serverPort, BiConsumer<String, byte[]> outboundConsumer) {
            this.clientId = clientId;
            this.socket = socket;
            this.serverPort = serverPort;
            this.outboundConsumer = outboundConsumer;
        }

        void forwardToServer(byte[] payload) {
            try {
                DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), serverPort);
                socket.send(packet);
            } catch (IOException ex) {
                TunnelLogger.forArea("Server").debug("UDP send failed for {}: {}", clientId, ex.getMessage());
            }
        }

        void pumpResponses() {
            // 65,535 bytes holds any UDP datagram; the buffer is reused on every pass, which is
            // why each payload is copied out.
            byte[] buffer = new byte[65_535];
            while (!closed.get()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    int length = packet.getLength();
                    if (length <= 0) {
                        continue;
                    }
                    byte[] payload = Arrays.copyOf(packet.getData(), length);
                    outboundConsumer.accept(clientId, payload);
                } catch (IOException ex) {
                    // A failure after close is expected and is not logged; any other failure is
                    // logged, and the loop keeps listening.
                    if (!closed.get()) {
                        TunnelLogger.forArea("Server").debug("UDP listen failed for {}: {}", clientId, ex.getMessage());
                    }
                }
            }
        }

        void close() {
            // compareAndSet makes close idempotent, so removeClient and disable racing on one
            // endpoint close the socket once.
            if (closed.compareAndSet(false, true)) {
                socket.close();
            }
        }
    }

    /**
     * Overrides both the send and the pump with empty bodies; its socket is already closed, so
     * close only flips the flag.
     */
    private static final class NoopEndpoint extends ClientEndpoint {
        NoopEndpoint() {
            super("noop", createClosedSocket(), 0, (id, bytes) -> {
            });
        }

        @Override
        void forwardToServer(byte[] payload) {
            // no-op
        }

        @Override
        void pumpResponses() {
            // no-op
        }

        private static DatagramSocket createClosedSocket() {
            try {
                // A null address gives an unbound socket; closing it at once gives the superclass
                // a non-null socket that holds no port.
                DatagramSocket socket = new DatagramSocket((SocketAddress) null);
                socket.close();
                return socket;
            } catch (SocketException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
