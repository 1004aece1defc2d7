/*
 * Hooks the class_412 screen so tunnel joins are prepared, tracked, refused and aborted through
 * ClientLifecycle.connections(). The static hook on method_36877 passes the server data to
 * prepare. The method_2130 hooks record the host, clear the active tunnel for addresses
 * TunnelAddress.from rejects, and refuse entries flagged as banned. On each tick, abort is called
 * with the recorded host the first time the aborted flag is seen set.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;
import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_412.class)
abstract class ConnectScreenMixin {

    @Shadow
    volatile boolean field_2409; // aborted

    @Shadow
    private class_437 field_2412; // parent

    /**
     * Host string of the current attempt. If the screen ticks before method_2130 runs, this is
     * still empty and abort receives "".
     */
    @Unique
    private String tunnelcraft$activeHost = "";

    /**
     * Stops abort from being called on every tick while the aborted flag stays set. It is reset
     * for each new attempt in trackHost.
     */
    @Unique
    private boolean tunnelcraft$abortHandled;

    @Inject(method = "method_36877(Lnet/minecraft/class_437;Lnet/minecraft/class_310;Lnet/minecraft/class_639;Lnet/minecraft/class_642;ZLnet/minecraft/class_9112;)V", at = @At("HEAD"))
    private static void tunnelcraft$prepare(class_437 parent, class_310 minecraft, class_639 serverAddress, class_642 serverData, boolean isQuickPlay, class_9112 transferState, CallbackInfo ci) {
        ClientLifecycle.connections().prepare(serverData);
    }
    
    @Inject(method = "method_2130(Lnet/minecraft/class_310;Lnet/minecraft/class_639;Lnet/minecraft/class_642;Lnet/minecraft/class_9112;)V", at = @At("HEAD"))
    private void tunnelcraft$trackHost(class_310 minecraft, class_639 serverAddress, class_642 serverData, class_9112 transferState, CallbackInfo ci) {
        this.tunnelcraft$activeHost = serverData.field_3761;
        this.tunnelcraft$abortHandled = false;
        if (TunnelAddress.from(serverData.field_3761).isEmpty()) {
            ClientLifecycle.connections().clearActiveTunnel();
        }
    }

    @Inject(method = "method_2130(Lnet/minecraft/class_310;Lnet/minecraft/class_639;Lnet/minecraft/class_642;Lnet/minecraft/class_9112;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void tunnelcraft$blockBanned(class_310 minecraft,
                                         class_639 serverAddress,
                                         class_642 serverData,
                                         class_9112 transferState,
                                         CallbackInfo ci) {
        // The cast succeeds only if class_642 implements the extension at runtime; otherwise it
        // throws ClassCastException.
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        if (!extension.tunnelcraft$isBanned()) {
            return;
        }
        // ServerStatusPingerMixin.applyBanned stores this message. A null one falls back to the
        // generic translated ban text.
        class_2561 reason = extension.tunnelcraft$getBanMessage();
        if (reason == null) {
            reason = class_2561.method_43471("disconnect.tunnelcraft.server_banned");
        }
        // Shows a class_419 built on the saved parent screen. Cancelling then skips the rest of
        // method_2130's original body.
        minecraft.method_1507(new class_419(this.field_2412, class_2561.method_43471("connect.failed"), reason));
        ci.cancel();
    }

    @Inject(method = "method_25393()V", at = @At("HEAD"))
    private void tunnelcraft$tick(CallbackInfo ci) {
        if (this.field_2409 && !this.tunnelcraft$abortHandled) {
            this.tunnelcraft$abortHandled = true;
            ClientLifecycle.connections().abort(this.tunnelcraft$activeHost);
        }
    }
}
