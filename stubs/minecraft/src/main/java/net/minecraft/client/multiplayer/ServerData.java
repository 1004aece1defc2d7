// Stand-in for Minecraft's ServerData: one server-list entry and its last ping result.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

/**
 * Keeps one server's fields, but the constructor drops the type, which Minecraft's ServerData
 * stores and reports through type().
 */
public class ServerData {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public String name;
    public String ip;
    public Component status = Component.empty();
    public Component motd = Component.empty();
    public ServerStatus.Players players;
    public long ping;
    public Component version = Component.literal("26.1");
    public int protocol;
    private State state = State.INITIAL;
    private byte[] iconBytes;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public byte[] getIconBytes() {
        return iconBytes;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    /** Returns the icon when it is a PNG, otherwise null. */
    public static byte[] validateIcon(byte[] icon) {
        if (icon == null || icon.length < PNG_SIGNATURE.length) {
            return null;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (icon[i] != PNG_SIGNATURE[i]) {
                return null;
            }
        }
        return icon;
    }

    public enum State {
        INITIAL,
        PINGING,
        UNREACHABLE,
        INCOMPATIBLE,
        SUCCESSFUL
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
