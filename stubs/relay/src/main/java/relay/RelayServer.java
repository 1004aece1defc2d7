// Stands in for the outside TunnelCraft relay (relay_url), which cannot be had here: one port on
// 127.0.0.1 serving the WebSocket routing of shared/relay-protocol.md §7 (servers, clients, status
// probes, port forwards) and, through HttpDraft, the HTTP endpoints of §6. Nobody is premium here:
// it never sends premium state or a premium_roster, and refuses every custom address (set_address).
package relay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class RelayServer extends WebSocketServer {
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("^plpx-[a-z0-9-]{1,27}$");
    private static final String ADDRESS_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String[] STATUS_FIELDS = {"motd", "players_online", "players_max", "icon", "online"};
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Grace before a client is closed at the server's request, so its last frames still get through (§8 F9). */
    private static final long CLOSE_GRACE_MS = 500;

    private final SecureRandom random = new SecureRandom();
    /** Address to the server record holding it, live or offline (its last status is kept). */
    private final Map<String, Server> servers = new ConcurrentHashMap<>();
    /** serverUuid to the address it last held. */
    private final Map<String, String> addressByUuid = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("relay-timer"));
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startFailure;

    /** One server registration: its socket (null once it ended), status, UDP state, clients and port forwards. */
    private static final class Server {
        final String uuid;
        volatile WebSocket socket;
        volatile String address;
        volatile JsonObject status;
        volatile boolean udpEnabled;
        volatile int udpPort;
        final Map<String, Peer> peers = new ConcurrentHashMap<>();
        final Map<String, Closeable> forwards = new ConcurrentHashMap<>();

        Server(String uuid, WebSocket socket, String address) {
            this.uuid = uuid;
            this.socket = socket;
            this.address = address;
        }
    }

    /** A stream the server sees under a client id: a player's WebSocket, or a forwarded TCP connection or UDP sender. */
    private static final class Peer {
        final byte[] idBytes;
        final String id;
        final Server server;
        final WebSocket socket;
        final Socket tcp;
        final DatagramSocket udp;
        final SocketAddress udpSender;
        final String forwardKey;
        /** The playerUuid of a client registration, as 32 hex digits ("" when none). */
        volatile String playerUuid = "";

        Peer(byte[] idBytes, Server server, WebSocket socket, Socket tcp, DatagramSocket udp, SocketAddress udpSender, String forwardKey) {
            this.idBytes = idBytes;
            this.id = HexFormat.of().formatHex(idBytes);
            this.server = server;
            this.socket = socket;
            this.tcp = tcp;
            this.udp = udp;
            this.udpSender = udpSender;
            this.forwardKey = forwardKey;
        }

        void send(byte[] data) {
            try {
                if (socket != null) {
                    socket.send(data);
                } else if (tcp != null) {
                    OutputStream out = tcp.getOutputStream();
                    synchronized (this) {
                        out.write(data);
                        out.flush();
                    }
                } else {
                    udp.send(new DatagramPacket(data, data.length, udpSender));
                }
            } catch (IOException | RuntimeException ex) {
                close("send_failed");
            }
        }

        void close(String reason) {
            if (socket != null) {
                socket.close(1000, reason);
            } else if (tcp != null) {
                closeQuietly(tcp);
            }
        }
    }

    private RelayServer(InetSocketAddress address) {
        super(address, List.<Draft>of(new Draft_6455(), new HttpDraft()));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the relay on 127.0.0.1:port (0 picks a free port) and returns once it listens. */
    public static RelayServer start(int port) {
        RelayServer relay = new RelayServer(new InetSocketAddress(LOOPBACK, port));
        relay.start();
        try {
            if (!relay.started.await(10, TimeUnit.SECONDS) || relay.startFailure != null) {
                relay.close();
                throw new IllegalStateException("Relay could not listen on port " + port, relay.startFailure);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        return relay;
    }

    public int port() {
        return getPort();
    }

    public void close() {
        try {
            stop(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        servers.values().forEach(server -> server.forwards.values().forEach(RelayServer::closeQuietly));
        timer.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar relay-stub-1.0.0.jar PORT");
            System.exit(2);
        }
        RelayServer relay = start(Integer.parseInt(args[0]));
        System.out.println("Relay listening on ws://127.0.0.1:" + relay.port());
        new CountDownLatch(1).await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startFailure = ex;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (conn.getDraft() instanceof HttpDraft http) {
            http.answer(conn);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Object role = conn.getAttachment();
        if (role instanceof Server server) {
            serverGone(server);
        } else if (role instanceof Peer peer) {
            peerGone(peer, "client_closed");
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Object role = conn.getAttachment();
        if (role instanceof Peer peer && peer.server.peers.get(peer.id) == peer) {
            // Client to server: the 16-byte client id goes in front (§5).
            byte[] frame = new byte[16 + message.remaining()];
            System.arraycopy(peer.idBytes, 0, frame, 0, 16);
            message.get(frame, 16, frame.length - 16);
            sendBinary(peer.server.socket, frame);
        } else if (role instanceof Server server && message.remaining() >= 16) {
            // Server to client: the id picks the client and is stripped; unknown ids are dropped.
            byte[] id = new byte[16];
            message.get(id);
            Peer peer = server.peers.get(HexFormat.of().formatHex(id));
            if (peer != null) {
                byte[] payload = new byte[message.remaining()];
                message.get(payload);
                peer.send(payload);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException ex) {
            return;
        }
        String type = string(message, "type", "");
        Object role = conn.getAttachment();
        if (role instanceof Server server) {
            onServerMessage(server, type, message);
        } else if (role instanceof Peer peer) {
            onClientMessage(peer, type, message);
        } else if ("register_server".equals(type)) {
            registerServer(conn, message);
        } else if ("register_client".equals(type)) {
            registerClient(conn, message);
        } else if ("server_ping".equals(type)) {
            send(conn, statusReply(string(message, "address", "")));
        }
    }

    // R2: keep a free or same-serverUuid address, else the one remembered for this serverUuid, else a fresh one.
    private synchronized void registerServer(WebSocket conn, JsonObject message) {
        String uuid = string(message, "serverUuid", "");
        if (uuid.isBlank()) {
            uuid = "anonymous-" + HexFormat.of().formatHex(randomBytes(8));
        }
        String wanted = string(message, "tunnelAddress", "").trim().toLowerCase(Locale.ROOT);
        String remembered = addressByUuid.get(uuid);
        String address = available(wanted, uuid) ? wanted : available(remembered, uuid) ? remembered : freshAddress();
        Server previous = remembered == null ? null : servers.get(remembered);
        Server server = new Server(uuid, conn, address);
        if (previous != null && previous.uuid.equals(uuid)) {
            // Same server again (reconnect or restart): carry its last status and UDP state (§8 F4).
            server.status = previous.status;
            server.udpEnabled = previous.udpEnabled;
            server.udpPort = previous.udpPort;
            servers.remove(remembered, previous);
            WebSocket old = previous.socket;
            if (old != null && old != conn) {
                old.close(1000, "replaced");
            }
        }
        servers.put(address, server);
        addressByUuid.put(uuid, address);
        conn.setAttachment(server);
        send(conn, json("type", "server_registered", "success", true, "address", address));
        send(conn, json("type", "address_update", "address", address));
        log("server " + uuid + " registered as " + address);
    }

    // R5: player_connect goes to the server before client_registered goes to the client.
    private synchronized void registerClient(WebSocket conn, JsonObject message) {
        Server server = servers.get(string(message, "tunnelAddress", "").trim().toLowerCase(Locale.ROOT));
        WebSocket serverSocket = server == null ? null : server.socket;
        if (serverSocket == null) {
            send(conn, json("type", "client_registered", "success", false, "reason", "server_offline"));
            conn.close(1000, "server_offline");
            return;
        }
        Peer peer = new Peer(randomBytes(16), server, conn, null, null, null, null);
        peer.playerUuid = normalizeId(string(message, "playerUuid", ""));
        server.peers.put(peer.id, peer);
        conn.setAttachment(peer);
        send(serverSocket, json("type", "player_connect", "clientId", peer.id,
                "username", string(message, "playerName", "unknown"),
                "ip", conn.getRemoteSocketAddress().getAddress().getHostAddress()));
        JsonObject reply = json("type", "client_registered", "success", true, "address", server.address);
        if (server.udpEnabled) {
            reply.addProperty("udp_port", server.udpPort);
        }
        send(conn, reply);
    }

    private void onServerMessage(Server server, String type, JsonObject message) {
        switch (type) {
            case "server_ping_update" -> {
                JsonObject status = new JsonObject();
                for (String field : STATUS_FIELDS) {
                    if (message.has(field) && !message.get(field).isJsonNull()) {
                        status.add(field, message.get(field));
                    }
                }
                server.status = status;
            }
            case "player_disconnect", "port_forward_disconnect" -> {
                Peer peer = server.peers.get(normalizeId(string(message, "clientId", "")));
                if (peer != null) {
                    String reason = string(message, "reason", "server_closed");
                    timer.schedule(() -> {
                        if (server.peers.remove(peer.id, peer)) {
                            peer.close(reason);
                        }
                    }, CLOSE_GRACE_MS, TimeUnit.MILLISECONDS);
                }
            }
            case "disconnect_clients" -> closePeers(server, null, string(message, "reason", "server_shutdown"), false);
            case "udp_tunnel" -> {
                server.udpEnabled = message.has("enabled") && message.get("enabled").getAsBoolean();
                server.udpPort = server.udpEnabled ? number(message, "port") : 0;
                JsonObject notice = json("type", "udp_tunnel", "enabled", server.udpEnabled, "port", server.udpPort);
                server.peers.values().stream().filter(peer -> peer.socket != null).forEach(peer -> send(peer.socket, notice));
            }
            case "speedtest_reply", "player_metrics" -> {
                Peer peer = server.peers.get(normalizeId(string(message, "clientId", "")));
                if (peer != null && peer.socket != null) {
                    send(peer.socket, message);
                }
            }
            case "set_address" -> setAddress(server, message);
            case "tc_request_advancements" -> advancementSync(server, message);
            case "port_forward" -> portForward(server, message);
            default -> {
            }
        }
    }

    private void onClientMessage(Peer peer, String type, JsonObject message) {
        if ("speedtest".equals(type)) {
            JsonObject forward = json("type", "speedtest", "clientId", peer.id);
            for (String field : new String[]{"requestId", "mode", "size", "data"}) {
                if (message.has(field) && !message.get(field).isJsonNull()) {
                    forward.add(field, message.get(field));
                }
            }
            send(peer.server.socket, forward);
        }
    }

    // R9: check the pattern; a valid request is refused, as no requester is premium here.
    private void setAddress(Server server, JsonObject message) {
        String wanted = string(message, "address", "").trim().toLowerCase(Locale.ROOT);
        String reason = ADDRESS_PATTERN.matcher(wanted).matches() ? "requester_not_premium" : "invalid_address";
        JsonObject reply = json("type", "set_address_reply", "success", false, "address", wanted, "reason", reason);
        if (message.has("requestId")) {
            reply.add("requestId", message.get("requestId"));
        }
        send(server.socket, reply);
    }

    // The relay records no relay achievements, so the unlocked list is empty; clientId names the relayed player.
    private void advancementSync(Server server, JsonObject message) {
        String uuid = string(message, "uuid", "");
        JsonObject reply = json("type", "tc_advancements_sync", "uuid", uuid, "unlocked", List.of());
        String player = normalizeId(uuid);
        server.peers.values().stream().filter(peer -> !player.isEmpty() && player.equals(peer.playerUuid)).findFirst()
                .ifPresent(peer -> reply.addProperty("clientId", peer.id));
        send(server.socket, reply);
    }

    // R11, done for real: a loopback listener whose connections (TCP) or senders (UDP) become client ids.
    private synchronized void portForward(Server server, JsonObject message) {
        String protocol = string(message, "protocol", "tcp").toLowerCase(Locale.ROOT);
        int localPort = number(message, "localPort");
        boolean enabled = !message.has("enabled") || message.get("enabled").getAsBoolean();
        String key = protocol + ":" + localPort;
        JsonObject reply = json("type", "port_forward_reply", "protocol", protocol, "localPort", localPort, "enabled", enabled);
        if (message.has("requestId")) {
            reply.add("requestId", message.get("requestId"));
        }
        Closeable old = server.forwards.remove(key);
        if (old != null) {
            closeQuietly(old);
            closePeers(server, key, "forward_closed", true);
        }
        String reason = null;
        if (!"tcp".equals(protocol) && !"udp".equals(protocol)) {
            reason = "invalid_protocol";
        } else if (localPort < 1 || localPort > 65535) {
            reason = "invalid_port";
        } else if (enabled) {
            try {
                int publicPort = "tcp".equals(protocol)
                        ? openTcpForward(server, key, localPort, number(message, "publicPort"))
                        : openUdpForward(server, key, localPort, number(message, "publicPort"));
                reply.addProperty("publicHost", LOOPBACK.getHostAddress());
                reply.addProperty("publicPort", publicPort);
                log(protocol + " forward of " + server.address + " local " + localPort + " on 127.0.0.1:" + publicPort);
            } catch (IOException ex) {
                reason = "port_unavailable";
            }
        }
        reply.addProperty("success", reason == null);
        if (reason != null) {
            reply.addProperty("reason", reason);
        }
        send(server.socket, reply);
    }

    private int openTcpForward(Server server, String key, int localPort, int publicPort) throws IOException {
        ServerSocket listener = new ServerSocket(Math.max(0, publicPort), 50, LOOPBACK);
        server.forwards.put(key, listener);
        daemon("relay-forward-" + key).newThread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Peer peer = new Peer(randomBytes(16), server, null, socket, null, null, key);
                    announceForward(server, peer, "tcp", localPort, socket.getInetAddress().getHostAddress());
                    daemon("relay-forward-" + peer.id).newThread(() -> pumpTcp(peer)).start();
                } catch (IOException ex) {
                    closeQuietly(listener);
                }
            }
        }).start();
        return listener.getLocalPort();
    }

    private void pumpTcp(Peer peer) {
        byte[] buffer = new byte[8192];
        try (InputStream in = peer.tcp.getInputStream()) {
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                byte[] frame = new byte[16 + read];
                System.arraycopy(peer.idBytes, 0, frame, 0, 16);
                System.arraycopy(buffer, 0, frame, 16, read);
                sendBinary(peer.server.socket, frame);
            }
        } catch (IOException ignored) {
            // A closed socket ends the stream like EOF.
        }
        closeQuietly(peer.tcp);
        peerGone(peer, "tcp_closed");
    }

    private int openUdpForward(Server server, String key, int localPort, int publicPort) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, Math.max(0, publicPort)));
        server.forwards.put(key, socket);
        Map<SocketAddress, Peer> bySender = new ConcurrentHashMap<>();
        daemon("relay-forward-" + key).newThread(() -> {
            byte[] buffer = new byte[65535];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    Peer peer = bySender.get(packet.getSocketAddress());
                    if (peer == null || server.peers.get(peer.id) != peer) {
                        peer = new Peer(randomBytes(16), server, null, null, socket, packet.getSocketAddress(), key);
                        bySender.put(packet.getSocketAddress(), peer);
                        announceForward(server, peer, "udp", localPort, packet.getAddress().getHostAddress());
                    }
                    byte[] frame = new byte[16 + packet.getLength()];
                    System.arraycopy(peer.idBytes, 0, frame, 0, 16);
                    System.arraycopy(packet.getData(), 0, frame, 16, packet.getLength());
                    sendBinary(server.socket, frame);
                } catch (IOException ex) {
                    socket.close();
                }
            }
        }).start();
        return socket.getLocalPort();
    }

    private void announceForward(Server server, Peer peer, String protocol, int localPort, String ip) {
        server.peers.put(peer.id, peer);
        send(server.socket, json("type", "port_forward_connect", "clientId", peer.id, "protocol", protocol,
                "localPort", localPort, "ip", ip));
    }

    /** A client or forwarded stream ended on its own side: the server is told once. */
    private void peerGone(Peer peer, String reason) {
        if (peer.server.peers.remove(peer.id, peer)) {
            String type = peer.socket != null ? "player_disconnect" : "port_forward_disconnect";
            send(peer.server.socket, json("type", type, "clientId", peer.id, "reason", reason));
        }
    }

    /** Closes the server's peers (those of one forward, or all when forwardKey is null). */
    private void closePeers(Server server, String forwardKey, String reason, boolean tellServer) {
        for (Peer peer : server.peers.values()) {
            if (forwardKey == null || forwardKey.equals(peer.forwardKey)) {
                if (tellServer) {
                    peerGone(peer, reason);
                } else {
                    server.peers.remove(peer.id, peer);
                }
                peer.close(reason);
            }
        }
    }

    // §8 F3: the socket ending is what marks the address offline (statusReply); its clients and forwards close.
    private void serverGone(Server server) {
        server.socket = null;
        server.forwards.values().forEach(RelayServer::closeQuietly);
        server.forwards.clear();
        closePeers(server, null, "server_offline", false);
        log("server " + server.uuid + " at " + server.address + " went offline");
    }

    // R4: the last published status, online only while the server's socket lives.
    private JsonObject statusReply(String requested) {
        String address = requested.trim().toLowerCase(Locale.ROOT);
        Server server = servers.get(address);
        JsonObject reply = json("type", "server_ping_reply", "address", address);
        if (server != null && server.status != null) {
            server.status.entrySet().forEach(entry -> reply.add(entry.getKey(), entry.getValue()));
        }
        if (server == null || server.socket == null) {
            reply.addProperty("online", false);
        } else if (!reply.has("online")) {
            reply.addProperty("online", true);
        }
        return reply;
    }

    private boolean available(String address, String uuid) {
        if (address == null || !ADDRESS_PATTERN.matcher(address).matches()) {
            return false;
        }
        Server holder = servers.get(address);
        return holder == null || holder.uuid.equals(uuid);
    }

    private String freshAddress() {
        String address;
        do {
            StringBuilder builder = new StringBuilder("plpx-");
            for (int i = 0; i < 6; i++) {
                builder.append(ADDRESS_CHARS.charAt(random.nextInt(ADDRESS_CHARS.length())));
            }
            address = builder.toString();
        } while (servers.containsKey(address));
        return address;
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Client ids may arrive with dashes or upper case; anything but 32 hex digits matches nobody. */
    private static String normalizeId(String clientId) {
        String hex = clientId.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
        return hex.length() == 32 ? hex : "";
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    private static String string(JsonObject message, String key, String fallback) {
        JsonElement value = message.get(key);
        return value == null || !value.isJsonPrimitive() ? fallback : value.getAsString();
    }

    private static int number(JsonObject message, String key) {
        JsonElement value = message.get(key);
        try {
            return value == null || !value.isJsonPrimitive() ? 0 : value.getAsInt();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static void send(WebSocket socket, JsonObject message) {
        try {
            if (socket != null) {
                socket.send(GSON.toJson(message));
            }
        } catch (WebsocketNotConnectedException ignored) {
            // The socket ended meanwhile; its onClose does the rest.
        }
    }

    private static void sendBinary(WebSocket socket, byte[] frame) {
        try {
            if (socket != null) {
                socket.send(frame);
            }
        } catch (WebsocketNotConnectedException ignored) {
            // As above.
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void log(String line) {
        System.out.println("[relay] " + line);
    }
}
