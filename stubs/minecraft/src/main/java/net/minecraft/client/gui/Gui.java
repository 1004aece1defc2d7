// Stand-in for Minecraft's Gui (the in-game HUD); target of the mod's GuiMixin.
package net.minecraft.client.gui;

public class Gui {
}
