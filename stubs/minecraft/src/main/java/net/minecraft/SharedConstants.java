// Stand-in for Minecraft's SharedConstants: the version this stand-in plays.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion.Simple("26.1-stand-in", 775);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
