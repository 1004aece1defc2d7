package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;

import java.util.Optional;

import net.minecraft.class_6368;
import net.minecraft.class_6370;
import net.minecraft.class_639;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_6370.class)
abstract class ServerNameResolverMixin {

    /**
     * Intercepts server name resolution and returns the tunnel connection
     * manager's result when it provides one.
     */
    @Inject(method = "method_36907(Lnet/minecraft/class_639;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private void tunnelcraft$resolve(class_639 address, CallbackInfoReturnable<Optional<class_6368>> cir) {
        Optional<class_6368> local = ClientLifecycle.connections().resolve(address);
        if (local.isPresent()) {
            cir.setReturnValue(local);
        }
    }
}
