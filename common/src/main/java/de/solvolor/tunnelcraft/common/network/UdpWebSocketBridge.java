/*
 * Relays datagrams between a UDP socket bound to the loopback address and a PacketBridge. A single
 * daemon thread receives local datagrams, prepends the UDP prefix and submits them to the relay,
 * remembering the latest sender. forwardFromRelay sends unprefixed relay payloads back to that
 * sender. start must succeed before either direction works, and close stops the thread by closing
 * the socket.
 */
package de.solvolor.tunnelcraft.common.network;

import de.solvolor.tunnelcraft.common.TunnelcraftConstants;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges a local UDP socket to the relay via the UDP magic prefix.
 */
public final class UdpWebSocketBridge {

    private final int localPort;
    private final PacketBridge packetBridge;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TunnelCraft-UdpBridge");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean closed = new AtomicBoolean();

    private DatagramSocket socket;
    /**
     * Written by the receive thread and read by forwardFromRelay callers on other threads, hence
     * volatile; replies go to whichever address sent most recently.
     */
    private volatile InetSocketAddress lastSender;

    public UdpWebSocketBridge(int localPort, PacketBridge packetBridge) {
        this.localPort = localPort;
        this.packetBridge = packetBridge;
    }

    public boolean start() {
        try {
            // Binds to loopback only, so only processes on this machine reach the bridge; a bind
            // failure, such as the port already in use, returns false.
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
            executor.submit(this::pumpLocalToRelay);
            return true;
        } catch (SocketException ex) {
            TunnelLogger.forArea("Bridge").warn("Unable to bind UDP bridge on {}: {}", localPort, ex.getMessage());
            return false;
        }
    }

    private void pumpLocalToRelay() {
        // 65,535 bytes holds any UDP datagram, so none is truncated.
        byte[] buffer = new byte[65_535];
        while (!closed.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                lastSender = (InetSocketAddress) packet.getSocketAddress();
                int length = packet.getLength();
                // A zero-length datagram still updates lastSender but is not forwarded.
                if (length <= 0) {
                    continue;
                }
                byte[] payload = Arrays.copyOf(packet.getData(), length);
                // The frame is the prefix followed by the payload; a 100-byte datagram becomes 100
                // bytes plus the prefix length.
                byte[] framed = new byte[payload.length + TunnelcraftConstants.UDP_MAGIC.length];
                System.arraycopy(TunnelcraftConstants.UDP_MAGIC, 0, framed, 0, TunnelcraftConstants.UDP_MAGIC.length);
                System.arraycopy(payload, 0, framed, TunnelcraftConstants.UDP_MAGIC.length, payload.length);
                packetBridge.submitToRelay(framed);
            } catch (IOException ex) {
                // After close, the closed socket makes receive throw and the flag ends the loop
                // without logging; before close the error is logged and receiving continues.
                if (!closed.get()) {
                    TunnelLogger.forArea("Bridge").debug("UDP listen stopped: {}", ex.getMessage());
                }
            }
        }
    }

    public void forwardFromRelay(byte[] payload) {
        // Payloads are dropped until start has bound the socket and a local datagram has given a
        // destination.
        if (payload == null || payload.length == 0 || socket == null) {
            return;
        }
        InetSocketAddress target = lastSender;
        if (target == null) {
            return;
        }
        try {
            DatagramPacket packet = new DatagramPacket(payload, payload.length, target);
            socket.send(packet);
        } catch (IOException ex) {
            TunnelLogger.forArea("Bridge").debug("Failed to forward UDP to client: {}", ex.getMessage());
        }
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            if (socket != null) {
                socket.close();
            }
            executor.shutdownNow();
        }
    }
}
