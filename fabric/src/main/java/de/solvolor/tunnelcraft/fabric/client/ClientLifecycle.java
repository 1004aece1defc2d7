/*
 * Sets up the client side. It registers the /tunnelcraft command tree with notifications, stats
 * and speedtest branches, plus shortcut roots tcnotifications, tcstats and tcspeedtest that reach
 * the same handlers. It also hooks three end-of-tick handlers. Notification commands write to the
 * shared common settings and stats commands to the relay status overlay. Both send translated
 * feedback only when a local player exists, and every handler returns 1 as the Brigadier success
 * count.
 */
package de.solvolor.tunnelcraft.fabric.client;

import com.mojang.brigadier.arguments.BoolArgumentType;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientLifecycle {
    /**
     * The single connection manager instance, ticked from init and handed out by connections().
     */
    private static final ClientTunnelConnectionManager CONNECTION_MANAGER = new ClientTunnelConnectionManager();

    private ClientLifecycle() {
    }

    /**
     * Each call registers the command callback and all three tick handlers again, so this is meant
     * to run once per client.
     */
    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Under stats show full, both "true" and "= true" are accepted. The "=" literal
            // repeats the bool argument so either form reaches setStatsMode.
            dispatcher.register(ClientCommandAdapter.literal("tunnelcraft")
                    .then(ClientCommandAdapter.literal("notifications")
                            .executes(context -> toggleNotifications(context.getSource()))
                            .then(ClientCommandAdapter.literal("on")
                                    .executes(context -> setNotifications(context.getSource(), true)))
                            .then(ClientCommandAdapter.literal("off")
                                    .executes(context -> setNotifications(context.getSource(), false))))
                    .then(ClientCommandAdapter.literal("stats")
                            .executes(context -> toggleStats(context.getSource()))
                            .then(ClientCommandAdapter.literal("show")
                                    .then(ClientCommandAdapter.literal("full")
                                            .then(ClientCommandAdapter.argument("enabled", BoolArgumentType.bool())
                                                    .executes(context -> setStatsMode(context.getSource(),
                                                            BoolArgumentType.getBool(context, "enabled"))))
                                            .then(ClientCommandAdapter.literal("=")
                                                    .then(ClientCommandAdapter.argument("enabled", BoolArgumentType.bool())
                                                            .executes(context -> setStatsMode(context.getSource(),
                                                                    BoolArgumentType.getBool(context, "enabled"))))))))
                    .then(ClientCommandAdapter.literal("speedtest")
                            .executes(context -> ClientSpeedtestRunner.run(context.getSource()))));
            // The shortcut roots repeat the subtrees above by hand. A change to one branch must be
            // copied to its shortcut, or the two will accept different syntax.
            dispatcher.register(ClientCommandAdapter.literal("tcnotifications")
                    .executes(context -> toggleNotifications(context.getSource()))
                    .then(ClientCommandAdapter.literal("on")
                            .executes(context -> setNotifications(context.getSource(), true)))
                    .then(ClientCommandAdapter.literal("off")
                            .executes(context -> setNotifications(context.getSource(), false))));
            dispatcher.register(ClientCommandAdapter.literal("tcstats")
                    .executes(context -> toggleStats(context.getSource()))
                    .then(ClientCommandAdapter.literal("show")
                            .then(ClientCommandAdapter.literal("full")
                                    .then(ClientCommandAdapter.argument("enabled", BoolArgumentType.bool())
                                            .executes(context -> setStatsMode(context.getSource(),
                                                    BoolArgumentType.getBool(context, "enabled"))))
                                    .then(ClientCommandAdapter.literal("=")
                                            .then(ClientCommandAdapter.argument("enabled", BoolArgumentType.bool())
                                                    .executes(context -> setStatsMode(context.getSource(),
                                                            BoolArgumentType.getBool(context, "enabled"))))))));
            dispatcher.register(ClientCommandAdapter.literal("tcspeedtest")
                    .executes(context -> ClientSpeedtestRunner.run(context.getSource())));
        });

        // The three handlers are registered on the same event in this order: watchdog, timeout
        // reconnect, connection manager.
        ClientTickEvents.END_CLIENT_TICK.register(ClientTunnelJoinWatchdog.get()::onClientTick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientTimeoutReconnectHandler.get()::onClientTick);
        ClientTickEvents.END_CLIENT_TICK.register(CONNECTION_MANAGER::onClientTick);
    }

    public static ClientTunnelConnectionManager connections() {
        return CONNECTION_MANAGER;
    }

    private static int toggleNotifications(FabricClientCommandSource source) {
        // Toggles against the stored value. If notifications are on (true), this passes false.
        boolean enabled = !TunnelcraftCommon.get().relayNotificationsEnabled();
        return setNotifications(source, enabled);
    }

    private static int setNotifications(FabricClientCommandSource source, boolean enabled) {
        TunnelcraftCommon.get().setRelayNotificationsEnabled(enabled);
        // On menus or before joining a world there is no player, so the setting still changes but
        // no message is sent.
        if (Minecraft.getInstance().player != null) {
            Component feedback = Component.translatable(enabled
                    ? "commands.tunnelcraft.notifications.enabled"
                    : "commands.tunnelcraft.notifications.disabled");
            ClientMessageAdapter.send(feedback);
        }
        return 1;
    }

    private static int toggleStats(FabricClientCommandSource source) {
        // toggleStatsPanel returns the new visibility. The full flag is read afterward, so the
        // feedback shows the overlay's current mode.
        boolean enabled = ClientRelayStatusOverlay.get().toggleStatsPanel();
        boolean full = ClientRelayStatusOverlay.get().isStatsPanelFullEnabled();
        sendStatsFeedback(enabled, full);
        return 1;
    }

    private static int setStatsMode(FabricClientCommandSource source, boolean full) {
        // Always turns the panel on. For example, "tcstats show full false" shows the panel with
        // full mode off.
        ClientRelayStatusOverlay.get().setStatsPanelEnabled(true, full);
        sendStatsFeedback(true, full);
        return 1;
    }

    private static void sendStatsFeedback(boolean enabled, boolean full) {
        if (Minecraft.getInstance().player != null) {
            Component feedback = Component.translatable(enabled
                    ? "commands.tunnelcraft.stats.enabled"
                    : "commands.tunnelcraft.stats.disabled");
            if (enabled) {
                // copy() gives a mutable component that can take appended parts. With full on, the
                // message becomes the stats.enabled text, a space, then the full.enabled text.
                feedback = feedback.copy()
                        .append(Component.literal(" "))
                        .append(Component.translatable(full
                                ? "commands.tunnelcraft.stats.full.enabled"
                                : "commands.tunnelcraft.stats.full.disabled"));
            }
            ClientMessageAdapter.send(feedback);
        }
    }
}
