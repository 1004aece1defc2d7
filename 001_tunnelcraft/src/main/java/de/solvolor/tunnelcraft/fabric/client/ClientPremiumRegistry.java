/*
 * Process-wide set of player UUIDs marked premium, plus the local player's own premium state.
 * updateSelf records the local entry and adds it to or removes it from the set. replaceRoster
 * swaps in a received list and then re-adds the local UUID if it is premium, so the local entry
 * survives roster changes. Membership uses a concurrent set.
 */
package de.solvolor.tunnelcraft.fabric.client;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPremiumRegistry {
    private static final ClientPremiumRegistry INSTANCE = new ClientPremiumRegistry();

    private final Set<UUID> premiumPlayers = ConcurrentHashMap.newKeySet();
    private volatile UUID selfUuid;
    private volatile boolean selfPremium;
    private volatile long selfExpiresAt;

    private ClientPremiumRegistry() {
    }

    public static ClientPremiumRegistry get() {
        return INSTANCE;
    }

    /**
     * A null uuid is stored but leaves the set unchanged. expiresAt is kept only for selfExpiresAt
     * and is never checked by isPremium.
     */
    public void updateSelf(UUID uuid, boolean premium, long expiresAt) {
        this.selfUuid = uuid;
        this.selfPremium = premium;
        this.selfExpiresAt = expiresAt;
        if (uuid != null) {
            if (premium) {
                premiumPlayers.add(uuid);
            } else {
                premiumPlayers.remove(uuid);
            }
        }
    }

    public void replaceRoster(Collection<UUID> premiumUuids) {
        premiumPlayers.clear();
        if (premiumUuids != null) {
            for (UUID uuid : premiumUuids) {
                if (uuid != null) {
                    premiumPlayers.add(uuid);
                }
            }
        }
        if (selfUuid != null && selfPremium) {
            premiumPlayers.add(selfUuid);
        }
    }

    public void clearRoster() {
        replaceRoster(null);
    }

    public boolean isPremium(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return premiumPlayers.contains(uuid);
    }

    public long selfExpiresAt() {
        return selfExpiresAt;
    }
}
