// Stand-in for Minecraft's DisconnectedScreen: the title and the reason a connection ended.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    public Component getNarrationMessage() {
        return Component.empty().append(title).append(Component.literal(": ")).append(reason);
    }
}
