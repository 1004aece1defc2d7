/*
 * Registers the tunnelcraft command tree with Brigadier and sends each subcommand either to the
 * shared ServerRelayManager or to a chat reply. show and premium only read state and answer the
 * sender. address request and udp need a player source with permission level 2, then hand the work
 * to the manager. Each branch returns 1 when it succeeds and 0 when it refuses or fails, which is
 * the result count Brigadier reports.
 */
package de.solvolor.tunnelcraft.fabric.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.solvolor.tunnelcraft.fabric.server.ServerRelayManager;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

public final class TunnelcraftCommand {
    /**
     * Never instantiated; register is the only entry point.
     */
    private TunnelcraftCommand() {
    }

    /**
     * Pass the same manager the server uses for its relay. Branches read from it or call it when
     * the command runs, not at registration, so its state at run time decides each reply.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ServerRelayManager manager) {
        dispatcher.register(Commands.literal("tunnelcraft")
                .then(Commands.literal("show")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // When the manager has no address yet, falls back to a translated
                            // unassigned text, so show still sends a reply before any tunnel
                            // exists.
                            Component address = manager.currentAddress()
                                    .map(Component::literal)
                                    .orElseGet(() -> Component.translatable("commands.tunnelcraft.address.unassigned"));
                            source.sendSuccess(() -> Component.translatable("commands.tunnelcraft.address.show", address), false);
                            return 1;
                        }))
                .then(Commands.literal("premium")
                        .executes(context -> {
                            // Builds an underlined aqua link that opens the support page when
                            // clicked, and embeds it as an argument of the translated premium
                            // message.
                            Component link = Component.literal("Ko-fi")
                                    .withStyle(Style.EMPTY
                                            .withColor(ChatFormatting.AQUA)
                                            .withUnderlined(true)
                                            .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://support.example/creator"))));
                            context.getSource().sendSuccess(() ->
                                    Component.translatable("commands.tunnelcraft.premium.info", link), false);
                            return 1;
                        }))
                .then(Commands.literal("address")
                        .then(Commands.literal("request")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(context -> {
                                            // Throws when run from a non-player source such as the
                                            // console, so this branch only works for players, and
                                            // the op check below needs the player object.
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            // Permission level 2 is the operator gate; a non-op
                                            // gets a translated failure and result 0.
                                            if (!player.hasPermissions(2)) {
                                                context.getSource().sendFailure(Component.translatable("commands.tunnelcraft.address.not_op"));
                                                return 0;
                                            }
                                            String name = StringArgumentType.getString(context, "name");
                                            // The command reports success as soon as the request
                                            // is handed over; feedback on whether the name was
                                            // granted has to come from the manager.
                                            manager.requestCustomAddress(player, name);
                                            return 1;
                                        })
                                )
                        )
                )
                .then(Commands.literal("udp")
                        .then(Commands.argument("port", IntegerArgumentType.integer(1, 65535))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    if (!player.hasPermissions(2)) {
                                        context.getSource().sendFailure(Component.translatable("commands.tunnelcraft.address.not_op"));
                                        return 0;
                                    }
                                    // The argument type already rejects values outside 1 to 65535
                                    // at parse time, so port is always in that range here.
                                    int port = IntegerArgumentType.getInteger(context, "port");
                                    // The player's UUID and profile name go along with the port. A
                                    // false result means the manager refused, and the player only
                                    // sees a generic failure text.
                                    boolean ok = manager.enableUdpTunnel(port, player.getUUID(), player.getGameProfile().name());
                                    if (ok) {
                                        context.getSource().sendSuccess(() ->
                                                Component.literal("UDP tunneling enabled for port " + port), false);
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
