/*
 * Registers the /tunnelcraft command tree, whose five subcommands share the given
 * ServerRelayManager. show, premium and speedtest only send chat text. address request and udp
 * need a player source with permission level 2 and then pass their argument to the manager.
 * Handlers return 1 when they act and 0 when they refuse the caller or the manager reports
 * failure.
 */
package de.solvolor.tunnelcraft.neoforge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.solvolor.tunnelcraft.neoforge.server.ServerRelayManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

public final class TunnelcraftCommand {
    private TunnelcraftCommand() {
    }

    /**
     * Must be called with the server's command dispatcher during command registration; the manager
     * is captured by every handler lambda.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ServerRelayManager manager) {
        dispatcher.register(
            Commands.literal("tunnelcraft")
                .then(
                    Commands.literal("show")
                        .executes(context -> {
                            // Falls back to the "unassigned" translation when the manager has no
                            // current address.
                            Component address = manager.currentAddress()
                                .map(Component::literal)
                                .orElseGet(() -> Component.translatable("commands.tunnelcraft.address.unassigned"));
                            // The false flag keeps the reply to the caller instead of broadcasting
                            // it to operators.
                            context.getSource().sendSuccess(() -> Component.translatable("commands.tunnelcraft.address.show", address), false);
                            return 1;
                        })
                )
                .then(
                    Commands.literal("premium")
                        .executes(context -> {
                            // Builds an aqua, underlined link whose click opens an external
                            // support page, and embeds it in the translated premium message.
                            Component kofi = Component.literal("Ko-fi")
                                .withStyle(Style.EMPTY
                                    .withColor(ChatFormatting.AQUA)
                                    .withUnderlined(true)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://support.example/creator")));
                            context.getSource().sendSuccess(() -> Component.translatable("commands.tunnelcraft.premium.info", kofi), false);
                            return 1;
                        })
                )
                .then(
                    Commands.literal("speedtest")
                        .executes(context -> {
                            // The speedtest runs on the client, so the server only offers the
                            // command. SUGGEST_COMMAND puts it into the chat input without
                            // executing it.
                            Component clickable = Component.literal("/tunnelcraft speedtest")
                                .withStyle(Style.EMPTY
                                    .withColor(ChatFormatting.YELLOW)
                                    .withUnderlined(true)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tunnelcraft speedtest"))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Run the TunnelCraft client speedtest"))));
                            context.getSource().sendSuccess(() -> Component.literal("TunnelCraft speedtest is a client-side feature. Run: ")
                                .append(clickable), false);
                            return 1;
                        })
                )
                .then(
                    Commands.literal("address")
                        .then(
                            Commands.literal("request")
                                .then(
                                    Commands.argument("name", StringArgumentType.word())
                                        .executes(context -> {
                                            // Console and other non-player sources make this
                                            // throw, so the command fails for them.
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            // Permission level 2 is required; lower levels get the
                                            // not_op failure and a result of 0.
                                            if (!player.hasPermissions(2)) {
                                                context.getSource().sendFailure(Component.translatable("commands.tunnelcraft.address.not_op"));
                                                return 0;
                                            }
                                            // StringArgumentType.word() accepts a single unquoted
                                            // word, so names with spaces are rejected at parse
                                            // time.
                                            String name = StringArgumentType.getString(context, "name");
                                            // The manager reports the outcome itself; this handler
                                            // returns 1 once the request is handed over.
                                            manager.requestCustomAddress(player, name);
                                            return 1;
                                        })
                                )
                        )
                )
                .then(
                    Commands.literal("udp")
                        .then(
                            Commands.argument("port", IntegerArgumentType.integer(1, 65535))
                                .executes(context -> {
                                    // Brigadier has already limited the port to 1–65535 before
                                    // this runs, and the same player and level-2 check applies as
                                    // for address requests.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    if (!player.hasPermissions(2)) {
                                        context.getSource().sendFailure(Component.translatable("commands.tunnelcraft.address.not_op"));
                                        return 0;
                                    }
                                    int port = IntegerArgumentType.getInteger(context, "port");
                                    // The player's UUID and profile name are passed alongside the
                                    // port, and the boolean result picks the success or failure
                                    // reply.
                                    boolean ok = manager.enableUdpTunnel(port, player.getUUID(), player.getGameProfile().getName());
                                    if (ok) {
                                        context.getSource().sendSuccess(() -> Component.literal("UDP tunneling enabled for port " + port), false);
                                        return 1;
                                    }
                                    context.getSource().sendFailure(Component.literal("Unable to enable UDP tunneling right now."));
                                    return 0;
                                })
                        )
                )
        );
    }
}
