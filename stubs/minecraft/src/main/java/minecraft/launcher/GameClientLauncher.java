// Stands in for the part of a mod loader's client start-up and game loop that does not depend on
// the loader: creates the client with the player signed in (offline-mode id), ticks every 50 ms
// and reads typed lines. No screen is drawn. Where a job starts in a mixin, the mod's own handler
// is called as Mixin would: the host stand-ins (ConnectScreen, ServerNameResolver) call the
// Injection hook this launcher installs, whoever starts them; ConnectScreen's tick, the server-list
// ping and the HUD are called from here. Each loader's ClientLauncher adds its mod loading,
// events, chat and client commands.
//   connect ADDRESS   join a server as the multiplayer screen does (ConnectScreen.startConnecting);
//                     while connected, plain lines are sent and what returns is printed
//   ping ADDRESS      server-list ping (ServerStatusPinger), print the entry it fills in and the
//                     tooltip its refreshStatus gives the status icon
//   hud               print what the in-game HUD (Gui) draws
//   tab               print the tab list (PlayerTabOverlay.getNameForDisplay of the local player)
//   host              start a singleplayer world (IntegratedServer) with the loader's server
//                     events, the local player on it; "/commands" that no client command takes run
//                     there as that player
//   lan PORT          open the hosted world to LAN on 127.0.0.1:PORT
//   host stop         stop the hosted world
//   timeout           the server connection times out (disconnect screen "Timed out")
//   disconnect        leave the server
//   quit              leave the game (stopping a hosted world)
package minecraft.launcher;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.EventLoopGroupHolder;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public abstract class GameClientLauncher {
    protected final Minecraft minecraft;
    private final MixinHandlers mixins;
    private final String modId;
    private DedicatedServerLauncher host;
    private ServerPlayer hostPlayer;
    private final Map<Object, Object> hosts = new WeakHashMap<>();
    private final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    protected GameClientLauncher(Minecraft minecraft, MixinHandlers mixins, String modId) {
        this.minecraft = minecraft;
        this.mixins = mixins;
        this.modId = modId;
        Injection.install(this::inject);
    }

    /** Creates the client on the calling thread, which becomes the client thread. */
    protected static Minecraft newClient(Path dir, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft minecraft = new Minecraft(new User(name, id), dir);
        minecraft.player = new LocalPlayer(new GameProfile(id, name));
        return minecraft;
    }

    /** Reads console lines on a daemon thread and runs the game loop until "quit", then exits. */
    protected static void runConsole(GameClientLauncher launcher) throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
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
        launcher.minecraft.disconnect(null, false);
        System.exit(0);
    }

    /** The loader's client tick event before (start) or after the tick's work. */
    protected abstract void tickEvent(boolean start);

    /** A line that is none of the launcher's own: chat or a client command. */
    protected abstract void chatOrCommand(String line) throws Exception;

    /** The loader's server launcher around the hosted world's server. */
    protected abstract DedicatedServerLauncher newHost(IntegratedServer server);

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
            if (line != null) {
                handle(line.trim());
            }
            tick();
        }
    }

    /** One client tick: queued tasks and the ConnectScreen's tick while it is shown. */
    public void tick() throws Exception {
        tickEvent(true);
        minecraft.runQueuedTasks();
        if (minecraft.screen instanceof ConnectScreen screen) {
            inject(screen, ConnectScreen.class, "tick", new CallbackInfo("tick", false));
        }
        tickEvent(false);
    }

    /** Ticks until the condition holds or the time is up; returns the condition. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            tick();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public void handle(String line) throws Exception {
        if (line.isEmpty()) {
            return;
        }
        if (line.equals("quit")) {
            running = false;
            if (host != null) {
                stopHosting();
            }
        } else if (line.equals("host")) {
            host();
        } else if (line.equals("host stop")) {
            stopHosting();
        } else if (line.startsWith("lan ")) {
            lan(line.substring(4).trim());
        } else if (line.equals("tab")) {
            tab();
        } else if (line.startsWith("connect ")) {
            connect(line.substring(8).trim());
        } else if (line.startsWith("ping ")) {
            ping(line.substring(5).trim());
        } else if (line.equals("hud")) {
            hud();
        } else if (line.equals("timeout")) {
            minecraft.disconnect(new DisconnectedScreen(null, Component.literal("Disconnected"), Component.literal("Timed out")), false);
        } else if (line.equals("disconnect")) {
            minecraft.disconnect(new GenericMessageScreen(Component.literal("Disconnected")), false);
        } else {
            chatOrCommand(line);
        }
    }

    /** Starts the hosted world: the loader's server events, then the local player (same id) joins it. */
    public void host() throws Exception {
        if (host != null) {
            System.out.println("[Client] Already hosting a world");
            return;
        }
        IntegratedServer server = new IntegratedServer(minecraft.gameDirectory);
        host = newHost(server);
        minecraft.setSingleplayerServer(server);
        hostPlayer = host.host(modId, minecraft.getUser().getName());
    }

    private void lan(String port) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            System.out.println("[Client] Not hosting a world");
        } else if (!port.matches("\\d{1,5}")) {
            System.out.println("[Client] Not a port: " + port);
        } else {
            server.publishServer(Integer.parseInt(port));
        }
    }

    /** Runs the server-stopping event and stops the hosted world. */
    public void stopHosting() {
        if (host == null) {
            System.out.println("[Client] Not hosting a world");
            return;
        }
        host.stop();
        minecraft.setSingleplayerServer(null);
        host = null;
        hostPlayer = null;
    }

    /** Runs a command that no client command takes on the hosted world as the host; false when not hosting. */
    protected boolean runOnHostedServer(String command) throws InterruptedException {
        if (host == null) {
            return false;
        }
        host.runAs(hostPlayer, command);
        return true;
    }

    /** Prints the tab list: the local player's name as getNameForDisplay returns it, with the mods' handlers. */
    public void tab() throws Exception {
        PlayerTabOverlay overlay = new PlayerTabOverlay();
        PlayerInfo info = new PlayerInfo(minecraft.player.getGameProfile());
        CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("getNameForDisplay", true, overlay.getNameForDisplay(info));
        inject(overlay, PlayerTabOverlay.class, "getNameForDisplay", cir, info);
        System.out.println("[tab] " + cir.getReturnValue().getString());
    }

    /** What the multiplayer screen's join does: ConnectScreen.startConnecting with a new entry. */
    public void connect(String address) throws Exception {
        ServerData serverData = mixins.newInstance(ServerData.class, new Class<?>[]{String.class, String.class, ServerData.Type.class},
                "Minecraft Server", address, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(null, minecraft, ServerAddress.parseString(address), serverData, false, (TransferState) null);
    }

    /** The server list's ping of one entry; the entry is printed once the pinger reports back. */
    public ServerData ping(String address) throws Exception {
        ServerData serverData = mixins.newInstance(ServerData.class, new Class<?>[]{String.class, String.class, ServerData.Type.class},
                "Minecraft Server", address, ServerData.Type.OTHER);
        ServerSelectionList.OnlineServerEntry entry = new ServerSelectionList().new OnlineServerEntry(serverData);
        Runnable listUpdater = () -> {
            System.out.println(describe(serverData));
            refreshStatus(entry);
        };
        Runnable stateUpdater = () -> {
        };
        EventLoopGroupHolder network = new EventLoopGroupHolder();
        ServerStatusPinger pinger = new ServerStatusPinger();
        CallbackInfo ci = new CallbackInfo("pingServer", true);
        inject(pinger, ServerStatusPinger.class, "pingServer", ci, serverData, listUpdater, stateUpdater, network);
        if (!ci.isCancelled()) {
            Thread ping = new Thread(() -> pinger.pingServer(serverData, () -> minecraft.execute(listUpdater), stateUpdater, network),
                    "Server Pinger");
            ping.setDaemon(true);
            ping.start();
        }
        return serverData;
    }

    /** The entry's refreshStatus with the mods' handlers, then the status icon tooltip it leaves. */
    private void refreshStatus(ServerSelectionList.OnlineServerEntry entry) {
        entry.refreshStatus();
        try {
            inject(entry, ServerSelectionList.OnlineServerEntry.class, "refreshStatus", new CallbackInfo("refreshStatus", false));
        } catch (Exception ex) {
            throw new IllegalStateException("Handler at OnlineServerEntry.refreshStatus failed", ex);
        }
        System.out.println("[ping] tooltip: " + entry.statusIconTooltip().getString());
    }

    private static String describe(ServerData data) {
        String players = data.players == null ? "-" : data.players.online() + "/" + data.players.max();
        return "[ping] " + data.ip + ": " + data.state() + " | " + data.status.getString() + " | players " + players
                + " | " + data.ping + " ms | " + data.version.getString() + " (protocol " + data.protocol + ")"
                + "\n[ping] motd: " + MotdPrinter.print(data.motd);
    }

    /** Draws one HUD frame: the Gui's extractRenderState, whose vanilla part draws nothing here. */
    public void hud() throws Exception {
        DeltaTracker delta = new DeltaTracker() {
        };
        inject(new Gui(), Gui.class, "extractRenderState", new CallbackInfo("extractRenderState", false),
                new GuiGraphicsExtractor(), delta);
    }

    /**
     * Calls the HEAD, then RETURN and TAIL handlers injected into target.method with the arguments
     * and the callback info last (for RETURN, one holding the return value), on the mixin host of
     * instance (none for a static method). Shadowed fields are copied from the instance into the
     * host before and back afterwards.
     */
    private void inject(Object instance, Class<?> target, String method, CallbackInfo ci, Object... args) throws Exception {
        Object host = instance == null ? null : host(instance, target);
        Object[] withCi = new Object[args.length + 1];
        System.arraycopy(args, 0, withCi, 0, args.length);
        withCi[args.length] = ci;
        for (String at : new String[]{"HEAD", "RETURN", "TAIL"}) {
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

    /** The mixin host of one target instance, made on first use, as Mixin merges it into the instance. */
    private Object host(Object instance, Class<?> target) throws ReflectiveOperationException {
        synchronized (hosts) {
            if (!hosts.containsKey(instance)) {
                hosts.put(instance, mixins.newHost(target));
            }
            return hosts.get(instance);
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
