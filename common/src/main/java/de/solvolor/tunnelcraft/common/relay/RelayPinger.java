/*
 * Runs a one-shot status probe. It opens a WebSocket to the relay, sends server_ping for a tunnel
 * address and completes a future with a ServerStatusSnapshot built from the first
 * server_ping_reply. PingListener holds the per-probe state and settles the future from its
 * callbacks. ping adds handshake-failure propagation, socket abort on failure and an overall
 * 6-second timeout. Whichever outcome comes first wins, and later completions do nothing.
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

public final class RelayPinger {
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public CompletableFuture<ServerStatusSnapshot> ping(URI relayUri, TunnelAddress address) {
        CompletableFuture<ServerStatusSnapshot> future = new CompletableFuture<>();
        // A failed handshake reaches exceptionally and fails the returned future.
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
        // orTimeout fails this same future with a TimeoutException after 6 seconds, which then
        // triggers the abort registered above.
        return future.orTimeout(6, TimeUnit.SECONDS);
    }

    private static final class PingListener implements WebSocket.Listener {
        private final TunnelAddress address;
        private final CompletableFuture<ServerStatusSnapshot> future;
        /**
         * Stamped in onOpen just before sending; while it is still 0 the latency is reported as 0.
         */
        private long startNanos;
        private WebSocket socket;
        /**
         * Collects text fragments until a frame marked last arrives.
         */
        private final StringBuilder textBuffer = new StringBuilder();

        private PingListener(TunnelAddress address, CompletableFuture<ServerStatusSnapshot> future) {
            this.address = address;
            this.future = future;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            this.socket = webSocket;
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "server_ping");
            payload.addProperty("address", address.value());
            // Taken after the handshake, so latency covers only the request and its reply.
            startNanos = System.nanoTime();
            webSocket.sendText(RelayJson.stringify(payload), true);
            // The JDK WebSocket delivers no messages until demand is requested.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (last) {
                try {
                    RelayTextMessage message = RelayTextMessage.parse(textBuffer.toString());
                    // Messages of any other type are ignored; the buffer is reset and reading
                    // continues.
                    if ("server_ping_reply".equals(message.type())) {
                        // For example, a start of 1,000,000,000 ns and a reply at 1,045,000,000 ns
                        // give 45 ms.
                        long latency = startNanos > 0L ? TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos) : 0L;
                        future.complete(ServerStatusSnapshot.fromJson(message.payload(), latency));
                        // The future is already done here, so the resulting onClose leaves the
                        // result in place.
                        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "done");
                    }
                } catch (RuntimeException ex) {
                    // A malformed reply fails the probe, unless a result was already set.
                    future.completeExceptionally(ex);
                } finally {
                    // Runs on every path, so the next message never starts with leftover text.
                    textBuffer.setLength(0);
                }
            }
            // Demand is requested again even after a reply, so the close and later frames can
            // still be delivered.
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
            // If the socket closes before any reply arrives, the probe fails and the reason is
            // included in the message.
            if (!future.isDone()) {
                future.completeExceptionally(new IllegalStateException("Ping closed before reply: " + reason));
            }
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }
    }
}
