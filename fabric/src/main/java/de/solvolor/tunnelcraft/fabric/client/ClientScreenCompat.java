package de.solvolor.tunnelcraft.fabric.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Reads the screen the client is showing. A missing client gives null, the same as no screen.
 */
public final class ClientScreenCompat {
    private ClientScreenCompat() {
    }

    public static Screen currentScreen(Minecraft minecraft) {
        return minecraft == null ? null : minecraft.screen;
    }
}
