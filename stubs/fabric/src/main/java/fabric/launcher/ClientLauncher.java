// Stands in for the Fabric client's start-up and game loop: creates the client, loads the mod and
// calls its "main" and "client" entrypoints, fires client command registration, then ticks 20
// times a second (queued tasks, then END_CLIENT_TICK) and reads typed lines. Where a job starts in
// a mixin, the mod's own handler is called as Mixin would.
//   /COMMAND         a client command
//   connect ADDRESS  join a server as the multiplayer screen does (ConnectScreen/ServerNameResolver)
//   ping ADDRESS     server-list ping (ServerStatusPinger) and print the entry it fills in
//   hud              print what the in-game HUD (Gui) draws
//   timeout          the server connection times out (disconnect screen "Timed out")
//   quit             leave the game
//   anything else    chat, sent to the server while connected
package fabric.launcher;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class ClientLauncher {
    private final Minecraft minecraft;
    private final MixinHandlers mixins;
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private final FabricClientCommandSource source;
    private final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private ConnectScreen connectScreen;
    private Object connectHost;

    private ClientLauncher(Minecraft minecraft, MixinHandlers mixins) {
        this.minecraft = minecraft;
        this.mixins = mixins;
        this.source = () -> minecraft;
    }

    public static void main(String[] args) throws Exception {
        ClientLauncher launcher = start(Path.of(""), args.length > 0 ? args[0] : "Player");
        Thread reader = new Thread(() -> {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = console.readLine()) != null) {
                    launcher.type(line);
                }
            } catch (IOException ignored) {
                // console closed
            }
            launcher.type("quit");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        launcher.run();
        System.exit(0);
    }

    /**
     * Creates the client on the calling thread, which becomes the client thread, and loads the
     * mod with gameDir as run folder (config/). The player (offline-mode id) is signed in.
     */
    public static ClientLauncher start(Path gameDir, String name) throws Exception {
        Path dir = gameDir.toAbsolutePath();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft minecraft = new Minecraft(new User(name, id), dir);
        minecraft.player = new LocalPlayer(new GameProfile(id, name));
        FabricModLoader mod = FabricModLoader.load(true, dir);
        ClientLauncher launcher = new ClientLauncher(minecraft, mod.mixins());
        CommandBuildContext context = new CommandBuildContext() {
        };
        ClientCommandRegistrationCallback.EVENT.invoker().register(launcher.commands, context);
        System.out.println("[Client] Ready as " + name + ". Type /commands, connect ADDRESS, ping ADDRESS, hud, timeout, quit.");
        return launcher;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Queues a typed line; the client thread handles it on its next tick. */
    public void type(String line) {
        typed.add(line);
    }

    /** The game loop: one tick every 50 ms until "quit". */
    public void run() throws Exception {
        while (running) {
            String line = typed.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                handle(line.trim());
            }
            tick();
        }
    }

    /** One client tick: queued tasks, the ConnectScreen's tick while it is shown, END_CLIENT_TICK. */
    public void tick() throws Exception {
        minecraft.runQueuedTasks();
        if (connectScreen != null && minecraft.screen == connectScreen) {
            inject(connectHost, connectScreen, ConnectScreen.class, "tick", new CallbackInfo("tick", false));
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    public void handle(String line) throws Exception {
        if (line.equals("quit")) {
            running = false;
        } else if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (line.startsWith("connect ")) {
            connect(line.substring(8).trim());
        } else if (line.startsWith("ping ")) {
            ping(line.substring(5).trim());
        } else if (line.equals("hud")) {
            hud();
        } else if (line.equals("timeout")) {
            minecraft.disconnect(new DisconnectedScreen(null, Component.literal("Disconnected"), Component.literal("Timed out")), false);
        } else {
            chat(line);
        }
    }

    private void command(String command) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException ex) {
            minecraft.player.sendSystemMessage(Component.literal(ex.getMessage()));
        }
    }

    private void chat(String line) throws IOException {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            System.out.println("[Client] Not connected to a server");
            return;
        }
        connection.getConnection().send(line);
    }

    /** What the multiplayer screen's join does, with the mod's ConnectScreen and resolver handlers. */
    public void connect(String address) throws Exception {
        ServerData serverData = mixins.newInstance(ServerData.class, new Class<?>[]{String.class, String.class, ServerData.Type.class},
                "Minecraft Server", address, ServerData.Type.OTHER);
        ServerAddress serverAddress = ServerAddress.parseString(address);
        inject(null, null, ConnectScreen.class, "startConnecting",
                new CallbackInfo("startConnecting", false), null, minecraft, serverAddress, serverData, false, null);
        ConnectScreen screen = new ConnectScreen(null);
        Object host = mixins.newHost(ConnectScreen.class);
        connectScreen = screen;
        connectHost = host;
        minecraft.setScreen(screen);
        CallbackInfo ci = new CallbackInfo("connect", true);
        inject(host, screen, ConnectScreen.class, "connect", ci, minecraft, serverAddress, serverData, null);
        if (ci.isCancelled()) {
            return;
        }
        Thread connector = new Thread(() -> {
            try {
                CallbackInfoReturnable<Optional<ResolvedServerAddress>> resolve = new CallbackInfoReturnable<>("resolveAddress", true);
                inject(mixins.newHost(ServerNameResolver.class), ServerNameResolver.DEFAULT, ServerNameResolver.class, "resolveAddress", resolve, serverAddress);
                Optional<ResolvedServerAddress> resolved = resolve.isCancelled()
                        ? resolve.getReturnValue()
                        : ServerNameResolver.DEFAULT.resolveAddress(serverAddress);
                screen.open(minecraft, resolved);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    /** The server list's ping of one entry, through the mod's ServerStatusPinger handler. */
    public ServerData ping(String address) throws Exception {
        ServerData serverData = mixins.newInstance(ServerData.class, new Class<?>[]{String.class, String.class, ServerData.Type.class},
                "Minecraft Server", address, ServerData.Type.OTHER);
        ServerStatusPinger pinger = new ServerStatusPinger();
        EventLoopGroupHolder eventLoops = new EventLoopGroupHolder();
        Runnable listUpdater = () -> {
        };
        Runnable stateUpdater = () -> System.out.println("[server list] " + address + ": " + serverData.state()
                + " | " + serverData.motd.getString() + " | " + serverData.status.getString()
                + " | " + serverData.ping + " ms | " + serverData.version.getString() + " (" + serverData.protocol + ")");
        CallbackInfo ci = new CallbackInfo("pingServer", true);
        inject(mixins.newHost(ServerStatusPinger.class), pinger, ServerStatusPinger.class, "pingServer", ci,
                serverData, listUpdater, stateUpdater, eventLoops);
        if (!ci.isCancelled()) {
            Thread ping = new Thread(() -> pinger.pingServer(serverData, listUpdater, stateUpdater, eventLoops), "Server Pinger");
            ping.setDaemon(true);
            ping.start();
        }
        return serverData;
    }

    /** Draws one HUD frame: the mod's Gui handler at the end of the HUD's render. */
    public void hud() throws Exception {
        DeltaTracker delta = new DeltaTracker() {
        };
        inject(mixins.newHost(Gui.class), new Gui(), Gui.class, "extractRenderState", new CallbackInfo("extractRenderState", false),
                new GuiGraphicsExtractor(), delta);
    }

    /**
     * Calls the HEAD (or, for the HUD, TAIL) handlers injected into target.method with the
     * arguments and the callback info last. Shadowed fields are copied from the target instance
     * into the host before and back afterwards.
     */
    private void inject(Object host, Object instance, Class<?> target, String method, CallbackInfo ci, Object... args) throws Exception {
        Object[] withCi = new Object[args.length + 1];
        System.arraycopy(args, 0, withCi, 0, args.length);
        withCi[args.length] = ci;
        for (String at : new String[]{"HEAD", "TAIL"}) {
            for (MixinHandlers.Handler handler : mixins.handlers(target, method, at)) {
                copyShadows(instance, host, true);
                handler.invoke(host, withCi);
                copyShadows(instance, host, false);
                if (ci.isCancelled()) {
                    return;
                }
            }
        }
    }

    private static void copyShadows(Object instance, Object host, boolean intoHost) throws IllegalAccessException {
        if (instance == null || host == null) {
            return;
        }
        for (Field shadow : host.getClass().getSuperclass().getDeclaredFields()) {
            if (!shadow.isAnnotationPresent(Shadow.class)) {
                continue;
            }
            for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field real = type.getDeclaredField(shadow.getName());
                    real.setAccessible(true);
                    shadow.setAccessible(true);
                    if (intoHost) {
                        shadow.set(host, real.get(instance));
                    } else if (!java.lang.reflect.Modifier.isFinal(real.getModifiers())) {
                        real.set(instance, shadow.get(host));
                    }
                    break;
                } catch (NoSuchFieldException ignored) {
                    // declared higher up
                }
            }
        }
    }
}
