/*
 * Registers a /tunnelcraft command tree with Brigadier and turns its subcommands into calls on one
 * ServerRelayManager. The show, premium and speedtest branches only send a chat reply. The
 * address, forward and udp branches first require a player as the source, then pass a game-master
 * permission check, and only then hand the arguments to the manager. The permission check and the
 * profile-name lookup use reflection, so they can work with command-source, permission and profile
 * classes whose method names differ. Each handler returns 1 to Brigadier when it acts and 0 when
 * it refuses.
 */
package de.solvolor.tunnelcraft.neoforge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.solvolor.tunnelcraft.neoforge.server.ServerRelayManager;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class TunnelcraftCommand {
    /**
     * The private constructor blocks instantiation, since the class holds only static members.
     */
    private TunnelcraftCommand() {
    }

    /**
     * Call this once, with the dispatcher that commands are being registered on; every lambda
     * captures the same manager, so all subcommands act on that one instance.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ServerRelayManager manager) {
        dispatcher.register(Commands.literal("tunnelcraft")
                .then(Commands.literal("show")
                        .executes(context -> {
                            // currentAddress() is an Optional, and when it is empty the
                            // translatable "unassigned" text is used, so the show message always
                            // gets an argument.
                            Component value = manager.currentAddress()
                                    .map(Component::literal)
                                    .orElseGet(() -> Component.translatable("commands.tunnelcraft.address.unassigned"));
                            // The false flag keeps this reply from being broadcast to other
                            // operators; only the sender sees it.
                            context.getSource().sendSuccess(() -> Component.translatable(
                                    "commands.tunnelcraft.address.show", value), false);
                            return 1;
                        }))
                .then(Commands.literal("premium")
                        .executes(context -> {
                            // The styled link text is passed in as an argument to the translated
                            // premium message, not concatenated with it.
                            Component link = Component.literal("Ko-fi").withStyle(Style.EMPTY
                                    .withColor(ChatFormatting.AQUA)
                                    .withUnderlined(true));
                            context.getSource().sendSuccess(() -> Component.translatable(
                                    "commands.tunnelcraft.premium.info", link), false);
                            return 1;
                        }))
                .then(Commands.literal("speedtest")
                        .executes(context -> {
                            Component cmd = Component.literal("/tunnelcraft speedtest").withStyle(Style.EMPTY
                                    .withColor(ChatFormatting.YELLOW)
                                    .withUnderlined(true));
                            // The server side only points the player to the client-side command of
                            // the same name, and this reply is a literal rather than a translation
                            // key.
                            context.getSource().sendSuccess(() -> Component.literal(
                                    "TunnelCraft speedtest is a client-side feature. Run: ").append(cmd), false);
                            return 1;
                        }))
                .then(Commands.literal("address")
                        .then(Commands.literal("request")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(context -> {
                                            // getPlayerOrException throws for non-player sources
                                            // such as the console, so these commands fail there
                                            // before the permission check ever runs.
                                            var player = context.getSource().getPlayerOrException();
                                            // A refusal returns 0, which Brigadier counts as no
                                            // success; the player gets a translated failure
                                            // message instead.
                                            if (!hasGameMasterPermission(context.getSource())) {
                                                context.getSource().sendFailure(Component.translatable(
                                                        "commands.tunnelcraft.address.not_op"));
                                                return 0;
                                            }
                                            // StringArgumentType.word() takes one unquoted token,
                                            // so names with spaces never get this far.
                                            String name = StringArgumentType.getString(context, "name");
                                            // The manager reports the outcome itself; returning 1
                                            // only means the request was dispatched.
                                            manager.requestCustomAddress(player, name);
                                            return 1;
                                        }))))
                .then(Commands.literal("forward")
                        .then(Commands.literal("start")
                                .then(Commands.argument("protocol", StringArgumentType.word())
                                        .then(Commands.argument("localPort", IntegerArgumentType.integer(1, 65535))
                                                .executes(context -> {
                                                    var player = context.getSource().getPlayerOrException();
                                                    if (!hasGameMasterPermission(context.getSource())) {
                                                        context.getSource().sendFailure(Component.translatable(
                                                                "commands.tunnelcraft.forward.not_op"));
                                                        return 0;
                                                    }
                                                    String protocol = StringArgumentType.getString(context, "protocol");
                                                    int localPort = IntegerArgumentType.getInteger(context, "localPort");
                                                    // When no public port is given, 0 is passed in its
                                                    // place, and the final true marks this as a start
                                                    // request.
                                                    manager.requestPortForward(player, protocol, localPort, 0, true);
                                                    return 1;
                                                })
                                                .then(Commands.argument("publicPort", IntegerArgumentType.integer(1, 65535))
                                                        .executes(context -> {
                                                            var player = context.getSource().getPlayerOrException();
                                                            if (!hasGameMasterPermission(context.getSource())) {
                                                                context.getSource().sendFailure(Component.translatable(
                                                                        "commands.tunnelcraft.forward.not_op"));
                                                                return 0;
                                                            }
                                                            String protocol = StringArgumentType.getString(context, "protocol");
                                                            int localPort = IntegerArgumentType.getInteger(context, "localPort");
                                                            int publicPort = IntegerArgumentType.getInteger(context, "publicPort");
                                                            manager.requestPortForward(player, protocol, localPort, publicPort, true);
                                                            return 1;
                                                        })))))
                        .then(Commands.literal("stop")
                                .then(Commands.argument("protocol", StringArgumentType.word())
                                        .then(Commands.argument("localPort", IntegerArgumentType.integer(1, 65535))
                                                .executes(context -> {
                                                    var player = context.getSource().getPlayerOrException();
                                                    if (!hasGameMasterPermission(context.getSource())) {
                                                        context.getSource().sendFailure(Component.translatable(
                                                                "commands.tunnelcraft.forward.not_op"));
                                                        return 0;
                                                    }
                                                    String protocol = StringArgumentType.getString(context, "protocol");
                                                    int localPort = IntegerArgumentType.getInteger(context, "localPort");
                                                    // Stopping uses the same manager call with false as
                                                    // the last argument and 0 for the public port.
                                                    manager.requestPortForward(player, protocol, localPort, 0, false);
                                                    return 1;
                                                })))))
                .then(Commands.literal("udp")
                        .then(Commands.argument("port", IntegerArgumentType.integer(1, 65535))
                                .executes(context -> {
                                    var player = context.getSource().getPlayerOrException();
                                    if (!hasGameMasterPermission(context.getSource())) {
                                        context.getSource().sendFailure(Component.translatable(
                                                "commands.tunnelcraft.address.not_op"));
                                        return 0;
                                    }
                                    int port = IntegerArgumentType.getInteger(context, "port");
                                    // The player's UUID and reflectively read profile name go to
                                    // enableUdpTunnel, and its boolean result picks which message
                                    // is sent and whether 1 or 0 is returned.
                                    boolean ok = manager.enableUdpTunnel(port, player.getUUID(), profileName(player.getGameProfile()));
                                    if (ok) {
                                        context.getSource().sendSuccess(() -> Component.literal(
                                                "UDP tunneling enabled for port " + port), false);
                                        return 1;
                                    }
                                    context.getSource().sendFailure(Component.literal("Unable to enable UDP tunneling right now."));
                                    return 0;
                                }))));
    }

    /**
     * This tries the "name" accessor first and falls back to "getName" when that yields an empty
     * string; invoke never returns null, so the result is at worst "".
     */
    private static String profileName(Object profile) {
        String name = invoke(profile, "name");
        return name != null && !name.isEmpty() ? name : invoke(profile, "getName");
    }

    /**
     * Tries three checks in order: the source's hasPermission(int) at level 2, whose answer is
     * final once the method exists; then a permissions() object queried with named Permission
     * constants, which can only grant; then the player's hasPermissions(2). Any reflective failure
     * moves on to the next check, and the default is false.
     */
    private static boolean hasGameMasterPermission(CommandSourceStack source) {
        try {
            Method method = source.getClass().getMethod("hasPermission", int.class);
            Object value = method.invoke(source, 2);
            // Any non-Boolean result counts as denial, and this stage returns even when the answer
            // is false.
            return value instanceof Boolean permitted && permitted;
        } catch (ReflectiveOperationException ignored) {
            // fall through to the permissions() check
        }

        try {
            // If permissions() or the Permission class is missing, the outer catch skips this
            // whole stage.
            Object permissions = source.getClass().getMethod("permissions").invoke(source);
            Class<?> permissionType = Class.forName("net.minecraft.server.permissions.Permission");
            for (String className : new String[]{
                    "net.minecraft.server.permissions.Permissions",
                    "net.minecraft.world.entity.Permissions"
            }) {
                try {
                    Class<?> permissionClass = Class.forName(className);
                    // GAMEMASTER is checked before ADMIN, and a true answer from either grants at
                    // once.
                    for (String fieldName : new String[]{"COMMANDS_GAMEMASTER", "COMMANDS_ADMIN"}) {
                        try {
                            // Only a missing field or method is skipped here; an access or
                            // invocation failure escapes to the outer catch and ends the whole
                            // second stage.
                            Object perm = permissionClass.getField(fieldName).get(null);
                            Method hasPerm = permissions.getClass().getMethod("hasPermission", permissionType);
                            Object value = hasPerm.invoke(permissions, perm);
                            if (value instanceof Boolean permitted && permitted) {
                                return true;
                            }
                        } catch (NoSuchFieldException | NoSuchMethodException ignored) {
                        }
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            // getPlayer() returns null for non-player sources, which makes this last fallback
            // deny.
            var player = source.getPlayer();
            if (player == null) {
                return false;
            }
            try {
                Method method = player.getClass().getMethod("hasPermissions", int.class);
                Object value = method.invoke(player, 2);
                return value instanceof Boolean permitted && permitted;
            } catch (ReflectiveOperationException ignored) {
                // fall through
            }
        } catch (Exception ignored) {
            // fall through
        }

        // When every stage fails or is unavailable, the check denies.
        return false;
    }

    /**
     * This returns "" for a null target, a non-String result or any reflective failure, so callers
     * can rely on a non-null string; getMethod only finds public methods.
     */
    private static String invoke(Object target, String methodName) {
        if (target == null) return "";
        try {
            var method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof String str ? str : "";
        } catch (ReflectiveOperationException ex) {
            return "";
        }
    }
}
