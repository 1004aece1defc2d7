/*
 * Spigot plugin entry point that connects the shared TunnelCraft core to the server lifecycle.
 * onEnable first records the plugin version and makes sure the data folder exists, then gives that
 * folder to the core as its config directory. Next it registers one command object as both
 * executor and tab completer and attaches the relay manager to the server. onDisable stops the
 * relay manager before shutting down the core.
 */
package de.solvolor.tunnelcraft.spigot;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.paper.command.TunnelcraftPaperCommand;
import de.solvolor.tunnelcraft.paper.server.PaperRelayManager;

import java.nio.file.Path;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class TunnelcraftSpigotPlugin extends JavaPlugin {

    /**
     * Created with the plugin and shared with the command, so commands and the enable and disable
     * hooks all act on the same manager.
     */
    private final PaperRelayManager relayManager = new PaperRelayManager();

    @Override
    public void onEnable() {
        TunnelcraftCommon.get().setModVersion(getDescription().getVersion());

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        Path configDir = getDataFolder().toPath();
        TunnelcraftCommon.get().initializeServer(configDir);

        TunnelcraftPaperCommand command = new TunnelcraftPaperCommand(relayManager);
        // getCommand returns null when plugin.yml does not declare the command; the plugin still
        // enables, only without the command.
        PluginCommand root = getCommand("tunnelcraft");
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
        relayManager.shutdown();
        TunnelcraftCommon.get().shutdown();
        getLogger().info("TunnelCraft relay manager shut down.");
    }
}
