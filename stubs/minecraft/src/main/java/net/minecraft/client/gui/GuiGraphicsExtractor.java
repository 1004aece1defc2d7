// Stand-in for Minecraft's GuiGraphicsExtractor: nothing is drawn; each text call prints what
// would be drawn and where.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        System.out.println("[hud " + x + "," + y + "] " + text.getString());
    }
}
