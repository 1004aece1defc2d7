// Stand-in for Minecraft's MinecraftServer: a server thread that runs queued tasks, the player
// list, the command dispatcher and the loaded advancements.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final Path serverDirectory;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Server thread"));
    private String motd = "A Minecraft Server";
    private int maxPlayers = 20;

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public abstract boolean isDedicatedServer();

    public abstract int getPort();

    public boolean isPublished() {
        return false;
    }

    public void execute(Runnable task) {
        if (!serverThread.isShutdown()) {
            serverThread.execute(task);
        }
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public Path getFile(String name) {
        return serverDirectory.resolve(name);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** Lets queued tasks finish (up to two seconds), then stops the server thread. */
    public void halt() {
        serverThread.shutdown();
        try {
            serverThread.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
