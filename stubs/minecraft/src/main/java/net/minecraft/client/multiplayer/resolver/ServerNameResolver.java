// Stand-in for Minecraft's ServerNameResolver: a plain host-name lookup.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public class ServerNameResolver {
    public static final ServerNameResolver DEFAULT = new ServerNameResolver();

    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try {
            InetAddress host = InetAddress.getByName(address.getHost());
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(host, address.getPort())));
        } catch (UnknownHostException ex) {
            return Optional.empty();
        }
    }
}
