/*
 * Builds the tunnelcraft command tree on a Brigadier dispatcher and sends each subcommand to the
 * relay manager passed into register. The show subcommand reports the manager's current address,
 * and premium sends a styled, clickable info link. The address request and udp subcommands first
 * check the calling player at level 2, then hand a subdomain or a local port to the manager.
 * Handlers return 1 when they act and 0 when they reject the caller or the manager refuses.
 */
package de.solvolor.tunnelcraft.fabric.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.solvolor.tunnelcraft.fabric.server.ServerRelayManager;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3222;

public final class TunnelcraftCommand {
    /**
     * Private so the class is used only through the static register method.
     */
    private TunnelcraftCommand() {
    }

    /**
     * Every handler lambda captures relayManager, so all subcommands work on the same manager
     * state.
     */
    public static void register(final CommandDispatcher<class_2168> dispatcher, final ServerRelayManager relayManager) {
        dispatcher.register(class_2170.method_9247("tunnelcraft")
                .then(class_2170.method_9247("show").executes(context -> {
                    // When the manager holds no address, the translated unassigned key is shown in
                    // place of the address text.
                    final class_2561 address = relayManager.currentAddress()
                            .<class_2561>map(class_2561::method_43470)
                            .orElseGet(() -> class_2561.method_43471("commands.tunnelcraft.address.unassigned"));
                    context.getSource().method_9226(
                            () -> class_2561.method_43469("commands.tunnelcraft.address.show", address),
                            false
                    );
                    return 1;
                }))
                .then(class_2170.method_9247("premium").executes(context -> {
                    // The link text gets a style and a click event that opens the support link,
                    // and is then inserted as the argument of the translated premium info message.
                    final class_2561 link = class_2561.method_43470("Ko-fi")
                            .method_27696(class_2583.field_24360
                                    .method_10977(class_124.field_1075)
                                    .method_30938(true)
                                    .method_10958(new class_2558(class_2558.class_2559.field_11749, "https://support.example/tunnel")));
                    context.getSource().method_9226(() -> class_2561.method_43469("commands.tunnelcraft.premium.info", link), false);
                    return 1;
                }))
                .then(class_2170.method_9247("address")
                        .then(class_2170.method_9247("request")
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .executes(context -> {
                                            // Both guarded subcommands use the player itself, both
                                            // for the level check and, under udp, for the identity
                                            // values sent to the manager.
                                            final class_3222 player = context.getSource().method_9207();
                                            // A failed check at level 2 sends the not_op error and
                                            // returns 0 without calling the manager.
                                            if (!player.method_5687(2)) {
                                                context.getSource().method_9213(class_2561.method_43471("commands.tunnelcraft.address.not_op"));
                                                return 0;
                                            }
                                            final String subdomain = StringArgumentType.getString(context, "name");
                                            // The request's outcome is not inspected here, so the
                                            // command returns 1 once the subdomain is handed off.
                                            relayManager.requestCustomAddress(player, subdomain);
                                            return 1;
                                        })
                                )
                        )
                )
                .then(class_2170.method_9247("udp")
                        .then(class_2170.method_9244("port", IntegerArgumentType.integer(1, 65535))
                                .executes(context -> {
                                    final class_3222 player = context.getSource().method_9207();
                                    if (!player.method_5687(2)) {
                                        context.getSource().method_9213(class_2561.method_43471("commands.tunnelcraft.address.not_op"));
                                        return 0;
                                    }
                                    final int localPort = IntegerArgumentType.getInteger(context, "port");
                                    // Besides the port, the manager gets one value from the player
                                    // and the name from the player's profile.
                                    final boolean enabled = relayManager.enableUdpTunnel(localPort, player.method_5667(), player.method_7334().getName());
                                    if (enabled) {
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("UDP tunneling enabled for port " + localPort),
                                                false
                                        );
                                        return 1;
                                    }
                                    // A false result from the manager becomes an error message and
                                    // a return value of 0.
                                    context.getSource().method_9213(class_2561.method_43470("Unable to enable UDP tunneling right now."));
                                    return 0;
                                })
                        )
                ));
    }
}
