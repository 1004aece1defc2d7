// Stand-in for Minecraft's DedicatedServer: reads server.properties and listens on its game port
// (MinecraftServer); console lines run as commands.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final int configuredPort;

    /** server-port (default 25565, 0 = any free port), motd and max-players from server.properties. */
    public DedicatedServer(Path serverDirectory) throws IOException {
        super(serverDirectory);
        Properties properties = new Properties();
        Path file = serverDirectory.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        this.configuredPort = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        setMotd(properties.getProperty("motd", getMotd()));
        setMaxPlayers(Integer.parseInt(properties.getProperty("max-players", "20").trim()));
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    public void startListening() throws IOException {
        listen(configuredPort);
        System.out.println("[Server] Starting Minecraft server on 127.0.0.1:" + getPort());
    }

    /** Runs one console line as a command on the server thread. */
    public void handleConsoleInput(String line, CommandSourceStack source) {
        execute(() -> getCommands().performPrefixedCommand(source, line));
    }
}
