// Stand-in for Minecraft's client: the current screen, player, level, connection and hosted world,
// and a task queue drained by the client thread each tick. No screen is drawn.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Path gameDirectory;
    public volatile LocalPlayer player;
    public volatile Screen screen;
    public volatile ClientLevel level;

    private final User user;
    private final ToastManager toastManager = new ToastManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread;
    private volatile ClientPacketListener connection;
    private volatile IntegratedServer singleplayerServer;

    /** The creating thread becomes the client thread. */
    public Minecraft(User user, Path gameDirectory) {
        this.user = user;
        this.gameDirectory = gameDirectory;
        this.gameThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** The world this client hosts (the launcher's "host"), or null. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    /** Runs at once on the client thread, otherwise on the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void setScreen(Screen next) {
        this.screen = next;
        System.out.println("[screen] " + (next == null ? "in game" : next.describe()));
    }

    public void disconnect(Screen next, boolean keepResourcePacks) {
        ClientPacketListener current = connection;
        connection = null;
        level = null;
        if (current != null) {
            current.getConnection().disconnect();
        }
        setScreen(next);
    }
}
