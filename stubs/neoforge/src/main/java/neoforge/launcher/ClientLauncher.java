// Stands in for the NeoForge client's start-up and game loop: loads the mod (dist CLIENT) from the
// class path, posts client setup and client-command registration, ticks every 50 ms and reads
// typed lines. No screen is drawn.
//   connect ADDRESS   what the multiplayer screen does: the mod's ConnectScreen and
//                     ServerNameResolver handlers run where Mixin would call them, then the game
//                     connection opens; while connected, other plain lines are sent and what
//                     returns is printed
//   disconnect        leave the server
//   ping ADDRESS      the server-list ping, through the mod's ServerStatusPinger handler
//   hud               what the mod's Gui handler draws this frame
//   quit              exit
//   anything else     a chat line: ClientChatEvent, then the client commands for "/..." lines
package neoforge.launcher;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class ClientLauncher {
    private final Minecraft minecraft;
    private final MixinHandlers mixins;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private ServerData pinged;

    private ClientLauncher(Minecraft minecraft, MixinHandlers mixins) {
        this.minecraft = minecraft;
        this.mixins = mixins;
    }

    public static void main(String[] args) throws Exception {
        ClientLauncher launcher = start(Path.of(""), args.length > 0 ? args[0] : "Player");
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    typed.add(line);
                }
            } catch (IOException ignored) {
                // console closed
            }
            typed.add("quit");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = typed.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("quit")) {
                break;
            }
            if (line != null) {
                launcher.line(line.trim());
            }
            launcher.tick();
        }
        launcher.minecraft.disconnect(null, false);
        System.exit(0);
    }

    /** Creates the client on the calling thread, which becomes the client thread. */
    public static ClientLauncher start(Path gameDir, String playerName) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        Minecraft minecraft = new Minecraft(new User(playerName, id), gameDir.toAbsolutePath());
        minecraft.player = new LocalPlayer(new GameProfile(id, playerName));
        ModLoader mod = ModLoader.load(Dist.CLIENT, gameDir.toAbsolutePath());
        ClientLauncher launcher = new ClientLauncher(minecraft, mod.mixins());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(launcher.clientCommands));
        System.out.println("[Client] Ready as " + playerName + ". Type chat, /commands, connect, ping, hud, quit.");
        return launcher;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        minecraft.runQueuedTasks();
    }

    /** Ticks until the condition holds or the time is up; returns the condition. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            tick();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public void line(String line) throws Exception {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "connect" -> connect(words.length > 1 ? words[1] : "");
            case "disconnect" -> minecraft.disconnect(new GenericMessageScreen(Component.literal("Disconnected")), false);
            case "ping" -> ping(words.length > 1 ? words[1] : "");
            case "hud" -> hud();
            default -> {
                if (minecraft.getConnection() != null && !line.startsWith("/")) {
                    minecraft.getConnection().getConnection().send(line);
                } else {
                    chat(line);
                }
            }
        }
    }

    private void chat(String line) {
        ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(line));
        if (event.isCanceled()) {
            return;
        }
        if (line.startsWith("/")) {
            try {
                clientCommands.execute(line.substring(1), new CommandSourceStack(null, minecraft.getUser().getName(), 0));
            } catch (CommandSyntaxException ex) {
                System.out.println("[chat] " + ex.getMessage() + " (would go to the server)");
            }
            return;
        }
        System.out.println("[chat] <" + minecraft.getUser().getName() + "> " + line);
    }

    /** As the multiplayer screen's join: ConnectScreen.startConnecting, then connect on the new screen. */
    public void connect(String address) throws Exception {
        ServerData serverData = mixins.newInstance(ServerData.class, new Class<?>[]{String.class, String.class, ServerData.Type.class},
                "Server", address, ServerData.Type.OTHER);
        ServerAddress serverAddress = ServerAddress.parseString(address);
        Screen parent = null;
        for (MixinHandlers.Handler handler : mixins.handlers(ConnectScreen.class, "startConnecting", "HEAD")) {
            handler.invoke(null, parent, minecraft, serverAddress, serverData, false, null, new CallbackInfo("startConnecting", false));
        }
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreen(screen);
        Object host = mixins.newHost(ConnectScreen.class);
        CallbackInfo connect = new CallbackInfo("connect", true);
        for (MixinHandlers.Handler handler : mixins.handlers(ConnectScreen.class, "connect", "HEAD")) {
            handler.invoke(host, minecraft, serverAddress, serverData, (TransferState) null, connect);
            if (connect.isCancelled()) {
                return;
            }
        }
        Thread connector = new Thread(() -> {
            try {
                screen.open(minecraft, resolve(serverAddress));
            } catch (Exception ex) {
                System.out.println("[Client] connect failed: " + ex);
            }
        }, "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    private Optional<ResolvedServerAddress> resolve(ServerAddress address) throws Exception {
        Object host = mixins.newHost(ServerNameResolver.class);
        CallbackInfoReturnable<Optional<ResolvedServerAddress>> resolved = new CallbackInfoReturnable<>("resolveAddress", true);
        for (MixinHandlers.Handler handler : mixins.handlers(ServerNameResolver.class, "resolveAddress", "HEAD")) {
            handler.invoke(host, address, resolved);
            if (resolved.isCancelled()) {
                return resolved.getReturnValue();
            }
        }
        return ServerNameResolver.DEFAULT.resolveAddress(address);
    }

    /** The server list's ping of one entry; the entry is printed once the pinger reports back. */
    public ServerData ping(String address) throws Exception {
        ServerData serverData = mixins.newInstance(ServerData.class, new Class<?>[]{String.class, String.class, ServerData.Type.class},
                "Server", address, ServerData.Type.OTHER);
        pinged = serverData;
        Runnable listUpdater = () -> System.out.println(describe(serverData));
        Runnable stateUpdater = () -> { };
        EventLoopGroupHolder network = new EventLoopGroupHolder();
        Object host = mixins.newHost(ServerStatusPinger.class);
        CallbackInfo ping = new CallbackInfo("pingServer", true);
        for (MixinHandlers.Handler handler : mixins.handlers(ServerStatusPinger.class, "pingServer", "HEAD")) {
            handler.invoke(host, serverData, listUpdater, stateUpdater, network, ping);
            if (ping.isCancelled()) {
                return serverData;
            }
        }
        Thread pinger = new Thread(() -> new ServerStatusPinger().pingServer(serverData,
                () -> minecraft.execute(listUpdater), stateUpdater, network), "Server Pinger");
        pinger.setDaemon(true);
        pinger.start();
        return serverData;
    }

    /** One HUD frame: the Gui's extractRenderState, whose vanilla part draws nothing here. */
    public void hud() throws Exception {
        Object host = mixins.newHost(Gui.class);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        for (MixinHandlers.Handler handler : mixins.handlers(Gui.class, "extractRenderState", "TAIL")) {
            handler.invoke(host, graphics, null, new CallbackInfo("extractRenderState", false));
        }
    }

    private static String describe(ServerData data) {
        String players = data.players == null ? "-" : data.players.online() + "/" + data.players.max();
        return "[ping] " + data.ip + ": " + data.state() + " | " + data.status.getString() + " | players " + players
                + " | " + data.ping + " ms | " + data.version.getString() + " (protocol " + data.protocol + ")"
                + "\n[ping] motd: " + MotdPrinter.print(data.motd);
    }
}
