/*
 * Client-side setup and shared access point. init registers the client command tunnelcraft debug
 * and hooks ClientTunnelJoinWatchdog into the end of every client tick. connections exposes the
 * single ClientTunnelConnectionManager held for the class's lifetime. The debug command flips the
 * debug flag of ClientRelayStatusOverlay and reports the new state back.
 */
package de.solvolor.tunnelcraft.fabric.client;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ClientLifecycle {
    private static final ClientTunnelConnectionManager CONNECTION_MANAGER = new ClientTunnelConnectionManager();

    private ClientLifecycle() {
    }

    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("tunnelcraft")
                        .then(ClientCommandManager.literal("debug")
                                .executes(context -> toggleDebug(context.getSource()))))
        );

        ClientTickEvents.END_CLIENT_TICK.register(ClientTunnelJoinWatchdog.get()::onClientTick);
    }

    public static ClientTunnelConnectionManager connections() {
        return CONNECTION_MANAGER;
    }

    /**
     * Toggles the overlay first, then sends feedback only when field_1724 is non-null, picking the
     * enabled or disabled key from the toggled value. Returns 1 as the Brigadier command result
     * whether or not feedback was sent.
     */
    private static int toggleDebug(FabricClientCommandSource source) {
        boolean enabled = ClientRelayStatusOverlay.get().toggleDebug();
        if (class_310.method_1551().field_1724 != null) {
            class_2561 feedback = class_2561.method_43471(enabled
                    ? "commands.tunnelcraft.debug.enabled"
                    : "commands.tunnelcraft.debug.disabled");
            class_310.method_1551().field_1724.method_7353(feedback, false);
        }
        return 1;
    }
}
