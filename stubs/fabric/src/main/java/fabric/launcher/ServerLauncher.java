// Stands in for the Fabric dedicated server's start-up: loads the mod from the class path and
// calls its "main" entrypoints, fires command registration, starts the game-port echo server on
// 127.0.0.1, fires server-started, logs the console operator in (firing JOIN) and runs console
// lines as that op; "stop" fires server-stopping (console lines:
// minecraft.launcher.DedicatedServerLauncher). The client launcher fires the same events around its
// hosted world.
package fabric.launcher;

import java.nio.file.Path;

import minecraft.launcher.DedicatedServerLauncher;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerLauncher extends DedicatedServerLauncher {
    ServerLauncher(MinecraftServer server) {
        super(server);
    }

    public static void main(String[] args) throws Exception {
        runConsole(start(Path.of("")));
    }

    /** Starts the server with gameDir as run folder (config/, server.properties). */
    public static ServerLauncher start(Path gameDir) throws Exception {
        Path dir = gameDir.toAbsolutePath();
        FabricModLoader mod = FabricModLoader.load(false, dir);
        ServerLauncher launcher = new ServerLauncher(new DedicatedServer(dir));
        launcher.startUp(mod.modId());
        return launcher;
    }

    @Override
    protected void registerCommands() {
        CommandBuildContext context = new CommandBuildContext() {
        };
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), context, server.isDedicatedServer()
                ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
    }

    @Override
    protected void started() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** JOIN, fired on the server thread. */
    @Override
    protected void joined(ServerPlayer player) {
        PacketSender sender = new PacketSender() {
        };
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), sender, server);
    }

    @Override
    protected void stopping() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
