// Stand-in for Minecraft's ConnectScreen: resolves the address, opens the connection, sends the
// login line and stays open until the server answers, when the client is in game. What a mod's
// mixin injects into startConnecting and connect runs through the launcher's Injection hook.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import minecraft.launcher.Injection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins over a plain socket: a daemon thread resolves and connects, each chunk the reader thread
 * gets is run on the client through execute, and the first chunk that arrives while this screen
 * shows counts as joining, with no login protocol as in Minecraft.
 */
public class ConnectScreen extends Screen {
    public volatile boolean aborted;
    private final Screen parent;

    public ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress serverAddress, ServerData serverData,
                                       boolean isQuickPlay, TransferState transferState) {
        Injection.at(null, ConnectScreen.class, "startConnecting", new CallbackInfo("startConnecting", false),
                parent, minecraft, serverAddress, serverData, isQuickPlay, transferState);
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreen(screen);
        screen.connect(minecraft, serverAddress, serverData, transferState);
    }

    private void connect(Minecraft minecraft, ServerAddress serverAddress, ServerData serverData, TransferState transferState) {
        CallbackInfo ci = new CallbackInfo("connect", true);
        Injection.at(this, ConnectScreen.class, "connect", ci, minecraft, serverAddress, serverData, transferState);
        if (ci.isCancelled()) {
            return;
        }
        Thread connector = new Thread(() -> {
            Optional<ResolvedServerAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(serverAddress);
            open(minecraft, resolved);
        }, "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    /** Connects to the resolved address (an empty one fails as an unknown host) on this thread. */
    public void open(Minecraft minecraft, Optional<ResolvedServerAddress> resolved) {
        if (aborted) {
            return;
        }
        if (resolved.isEmpty()) {
            fail(minecraft, "Unknown host");
            return;
        }
        try {
            Connection connection = Connection.connectToServer(resolved.get().asInetSocketAddress());
            if (aborted) {
                connection.disconnect();
                return;
            }
            ClientPacketListener listener = new ClientPacketListener(connection);
            minecraft.setConnection(listener);
            connection.startReading(chunk -> minecraft.execute(() -> receive(minecraft, listener, chunk)));
            connection.send("hello " + minecraft.getUser().getName());
        } catch (IOException ex) {
            fail(minecraft, ex.getMessage());
        }
    }

    private void receive(Minecraft minecraft, ClientPacketListener listener, byte[] chunk) {
        if (minecraft.getConnection() != listener) {
            return;
        }
        if (chunk == null) {
            // The reason shown here is always the fixed text "Connection closed", where Minecraft
            // shows the reason the server sent.
            minecraft.disconnect(new DisconnectedScreen(parent, Component.literal("Disconnected"), Component.literal("Connection closed")), false);
            return;
        }
        if (minecraft.screen == this) {
            minecraft.level = new ClientLevel();
            minecraft.setScreen(null);
        }
        System.out.println("[from server] " + new String(chunk, StandardCharsets.UTF_8).stripTrailing());
    }

    private void fail(Minecraft minecraft, String reason) {
        minecraft.execute(() -> minecraft.setScreen(new DisconnectedScreen(parent, Component.literal("Failed to connect to the server"),
                Component.literal(reason == null ? "unknown" : reason))));
    }
}
