/*
 * Shared constants for mod identity, the tunnel address format, the default relay, config file
 * names and the UDP framing marker.
 */
package de.solvolor.tunnelcraft.common;

import java.net.URI;
import java.util.regex.Pattern;

public final class TunnelcraftConstants {
    public static final String MOD_ID = "tunnelcraft";
    public static final String MOD_NAME = "TunnelCraft";
    /**
     * Requires the prefix plpx- followed by 1 to 27 lowercase letters, digits or hyphens, so
     * matching addresses are 6 to 32 characters long.
     */
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("^plpx-[a-z0-9-]{1,27}$");
    public static final URI DEFAULT_RELAY_URI = URI.create("wss://relay.example");
    public static final String CLIENT_CONFIG_FILE = "tunnelcraft-client.toml";
    public static final String SERVER_CONFIG_FILE = "tunnelcraft-server.toml";
    public static final byte OPCODE_UDP = (byte) 0xF1;
    /**
     * A four-byte marker whose first byte is OPCODE_UDP.
     */
    public static final byte[] UDP_MAGIC = new byte[]{OPCODE_UDP, 0x55, 0x44, 0x50};

    private TunnelcraftConstants() {
    }
}
