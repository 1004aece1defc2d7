// Stand-in for Minecraft's network Connection: a plain TCP stream to a game server. Login is one
// "hello <name>" line; whatever comes back is printed.
package net.minecraft.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class Connection {
    private final Socket socket;

    private Connection(Socket socket) {
        this.socket = socket;
    }

    public static Connection connectToServer(InetSocketAddress address) throws IOException {
        Socket socket = new Socket();
        socket.connect(address, 5_000);
        socket.setTcpNoDelay(true);
        return new Connection(socket);
    }

    /** Reads on a daemon thread; each chunk goes to the handler, and null once the stream ends. */
    public void startReading(Consumer<byte[]> handler) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = socket.getInputStream()) {
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    handler.accept(chunk);
                }
            } catch (IOException ignored) {
                // closed
            }
            handler.accept(null);
        }, "Netty Client IO");
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public boolean isConnected() {
        return !socket.isClosed();
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
