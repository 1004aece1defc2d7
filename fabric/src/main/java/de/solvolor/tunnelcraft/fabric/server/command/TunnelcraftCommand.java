package de.solvolor.tunnelcraft.fabric.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.solvolor.tunnelcraft.fabric.server.ServerRelayManager;

import java.net.URI;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3222;

public final class TunnelcraftCommand {
    private TunnelcraftCommand() {
    }

    /**
     * The show and premium branches have no permission check. The address request and udp branches
     * run the level-2 check first and return 0 when it refuses.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, ServerRelayManager manager) {
        dispatcher.register(class_2170.method_9247("tunnelcraft")
                .then(class_2170.method_9247("show")
                        .executes(context -> {
                            class_2168 source = context.getSource();
                            // With no address assigned yet, a translatable placeholder takes its
                            // place, so show always reports something and returns 1.
                            class_2561 address = manager.currentAddress()
                                    .map(class_2561::method_43470)
                                    .orElseGet(() -> class_2561.method_43471("commands.tunnelcraft.address.unassigned"));
                            source.method_9226(() -> class_2561.method_43469("commands.tunnelcraft.address.show", address), false);
                            return 1;
                        }))
                .then(class_2170.method_9247("premium")
                        .executes(context -> {
                            // A styled, clickable label that is passed as the argument of the
                            // translated premium message. It is rebuilt on every invocation.
                            class_2561 link = class_2561.method_43470("Ko-fi")
                                    .method_27696(class_2583.field_24360
                                            .method_10977(class_124.field_1075)
                                            .method_30938(true)
                                            .method_10958(new class_2558.class_10608(URI.create("https://support.example/creator"))));
                            context.getSource().method_9226(() ->
                                    class_2561.method_43469("commands.tunnelcraft.premium.info", link), false);
                            return 1;
                        }))
                .then(class_2170.method_9247("address")
                        .then(class_2170.method_9247("request")
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .executes(context -> {
                                            // The permission check runs before the name argument
                                            // is read, so a refused caller never reaches
                                            // requestCustomAddress.
                                            class_3222 player = context.getSource().method_9207();
                                            if (!player.method_64475(2)) {
                                                context.getSource().method_9213(class_2561.method_43471("commands.tunnelcraft.address.not_op"));
                                                return 0;
                                            }
                                            // word() accepts only a single unquoted token, so the
                                            // requested name never contains spaces.
                                            String name = StringArgumentType.getString(context, "name");
                                            manager.requestCustomAddress(player, name);
                                            return 1;
                                        })
                                )
                        )
                )
                .then(class_2170.method_9247("udp")
                        .then(class_2170.method_9244("port", IntegerArgumentType.integer(1, 65535))
                                .executes(context -> {
                                    class_3222 player = context.getSource().method_9207();
                                    if (!player.method_64475(2)) {
                                        context.getSource().method_9213(class_2561.method_43471("commands.tunnelcraft.address.not_op"));
                                        return 0;
                                    }
                                    // The argument type already limits port to 1..65535, so
                                    // enableUdpTunnel never sees 0 or a value outside that range.
                                    int port = IntegerArgumentType.getInteger(context, "port");
                                    // A false result is reported to the caller as an error and the
                                    // command returns 0 instead of 1.
                                    boolean ok = manager.enableUdpTunnel(port, player.method_5667(), player.method_7334().name());
                                    if (ok) {
                                        context.getSource().method_9226(() ->
                                                class_2561.method_43470("UDP tunneling enabled for port " + port), false);
                                        return 1;
                                    }

                                    context.getSource().method_9213(class_2561.method_43470("Unable to enable UDP tunneling right now."));
                                    return 0;
                                })
                        )
                )
        );
    }
}
