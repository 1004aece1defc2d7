/*
 * Callbacks for relay session events, each receiving the session that raised it. Every method is
 * an empty default, so an implementer overrides only the events it needs.
 */
package de.solvolor.tunnelcraft.common.relay;

import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;

import java.nio.ByteBuffer;

public interface RelayLifecycleListener {
    default void onOpen(RelaySession session) {
    }

    default void onControlMessage(RelaySession session, RelayTextMessage message) {
    }

    default void onBinary(RelaySession session, ByteBuffer buffer) {
    }

    default void onStatus(RelaySession session, ServerStatusSnapshot snapshot) {
    }

    default void onError(RelaySession session, Throwable throwable) {
    }

    default void onClosed(RelaySession session, int code, String reason) {
    }
}
