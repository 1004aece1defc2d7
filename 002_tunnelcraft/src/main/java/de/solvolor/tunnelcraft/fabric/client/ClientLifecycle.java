/*
 * Wires the client side together. init registers the client command "tunnelcraft debug" and an
 * end-of-tick hook on the join watchdog, and connections() hands every caller the same connection
 * manager. Each call to init registers both again.
 */
package de.solvolor.tunnelcraft.fabric.client;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ClientLifecycle {
    /**
     * Created when the class loads. The mixins reach it through connections(), so they all work on
     * one shared set of tunnel state.
     */
    private static final ClientTunnelConnectionManager CONNECTION_MANAGER = new ClientTunnelConnectionManager();

    private ClientLifecycle() {
    }

    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            ClientCommandManager.literal("tunnelcraft")
                .then(ClientCommandManager.literal("debug")
                    .executes(context -> toggleDebug(context.getSource()))
                )
        ));

        ClientTickEvents.END_CLIENT_TICK.register(ClientTunnelJoinWatchdog.get()::onClientTick);
    }

    public static ClientTunnelConnectionManager connections() {
        return CONNECTION_MANAGER;
    }

    /**
     * Flips the overlay's debug flag first, then sends chat feedback only when field_1724 is
     * non-null. Returning 1 reports success to the command dispatcher.
     */
    private static int toggleDebug(final FabricClientCommandSource source) {
        final boolean enabled = ClientRelayStatusOverlay.get().toggleDebug();
        if (class_310.method_1551().field_1724 != null) {
            class_2561 feedback = class_2561.method_43471(enabled
                ? "commands.tunnelcraft.debug.enabled"
                : "commands.tunnelcraft.debug.disabled");
            class_310.method_1551().field_1724.method_43496(feedback);
        }
        return 1;
    }
}
