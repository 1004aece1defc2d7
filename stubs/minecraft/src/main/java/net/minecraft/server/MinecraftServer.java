// Stand-in for Minecraft's MinecraftServer: a server thread that runs queued tasks, the player
// list, the command dispatcher, the loaded advancements and the game port. The game port listens
// on 127.0.0.1 and echoes every byte a connection sends; a connection's first line "hello NAME"
// logs NAME in through the launcher's login, and NAME leaves when the connection closes.
package net.minecraft.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final Path serverDirectory;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Server thread"));
    private String motd = "A Minecraft Server";
    private int maxPlayers = 20;
    private volatile ServerSocket gameSocket;
    /**
     * Until setConnectionLogin is called, a hello line logs no one in, because this default
     * returns null.
     */
    private volatile Function<String, ServerPlayer> connectionLogin = name -> null;

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public abstract boolean isDedicatedServer();

    public int getPort() {
        ServerSocket socket = gameSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * Fixed false in this stub, also for DedicatedServer; Minecraft's dedicated server reports
     * true.
     */
    public boolean isPublished() {
        return false;
    }

    public void execute(Runnable task) {
        if (!serverThread.isShutdown()) {
            serverThread.execute(task);
        }
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public Path getFile(String name) {
        return serverDirectory.resolve(name);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** The launcher's login of a player who joins by a game-port connection (the loader's join event). */
    public void setConnectionLogin(Function<String, ServerPlayer> login) {
        this.connectionLogin = login;
    }

    /** Listens on 127.0.0.1:port (0 = any free port). */
    protected void listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        gameSocket = socket;
        Thread acceptor = new Thread(() -> acceptLoop(socket), "Server listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread echo = new Thread(() -> echo(socket), "Server connection " + socket.getPort());
                echo.setDaemon(true);
                echo.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void echo(Socket socket) {
        ByteArrayOutputStream firstLine = new ByteArrayOutputStream();
        ServerPlayer player = null;
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
                // Only the first line is collected, once and up to 256 bytes; if no newline comes
                // within 256 bytes the connection never logs in, and every later line is only
                // echoed.
                for (int i = 0; i < read && firstLine != null && firstLine.size() < 256; i++) {
                    if (buffer[i] != '\n') {
                        firstLine.write(buffer[i]);
                        continue;
                    }
                    String line = firstLine.toString(StandardCharsets.UTF_8).trim();
                    firstLine = null;
                    if (line.startsWith("hello ") && !line.substring(6).isBlank()) {
                        player = connectionLogin.apply(line.substring(6).trim());
                    }
                }
            }
        } catch (IOException ignored) {
            // connection ended
        }
        if (player != null && playerList.removePlayer(player)) {
            System.out.println("[Server] " + player.getGameProfile().name() + " left the game");
        }
    }

    /** Lets queued tasks finish (up to two seconds), then stops the server thread and the game port. */
    public void halt() {
        serverThread.shutdown();
        try {
            serverThread.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        try {
            if (gameSocket != null) {
                gameSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
