// Stands in for the Fabric dedicated server's start-up: loads the mod from the class path and
// calls its "main" entrypoints, fires command registration, starts the game-port echo server on
// 127.0.0.1, fires server-started, logs the console operator in (firing JOIN) and runs console
// lines as that op; "stop" fires server-stopping.
//   stop            stop the server
//   login NAME      another (non-op) player joins
//   as NAME LINE    run LINE as that player
//   anything else   a command, run as the op
package fabric.launcher;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerLauncher {
    public static final String OPERATOR = "Operator";

    private final DedicatedServer server;
    private final ServerPlayer operator;

    private ServerLauncher(DedicatedServer server, ServerPlayer operator) {
        this.server = server;
        this.operator = operator;
    }

    public static void main(String[] args) throws Exception {
        ServerLauncher launcher = start(Path.of(""));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if (line.equals("stop")) {
                break;
            }
            if (!line.isEmpty()) {
                launcher.console(line);
            }
        }
        launcher.stop();
        System.exit(0);
    }

    /** Starts the server with gameDir as run folder (config/, server.properties). */
    public static ServerLauncher start(Path gameDir) throws Exception {
        Path dir = gameDir.toAbsolutePath();
        FabricModLoader mod = FabricModLoader.load(false, dir);
        DedicatedServer server = new DedicatedServer(dir);
        server.getAdvancements().load(mod.modId());
        CommandBuildContext context = new CommandBuildContext() {
        };
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), context, Commands.CommandSelection.DEDICATED);
        server.startListening();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[Server] Done! Type commands as " + OPERATOR + ", or \"stop\".");
        ServerLauncher launcher = new ServerLauncher(server, null);
        ServerPlayer operator = launcher.login(OPERATOR);
        server.getPlayerList().op(operator.getGameProfile());
        return new ServerLauncher(server, operator);
    }

    public DedicatedServer server() {
        return server;
    }

    /** A player (offline-mode id) joins; JOIN is fired on the server thread. */
    public ServerPlayer login(String name) throws InterruptedException {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(id, name));
        server.getPlayerList().addPlayer(player);
        PacketSender sender = new PacketSender() {
        };
        onServerThread(() -> {
            System.out.println("[Server] " + name + " joined the game");
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), sender, server);
        });
        return player;
    }

    /** Runs one console line and waits until the server thread has run it. */
    public void console(String line) throws InterruptedException {
        if (line.startsWith("login ")) {
            login(line.substring(6).trim());
            return;
        }
        if (line.startsWith("as ")) {
            String[] parts = line.substring(3).trim().split(" ", 2);
            ServerPlayer player = server.getPlayerList().getPlayerByName(parts[0]);
            if (player == null || parts.length < 2) {
                System.out.println("[Server] No player " + parts[0]);
                return;
            }
            runAs(player, parts[1]);
            return;
        }
        runAs(operator, line);
    }

    public void runAs(ServerPlayer player, String line) throws InterruptedException {
        onServerThread(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }

    private void onServerThread(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        server.execute(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    public void stop() {
        System.out.println("[Server] Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.halt();
    }
}
