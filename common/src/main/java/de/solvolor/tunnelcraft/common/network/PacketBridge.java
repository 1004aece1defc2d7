package de.solvolor.tunnelcraft.common.network;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pair of byte queues between the relay connection and Minecraft: {@code outbound} holds payloads
 * waiting to be sent to the relay, {@code inbound} holds payloads received from the relay. This class
 * contains no Minecraft or WebSocket references.
 */
public final class PacketBridge {
    /**
     * Both queues are unbounded, so offer always succeeds and never blocks; undrained payloads
     * stay in memory.
     */
    private final BlockingQueue<byte[]> outbound = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();

    public void submitToRelay(byte[] payload) {
        Objects.requireNonNull(payload, "payload");
        outbound.offer(payload);
    }

    /**
     * A null timeout waits until a payload arrives; otherwise null is returned once the timeout,
     * truncated to whole milliseconds, elapses.
     */
    public byte[] pollToSend(Duration timeout) throws InterruptedException {
        if (timeout == null) {
            return outbound.take();
        }
        return outbound.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    public void submitToMinecraft(byte[] payload) {
        Objects.requireNonNull(payload, "payload");
        inbound.offer(payload);
    }

    public byte[] pollFromRelay(Duration timeout) throws InterruptedException {
        if (timeout == null) {
            return inbound.take();
        }
        return inbound.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Discards pending payloads in both directions.
     */
    public void clear() {
        outbound.clear();
        inbound.clear();
    }
}
