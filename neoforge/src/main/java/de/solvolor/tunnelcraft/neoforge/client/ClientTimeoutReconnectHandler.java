/*
 * Runs on each client tick and, when a disconnect screen's narration mentions a timeout and a last
 * tunnel is known, schedules a reconnect of the active tunnel. It schedules at most three
 * attempts, spaced by a cooldown. The counter and timestamp live in the singleton and are read and
 * written only from the tick handler. Each attempt sleeps on a short-lived background thread, then
 * hands the reconnect back to the client thread.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class ClientTimeoutReconnectHandler {
    private static final ClientTimeoutReconnectHandler INSTANCE = new ClientTimeoutReconnectHandler();
    /**
     * The cooldown is measured from when an attempt is scheduled. An attempt scheduled at t=0
     * fires at t=2 s, and the next can be scheduled no earlier than t=8 s.
     */
    private static final long RECONNECT_DELAY_MS = 2000L;
    private static final long RECONNECT_COOLDOWN_MS = 8000L;
    private static final int MAX_ATTEMPTS = 3;

    private long lastAttemptAt;
    /**
     * The counter resets only when some screen other than a connect or disconnect screen is open.
     * A null screen, meaning in game, leaves it unchanged.
     */
    private int attempts;

    private ClientTimeoutReconnectHandler() {
    }

    public static ClientTimeoutReconnectHandler get() {
        return INSTANCE;
    }

    public void onClientTick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen == null) {
            return;
        }
        // Returning before the reset keeps the count alive while a retry's own connect screen is
        // open; otherwise each retry would zero the counter and the limit would never be reached.
        if (minecraft.screen instanceof ConnectScreen) {
            return;
        }
        if (!(minecraft.screen instanceof DisconnectedScreen disconnectedScreen)) {
            attempts = 0;
            return;
        }
        if (!ClientLifecycle.connections().hasLastTunnel()) {
            return;
        }

        // The narration is lower-cased, so "Timed Out" and "TIMEOUT" both match.
        String narration = disconnectedScreen.getNarrationMessage().getString().toLowerCase(Locale.ROOT);
        if (!narration.contains("timeout") && !narration.contains("timed out")) {
            return;
        }

        long now = System.currentTimeMillis();
        if (attempts >= MAX_ATTEMPTS) {
            return;
        }
        // lastAttemptAt starts at 0, so the first attempt always passes this check.
        if (now - lastAttemptAt < RECONNECT_COOLDOWN_MS) {
            return;
        }

        attempts++;
        lastAttemptAt = now;

        new Thread(() -> {
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            // A player who left the disconnect screen during the delay is not pulled back.
            minecraft.execute(() -> {
                if (minecraft.screen == disconnectedScreen) {
                    ClientLifecycle.connections().reconnectActive();
                }
            });
        }, "TunnelCraft-TimeoutReconnect").start();
    }
}
