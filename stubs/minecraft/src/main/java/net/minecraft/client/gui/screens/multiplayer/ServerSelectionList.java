// Stand-in for Minecraft's ServerSelectionList; its entry type is a target of the mod's mixins.
package net.minecraft.client.gui.screens.multiplayer;

public class ServerSelectionList {
    public class OnlineServerEntry {
    }
}
