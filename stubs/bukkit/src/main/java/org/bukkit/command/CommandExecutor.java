// Stand-in for Bukkit's org.bukkit.command.CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {
    /**
     * Returns false to have the host send the command's usage line.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
