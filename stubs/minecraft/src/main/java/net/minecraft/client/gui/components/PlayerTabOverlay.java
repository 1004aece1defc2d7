// Stand-in for Minecraft's PlayerTabOverlay (the tab list); target of the mod's PlayerTabOverlayMixin.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
}
