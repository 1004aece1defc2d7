/*
 * Handles the /tunnelcraft subcommands and their tab completion, and hands any state-changing work
 * to the shared relay manager. onCommand lower-cases the first argument and dispatches it through
 * a switch. Every branch returns true, so errors and usage hints always reach the sender as
 * coloured chat messages rather than through Bukkit's own usage output. onTabComplete offers the
 * subcommand names in the first position and "request" after "address".
 */
package de.solvolor.tunnelcraft.paper.command;

import de.solvolor.tunnelcraft.paper.server.PaperRelayManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TunnelcraftPaperCommand implements CommandExecutor, TabCompleter {
    /**
     * The same instance the plugin attached to the server. It is queried for the current address,
     * UDP tunnels and custom address requests.
     */
    private final PaperRelayManager relayManager;

    public TunnelcraftPaperCommand(PaperRelayManager relayManager) {
        this.relayManager = relayManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /tunnelcraft <show|premium|address|udp|speedtest>");
            return true;
        }

        // Locale.ROOT keeps the matching stable. Under a Turkish default locale, "PREMIUM" would
        // lower-case to a dotless-i form and match no case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "show" -> {
                Optional<String> current = relayManager.currentAddress();
                // If no address has been assigned yet, a grey placeholder is shown instead.
                sender.sendMessage(ChatColor.AQUA + "TunnelCraft address: " + current.orElse(ChatColor.GRAY + "not yet assigned"));
                return true;
            }
            case "premium" -> {
                sender.sendMessage(ChatColor.GREEN + "Support TunnelCraft via Ko-fi: https://ko-fi.com/exampledev");
                sender.sendMessage(ChatColor.GRAY + "Donate at least EUR 1 and include your Minecraft username to unlock vanity tunnel features.");
                return true;
            }
            case "udp" -> {
                // Console and other non-player senders are rejected before the permission check.
                // Only this subcommand checks tunnelcraft.use.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(ChatColor.RED + "Only players can configure UDP tunneling.");
                    return true;
                }
                if (!player.hasPermission("tunnelcraft.use")) {
                    sender.sendMessage(ChatColor.RED + "You lack permission to use TunnelCraft commands.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /tunnelcraft udp <port>");
                    return true;
                }
                try {
                    int port = Integer.parseInt(args[1]);
                    // Rejects values outside 1 to 65535, for example "0" or "70000". Text such as
                    // "abc" throws NumberFormatException from parseInt and is caught below.
                    if (port <= 0 || port > 65535) {
                        sender.sendMessage(ChatColor.RED + "Port must be between 1 and 65535.");
                        return true;
                    }
                    // The player's UUID and name are passed along, and a false result is reported
                    // as a generic failure.
                    boolean ok = relayManager.enableUdpTunnel(port, player.getUniqueId(), player.getName());
                    if (ok) {
                        sender.sendMessage(ChatColor.AQUA + "UDP tunneling enabled for port " + port + ".");
                    } else {
                        sender.sendMessage(ChatColor.RED + "Unable to enable UDP tunneling right now.");
                    }
                } catch (NumberFormatException ex) {
                    sender.sendMessage(ChatColor.RED + "Invalid port: " + args[1]);
                }
                return true;
            }
            case "speedtest" -> {
                // This branch only prints messages and never calls the relay manager.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "Only players can run a speedtest.");
                    return true;
                }
                sender.sendMessage(ChatColor.AQUA + "TunnelCraft Speedtest is a client-side feature.");
                sender.sendMessage(ChatColor.GRAY + "Run: " + ChatColor.YELLOW + "/tunnelcraft speedtest");
                return true;
            }
            case "address" -> {
                // Needs at least three arguments with "request" second, compared
                // case-insensitively. The name is taken from args[2] as typed, and any further
                // arguments are ignored.
                if (args.length >= 3 && args[1].equalsIgnoreCase("request")) {
                    if (sender instanceof Player player) {
                        // This gate uses operator status, not the tunnelcraft.use permission.
                        if (!player.isOp()) {
                            sender.sendMessage(ChatColor.RED + "You must be an operator to request a custom tunnel address.");
                            return true;
                        }
                        relayManager.requestCustomAddress(player, args[2]);
                        return true;
                    }
                    sender.sendMessage(ChatColor.RED + "Only players can request a custom tunnel address.");
                    return true;
                }
                sender.sendMessage(ChatColor.YELLOW + "Usage: /tunnelcraft address request <name>");
                return true;
            }
            default -> {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /tunnelcraft <show|premium|address|udp|speedtest>");
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The full list comes back no matter what partial text was typed, because no prefix
        // filtering is done here.
        if (args.length == 1) {
            return Arrays.asList("show", "premium", "address", "udp", "speedtest");
        }
        if (args.length == 2 && "address".equalsIgnoreCase(args[0])) {
            return Collections.singletonList("request");
        }
        if (args.length == 3 && "address".equalsIgnoreCase(args[0]) && "request".equalsIgnoreCase(args[1])) {
            // Offers no suggestions for the free-form name.
            return new ArrayList<>();
        }
        // Any other position or subcommand gets no suggestions.
        return Collections.emptyList();
    }
}
