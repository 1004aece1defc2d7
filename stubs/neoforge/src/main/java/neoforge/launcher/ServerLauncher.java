// Stands in for the NeoForge dedicated server's start-up: loads the mod from the class path,
// registers its commands, starts the game-port echo server on 127.0.0.1, posts server-started,
// logs the console operator in, runs console lines as that op and posts server-stopping on "stop"
// (console lines: minecraft.launcher.DedicatedServerLauncher). The client launcher posts the same
// events around its hosted world.
package neoforge.launcher;

import java.nio.file.Path;

import minecraft.launcher.DedicatedServerLauncher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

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
        ModLoader mod = ModLoader.load(Dist.DEDICATED_SERVER, dir);
        ServerLauncher launcher = new ServerLauncher(new DedicatedServer(dir));
        launcher.startUp(mod.modId());
        return launcher;
    }

    @Override
    protected void registerCommands() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    @Override
    protected void started() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** The login event, posted on the server thread. */
    @Override
    protected void joined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    protected void stopping() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }
}
