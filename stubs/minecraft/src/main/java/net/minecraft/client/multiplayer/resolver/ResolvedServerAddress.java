// Stand-in for Minecraft's ResolvedServerAddress: a socket address to connect to.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public interface ResolvedServerAddress {
    InetSocketAddress asInetSocketAddress();

    static ResolvedServerAddress from(InetSocketAddress address) {
        return () -> address;
    }
}
