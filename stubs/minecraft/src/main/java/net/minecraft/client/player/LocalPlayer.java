// Stand-in for Minecraft's LocalPlayer: chat shown to the local player is printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(GameProfile profile) {
        super(profile);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
