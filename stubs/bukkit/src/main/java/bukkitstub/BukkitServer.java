// Stand-in for a Bukkit server (the host program): loads a plug-in from its plugin.yml, enables
// it, listens on the game port on 127.0.0.1 and echoes what a player sends, hands console lines to
// the plug-in's commands and disables the plug-in on "stop" or end of input.
package bukkitstub;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class BukkitServer implements Server, AutoCloseable {
    private final File root;
    private final ServerSocket gameSocket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Logger log = Logger.getLogger("Server");

    /**
     * Starts the game port on 127.0.0.1 (0 picks a free port). The root folder holds plugins/.
     */
    public BukkitServer(File root, int gamePort) throws IOException {
        this.root = root;
        this.gameSocket = new ServerSocket(gamePort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptPlayers, "Server-GamePort");
        acceptor.setDaemon(true);
        acceptor.start();
        log.info("Game port listening on 127.0.0.1:" + getPort());
    }

    /**
     * Reads plugin.yml from the loader, creates the main class it names with its data folder
     * plugins/NAME/ and calls onEnable.
     */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream yml = loader.getResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(yml);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);
        log.info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    /**
     * Runs a command line (without the leading slash) as the given sender.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" ");
        PluginCommand command = findCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /**
     * The suggestions for the last word of a partly typed command line; an empty last word when
     * the line ends in a space.
     */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        if (words.length < 2 || command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * A player joins; what the server sends the player goes to chat.
     */
    public Player join(String name, boolean op, Consumer<String> chat) {
        Player player = new OnlinePlayer(name, op, chat);
        players.put(player.getUniqueId(), player);
        log.info(name + " joined the game");
        return player;
    }

    /**
     * Closes every connection on the game port, as kicking all players does.
     */
    public void kickAll() {
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }

    /**
     * Disables the plug-ins, last enabled first, and closes the game port.
     */
    @Override
    public void close() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            log.info("Disabling " + plugins.get(i).getDescription().getName());
            plugins.get(i).onDisable();
        }
        plugins.clear();
        closeQuietly(gameSocket);
        kickAll();
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public File getWorldContainer() {
        return root;
    }

    @Override
    public int getPort() {
        return gameSocket.getLocalPort();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /**
     * A permission's default from the plugin.yml that declares it; undeclared ones are for ops.
     */
    private boolean permits(String permission, boolean op) {
        String fallback = "op";
        for (JavaPlugin plugin : plugins) {
            Map<String, Object> settings = plugin.getDescription().getPermissions().get(permission);
            if (settings != null) {
                fallback = String.valueOf(settings.getOrDefault("default", "op"));
            }
        }
        return switch (fallback.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    private void acceptPlayers() {
        while (!gameSocket.isClosed()) {
            try {
                Socket socket = gameSocket.accept();
                connections.add(socket);
                Thread echo = new Thread(() -> echo(socket), "Server-Connection");
                echo.setDaemon(true);
                echo.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void echo(Socket socket) {
        log.info("Game port: connection from " + socket.getRemoteSocketAddress());
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
                log.info("Game port: echoed " + read + " bytes: " + new String(buffer, 0, read, StandardCharsets.UTF_8).strip());
            }
        } catch (IOException ignored) {
            // The connection was closed from this side.
        }
        closeQuietly(socket);
        connections.remove(socket);
        log.info("Game port: connection from " + socket.getRemoteSocketAddress() + " closed");
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // Already closed.
        }
    }

    private static String plain(String message) {
        return message.replaceAll("\u00a7.", "");
    }

    /**
     * java -jar bukkit-stub.jar PLUGIN_JAR [GAME_PORT]; the current folder is the server root.
     * Console lines: "tunnelcraft ..." runs as the console, "/tunnelcraft ..." as the op player
     * Admin, a line ending in a tab prints the completions, "kick" closes all game connections and
     * "stop" or end of input stops the server.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-stub.jar PLUGIN_JAR [GAME_PORT]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 25565;
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, BukkitServer.class.getClassLoader());
        try (BukkitServer server = new BukkitServer(new File("."), port)) {
            server.enable(loader);
            CommandSender console = message -> System.out.println(plain(message));
            Player admin = null;
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = input.readLine()) != null && !line.strip().equals("stop")) {
                CommandSender sender = console;
                if (line.startsWith("/")) {
                    if (admin == null) {
                        admin = server.join("Admin", true, message -> System.out.println("[Admin's chat] " + plain(message)));
                    }
                    sender = admin;
                    line = line.substring(1);
                }
                if (line.endsWith("\t")) {
                    System.out.println("Completions: " + server.complete(sender, line.substring(0, line.length() - 1)));
                } else if (line.strip().equals("kick")) {
                    server.kickAll();
                } else if (!line.isBlank()) {
                    server.dispatch(sender, line);
                }
            }
        }
    }

    private final class OnlinePlayer implements Player {
        private final String name;
        private final boolean op;
        private final Consumer<String> chat;
        // Offline-mode servers derive a player's id from the name.
        private final UUID id;

        private OnlinePlayer(String name, boolean op, Consumer<String> chat) {
            this.name = name;
            this.op = op;
            this.chat = chat;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            chat.accept(message);
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permits(permission, op);
        }
    }
}
