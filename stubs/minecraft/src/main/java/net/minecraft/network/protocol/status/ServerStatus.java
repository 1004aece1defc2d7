// Stand-in for Minecraft's ServerStatus; only its player counts are used.
package net.minecraft.network.protocol.status;

import com.mojang.authlib.GameProfile;

import java.util.List;

public final class ServerStatus {
    private ServerStatus() {
    }

    public record Players(int max, int online, List<GameProfile> sample) {
    }
}
