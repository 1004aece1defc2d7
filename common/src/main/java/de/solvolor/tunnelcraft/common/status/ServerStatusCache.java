/*
 * Keeps the most recent status snapshot for each tunnel address, keyed by the address's string
 * value in a concurrent map, so different threads can store and read without extra locking. A put
 * with a null address or snapshot is ignored, and a get with a null address returns empty.
 */
package de.solvolor.tunnelcraft.common.status;

import de.solvolor.tunnelcraft.common.TunnelAddress;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerStatusCache {

    private final ConcurrentHashMap<String, ServerStatusSnapshot> cache = new ConcurrentHashMap<>();

    public void put(TunnelAddress address, ServerStatusSnapshot snapshot) {
        if (address == null || snapshot == null) {
            return;
        }
        // A later put for the same address value replaces the earlier snapshot.
        cache.put(address.value(), snapshot);
    }

    public Optional<ServerStatusSnapshot> get(TunnelAddress address) {
        if (address == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(cache.get(address.value()));
    }

    public void clear() {
        cache.clear();
    }
}
