// Stand-in for Minecraft's PlayerTabOverlay (the tab list); target of the mod's PlayerTabOverlayMixin.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /** The name a tab-list entry shows: the player's profile name. */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }
}
