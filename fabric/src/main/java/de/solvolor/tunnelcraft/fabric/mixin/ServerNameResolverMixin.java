/*
 * Hooks the client's server name resolution so the tunnel connection manager can answer first;
 * when it returns an empty Optional, the normal resolver runs unchanged.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;

import java.util.Optional;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerNameResolver.class)
abstract class ServerNameResolverMixin {

    /**
     * Intercepts server name resolution and returns the tunnel connection
     * manager's result when it provides one.
     */
    @Inject(method = "resolveAddress(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private void tunnelcraft$resolve(ServerAddress address, CallbackInfoReturnable<Optional<ResolvedServerAddress>> cir) {
        // This is consulted before the normal resolution for every address, so connections() must
        // already be available whenever resolveAddress is called.
        Optional<ResolvedServerAddress> local = ClientLifecycle.connections().resolve(address);
        if (local.isPresent()) {
            // Setting a return value cancels the rest of resolveAddress, so the normal lookup is
            // skipped for addresses the manager resolves.
            cir.setReturnValue(local);
        }
    }
}
