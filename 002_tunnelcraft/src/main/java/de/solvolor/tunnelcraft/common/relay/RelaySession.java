/*
 * Wraps one relay WebSocket connection described by a RelaySessionRequest. Each open() builds a
 * new socket with a new listener. When the socket opens, the listener marks the session open,
 * notifies the lifecycle listener, sends a registration message, and starts a pump that forwards
 * packets queued in the PacketBridge as binary frames. Incoming text is parsed and dispatched as
 * control messages, and binary messages go to the bridge and then the listener. With autoReconnect
 * set, a close, an error or a failed connect schedules another open() after two seconds, unless
 * close() was called. The pump and the reconnect tasks share one daemon thread.
 */
package de.solvolor.tunnelcraft.common.relay;

import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents an active WebSocket connection to the TunnelCraft relay service.
 */
public final class RelaySession {

    private final HttpClient httpClient;
    private final RelaySessionRequest request;
    private final RelayLifecycleListener listener;
    private final PacketBridge packetBridge;
    private final ExecutorService executor;
    /**
     * True from onOpen until close, onClose or onError sets it false; the pump loop runs only
     * while it is true.
     */
    private final AtomicBoolean open;
    private final boolean autoReconnect;

    private volatile WebSocket socket;
    private CompletableFuture<?> pumpTask;
    /**
     * Set by close and reset by open. scheduleReconnect checks it both before queuing a retry and
     * again after the delay.
     */
    private volatile boolean userInitiatedClose;
    /**
     * Java's WebSocket rejects a new send while an earlier one is still pending. Text and binary
     * sends therefore hold this lock and wait for completion, keeping at most one send
     * outstanding.
     */
    private final Object socketSendLock = new Object();

    RelaySession(HttpClient httpClient, RelaySessionRequest request, RelayLifecycleListener listener) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.request = Objects.requireNonNull(request, "request");
        // A null listener is replaced by one that uses only the interface defaults, so callbacks
        // below need no null checks.
        this.listener = listener == null ? new RelayLifecycleListener() {} : listener;
        this.packetBridge = new PacketBridge();
        // This single thread runs both the pump loop and reconnect tasks. A reconnect task queued
        // after open turns false runs once the loop has exited.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TunnelCraft-RelayPump");
            thread.setDaemon(true);
            return thread;
        });
        this.open = new AtomicBoolean();
        this.autoReconnect = request.autoReconnect();
    }

    public void open() {
        // Resetting the flag lets closes and errors of this new attempt schedule further
        // reconnects.
        this.userInitiatedClose = false;
        httpClient.newWebSocketBuilder()
            .header("User-Agent", "TunnelCraft/" + this.request.modVersion())
            .buildAsync(this.request.relayUri(), new RelayWebSocketListener())
            .exceptionally(throwable -> {
                handleError(throwable);
                // A failed attempt schedules the next one, as a close does.
                scheduleReconnect();
                return null;
            });
    }

    public void close() {
        this.userInitiatedClose = true;
        // Cleared first so the pump loop exits at its next check.
        this.open.set(false);
        // Packets still queued in the bridge are dropped, not sent.
        this.packetBridge.clear();
        if (this.socket != null) {
            this.socket.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
        }
        if (this.pumpTask != null) {
            this.pumpTask.cancel(true);
        }
        // shutdownNow interrupts the executor thread. That ends a pump waiting in pollToSend and a
        // reconnect task still in its sleep, which returns without reopening.
        this.executor.shutdownNow();
    }

    public boolean isOpen() {
        return this.open.get();
    }

    public PacketBridge bridge() {
        return this.packetBridge;
    }

    public void sendStatus(TunnelAddress address, ServerStatusSnapshot snapshot) {
        // A null address falls back to the address the session was requested for.
        String addr = address == null ? this.request.address().value() : address.value();
        sendControlMessage(RelayPayloads.serverAdvertisement(addr, snapshot));
    }

    public void sendPing(long latencyMs) {
        sendControlMessage(RelayPayloads.latency(latencyMs));
    }

    public void sendControlMessage(JsonObject payload) {
        WebSocket current = this.socket;
        // Before the first onOpen there is no socket, and the message is dropped rather than
        // queued.
        if (current == null) {
            return;
        }
        String serialized = RelayJson.stringify(payload);
        try {
            synchronized (this.socketSendLock) {
                // join holds the lock until the frame is sent. A failed send surfaces as a runtime
                // exception whose cause is reported below.
                current.sendText(serialized, true).join();
            }
        } catch (RuntimeException ex) {
            // The wrapped cause is reported through handleError; the session is not closed here.
            handleError(ex.getCause() != null ? ex.getCause() : ex);
        }
    }

    private void beginPump() {
        this.pumpTask = CompletableFuture.runAsync(() -> {
            while (this.open.get()) {
                try {
                    // The 5 ms wait bounds how long the loop takes to notice that open has turned
                    // false.
                    byte[] payload = this.packetBridge.pollToSend(Duration.ofMillis(5));
                    if (payload != null) {
                        sendBinaryPayload(payload);
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception exception) {
                    handleError(exception);
                }
            }
        }, this.executor);
    }

    private void sendBinaryPayload(byte[] payload) {
        WebSocket current = this.socket;
        if (current == null) {
            return;
        }
        synchronized (this.socketSendLock) {
            current.sendBinary(ByteBuffer.wrap(payload), true).join();
        }
    }

    private void handleControlMessage(RelayTextMessage message) {
        switch (message.type()) {
            case "server_ping_reply", "server_ping_update" ->
                this.listener.onStatus(this, parseStatus(message.payload()));
            case "error" -> TunnelLogger.COMMON.error("Relay error: {}", message.payload());
            default -> this.listener.onControlMessage(this, message);
        }
    }

    private ServerStatusSnapshot parseStatus(JsonObject payload) {
        return ServerStatusSnapshot.fromJson(payload);
    }

    private void handleError(Throwable throwable) {
        TunnelLogger.COMMON.error("Relay connection failure: {}", throwable.getMessage(), throwable);
        this.listener.onError(this, throwable);
    }

    private final class RelayWebSocketListener implements WebSocket.Listener {

        private final StringBuilder textBuffer = new StringBuilder();
        private final ByteArrayOutputStream binaryBuffer = new ByteArrayOutputStream();

        @Override
        public void onOpen(WebSocket webSocket) {
            RelaySession.this.socket = webSocket;
            RelaySession.this.open.set(true);
            RelaySession.this.listener.onOpen(RelaySession.this);
            // sendControlMessage waits for completion, so registration is sent before the pump
            // starts and before any queued packet.
            RelaySession.this.sendControlMessage(RelayPayloads.registration(RelaySession.this.request));
            RelaySession.this.beginPump();
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            this.textBuffer.append(data);
            if (last) {
                try {
                    RelayTextMessage message = RelayTextMessage.parse(this.textBuffer.toString());
                    RelaySession.this.handleControlMessage(message);
                } finally {
                    this.textBuffer.setLength(0);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Copied out because the buffer may be reused after this callback returns. Fragments
            // are collected until the last one; the listener gets a wrapper over the whole message.
            byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            this.binaryBuffer.writeBytes(chunk);
            if (last) {
                byte[] payload = this.binaryBuffer.toByteArray();
                this.binaryBuffer.reset();
                // The whole message goes into the bridge before the lifecycle listener sees it.
                RelaySession.this.packetBridge.submitToMinecraft(payload);
                RelaySession.this.listener.onBinary(RelaySession.this, ByteBuffer.wrap(payload));
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            RelaySession.this.open.set(false);
            RelaySession.this.listener.onClosed(RelaySession.this, statusCode, reason);
            // This runs after a close from either side. A close started by close() sets
            // userInitiatedClose first, so no retry is scheduled.
            RelaySession.this.scheduleReconnect();
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // An error ends the connection without a following onClose.
            RelaySession.this.open.set(false);
            RelaySession.this.handleError(error);
            RelaySession.this.scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        // Sessions requested without auto-reconnect, as client sessions are, never retry.
        if (!this.autoReconnect || this.userInitiatedClose) {
            return;
        }
        this.executor.execute(() -> {
            try {
                // Retries come at a fixed two-second delay, so a relay that keeps failing is
                // retried every two seconds.
                Thread.sleep(2_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Checked again because close() may have been called during the delay.
            if (!this.userInitiatedClose) {
                TunnelLogger.COMMON.info("Reconnecting TunnelCraft relay session for {}", this.request.address().value());
                open();
            }
        });
    }
}
