/*
 * Wires the mod into Fabric at startup. It records the mod and game version in the shared common
 * singleton, registers items, initializes server state from the config directory, and hooks
 * commands and server lifecycle events. One static relay manager is shared by the command tree and
 * the event handlers. It is attached once the server has started, shut down before the common
 * state when the server stops, and asked to sync advancements for each joining player.
 */
package de.solvolor.tunnelcraft.fabric;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.fabric.server.ServerRelayManager;
import de.solvolor.tunnelcraft.fabric.server.command.TunnelcraftCommand;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TunnelcraftFabric implements ModInitializer {
    /**
     * Created when the class loads, so the command tree receives this instance before the
     * server-started event attaches it to a server.
     */
    private static final ServerRelayManager SERVER_RELAY_MANAGER = new ServerRelayManager();

    public static ServerRelayManager serverRelayManager() {
        return SERVER_RELAY_MANAGER;
    }

    @Override
    public void onInitialize() {
        // If no container with this mod id is found, setModVersion is skipped and the common
        // default stays.
        FabricLoader.getInstance().getModContainer("tunnelcraft")
                .ifPresent(container -> TunnelcraftCommon.get().setModVersion(container.getMetadata().getVersion().getFriendlyString()));
        applyMinecraftVersionInfo();
        PlatformAdapter.registerItems("tunnelcraft");

        Path configDir = FabricLoader.getInstance().getConfigDir();
        TunnelcraftCommon.get().initializeServer(configDir);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            TunnelcraftCommand.register(dispatcher, SERVER_RELAY_MANAGER);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(this::handleServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::handleServerStopping);
        // The null check guards against a join callback that has no player behind the handler.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            if (player != null) {
                SERVER_RELAY_MANAGER.requestAdvancementSync(player.getUUID());
            }
        });
    }

    private void handleServerStarted(MinecraftServer server) {
        SERVER_RELAY_MANAGER.attach(server);
    }

    private void handleServerStopping(MinecraftServer server) {
        // The relay manager is shut down before the common state, so it stops while the shared
        // state it may use still exists.
        SERVER_RELAY_MANAGER.shutdown();
        TunnelcraftCommon.get().shutdown();
    }

    /**
     * Reads protocol and version name reflectively, so one build works across game releases with
     * different SharedConstants APIs. First it tries the static getProtocolVersion. If that fails,
     * it uses getCurrentVersion, then protocolVersion, and getName or name for the label.
     */
    private static void applyMinecraftVersionInfo() {
        try {
            Class<?> constants = Class.forName("net.minecraft.SharedConstants");
            int protocol = -1;
            String version = "unknown";
            try {
                java.lang.reflect.Method method = constants.getMethod("getProtocolVersion");
                // On this path the version label stays "unknown"; only the protocol number is
                // taken.
                protocol = ((Number) method.invoke(null)).intValue();
            } catch (ReflectiveOperationException ignored) {
                // Falls back to the current version object when getProtocolVersion is not available.
                Object currentVersion = constants.getMethod("getCurrentVersion").invoke(null);
                protocol = ((Number) currentVersion.getClass().getMethod("protocolVersion").invoke(currentVersion)).intValue();
                try {
                    version = String.valueOf(currentVersion.getClass().getMethod("getName").invoke(currentVersion));
                } catch (ReflectiveOperationException nameError) {
                    // If name is also missing, the exception reaches the outer catch, which drops
                    // the protocol already read and records "unknown" with -1.
                    version = String.valueOf(currentVersion.getClass().getMethod("name").invoke(currentVersion));
                }
            }
            TunnelcraftCommon.get().setMinecraftVersionInfo(version, protocol);
        } catch (ReflectiveOperationException ignored) {
            TunnelcraftCommon.get().setMinecraftVersionInfo("unknown", -1);
        }
    }

}
