/*
 * Bridges UDP traffic between tunnel clients and a local port on the loopback address. Each
 * client's payloads are sent from its own loopback socket to the target port, and datagrams that
 * arrive on that socket go back to the outbound consumer tagged with the client id. enable and
 * disable set the port and flag under the instance lock; changing the port or disabling closes and
 * forgets every endpoint, so fresh ones are opened on later payloads. Each endpoint runs a receive
 * loop on a daemon pool thread until its socket is closed.
 */
package de.solvolor.tunnelcraft.paper.server.relay;

import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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
 * Routes UDP payloads coming from tunnel clients to a local UDP socket on the Paper host.
 */
public final class UdpTunnelManager {

    /**
     * A cached pool gives each endpoint's blocking receive loop its own thread, and daemon threads
     * do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TunnelCraft-UdpBridge");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed by client id; handleClientPayload and removeClient touch it without the instance lock
     * while enable and disable clear it under that lock.
     */
    private final Map<String, ClientEndpoint> endpoints = new ConcurrentHashMap<>();
    private final BiConsumer<String, byte[]> outbound;
    private volatile boolean enabled;
    private volatile int targetPort;

    public UdpTunnelManager(BiConsumer<String, byte[]> outboundConsumer) {
        this.outbound = Objects.requireNonNull(outboundConsumer, "outboundConsumer");
    }

    /**
     * Ports outside 1..65535 return false and change nothing. Re-enabling on the same port keeps
     * existing endpoints, but a new port closes them because each endpoint fixed its port when
     * created; for example, after enable(25565) a call to enable(19132) closes all endpoints, and
     * the next payload opens a socket aimed at 19132.
     */
    public synchronized boolean enable(int port) {
        if (port <= 0 || port > 65_535) {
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
        this.enabled = false;
        // Reset to 0 so targetPort() reports no port while disabled.
        this.targetPort = 0;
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
        // Disabling first closes every socket so the receive loops exit before shutdownNow stops
        // the pool threads.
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
        if (!enabled || payload == null || payload.length == 0) {
            return;
        }
        // One loopback socket per client, created on the first payload with the port current at
        // that moment. A NoopEndpoint from a failed open stays cached, so that client's traffic is
        // dropped until the client leaves or the map is cleared.
        ClientEndpoint endpoint = endpoints.computeIfAbsent(clientId, id -> startEndpoint(id, targetPort));
        endpoint.forwardToServer(payload);
    }

    /**
     * Binds an ephemeral loopback port so replies return to this socket. On failure it returns a
     * NoopEndpoint instead of null, so handleClientPayload always has an endpoint to call.
     */
    private ClientEndpoint startEndpoint(String clientId, int port) {
        try {
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            ClientEndpoint endpoint = new ClientEndpoint(clientId, socket, port, outbound);
            executor.submit(endpoint::pumpResponses);
            return endpoint;
        } catch (SocketException ex) {
            TunnelLogger.forArea("Server").warn("Unable to open UDP bridge for {}: {}", clientId, ex.getMessage());
            return new NoopEndpoint();
        }
    }

    private static class ClientEndpoint {
        private final String clientId;
        private final DatagramSocket socket;
        private final int serverPort;
        private final BiConsumer<String, byte[]> outboundConsumer;
        /**
         * Set once by close; it lets pumpResponses tell a receive failure caused by closing apart
         * from a real error.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private ClientEndpoint(String clientId,
                               DatagramSocket socket,
                               int serverPort,
                               BiConsumer<String, byte[]> outboundConsumer) {
            this.clientId = clientId;
            this.socket = socket;
            this.serverPort = serverPort;
            this.outboundConsumer = outboundConsumer;
        }

        void forwardToServer(byte[] payload) {
            // A failed send is logged at debug level and the payload is dropped without retry.
            try {
                DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), serverPort);
                socket.send(packet);
            } catch (IOException ex) {
                TunnelLogger.forArea("Server").debug("UDP send failed for {}: {}", clientId, ex.getMessage());
            }
        }

        void pumpResponses() {
            // Sized for the largest UDP payload and reused for every packet, so each datagram is
            // copied to an array of its own length, e.g. a 40-byte reply becomes a 40-byte array,
            // before the consumer gets it.
            byte[] buffer = new byte[65_535];
            while (!closed.get()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    int length = packet.getLength();
                    if (length <= 0) {
                        continue;
                    }
                    byte[] data = Arrays.copyOf(packet.getData(), length);
                    outboundConsumer.accept(clientId, data);
                } catch (IOException ex) {
                    // Once closed, receive throws and the loop ends quietly; an error while still
                    // open is logged and the loop keeps reading.
                    if (!closed.get()) {
                        TunnelLogger.forArea("Server").debug("UDP listen failed for {}: {}", clientId, ex.getMessage());
                    }
                }
            }
        }

        void close() {
            // compareAndSet makes closing idempotent, since removeClient and disable may both
            // reach the same endpoint.
            if (closed.compareAndSet(false, true)) {
                socket.close();
            }
        }
    }

    /**
     * Placeholder endpoint used when no local socket could be opened; it drops all traffic.
     */
    private static final class NoopEndpoint extends ClientEndpoint {
        NoopEndpoint() {
            // The base constructor needs a socket, so it gets an unbound, already-closed one, port
            // 0 and a consumer that discards data.
            super("noop", createClosedSocket(), 0, (id, bytes) -> {
            });
        }

        private static DatagramSocket createClosedSocket() {
            try {
                DatagramSocket socket = new DatagramSocket(null);
                socket.close();
                return socket;
            } catch (SocketException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void forwardToServer(byte[] payload) {
        }

        @Override
        void pumpResponses() {
        }
    }
}
