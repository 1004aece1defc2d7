/*
 * Copies bytes in both directions between one local TCP socket and a PacketBridge, using two
 * daemon threads from a private pool. One thread reads the socket and submits each chunk to the
 * relay, and the other polls the relay side and writes to the socket. Relay payloads that start
 * with the UDP prefix go to an optional handler instead of the socket. Whichever pump stops first
 * calls close, and an atomic flag makes the session handling, socket close, executor shutdown and
 * onClose callback run once. Pumping begins only when start is called after construction.
 */
package de.solvolor.tunnelcraft.common.network;

import de.solvolor.tunnelcraft.common.TunnelcraftConstants;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Pumps traffic between a local TCP client (Minecraft) and the relay session.
 */
public final class TcpWebSocketBridge {

    /**
     * Longest wait per poll; at 1 ms the relay pump re-checks the closed flag about every
     * millisecond even when no data arrives.
     */
    private static final Duration BRIDGE_POLL_INTERVAL = Duration.ofMillis(1);

    private final Socket socket;
    private final RelaySession session;
    private final PacketBridge packetBridge;
    private final Runnable onClose;
    private final Consumer<byte[]> udpHandler;
    private final boolean closeSessionOnStop;
    /**
     * Two threads, one for each pump submitted in start; they are daemon threads, so a pump
     * blocked on I/O does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "TunnelCraft-Bridge");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * @param onClose runs after the socket/session has been closed
     */
    public TcpWebSocketBridge(
        Socket socket,
        RelaySession session,
        PacketBridge packetBridge,
        Runnable onClose
    ) {
        // Defaults to no UDP handler and to closing the relay session when the bridge stops.
        this(socket, session, packetBridge, onClose, null, true);
    }

    public TcpWebSocketBridge(
        Socket socket,
        RelaySession session,
        PacketBridge packetBridge,
        Runnable onClose,
        Consumer<byte[]> udpHandler,
        boolean closeSessionOnStop
    ) {
        this.socket = socket;
        this.session = session;
        this.packetBridge = packetBridge;
        this.onClose = onClose;
        this.udpHandler = udpHandler;
        this.closeSessionOnStop = closeSessionOnStop;
        // Turns Nagle off so small packets go out at once, and asks for 256 KiB (262144-byte)
        // buffers each way; failures are ignored and leave the socket's defaults.
        tuneSocket(socket);
    }

    private static void tuneSocket(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(256 * 1024);
            socket.setSendBufferSize(256 * 1024);
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    public TcpWebSocketBridge(
        Socket socket,
        RelaySession session,
        PacketBridge packetBridge,
        Runnable onClose,
        boolean closeSessionOnStop
    ) {
        this(socket, session, packetBridge, onClose, null, closeSessionOnStop);
    }

    public void start() {
        executor.submit(this::pumpSocketToRelay);
        executor.submit(this::pumpRelayToSocket);
    }

    private void pumpSocketToRelay() {
        try {
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Stops on end of stream (-1) or once close has set the flag; either way the finally
            // block tears down the whole bridge.
            while (!closed.get() && (read = input.read(buffer)) != -1) {
                // The buffer is reused by the next read, so each chunk is copied to its exact
                // length first; a 300-byte read submits a 300-byte array.
                byte[] payload = Arrays.copyOf(buffer, read);
                packetBridge.submitToRelay(payload);
            }
        } catch (IOException ex) {
            TunnelLogger.forArea("Bridge").warn("Client stream closed: {}", ex.getMessage());
        } finally {
            close();
        }
    }

    private void pumpRelayToSocket() {
        try {
            OutputStream output = socket.getOutputStream();
            while (!closed.get()) {
                // A null result carries no data; the loop skips it and re-checks the closed flag.
                byte[] payload = packetBridge.pollFromRelay(BRIDGE_POLL_INTERVAL);
                if (payload == null) {
                    continue;
                }
                if (udpHandler != null && isUdpFrame(payload)) {
                    // Strips the prefix: a frame of prefix length plus 40 bytes hands 40 bytes to
                    // the handler, and a frame that is only the prefix hands over an empty array.
                    udpHandler.accept(Arrays.copyOfRange(payload, TunnelcraftConstants.UDP_MAGIC.length, payload.length));
                    continue;
                }
                output.write(payload);
                output.flush();
            }
        } catch (IOException ex) {
            TunnelLogger.forArea("Bridge").warn("Relay stream closed: {}", ex.getMessage());
        } catch (InterruptedException ex) {
            // Restores the interrupt status, which shutdownNow in close sets on this thread.
            Thread.currentThread().interrupt();
        } finally {
            close();
        }
    }

    public void close() {
        // Only the first caller proceeds, so both pumps racing into close still tear down once.
        if (closed.compareAndSet(false, true)) {
            // When the session must outlive this bridge it stays open and only the bridge's queued
            // packets are cleared.
            if (closeSessionOnStop) {
                session.close();
            } else {
                packetBridge.clear();
            }
            try {
                // Closing the socket makes the reader thread's blocked read fail, ending that
                // pump.
                socket.close();
            } catch (IOException ignored) {
                // Best effort.
            }
            executor.shutdownNow();
            if (onClose != null) {
                onClose.run();
            }
        }
    }

    private boolean isUdpFrame(byte[] payload) {
        // Payloads shorter than the prefix are never UDP frames; the rest are decided by comparing
        // their leading bytes one by one.
        if (payload == null || payload.length < TunnelcraftConstants.UDP_MAGIC.length) {
            return false;
        }
        for (int i = 0; i < TunnelcraftConstants.UDP_MAGIC.length; i++) {
            if (payload[i] != TunnelcraftConstants.UDP_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }
}
