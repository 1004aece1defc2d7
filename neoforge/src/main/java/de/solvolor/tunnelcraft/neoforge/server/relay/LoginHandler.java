/*
 * Turns relay connect and disconnect notices for players into calls on a RelayConnection. A
 * connect first announces the client id so that early frames get buffered. It then opens a socket
 * from the supplier, turns on TCP_NODELAY and attaches the socket as the player's session. Any
 * failure on that path closes an already-opened socket and rejects the id, which sends a
 * connect_failure disconnect event.
 */
package de.solvolor.tunnelcraft.neoforge.server.relay;

import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.Objects;

public final class LoginHandler {

    private final SocketSupplier socketSupplier;
    private final RelayConnection connection;

    public LoginHandler(final SocketSupplier socketSupplier, final RelayConnection connection) {
        this.socketSupplier = Objects.requireNonNull(socketSupplier, "socketSupplier");
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    public void handlePlayerConnect(final String clientId, final String username, final String ip) {
        Socket socket = null;
        try {
            // This call must come before the socket opens, so that frames arriving for this id
            // while the socket opens are buffered and not dropped.
            this.connection.expectPlayer(clientId);
            socket = this.socketSupplier.open();
            socket.setTcpNoDelay(true);
            this.connection.attachPlayer(clientId, username, ip, socket);
        } catch (final Exception ex) {
            TunnelLogger.forArea("Server")
                    .error("Unable to create relay session for {}: {}", username, ex.getMessage());
            // A socket opened before the failure is closed, since no session took it over.
            if (socket != null) {
                try {
                    socket.close();
                } catch (final IOException ignored) {
                    // Already failed; nothing else to release.
                }
            }
            this.connection.rejectPlayer(clientId, "connect_failure");
        }
    }

    public void handlePlayerDisconnect(final String clientId, final String reason) {
        // Passing false means no disconnect event is sent back; a null reason is recorded as
        // edge_request.
        this.connection.closePlayer(clientId, false, reason == null ? "edge_request" : reason);
    }

    @FunctionalInterface
    public interface SocketSupplier {
        /**
         * Opens the socket for each connecting player; an IOException here leads to the player
         * being rejected.
         */
        Socket open() throws IOException;
    }
}
