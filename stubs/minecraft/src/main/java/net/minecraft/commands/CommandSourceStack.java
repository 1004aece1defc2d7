// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends feedback to the player or, when there is none, to standard output; sendSuccess ignores
 * broadcastToAdmins, whereas Minecraft also relays success messages to operators.
 */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final String textName;
    private final int permissionLevel;

    /** player is null for the console and for client-side command sources. */
    public CommandSourceStack(ServerPlayer player, String textName, int permissionLevel) {
        this.player = player;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[" + textName + "] " + message.getString());
        }
    }
}
