/*
 * Tracks which player UUIDs the client treats as premium, along with this client's own status and
 * expiry. updateSelf records the client's own status and adjusts its entry in the set.
 * replaceRoster swaps in a new set but keeps the client's own UUID if it is premium, so roster
 * updates and self updates can arrive in either order.
 */
package de.solvolor.tunnelcraft.neoforge.client;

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
    * A null uuid still overwrites the stored status and expiry but leaves the set unchanged.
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
      // A null collection or null entries just leave the set empty of them.
      if (premiumUuids != null) {
         for(UUID uuid : premiumUuids) {
            if (uuid != null) {
               this.premiumPlayers.add(uuid);
            }
         }
      }

      // Re-adds the client's own UUID after clearing, so neither clearRoster nor a roster that
      // lacks it drops a premium self.
      if (this.selfUuid != null && this.selfPremium) {
         this.premiumPlayers.add(this.selfUuid);
      }

   }

   public void clearRoster() {
      this.replaceRoster(null);
   }

   public boolean isPremium(UUID uuid) {
      if (uuid == null) {
         return false;
      } else {
         return this.premiumPlayers.contains(uuid);
      }
   }

   public long selfExpiresAt() {
      return this.selfExpiresAt;
   }
}
