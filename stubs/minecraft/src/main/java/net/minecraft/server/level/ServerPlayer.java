// Stand-in for Minecraft's ServerPlayer: a player on the server; its chat goes to standard out.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getGameProfile().name() + "] " + message.getString());
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Operators have level 4, everyone else level 0. */
    public boolean hasPermissions(int level) {
        // Ops always count as level 4 here; Minecraft takes an op's level from the ops list and
        // server.properties.
        return (server.getPlayerList().isOp(getGameProfile()) ? 4 : 0) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getGameProfile().name(), server.getPlayerList().isOp(getGameProfile()) ? 4 : 0);
    }
}
