package de.solvolor.tunnelcraft.fabric.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Shows a message in the local player's chat. Callers check first that a player is present.
 */
public final class ClientMessageAdapter {
    private ClientMessageAdapter() {
    }

    public static void send(Component message) {
        Minecraft.getInstance().player.sendSystemMessage(message);
    }
}
