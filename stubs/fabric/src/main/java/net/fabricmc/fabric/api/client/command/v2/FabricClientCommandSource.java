// Stand-in for Fabric API's FabricClientCommandSource: the source of a client-side command, which
// is the local client and its player.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    Minecraft getClient();

    /** Feedback goes to the local player's chat. */
    default void sendFeedback(Component message) {
        getClient().player.sendSystemMessage(message);
    }
}
