/*
 * Tracks on the client which players are premium, as a concurrent set of UUIDs, plus the local
 * player's own premium flag and expiry. The roster is replaced wholesale, while updateSelf and
 * clearSelfPremium adjust only the local entry. isPremium answers from the set alone, so the
 * stored expiry is never consulted there.
 */
package de.solvolor.tunnelcraft.fabric.client;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPremiumRegistry {
    private static final ClientPremiumRegistry INSTANCE = new ClientPremiumRegistry();

    /**
     * A concurrent key set, so roster reads and writes need no external locking.
     */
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
     * The fields are updated even for a null uuid, but then the set is left untouched. A UUID
     * stored by an earlier call is not removed when a different one arrives.
     */
    public void updateSelf(UUID uuid, boolean premium, long expiresAt) {
        this.selfUuid = uuid;
        this.selfPremium = premium;
        this.selfExpiresAt = expiresAt;
        if (uuid != null) {
            if (premium) {
                this.premiumPlayers.add(uuid);
            } else {
                this.premiumPlayers.remove(uuid);
            }
        }
    }

    public void replaceRoster(Collection<UUID> premiumUuids) {
        this.premiumPlayers.clear();
        if (premiumUuids != null) {
            for (UUID uuid : premiumUuids) {
                if (uuid != null) {
                    this.premiumPlayers.add(uuid);
                }
            }
        }
        // Re-adds the local player when premium, so a roster that omits them does not clear their
        // own status.
        if (this.selfUuid != null && this.selfPremium) {
            this.premiumPlayers.add(this.selfUuid);
        }
    }

    public void clearRoster() {
        // With null, the set ends up empty, or holds only the local UUID if it is premium.
        replaceRoster(null);
    }

    public void clearSelfPremium() {
        UUID previousSelf = this.selfUuid;
        this.selfUuid = null;
        this.selfPremium = false;
        this.selfExpiresAt = 0L;
        if (previousSelf != null) {
            this.premiumPlayers.remove(previousSelf);
        }
    }

    public boolean isPremium(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return this.premiumPlayers.contains(uuid);
    }

    public long selfExpiresAt() {
        return this.selfExpiresAt;
    }
}
