// Stand-in for Bukkit's org.bukkit.Server: only the members the TunnelCraft plug-ins call.
package org.bukkit;

import org.bukkit.entity.Player;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

public interface Server {
    String getMotd();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    File getWorldContainer();

    int getPort();

    /**
     * The online player with this id, or null.
     */
    Player getPlayer(UUID id);
}
