// Stand-in for Bukkit's org.bukkit.entity.Player: an online player as a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

import java.util.UUID;

public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
