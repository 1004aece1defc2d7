// Stand-in for Minecraft's DedicatedServer: reads server.properties, listens on its game port on
// 127.0.0.1 and echoes every byte a connection sends; console lines run as commands.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final int configuredPort;
    private ServerSocket gameSocket;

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

    @Override
    public int getPort() {
        return gameSocket == null ? -1 : gameSocket.getLocalPort();
    }

    public void startListening() throws IOException {
        gameSocket = new ServerSocket();
        gameSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), configuredPort));
        System.out.println("[Server] Starting Minecraft server on 127.0.0.1:" + getPort());
        Thread acceptor = new Thread(this::acceptLoop, "Server listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!gameSocket.isClosed()) {
            try {
                Socket socket = gameSocket.accept();
                Thread echo = new Thread(() -> echo(socket), "Server connection " + socket.getPort());
                echo.setDaemon(true);
                echo.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private static void echo(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // connection ended
        }
    }

    /** Runs one console line as a command on the server thread. */
    public void handleConsoleInput(String line, CommandSourceStack source) {
        execute(() -> getCommands().performPrefixedCommand(source, line));
    }

    @Override
    public void halt() {
        super.halt();
        try {
            if (gameSocket != null) {
                gameSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
