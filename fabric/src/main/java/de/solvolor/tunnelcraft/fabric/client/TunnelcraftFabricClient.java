package de.solvolor.tunnelcraft.fabric.client;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Client entry point: initializes the common client state and the client lifecycle hooks.
 */
public final class TunnelcraftFabricClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		Path configPath = FabricLoader.getInstance().getConfigDir();
		TunnelcraftCommon.get().initializeClient(configPath);
		ClientLifecycle.init();
	}
}
