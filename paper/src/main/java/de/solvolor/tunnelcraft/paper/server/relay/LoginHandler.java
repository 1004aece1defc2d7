package de.solvolor.tunnelcraft.paper.server.relay;

import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.Objects;

/**
 * Handles TunnelCraft relay player connects and disconnects by opening sockets
 * and attaching them to the relay connection.
 */
public final class LoginHandler {

    private final SocketSupplier socketSupplier;
    private final RelayConnection connection;

    public LoginHandler(SocketSupplier socketSupplier, RelayConnection connection) {
        this.socketSupplier = Objects.requireNonNull(socketSupplier, "socketSupplier");
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    /**
     * Any exception while opening the socket or attaching the player is logged and reported to the
     * edge as a rejection with the reason "connect_failure".
     */
    public void handlePlayerConnect(String clientId, String username, String ip) {
        Socket socket = null;
        try {
            connection.expectPlayer(clientId);
            socket = socketSupplier.open();
            socket.setTcpNoDelay(true);
            connection.attachPlayer(clientId, username, ip, socket);
        } catch (Exception ex) {
            TunnelLogger.forArea("Server").error("Unable to create relay session for {}: {}", username, ex.getMessage());
            // A socket opened before the failure is closed, since no session took it over.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Already failed; nothing else to release.
                }
            }
            connection.rejectPlayer(clientId, "connect_failure");
        }
    }

    public void handlePlayerDisconnect(String clientId, String reason) {
        // No disconnect event is sent back to the edge (notifyEdge is false). A null reason is
        // reported as "edge_request".
        connection.closePlayer(clientId, false, reason == null ? "edge_request" : reason);
    }

    @FunctionalInterface
    public interface SocketSupplier {
        Socket open() throws IOException;
    }
}
