// Stand-in for Minecraft's WorldVersion: the game version name and network protocol number.
package net.minecraft;

public interface WorldVersion {
    String name();

    int protocolVersion();

    record Simple(String name, int protocolVersion) implements WorldVersion {
    }
}
