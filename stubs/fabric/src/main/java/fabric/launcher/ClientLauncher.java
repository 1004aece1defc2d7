// Stands in for the Fabric client's start-up and game loop: creates the client, loads the mod and
// calls its "main" and "client" entrypoints, fires client command registration, then ticks 20
// times a second (queued tasks, then END_CLIENT_TICK) and reads typed lines. connect, ping, hud,
// tab, host, lan, timeout, disconnect and quit are the lines of minecraft.launcher.GameClientLauncher;
// a hosted world runs with this loader's server events (ServerLauncher).
//   /COMMAND         a client command; while hosting, one that no client command takes runs on
//                    the hosted world
//   anything else    chat, sent to the server while connected
package fabric.launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Path;

import minecraft.launcher.DedicatedServerLauncher;
import minecraft.launcher.GameClientLauncher;
import minecraft.launcher.MixinHandlers;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class ClientLauncher extends GameClientLauncher {
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private final FabricClientCommandSource source;

    private ClientLauncher(Minecraft minecraft, MixinHandlers mixins, String modId) {
        super(minecraft, mixins, modId);
        this.source = () -> minecraft;
    }

    public static void main(String[] args) throws Exception {
        runConsole(start(Path.of(""), args.length > 0 ? args[0] : "Player"));
    }

    /**
     * Creates the client on the calling thread, which becomes the client thread, and loads the
     * mod with gameDir as run folder (config/). The player (offline-mode id) is signed in.
     */
    public static ClientLauncher start(Path gameDir, String name) throws Exception {
        Path dir = gameDir.toAbsolutePath();
        Minecraft minecraft = newClient(dir, name);
        FabricModLoader mod = FabricModLoader.load(true, dir);
        ClientLauncher launcher = new ClientLauncher(minecraft, mod.mixins(), mod.modId());
        CommandBuildContext context = new CommandBuildContext() {
        };
        ClientCommandRegistrationCallback.EVENT.invoker().register(launcher.commands, context);
        System.out.println("[Client] Ready as " + name + ". Type /commands, connect ADDRESS, ping ADDRESS, hud, tab, host, lan PORT, timeout, disconnect, quit.");
        return launcher;
    }

    @Override
    protected void tickEvent(boolean start) {
        if (!start) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        }
    }

    @Override
    protected DedicatedServerLauncher newHost(IntegratedServer server) {
        return new ServerLauncher(server);
    }

    @Override
    protected void chatOrCommand(String line) throws IOException, InterruptedException {
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else {
            chat(line);
        }
    }

    private void command(String command) throws InterruptedException {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException ex) {
            if (!runOnHostedServer(command)) {
                minecraft.player.sendSystemMessage(Component.literal(ex.getMessage()));
            }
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
}
