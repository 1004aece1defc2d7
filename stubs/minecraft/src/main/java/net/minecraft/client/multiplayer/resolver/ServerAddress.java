// Stand-in for Minecraft's ServerAddress: "host[:port]" as typed, port 25565 by default.
package net.minecraft.client.multiplayer.resolver;

/**
 * Unlike Minecraft, a bracketed IPv6 address is not unpacked, and text with several colons keeps
 * port 25565.
 */
public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String value) {
        String text = value.trim();
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            try {
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // not a port: keep the whole text as host
            }
        }
        return new ServerAddress(text, 25565);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
