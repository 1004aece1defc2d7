// Stands in for the NeoForge client's start-up and game loop: loads the mod (dist CLIENT) from the
// class path, posts client setup and client-command registration, ticks every 50 ms (posting
// ClientTickEvent.Pre) and reads typed lines. No screen is drawn. connect, ping, hud, tab, host,
// lan, timeout, disconnect and quit are the lines of minecraft.launcher.GameClientLauncher; a
// hosted world runs with this loader's server events (ServerLauncher).
//   anything else     a chat line: ClientChatEvent, then the client commands for "/..." lines
//                     (those they don't take go to the hosted world while hosting); while
//                     connected, a plain line is sent to the server instead
package neoforge.launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;

import minecraft.launcher.DedicatedServerLauncher;
import minecraft.launcher.GameClientLauncher;
import minecraft.launcher.MixinHandlers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientLauncher extends GameClientLauncher {
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    private ClientLauncher(Minecraft minecraft, MixinHandlers mixins, String modId) {
        super(minecraft, mixins, modId);
    }

    public static void main(String[] args) throws Exception {
        runConsole(start(Path.of(""), args.length > 0 ? args[0] : "Player"));
    }

    /** Creates the client on the calling thread, which becomes the client thread. */
    public static ClientLauncher start(Path gameDir, String playerName) throws Exception {
        Minecraft minecraft = newClient(gameDir.toAbsolutePath(), playerName);
        ModLoader mod = ModLoader.load(Dist.CLIENT, gameDir.toAbsolutePath());
        ClientLauncher launcher = new ClientLauncher(minecraft, mod.mixins(), mod.modId());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(launcher.clientCommands));
        System.out.println("[Client] Ready as " + playerName + ". Type chat, /commands, connect, ping, hud, tab, host, lan, timeout, disconnect, quit.");
        return launcher;
    }

    public void line(String line) throws Exception {
        handle(line);
    }

    @Override
    protected void tickEvent(boolean start) {
        if (start) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        }
    }

    @Override
    protected DedicatedServerLauncher newHost(IntegratedServer server) {
        return new ServerLauncher(server);
    }

    @Override
    protected void chatOrCommand(String line) throws Exception {
        if (minecraft.getConnection() != null && !line.startsWith("/")) {
            minecraft.getConnection().getConnection().send(line);
        } else {
            chat(line);
        }
    }

    private void chat(String line) throws InterruptedException {
        ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(line));
        if (event.isCanceled()) {
            return;
        }
        if (line.startsWith("/")) {
            try {
                clientCommands.execute(line.substring(1), new CommandSourceStack(null, minecraft.getUser().getName(), 0));
            } catch (CommandSyntaxException ex) {
                if (!runOnHostedServer(line.substring(1))) {
                    System.out.println("[chat] " + ex.getMessage() + " (would go to the server)");
                }
            }
            return;
        }
        System.out.println("[chat] <" + minecraft.getUser().getName() + "> " + line);
    }
}
