/*
 * Server-side mod entry point that wires the loader's lifecycle to shared services. onInitialize
 * records the mod version from the loader metadata, initializes TunnelcraftCommon with the config
 * directory, and registers the command and two server events. One ServerRelayManager is shared by
 * the command registration and both lifecycle handlers. It is attached once the server has
 * started, and it is shut down before TunnelcraftCommon when the server begins stopping.
 */
package de.solvolor.tunnelcraft.fabric;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.fabric.server.ServerRelayManager;
import de.solvolor.tunnelcraft.fabric.server.command.TunnelcraftCommand;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

public final class TunnelcraftFabric implements ModInitializer {
    /**
     * Created together with the initializer, before any server exists; attach supplies the server
     * later.
     */
    private final ServerRelayManager serverRelayManager = new ServerRelayManager();

    @Override
    public void onInitialize() {
        FabricLoader.getInstance().getModContainer("tunnelcraft")
                .ifPresent(container -> TunnelcraftCommon.get()
                        .setModVersion(container.getMetadata().getVersion().getFriendlyString()));

        Path configDir = FabricLoader.getInstance().getConfigDir();
        TunnelcraftCommon.get().initializeServer(configDir);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                TunnelcraftCommand.register(dispatcher, serverRelayManager));

        ServerLifecycleEvents.SERVER_STARTED.register(this::handleServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::handleServerStopping);
    }

    private void handleServerStarted(MinecraftServer server) {
        serverRelayManager.attach(server);
    }

    private void handleServerStopping(MinecraftServer server) {
        serverRelayManager.shutdown();
        TunnelcraftCommon.get().shutdown();
    }
}
