// Stand-in for Minecraft's ServerSelectionList; its entry type is a target of the mod's mixins.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

public class ServerSelectionList {
    /** One server-list entry; refreshStatus sets its status icon's tooltip from the entry's last ping. */
    public class OnlineServerEntry {
        private final ServerData serverData;
        private Component statusIconTooltip;

        public OnlineServerEntry(ServerData serverData) {
            this.serverData = serverData;
        }

        public void refreshStatus() {
            statusIconTooltip = serverData.state() == ServerData.State.SUCCESSFUL
                    ? Component.literal(serverData.ping + " ms") : Component.literal("(no connection)");
        }

        /** What hovering the status icon shows (the stand-in's own accessor; nothing is drawn). */
        public Component statusIconTooltip() {
            return statusIconTooltip;
        }
    }
}
