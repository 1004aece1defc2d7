// Stand-in for Minecraft's PlayerList: online players and operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            // Case-sensitive here; Minecraft's getPlayerByName ignores case.
            if (player.getGameProfile().name().equals(name)) {
                return player;
            }
        }
        return null;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public boolean removePlayer(ServerPlayer player) {
        return players.remove(player);
    }

    public void op(GameProfile profile) {
        ops.add(profile.id());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.id());
    }
}
