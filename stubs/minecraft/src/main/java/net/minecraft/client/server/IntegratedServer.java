// Stand-in for Minecraft's IntegratedServer (a singleplayer world's server); never started here.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
