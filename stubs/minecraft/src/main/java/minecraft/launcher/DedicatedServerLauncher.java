// Stands in for the part of a mod loader's dedicated-server start-up that does not depend on the
// loader: starts the game-port echo server on 127.0.0.1 (a connection's "hello NAME" line logs NAME
// in), logs the console operator in, runs console lines as that op and stops on "stop". Each
// loader's ServerLauncher adds how it loads the mod and tells it of command registration, server
// start, a player's join and server stop. The same events run around a client's hosted world
// (host), whose integrated server listens once it is opened to LAN.
//   stop            stop the server
//   login NAME      another (non-op) player joins
//   as NAME LINE    run LINE as that player
//   anything else   a command, run as the op
package minecraft.launcher;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

public abstract class DedicatedServerLauncher {
    public static final String OPERATOR = "Operator";

    protected final MinecraftServer server;
    private ServerPlayer operator;

    protected DedicatedServerLauncher(MinecraftServer server) {
        this.server = server;
    }

    /** The loader's command registration, on the server's dispatcher. */
    protected abstract void registerCommands();

    protected abstract void started();

    /** The loader's event for a player who has joined; runs on the server thread. */
    protected abstract void joined(ServerPlayer player);

    protected abstract void stopping();

    /** Loads the mod's advancements, registers commands, listens, then logs the operator in. */
    protected final void startUp(String modId) throws Exception {
        prepare(modId);
        ((DedicatedServer) server).startListening();
        started();
        System.out.println("[Server] Done! Type commands as " + OPERATOR + ", or \"stop\".");
        ServerPlayer player = login(OPERATOR);
        server.getPlayerList().op(player.getGameProfile());
        operator = player;
    }

    /** Starts a client's hosted world: as startUp, but with the host as its one player and no port yet. */
    public final ServerPlayer host(String modId, String hostName) throws InterruptedException {
        prepare(modId);
        started();
        System.out.println("[Server] Singleplayer world started; \"lan PORT\" opens it to LAN.");
        return login(hostName);
    }

    private void prepare(String modId) {
        server.getAdvancements().load(modId);
        server.setConnectionLogin(this::joinByConnection);
        registerCommands();
    }

    /** Runs console lines until "stop" or end of input, then stops the server and exits. */
    protected static void runConsole(DedicatedServerLauncher launcher) throws Exception {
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

    public MinecraftServer server() {
        return server;
    }

    /** A player (offline-mode id) joins; the loader's join event runs on the server thread. */
    public ServerPlayer login(String name) throws InterruptedException {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(id, name));
        server.getPlayerList().addPlayer(player);
        onServerThread(() -> {
            System.out.println("[Server] " + name + " joined the game");
            joined(player);
        });
        return player;
    }

    /** A game-port connection's "hello NAME": NAME joins as by login. */
    private ServerPlayer joinByConnection(String name) {
        try {
            return login(name);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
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
        stopping();
        server.halt();
    }
}
