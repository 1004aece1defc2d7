// Stand-in for Minecraft's ServerNameResolver: a plain host-name lookup, after what a mod's mixin
// injects at its head (the launcher's Injection hook).
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

import minecraft.launcher.Injection;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Unlike Minecraft's resolver, no SRV record is looked up first; a failed host lookup gives an
 * empty Optional.
 */
public class ServerNameResolver {
    public static final ServerNameResolver DEFAULT = new ServerNameResolver();

    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        CallbackInfoReturnable<Optional<ResolvedServerAddress>> cir = new CallbackInfoReturnable<>("resolveAddress", true);
        Injection.at(this, ServerNameResolver.class, "resolveAddress", cir, address);
        if (cir.isCancelled()) {
            return cir.getReturnValue();
        }
        try {
            InetAddress host = InetAddress.getByName(address.getHost());
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(host, address.getPort())));
        } catch (UnknownHostException ex) {
            return Optional.empty();
        }
    }
}
