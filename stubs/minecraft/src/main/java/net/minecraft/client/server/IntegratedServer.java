// Stand-in for Minecraft's IntegratedServer (a singleplayer world's server, hosted by the client
// launcher's "host"): publishServer opens it to LAN, listening on 127.0.0.1 as MinecraftServer does.
package net.minecraft.client.server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private volatile boolean published;

    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    /** Opens the world to LAN on the port; false when it is already open or the port is taken. */
    public boolean publishServer(int port) {
        if (published) {
            return false;
        }
        try {
            listen(port);
        } catch (IOException ex) {
            System.out.println("[Server] Could not open to LAN on port " + port + ": " + ex.getMessage());
            return false;
        }
        published = true;
        System.out.println("[Server] Local game hosted on 127.0.0.1:" + getPort());
        return true;
    }
}
