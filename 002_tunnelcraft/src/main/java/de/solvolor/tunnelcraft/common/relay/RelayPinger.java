/*
 * Opens a fresh WebSocket to the relay for each ping and sends one server_ping message naming the
 * address. The returned future completes with a ServerStatusSnapshot built from the first
 * server_ping_reply, with latency measured from when the listener was created. A failed connect, a
 * socket error, a parse error, or a close before any reply completes the future exceptionally. The
 * future also times out after six seconds.
 */
package de.solvolor.tunnelcraft.common.relay;

import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * Lightweight helper that performs a one-shot relay ping.
 */
public final class RelayPinger {

    private final HttpClient httpClient;

    public RelayPinger() {
        // The 5 s connect timeout bounds only the handshake, and it fits inside the 6 s overall
        // limit set on the returned future.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    public CompletableFuture<ServerStatusSnapshot> ping(URI relayUri, TunnelAddress address) {
        // This future is completed by the listener's callbacks and is separate from the future
        // returned by buildAsync.
        CompletableFuture<ServerStatusSnapshot> future = new CompletableFuture<>();
        httpClient.newWebSocketBuilder()
            .header("User-Agent", "TunnelCraft/Ping")
            .buildAsync(relayUri, new PingListener(address, future))
            // A probe that fails or times out aborts its socket; a reply closes it in onText.
            .thenAccept(socket -> future.whenComplete((snapshot, error) -> {
                if (error != null) {
                    socket.abort();
                }
            }))
            .exceptionally(throwable -> {
                future.completeExceptionally(throwable);
                return null;
            });
        // orTimeout completes this same future with a TimeoutException after 6 s, and that
        // completion also triggers the abort registered above.
        return future.orTimeout(6, TimeUnit.SECONDS);
    }

    private static final class PingListener implements WebSocket.Listener {

        private final TunnelAddress address;
        private final CompletableFuture<ServerStatusSnapshot> future;
        /**
         * Taken at construction, before the handshake starts, so latency includes connect time.
         * For example, a 40 ms handshake followed by a 20 ms reply gives 60.
         */
        private final long startNanos;
        private WebSocket socket;
        private final StringBuilder textBuffer = new StringBuilder();

        private PingListener(TunnelAddress address, CompletableFuture<ServerStatusSnapshot> future) {
            this.address = address;
            this.future = future;
            this.startNanos = System.nanoTime();
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            this.socket = webSocket;
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "server_ping");
            payload.addProperty("address", this.address.value());
            webSocket.sendText(RelayJson.stringify(payload), true);
            // Demand is one message at a time; each onText asks for the next one before returning.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            this.textBuffer.append(data);
            // Fragments build up in textBuffer, and only the last fragment triggers parsing of the
            // whole message.
            if (last) {
                try {
                    RelayTextMessage message = RelayTextMessage.parse(this.textBuffer.toString());
                    // Messages of any other type are ignored and the socket stays open until a
                    // reply, a close, or the timeout.
                    if ("server_ping_reply".equals(message.type())) {
                        long latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                        this.future.complete(ServerStatusSnapshot.fromJson(message.payload(), latency));
                        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "done");
                    }
                } catch (RuntimeException ex) {
                    // A parse failure fails the future. The socket is then aborted by the
                    // whenComplete callback registered in ping.
                    this.future.completeExceptionally(ex);
                } finally {
                    // Cleared whether or not parsing succeeded, so the next message starts from an
                    // empty buffer.
                    this.textBuffer.setLength(0);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            future.completeExceptionally(error);
            TunnelLogger.COMMON.error("Ping websocket error: {}", error.getMessage());
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // A close after the reply is the normal end and changes nothing; a close before it
            // fails the ping with the close reason.
            if (!this.future.isDone()) {
                this.future.completeExceptionally(new IllegalStateException("Ping closed before reply: " + reason));
            }
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }
    }
}
