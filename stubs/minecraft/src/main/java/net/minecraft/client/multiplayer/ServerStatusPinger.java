// Stand-in for Minecraft's ServerStatusPinger: without the status protocol, a server counts as
// reachable when its address accepts a TCP connection.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.net.Socket;
import java.util.Optional;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

/**
 * Runs synchronously: the calling thread waits for the lookup and up to 2 seconds for the connect,
 * unlike Minecraft's asynchronous status ping.
 */
public class ServerStatusPinger {
    public void pingServer(ServerData serverData, Runnable listUpdater, Runnable stateUpdater, EventLoopGroupHolder eventLoopGroupHolder) {
        serverData.setState(ServerData.State.PINGING);
        Optional<ResolvedServerAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(ServerAddress.parseString(serverData.ip));
        long start = System.currentTimeMillis();
        boolean reachable = false;
        if (resolved.isPresent()) {
            try (Socket socket = new Socket()) {
                socket.connect(resolved.get().asInetSocketAddress(), 2_000);
                reachable = true;
            } catch (IOException ignored) {
                // unreachable
            }
        }
        serverData.ping = reachable ? System.currentTimeMillis() - start : -1L;
        serverData.motd = reachable ? Component.empty() : Component.literal("Can't connect to server");
        serverData.setState(reachable ? ServerData.State.SUCCESSFUL : ServerData.State.UNREACHABLE);
        listUpdater.run();
        stateUpdater.run();
    }
}
