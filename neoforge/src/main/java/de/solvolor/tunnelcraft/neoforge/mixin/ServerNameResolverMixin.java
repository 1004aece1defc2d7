/*
 * Lets the tunnel client state answer server address lookups before the normal resolver runs. A
 * present result is returned as the lookup result; otherwise the vanilla resolution continues.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.neoforge.client.ClientLifecycle;

import java.util.Optional;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerNameResolver.class, remap = false)
abstract class ServerNameResolverMixin {
    @Inject(
            method = "resolveAddress",
            at = @At("HEAD"),
            cancellable = true
    )
    private void tunnelcraft$resolve(ServerAddress address, CallbackInfoReturnable<Optional<ResolvedServerAddress>> cir) {
        Optional<ResolvedServerAddress> local = ClientLifecycle.connections().resolve(address);
        // An empty Optional leaves the callback untouched, so the normal name resolution still
        // runs.
        if (local.isPresent()) {
            cir.setReturnValue(local);
        }
    }
}
