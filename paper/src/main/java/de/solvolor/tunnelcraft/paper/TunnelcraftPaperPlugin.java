/*
 * Bootstraps the Paper plugin. On enable it records the plugin version in the shared common
 * singleton, makes sure the data folder exists and passes it to the common server setup, registers
 * the /tunnelcraft command, and attaches the relay manager to the server. On disable it tears
 * these down in reverse dependency order. The plugin and the command handler share one relay
 * manager instance.
 */
package de.solvolor.tunnelcraft.paper;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.paper.command.TunnelcraftPaperCommand;
import de.solvolor.tunnelcraft.paper.server.PaperRelayManager;

import java.nio.file.Path;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class TunnelcraftPaperPlugin extends JavaPlugin {
    private final PaperRelayManager relayManager = new PaperRelayManager();

    @Override
    public void onEnable() {
        TunnelcraftCommon.get().setModVersion(getDescription().getVersion());

        // The folder must exist before its path goes to initializeServer. The boolean result of
        // mkdirs is deliberately ignored.
        if (!getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
        }

        Path configDir = getDataFolder().toPath();
        TunnelcraftCommon.get().initializeServer(configDir);

        TunnelcraftPaperCommand command = new TunnelcraftPaperCommand(relayManager);
        PluginCommand root = getCommand("tunnelcraft");
        // getCommand returns null when the command is not declared in the plugin descriptor. In
        // that case this only logs a warning, and the relay manager is still attached below.
        if (root != null) {
            root.setExecutor(command);
            root.setTabCompleter(command);
        } else {
            getLogger().warning("Tunnelcraft command is missing from plugin.yml");
        }

        relayManager.attach(getServer());
        String version = getDescription().getVersion();
        getLogger().info(() -> "TunnelCraft " + version + " relay manager enabled.");
    }

    @Override
    public void onDisable() {
        // The relay manager is stopped before the common layer it was initialized alongside.
        relayManager.shutdown();
        TunnelcraftCommon.get().shutdown();
        getLogger().info("TunnelCraft relay manager shut down.");
    }
}
