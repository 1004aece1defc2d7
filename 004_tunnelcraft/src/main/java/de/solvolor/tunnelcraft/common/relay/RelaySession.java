/*
 * RelaySession keeps one WebSocket link to a relay open. It moves packets from the PacketBridge
 * out as binary frames, feeds inbound binary messages back into the bridge, and routes text
 * messages to the lifecycle listener. Each connect attempt gets a new generation number, and every
 * callback and task carries the generation it was created for, so work from a superseded socket
 * does nothing. Three single-thread daemon executors split the work: a pump that drains the
 * bridge, a sender that does all socket writes one at a time, and a scheduler for keepalive pings
 * and backoff reconnects. Once close() has run, the session stays shut for good, because open()
 * becomes a no-op and the executors are shut down.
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
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RelaySession {
    /**
     * Idle wait per poll, so when no packet is queued the pump loop re-checks the generation and
     * open flag about once per millisecond.
     */
    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(1L);

    private static final Duration KEEPALIVE_INTERVAL = Duration.ofSeconds(10L);

    /**
     * The timeout is only checked on the 10 s keepalive ticks. With a last pong at t=0, the ticks
     * at 10, 20 and 30 s pass and the tick at 40 s fails the connection.
     */
    private static final Duration KEEPALIVE_TIMEOUT = Duration.ofSeconds(35L);

    private static final long RECONNECT_BASE_DELAY_MS = 1000L;

    private static final long RECONNECT_MAX_DELAY_MS = 30000L;

    private static final long RECONNECT_JITTER_MS = 400L;

    /**
     * Upper bound for one reassembled inbound binary message, counted across all its fragments.
     */
    private static final int MAX_BINARY_MESSAGE_BYTES = 8 * 1024 * 1024;

    private final HttpClient httpClient;

    private final RelaySessionRequest request;

    private final RelayLifecycleListener listener;

    private final PacketBridge packetBridge = new PacketBridge();

    private final ExecutorService pumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayPump");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One thread means frames go out in the order they were submitted, and together with
     * socketSendLock no two WebSocket sends ever overlap.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelaySend");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Shared by the keepalive ticks and the delayed reconnect attempts.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayScheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Becomes true only in onOpen of the current generation and false on close, failure or remote
     * close.
     */
    private final AtomicBoolean open = new AtomicBoolean();

    /**
     * Set by open() while a handshake is in flight, so concurrent open() calls start at most one
     * connection.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();

    private final AtomicBoolean permanentlyClosed = new AtomicBoolean();

    /**
     * Drives the backoff exponent; onOpen resets it to zero once a connection succeeds.
     */
    private final AtomicInteger reconnectAttempts = new AtomicInteger();

    // Monotonic identifier for listener callbacks originating from the current transport incarnation.
    private final AtomicLong generation = new AtomicLong();

    /**
     * Highest generation already torn down by handleTransportFailure or handleClosed. It starts
     * below the first generation, 1, so the first teardown always runs.
     */
    private final AtomicLong terminalGeneration = new AtomicLong(-1L);

    private final boolean autoReconnect;

    private final Object socketSendLock = new Object();

    private volatile WebSocket socket;

    /**
     * Suppresses listener error and close callbacks and reconnect scheduling after close(). open()
     * clears it again.
     */
    private volatile boolean userInitiatedClose;

    private volatile long lastPongAt = System.currentTimeMillis();

    private volatile CompletableFuture<?> pumpTask;

    private volatile ScheduledFuture<?> keepAliveTask;

    private volatile ScheduledFuture<?> reconnectTask;

    /**
     * A null listener is replaced with an empty anonymous listener, so the callback sites need no
     * null checks.
     */
    RelaySession(final HttpClient httpClient,
                 final RelaySessionRequest request,
                 final RelayLifecycleListener listener) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.request = Objects.requireNonNull(request, "request");
        this.listener = listener != null ? listener : new RelayLifecycleListener() {};
        this.autoReconnect = request.autoReconnect();
    }

    /**
     * Returns without effect after close(), while already open, or while another handshake is in
     * flight. Success is handled by RelayWebSocketListener.onOpen, so whenComplete here only
     * reacts to a failed handshake.
     */
    public void open() {
        if (this.permanentlyClosed.get()) {
            return;
        }
        this.userInitiatedClose = false;
        // Cancels a pending backoff attempt so that a manual open and a scheduled reconnect do not
        // both connect.
        this.cancelReconnectTask();
        if (this.open.get() || !this.connecting.compareAndSet(false, true)) {
            return;
        }

        // Incremented before the handshake starts, which makes callbacks from every older socket
        // stale as soon as this attempt begins.
        final long currentGeneration = this.generation.incrementAndGet();
        this.httpClient.newWebSocketBuilder()
                .header("User-Agent", "TunnelCraft/" + this.request.modVersion())
                .buildAsync(this.request.relayUri(), new RelayWebSocketListener(currentGeneration))
                .whenComplete((webSocket, throwable) -> {
                    if (throwable == null) {
                        return;
                    }
                    handleTransportFailure(currentGeneration, unwrap(throwable));
                });
    }

    /**
     * Runs only once. It flips every flag first, so running tasks and callbacks fail their
     * generation/open checks, and then releases the socket and the threads.
     */
    public void close() {
        if (!this.permanentlyClosed.compareAndSet(false, true)) {
            return;
        }
        this.userInitiatedClose = true;
        this.open.set(false);
        this.connecting.set(false);
        this.cancelPumpTask();
        this.cancelKeepAliveTask();
        this.cancelReconnectTask();
        this.packetBridge.clear();
        final WebSocket currentSocket = this.socket;
        // Cleared before closing, so any queued send task sees no socket and returns.
        this.socket = null;
        if (currentSocket != null) {
            try {
                currentSocket.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
            } catch (final Exception ignored) {
            }
            try {
                // Abort follows the close frame so the socket is torn down without waiting for the
                // relay's close reply.
                currentSocket.abort();
            } catch (final Exception ignored) {
            }
        }
        // shutdownNow interrupts the pump thread, which ends its poll loop through the
        // InterruptedException branch.
        this.pumpExecutor.shutdownNow();
        this.sendExecutor.shutdownNow();
        this.scheduler.shutdownNow();
    }

    public boolean isOpen() {
        return this.open.get();
    }

    public PacketBridge bridge() {
        return this.packetBridge;
    }

    public void sendStatus(final TunnelAddress advertisedAddress, final ServerStatusSnapshot snapshot) {
        // Without an explicit address, the status is advertised under the address from the session
        // request.
        final String addr = advertisedAddress != null ? advertisedAddress.value() : this.request.address().value();
        this.sendControlMessage(RelayPayloads.serverAdvertisement(addr, snapshot));
    }

    public void sendPing(final long latencyMillis) {
        this.sendControlMessage(RelayPayloads.latency(latencyMillis));
    }

    /**
     * The message is serialized on the caller's thread and tied to the generation current at call
     * time. If a reconnect happens before the send task runs, the message is dropped instead of
     * going out on the new socket.
     */
    public void sendControlMessage(final JsonObject payload) {
        if (payload != null && !this.permanentlyClosed.get()) {
            final String serialized = RelayJson.stringify(payload);
            final long currentGeneration = this.generation.get();
            this.submitSend(currentGeneration, () -> {
                final WebSocket currentSocket = this.socket;
                if (currentSocket == null || !this.isGenerationCurrentAndOpen(currentGeneration)) {
                    return;
                }
                synchronized (this.socketSendLock) {
                    // join blocks the send thread until this frame is handed off, so the next
                    // queued send never starts while one is outstanding.
                    currentSocket.sendText(serialized, true).join();
                }
            });
        }
    }

    /**
     * Each pump is bound to one generation and stops by itself once that generation is superseded
     * or the session is no longer open.
     */
    private void beginPump(final long currentGeneration) {
        this.cancelPumpTask();
        this.pumpTask = CompletableFuture.runAsync(() -> {
            while (this.isGenerationCurrentAndOpen(currentGeneration)) {
                try {
                    // Returns null when nothing arrives within the poll interval, and the loop
                    // then re-checks its condition.
                    final byte[] payload = this.packetBridge.pollToSend(BRIDGE_POLL_INTERVAL);
                    if (payload == null) {
                        continue;
                    }
                    // Sending is handed to the send executor so this loop keeps draining the
                    // bridge while frames are written.
                    this.submitBinary(currentGeneration, payload);
                } catch (final InterruptedException ex) {
                    // Cancelling the CompletableFuture does not interrupt this thread, so this
                    // branch is reached only through an interrupt such as shutdownNow. It restores
                    // the interrupt flag before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, this.pumpExecutor);
    }

    private void beginKeepAlive(final long currentGeneration) {
        this.cancelKeepAliveTask();
        // The first tick runs one interval after open, which onOpen makes safe by setting
        // lastPongAt.
        this.keepAliveTask = this.scheduler.scheduleAtFixedRate(
                () -> this.runKeepAlive(currentGeneration),
                KEEPALIVE_INTERVAL.toMillis(),
                KEEPALIVE_INTERVAL.toMillis(),
                TimeUnit.MILLISECONDS
        );
    }

    private void runKeepAlive(final long currentGeneration) {
        if (!this.isGenerationCurrentAndOpen(currentGeneration)) {
            return;
        }
        final long sincePong = System.currentTimeMillis() - this.lastPongAt;
        if (sincePong > KEEPALIVE_TIMEOUT.toMillis()) {
            // A stale pong counts as a transport failure, which tears the connection down and
            // schedules a backoff reconnect.
            this.handleTransportFailure(currentGeneration, new IllegalStateException("relay_keepalive_timeout"));
            this.abortSocket();
            return;
        }
        this.submitSend(currentGeneration, () -> {
            final WebSocket currentSocket = this.socket;
            if (currentSocket == null || !this.isGenerationCurrentAndOpen(currentGeneration)) {
                return;
            }
            synchronized (this.socketSendLock) {
                // The one-byte ping prompts a pong from the peer, and onPong then refreshes
                // lastPongAt.
                currentSocket.sendPing(ByteBuffer.wrap(new byte[]{1})).join();
            }
        });
    }

    private void submitBinary(final long currentGeneration, final byte[] payload) {
        this.submitSend(currentGeneration, () -> {
            final WebSocket currentSocket = this.socket;
            if (currentSocket == null || !this.isGenerationCurrentAndOpen(currentGeneration)) {
                return;
            }
            synchronized (this.socketSendLock) {
                currentSocket.sendBinary(ByteBuffer.wrap(payload), true).join();
            }
        });
    }

    /**
     * Closed state is checked both before queueing and when the task runs, because close() can
     * happen in between. If close() has already shut the executor, the resulting
     * RejectedExecutionException drops the send.
     */
    private void submitSend(final long currentGeneration, final Runnable sendAction) {
        if (this.permanentlyClosed.get()) {
            return;
        }
        try {
            this.sendExecutor.execute(() -> {
                if (this.permanentlyClosed.get() || !this.isGenerationCurrentAndOpen(currentGeneration)) {
                    return;
                }
                try {
                    sendAction.run();
                } catch (final RuntimeException ex) {
                    // A join failure arrives wrapped in CompletionException, and unwrap passes on
                    // the underlying cause.
                    handleTransportFailure(currentGeneration, unwrap(ex));
                }
            });
        } catch (final RejectedExecutionException ignored) {
        }
    }

    private void handleControlMessage(final RelayTextMessage message) {
        switch (message.type()) {
            // Both status types are parsed into a ServerStatusSnapshot. "error" messages are only
            // logged, and any other type goes to the listener unchanged.
            case "server_ping_reply", "server_ping_update" -> this.listener.onStatus(this, this.parseStatus(message.payload()));
            case "error" -> TunnelLogger.COMMON.error("Relay error: {}", message.payload());
            default -> this.listener.onControlMessage(this, message);
        }
    }

    private ServerStatusSnapshot parseStatus(final JsonObject payload) {
        return ServerStatusSnapshot.fromJson(payload);
    }

    /**
     * markTerminal lets only the first teardown per generation proceed, so an error and a close
     * for the same socket do not both notify the listener or double-schedule a reconnect.
     */
    private void handleTransportFailure(final long currentGeneration, final Throwable throwable) {
        if (!this.markTerminal(currentGeneration)) {
            return;
        }
        this.open.set(false);
        this.connecting.set(false);
        this.cancelKeepAliveTask();
        this.cancelPumpTask();
        this.packetBridge.clear();
        final WebSocket current = this.socket;
        // The field is cleared only if no newer connection has replaced it since.
        if (this.isCurrentGeneration(currentGeneration)) {
            this.socket = null;
        }
        abortSocket(current);
        final Throwable cause = throwable != null ? throwable : new IllegalStateException("relay_transport_failure");
        TunnelLogger.COMMON.error("Relay connection failure: {}", cause.getMessage(), cause);
        // After a user close the failure is still logged, but the listener is not told.
        if (!this.permanentlyClosed.get() && !this.userInitiatedClose) {
            this.listener.onError(this, cause);
        }
        this.scheduleReconnect();
    }

    /**
     * Mirrors handleTransportFailure without aborting, since the peer has already closed. A null
     * reason reaches the listener as an empty string.
     */
    private void handleClosed(final long currentGeneration, final int statusCode, final String reason) {
        if (!this.markTerminal(currentGeneration)) {
            return;
        }
        this.open.set(false);
        this.connecting.set(false);
        this.cancelKeepAliveTask();
        this.cancelPumpTask();
        this.packetBridge.clear();
        if (this.isCurrentGeneration(currentGeneration)) {
            this.socket = null;
        }
        if (!this.permanentlyClosed.get() && !this.userInitiatedClose) {
            this.listener.onClosed(this, statusCode, reason != null ? reason : "");
        }
        this.scheduleReconnect();
    }

    private void scheduleReconnect() {
        // Reconnects only when the request enabled them and the session was not closed by the
        // user.
        if (!this.autoReconnect || this.userInitiatedClose || this.permanentlyClosed.get()) {
            return;
        }
        this.cancelReconnectTask();
        final int attempt = this.reconnectAttempts.incrementAndGet();
        final long delayMs = reconnectDelayMs(attempt);
        this.reconnectTask = this.scheduler.schedule(() -> {
            // Re-checks at fire time, because a manual open() or close() may have happened during
            // the delay.
            if (this.permanentlyClosed.get() || this.userInitiatedClose || this.open.get() || this.connecting.get()) {
                return;
            }
            TunnelLogger.COMMON.info(
                    "Reconnecting TunnelCraft relay session for {} (attempt {}, {} ms)",
                    this.request.address().value(),
                    attempt,
                    delayMs
            );
            this.open();
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Doubles from 1 s and caps at 30 s, then adds 0 to 400 ms of jitter. For example, attempt 1
     * gives 1000 ms, attempt 3 gives 4000 ms, and attempt 6 gives 32000 ms capped to 30000 ms.
     * Later attempts clamp the shift at 6 and stay at the cap.
     */
    private long reconnectDelayMs(final int attempt) {
        final int clamped = Math.max(0, Math.min(6, attempt - 1));
        final long exponential = RECONNECT_BASE_DELAY_MS << clamped;
        final long bounded = Math.min(RECONNECT_MAX_DELAY_MS, exponential);
        final long jitter = ThreadLocalRandom.current().nextLong(RECONNECT_JITTER_MS + 1L);
        return bounded + jitter;
    }

    private void cancelPumpTask() {
        final CompletableFuture<?> task = this.pumpTask;
        this.pumpTask = null;
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
    }

    private void cancelKeepAliveTask() {
        final ScheduledFuture<?> task = this.keepAliveTask;
        this.keepAliveTask = null;
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
    }

    /**
     * Uses cancel(false) because the reconnect task itself calls open(), which calls this method,
     * and the running attempt must not be interrupted.
     */
    private void cancelReconnectTask() {
        final ScheduledFuture<?> task = this.reconnectTask;
        this.reconnectTask = null;
        if (task != null && !task.isDone()) {
            task.cancel(false);
        }
    }

    private void abortSocket() {
        abortSocket(this.socket);
    }

    private static void abortSocket(final WebSocket current) {
        if (current == null) {
            return;
        }
        try {
            current.abort();
        } catch (final Exception ignored) {
        }
    }

    private boolean isCurrentGeneration(final long currentGeneration) {
        return this.generation.get() == currentGeneration;
    }

    private boolean isGenerationCurrentAndOpen(final long currentGeneration) {
        return this.isCurrentGeneration(currentGeneration) && this.open.get() && !this.permanentlyClosed.get();
    }

    /**
     * Raises terminalGeneration with a compare-and-set loop. For example, with 3 recorded,
     * generation 2 returns false, generation 4 returns true and stores 4, and a second call for 4
     * returns false.
     */
    private boolean markTerminal(final long currentGeneration) {
        while (true) {
            final long seen = this.terminalGeneration.get();
            if (seen >= currentGeneration) {
                return false;
            }
            if (this.terminalGeneration.compareAndSet(seen, currentGeneration)) {
                return true;
            }
        }
    }

    private static Throwable unwrap(final Throwable throwable) {
        if (throwable instanceof CompletionException completion && completion.getCause() != null) {
            return completion.getCause();
        }
        return throwable;
    }

    /**
     * One instance is created per connect attempt. Its buffers collect the fragments of one
     * message until the fragment flagged last arrives, and each callback requests exactly one more
     * message.
     */
    private final class RelayWebSocketListener implements WebSocket.Listener {
        private final long listenerGeneration;

        private final StringBuilder textBuffer = new StringBuilder();

        private final ByteArrayOutputStream binaryBuffer = new ByteArrayOutputStream(8192);

        private int binaryBytes;

        private RelayWebSocketListener(final long listenerGeneration) {
            this.listenerGeneration = listenerGeneration;
        }

        @Override
        public void onOpen(final WebSocket webSocket) {
            // A handshake that completes after close() or after a newer attempt began is aborted
            // and never published.
            if (permanentlyClosed.get() || !isCurrentGeneration(this.listenerGeneration)) {
                connecting.set(false);
                try {
                    webSocket.abort();
                } catch (final Exception ignored) {
                }
                return;
            }
            // socket and open are set before registration is queued, so sendControlMessage passes
            // its checks. The registration is queued before the pump starts and therefore goes out
            // ahead of any bridged packet.
            socket = webSocket;
            open.set(true);
            connecting.set(false);
            reconnectAttempts.set(0);
            lastPongAt = System.currentTimeMillis();
            listener.onOpen(RelaySession.this);
            sendControlMessage(RelayPayloads.registration(request));
            beginPump(this.listenerGeneration);
            beginKeepAlive(this.listenerGeneration);
            // Asks for the first inbound message, since no messages are delivered until demand is
            // requested.
            webSocket.request(1L);
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
            // Stale connections are still drained, one message at a time, but their data is
            // ignored.
            if (!isCurrentGeneration(this.listenerGeneration)) {
                webSocket.request(1L);
                return null;
            }
            this.textBuffer.append(data);
            if (last) {
                try {
                    final RelayTextMessage message = RelayTextMessage.parse(this.textBuffer.toString());
                    handleControlMessage(message);
                } catch (final RuntimeException ex) {
                    // A message that cannot be parsed or handled fails the whole connection
                    // instead of being skipped.
                    handleTransportFailure(this.listenerGeneration, ex);
                } finally {
                    this.textBuffer.setLength(0);
                }
            }
            webSocket.request(1L);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(final WebSocket webSocket, final ByteBuffer data, final boolean last) {
            if (!isCurrentGeneration(this.listenerGeneration)) {
                webSocket.request(1L);
                return null;
            }
            try {
                final int remaining = data.remaining();
                if (remaining > 0) {
                    // The size is checked before copying. For example, with 8 MiB minus 10 bytes
                    // already buffered, an 11-byte fragment fails the connection.
                    if (this.binaryBytes + remaining > MAX_BINARY_MESSAGE_BYTES) {
                        throw new IllegalStateException("relay_binary_frame_too_large");
                    }
                    final byte[] chunk = new byte[remaining];
                    data.get(chunk);
                    this.binaryBuffer.write(chunk, 0, chunk.length);
                    this.binaryBytes += chunk.length;
                }
                if (last) {
                    final byte[] payload = this.binaryBuffer.toByteArray();
                    this.binaryBuffer.reset();
                    this.binaryBytes = 0;
                    // The same array is passed to the bridge and, wrapped, to the listener.
                    packetBridge.submitToMinecraft(payload);
                    listener.onBinary(RelaySession.this, ByteBuffer.wrap(payload));
                }
            } catch (final RuntimeException ex) {
                this.binaryBuffer.reset();
                this.binaryBytes = 0;
                handleTransportFailure(this.listenerGeneration, ex);
            }
            webSocket.request(1L);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
            // Close events from superseded sockets are ignored.
            if (isCurrentGeneration(this.listenerGeneration)) {
                handleClosed(this.listenerGeneration, statusCode, reason);
            }
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(final WebSocket webSocket, final Throwable error) {
            if (isCurrentGeneration(this.listenerGeneration)) {
                handleTransportFailure(this.listenerGeneration, unwrap(error));
            }
        }

        @Override
        public CompletionStage<?> onPong(final WebSocket webSocket, final ByteBuffer message) {
            // Only pongs on the current socket count toward the keepalive timeout.
            if (isCurrentGeneration(this.listenerGeneration)) {
                lastPongAt = System.currentTimeMillis();
            }
            return WebSocket.Listener.super.onPong(webSocket, message);
        }
    }
}
