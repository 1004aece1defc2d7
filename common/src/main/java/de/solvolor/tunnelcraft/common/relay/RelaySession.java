/*
 * Maintains one WebSocket connection to the relay, reconnecting with backoff when a connection
 * fails or closes. open() starts a handshake tagged with a new generation number. The listener's
 * onOpen installs the socket, queues the registration message, and starts the outbound pump and
 * keep-alive tasks. All outgoing frames go through one send thread and a lock, so only one send is
 * in flight at a time. Inbound text is parsed as control messages, and binary frames are
 * reassembled and handed to the PacketBridge. A failure or close tears down its generation once,
 * notifies the listener unless the close was asked for, and schedules a reconnect; close() ends
 * the session for good.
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

/**
 * Owns one JDK WebSocket connection to the relay for a single role.
 */
public final class RelaySession {
    /**
     * The pump waits at most 1 ms per poll, so an idle loop rechecks its generation and open state
     * about once per millisecond.
     */
    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(1);
    /**
     * A ping goes out every 10 s, and a gap of more than 35 s since the last pong counts as a dead
     * connection, which is roughly three missed pongs.
     */
    private static final Duration KEEPALIVE_INTERVAL = Duration.ofSeconds(10);
    private static final Duration KEEPALIVE_TIMEOUT = Duration.ofSeconds(35);
    /**
     * Backoff parameters: 1 s doubled per attempt, capped at 30 s, plus up to 400 ms of random
     * jitter.
     */
    private static final long RECONNECT_BASE_DELAY_MS = 1_000L;
    private static final long RECONNECT_MAX_DELAY_MS = 30_000L;
    private static final long RECONNECT_JITTER_MS = 400L;
    /**
     * Upper bound for one reassembled inbound binary message (8,388,608 bytes); exceeding it fails
     * the connection.
     */
    private static final int MAX_BINARY_MESSAGE_BYTES = 8 * 1024 * 1024;

    private final HttpClient httpClient;
    private final RelaySessionRequest request;
    private final RelayLifecycleListener listener;
    /**
     * The PacketBridge is shared with the game side: the pump drains outbound packets from it and
     * inbound binary messages are pushed into it. It is cleared on every teardown.
     */
    private final PacketBridge packetBridge = new PacketBridge();
    /**
     * A single daemon thread runs the long-lived pump loop, so it never holds up JVM exit.
     */
    private final ExecutorService pumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayPump");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A single thread runs every send in submission order, so the registration message queued in
     * onOpen goes out before any pumped packet.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelaySend");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Hosts both the periodic keep-alive and the one-shot reconnect timers.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunnelCraft-RelayScheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean open = new AtomicBoolean();
    /**
     * Guards against a second handshake starting while one is still pending.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    private final AtomicBoolean permanentlyClosed = new AtomicBoolean();
    private final AtomicInteger reconnectAttempts = new AtomicInteger();
    /**
     * Incremented for each handshake. Callbacks and queued sends capture it and become no-ops once
     * a newer handshake has started.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Highest generation already torn down. It starts at -1 so that generation 1 can still be
     * marked.
     */
    private final AtomicLong terminalGeneration = new AtomicLong(-1L);
    private final boolean autoReconnect;
    /**
     * The JDK WebSocket allows only one outstanding send, so every send holds this lock until its
     * future completes.
     */
    private final Object socketSendLock = new Object();
    private volatile WebSocket socket;
    /**
     * Set by close(). It suppresses listener error and close callbacks and stops reconnects.
     */
    private volatile boolean userInitiatedClose;
    /**
     * Reset when a socket opens and on each pong from the current socket. The keep-alive check
     * measures the time since this value.
     */
    private volatile long lastPongAt = System.currentTimeMillis();

    private volatile CompletableFuture<?> pumpTask;
    private volatile ScheduledFuture<?> keepAliveTask;
    private volatile ScheduledFuture<?> reconnectTask;

    RelaySession(final HttpClient httpClient, final RelaySessionRequest request, final RelayLifecycleListener listener) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.request = Objects.requireNonNull(request, "request");
        // A null listener becomes an empty anonymous implementation, so callback sites need no
        // null checks.
        this.listener = listener == null ? new RelayLifecycleListener() {
        } : listener;
        this.autoReconnect = request.autoReconnect();
    }

    /**
     * Starts the asynchronous WebSocket handshake. Calling {@code open} while already connected or
     * connecting is a no-op.
     */
    public void open() {
        // After close() the session can never be reopened.
        if (this.permanentlyClosed.get()) {
            return;
        }
        // A manual open clears the close flag and replaces any pending reconnect timer.
        this.userInitiatedClose = false;
        cancelReconnectTask();
        // Only the caller that flips connecting from false to true proceeds, so concurrent open()
        // calls start at most one handshake.
        if (this.open.get() || !this.connecting.compareAndSet(false, true)) {
            return;
        }
        // The new generation makes callbacks from any older socket stale.
        final long currentGeneration = this.generation.incrementAndGet();
        this.httpClient
                .newWebSocketBuilder()
                .header("User-Agent", "TunnelCraft/" + this.request.modVersion())
                .buildAsync(this.request.relayUri(), new RelayWebSocketListener(currentGeneration))
                .whenComplete((ignored, throwable) -> {
                    // Success needs no work here, because the listener's onOpen completes the
                    // setup.
                    if (throwable == null) {
                        return;
                    }
                    handleTransportFailure(currentGeneration, unwrap(throwable));
                });
    }

    public void close() {
        if (!this.permanentlyClosed.compareAndSet(false, true)) {
            return;
        }
        this.userInitiatedClose = true;
        this.open.set(false);
        this.connecting.set(false);
        cancelPumpTask();
        cancelKeepAliveTask();
        cancelReconnectTask();
        this.packetBridge.clear();
        // The field is cleared first so that queued sends see null and skip the socket being
        // closed.
        final WebSocket current = this.socket;
        this.socket = null;
        if (current != null) {
            try {
                // A graceful close frame is attempted, then the socket is aborted without waiting
                // for the peer's reply.
                current.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
            } catch (final Exception ignored) {
                // Shutdown continues with abort even when the peer already disappeared.
            }
            try {
                current.abort();
            } catch (final Exception ignored) {
                // The socket may already be closed.
            }
        }
        // shutdownNow interrupts the pump loop and drops queued sends; later submissions are
        // rejected and caught in submitSend.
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

    public void sendStatus(final TunnelAddress address, final ServerStatusSnapshot snapshot) {
        // A null address falls back to the address from the session request.
        final String addr = address == null ? this.request.address().value() : address.value();
        sendControlMessage(RelayPayloads.serverAdvertisement(addr, snapshot));
    }

    public void sendPing(final long latencyMs) {
        sendControlMessage(RelayPayloads.latency(latencyMs));
    }

    public void sendControlMessage(final JsonObject payload) {
        if (payload == null || this.permanentlyClosed.get()) {
            return;
        }
        // The generation is captured when the message is submitted, so if a reconnect happens
        // before the send runs, the message is dropped rather than sent on the new socket.
        final String serialized = RelayJson.stringify(payload);
        final long currentGeneration = this.generation.get();
        submitSend(currentGeneration, () -> {
            final WebSocket current = this.socket;
            if (current == null || !isGenerationCurrentAndOpen(currentGeneration)) {
                return;
            }
            synchronized (this.socketSendLock) {
                // join keeps the lock held until the frame is written, which satisfies the
                // one-send-at-a-time rule.
                current.sendText(serialized, true).join();
            }
        });
    }

    /**
     * Runs on the pump thread until the generation is superseded or the session is no longer open.
     */
    private void beginPump(final long currentGeneration) {
        cancelPumpTask();
        this.pumpTask = CompletableFuture.runAsync(() -> {
            while (isGenerationCurrentAndOpen(currentGeneration)) {
                try {
                    final byte[] payload = this.packetBridge.pollToSend(BRIDGE_POLL_INTERVAL);
                    if (payload != null) {
                        // Packets are handed to the send thread, so polling never blocks on
                        // network writes.
                        submitBinary(currentGeneration, payload);
                    }
                } catch (final InterruptedException interrupted) {
                    // Re-asserts the interrupt flag, for example after shutdownNow in close(), and
                    // ends the loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, this.pumpExecutor);
    }

    /**
     * The first ping fires one interval after opening, then every 10 s.
     */
    private void beginKeepAlive(final long currentGeneration) {
        cancelKeepAliveTask();
        this.keepAliveTask = this.scheduler.scheduleAtFixedRate(
                () -> runKeepAlive(currentGeneration),
                KEEPALIVE_INTERVAL.toMillis(),
                KEEPALIVE_INTERVAL.toMillis(),
                TimeUnit.MILLISECONDS
        );
    }

    private void runKeepAlive(final long currentGeneration) {
        if (!isGenerationCurrentAndOpen(currentGeneration)) {
            return;
        }
        // Example: last pong at t=0 and check at t=40 s gives 40,000 > 35,000, so the connection
        // fails.
        final long sincePong = System.currentTimeMillis() - this.lastPongAt;
        if (sincePong > KEEPALIVE_TIMEOUT.toMillis()) {
            // Marking the failure before aborting means the error or close callbacks caused by the
            // abort find this generation already terminal and are ignored.
            handleTransportFailure(currentGeneration, new IllegalStateException("relay_keepalive_timeout"));
            abortSocket();
            return;
        }
        submitSend(currentGeneration, () -> {
            final WebSocket current = this.socket;
            if (current == null || !isGenerationCurrentAndOpen(currentGeneration)) {
                return;
            }
            synchronized (this.socketSendLock) {
                // Sends a one-byte ping payload; the relay's pong refreshes lastPongAt.
                current.sendPing(ByteBuffer.wrap(new byte[]{1})).join();
            }
        });
    }

    private void submitBinary(final long currentGeneration, final byte[] payload) {
        submitSend(currentGeneration, () -> {
            final WebSocket current = this.socket;
            if (current == null || !isGenerationCurrentAndOpen(currentGeneration)) {
                return;
            }
            synchronized (this.socketSendLock) {
                current.sendBinary(ByteBuffer.wrap(payload), true).join();
            }
        });
    }

    /**
     * Closed state and generation are checked both before queueing and again when the task runs,
     * because close or reconnect can happen in between.
     */
    private void submitSend(final long currentGeneration, final Runnable sendAction) {
        if (this.permanentlyClosed.get()) {
            return;
        }
        try {
            this.sendExecutor.execute(() -> {
                if (this.permanentlyClosed.get() || !isGenerationCurrentAndOpen(currentGeneration)) {
                    return;
                }
                try {
                    sendAction.run();
                } catch (final RuntimeException ex) {
                    // A failed send surfaces from join as a CompletionException; it is unwrapped
                    // and treated as a transport failure of the captured generation.
                    handleTransportFailure(currentGeneration, unwrap(ex));
                }
            });
        } catch (final RejectedExecutionException ignored) {
            // close() raced with a queued send; that is a normal shutdown path.
        }
    }

    private void handleControlMessage(final RelayTextMessage message) {
        // Status replies and updates become snapshots for onStatus, relay errors are only logged,
        // and every other type goes to onControlMessage.
        switch (message.type()) {
            case "server_ping_reply", "server_ping_update" ->
                    this.listener.onStatus(this, parseStatus(message.payload()));
            case "error" -> TunnelLogger.COMMON.error("Relay error: {}", message.payload());
            default -> this.listener.onControlMessage(this, message);
        }
    }

    private ServerStatusSnapshot parseStatus(final JsonObject payload) {
        return ServerStatusSnapshot.fromJson(payload);
    }

    /**
     * Shared teardown for failed handshakes, send errors, bad inbound messages, keep-alive
     * timeouts and listener errors.
     */
    private void handleTransportFailure(final long currentGeneration, final Throwable throwable) {
        // If onError and onClose race for the same generation, only the first call proceeds past
        // this check.
        if (!markTerminal(currentGeneration)) {
            return;
        }
        this.open.set(false);
        this.connecting.set(false);
        cancelKeepAliveTask();
        cancelPumpTask();
        this.packetBridge.clear();
        final WebSocket current = this.socket;
        // The socket field is cleared only if no newer handshake has replaced it. The captured
        // socket is aborted either way.
        if (isCurrentGeneration(currentGeneration)) {
            this.socket = null;
        }
        abortSocket(current);
        final Throwable cause = throwable == null ? new IllegalStateException("relay_transport_failure") : throwable;
        TunnelLogger.COMMON.error("Relay connection failure: {}", cause.getMessage(), cause);
        // The listener hears only about unexpected failures, not those following close().
        if (!this.permanentlyClosed.get() && !this.userInitiatedClose) {
            this.listener.onError(this, cause);
        }
        // scheduleReconnect checks autoReconnect and the close flags itself.
        scheduleReconnect();
    }

    /**
     * Unlike a transport failure, a peer close does not abort the socket, and it reports the
     * status code with a null reason mapped to an empty string.
     */
    private void handleClosed(final long currentGeneration, final int statusCode, final String reason) {
        if (!markTerminal(currentGeneration)) {
            return;
        }
        this.open.set(false);
        this.connecting.set(false);
        cancelKeepAliveTask();
        cancelPumpTask();
        this.packetBridge.clear();
        if (isCurrentGeneration(currentGeneration)) {
            this.socket = null;
        }
        if (!this.permanentlyClosed.get() && !this.userInitiatedClose) {
            this.listener.onClosed(this, statusCode, reason == null ? "" : reason);
        }
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        if (!this.autoReconnect || this.userInitiatedClose || this.permanentlyClosed.get()) {
            return;
        }
        cancelReconnectTask();
        // The attempt counter rises with each scheduled reconnect and returns to 0 when a socket
        // opens.
        final int attempt = this.reconnectAttempts.incrementAndGet();
        final long delayMs = reconnectDelayMs(attempt);
        this.reconnectTask = this.scheduler.schedule(() -> {
            // Skips the reconnect if the session was closed or a manual open already started a
            // connection during the delay.
            if (this.permanentlyClosed.get() || this.userInitiatedClose || this.open.get() || this.connecting.get()) {
                return;
            }
            TunnelLogger.COMMON.info("Reconnecting TunnelCraft relay session for {} (attempt {}, {} ms)",
                    this.request.address().value(), attempt, delayMs);
            open();
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: attempt 1 gives 1000 ms, attempt 3 gives 4000 ms, and attempt 6 gives 32,000 ms
     * capped to 30,000 ms; each gets 0 to 400 ms of jitter. The shift is clamped at 6 so later
     * attempts cannot overflow.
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

    private void cancelReconnectTask() {
        final ScheduledFuture<?> task = this.reconnectTask;
        this.reconnectTask = null;
        if (task != null && !task.isDone()) {
            // cancel(false) lets a reconnect that is already running finish its open() call
            // instead of being interrupted.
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
            // Abort is best-effort and must not replace the original failure cause.
        }
    }

    private boolean isCurrentGeneration(final long currentGeneration) {
        return this.generation.get() == currentGeneration;
    }

    private boolean isGenerationCurrentAndOpen(final long currentGeneration) {
        return isCurrentGeneration(currentGeneration) && this.open.get() && !this.permanentlyClosed.get();
    }

    /**
     * Moves terminalGeneration upward only. Example: with 3 already terminal, generation 2 returns
     * false and generation 4 stores 4 and returns true. The loop retries if another thread changed
     * the value between the read and the CAS.
     */
    private boolean markTerminal(final long currentGeneration) {
        long seen;
        do {
            seen = this.terminalGeneration.get();
            if (seen >= currentGeneration) {
                return false;
            }
        } while (!this.terminalGeneration.compareAndSet(seen, currentGeneration));
        return true;
    }

    private static Throwable unwrap(final Throwable throwable) {
        // Unwraps only one CompletionException layer, and only when it has a cause.
        if (throwable instanceof CompletionException completion && completion.getCause() != null) {
            return completion.getCause();
        }
        return throwable;
    }

    /**
     * One listener per handshake, bound to its generation, so fragment buffers from an old socket
     * never mix with a new one.
     */
    private final class RelayWebSocketListener implements WebSocket.Listener {
        private final long listenerGeneration;
        private final StringBuilder textBuffer = new StringBuilder();
        private final ByteArrayOutputStream binaryBuffer = new ByteArrayOutputStream(8 * 1024);
        private int binaryBytes;

        private RelayWebSocketListener(final long listenerGeneration) {
            this.listenerGeneration = listenerGeneration;
        }

        @Override
        public void onOpen(final WebSocket webSocket) {
            // The handshake finished after close() or after a newer open(), so its socket is
            // aborted instead of installed.
            if (RelaySession.this.permanentlyClosed.get() || !RelaySession.this.isCurrentGeneration(this.listenerGeneration)) {
                RelaySession.this.connecting.set(false);
                try {
                    webSocket.abort();
                } catch (final Exception ignored) {
                    // Stale generation race.
                }
                return;
            }
            // socket and open are set before the registration send, because the queued send checks
            // both.
            RelaySession.this.socket = webSocket;
            RelaySession.this.open.set(true);
            RelaySession.this.connecting.set(false);
            RelaySession.this.reconnectAttempts.set(0);
            RelaySession.this.lastPongAt = System.currentTimeMillis();
            RelaySession.this.listener.onOpen(RelaySession.this);
            RelaySession.this.sendControlMessage(RelayPayloads.registration(RelaySession.this.request));
            RelaySession.this.beginPump(this.listenerGeneration);
            RelaySession.this.beginKeepAlive(this.listenerGeneration);
            // request(1) asks for one more message, and each handler requests again after
            // processing, so messages arrive one at a time.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
            // Messages from stale sockets are discarded, but still requested so the socket is not
            // stalled.
            if (!RelaySession.this.isCurrentGeneration(this.listenerGeneration)) {
                webSocket.request(1);
                return null;
            }
            // Fragments accumulate until the last one, and the joined text is parsed once.
            this.textBuffer.append(data);
            if (last) {
                try {
                    final RelayTextMessage message = RelayTextMessage.parse(this.textBuffer.toString());
                    handleControlMessage(message);
                } catch (final RuntimeException ex) {
                    // An unparsable or failing control message fails the whole connection.
                    handleTransportFailure(this.listenerGeneration, ex);
                } finally {
                    // The buffer is emptied even on failure, so the next message starts clean.
                    this.textBuffer.setLength(0);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(final WebSocket webSocket, final ByteBuffer data, final boolean last) {
            if (!RelaySession.this.isCurrentGeneration(this.listenerGeneration)) {
                webSocket.request(1);
                return null;
            }
            try {
                final int remaining = data.remaining();
                if (remaining > 0) {
                    // The size check runs before copying. Example: 8,388,000 bytes buffered plus
                    // 1,000 new bytes exceeds 8,388,608 and fails.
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
                    // The same array goes to the bridge and, wrapped, to the listener.
                    RelaySession.this.packetBridge.submitToMinecraft(payload);
                    RelaySession.this.listener.onBinary(RelaySession.this, ByteBuffer.wrap(payload));
                }
            } catch (final RuntimeException ex) {
                // Partial data is discarded so a later message cannot start with leftover bytes.
                this.binaryBuffer.reset();
                this.binaryBytes = 0;
                handleTransportFailure(this.listenerGeneration, ex);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
            // A close from a stale socket is ignored, so it cannot tear down the current
            // connection.
            if (RelaySession.this.isCurrentGeneration(this.listenerGeneration)) {
                handleClosed(this.listenerGeneration, statusCode, reason);
            }
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(final WebSocket webSocket, final Throwable error) {
            if (RelaySession.this.isCurrentGeneration(this.listenerGeneration)) {
                handleTransportFailure(this.listenerGeneration, unwrap(error));
            }
        }

        @Override
        public CompletionStage<?> onPong(final WebSocket webSocket, final ByteBuffer message) {
            // Pongs from stale sockets do not extend the current socket's keep-alive deadline.
            if (RelaySession.this.isCurrentGeneration(this.listenerGeneration)) {
                RelaySession.this.lastPongAt = System.currentTimeMillis();
            }
            return WebSocket.Listener.super.onPong(webSocket, message);
        }
    }
}
