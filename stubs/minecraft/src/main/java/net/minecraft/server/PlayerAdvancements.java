// Stand-in for Minecraft's PlayerAdvancements: the criteria one player has been awarded.
package net.minecraft.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<String> done = ConcurrentHashMap.newKeySet();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Returns false for a criterion the advancement does not have or that was already awarded. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.value().criteria().contains(criterion) || !done.add(advancement.id() + "#" + criterion)) {
            return false;
        }
        System.out.println("[Server] " + player.getGameProfile().name() + " has made the advancement [" + advancement.id() + "]");
        return true;
    }
}
