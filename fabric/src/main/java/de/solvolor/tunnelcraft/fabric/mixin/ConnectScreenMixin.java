package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;
import de.solvolor.tunnelcraft.fabric.client.ClientTunnelConnectionManager;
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
    volatile boolean field_2409;

    @Shadow
    private class_437 field_2412;

    @Unique
    private String tunnelcraft$activeHost = "";

    @Unique
    private boolean tunnelcraft$abortHandled;

    /**
     * Static HEAD hook: it runs before any screen instance exists, so it cannot touch the unique
     * fields and only hands serverData to the shared manager.
     */
    @Inject(
        method = "startConnecting(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/multiplayer/resolver/ServerAddress;Lnet/minecraft/client/multiplayer/ServerData;ZLnet/minecraft/client/multiplayer/TransferState;)V",
        at = @At("HEAD")
    )
    private static void tunnelcraft$prepare(final class_437 parent, final class_310 minecraft, final class_639 address, final class_642 serverData, final boolean isQuickPlay,
                                            final class_9112 transferState, final CallbackInfo ci) {
        final ClientTunnelConnectionManager manager = ClientLifecycle.connections();
        manager.prepare(serverData);
    }

    /**
     * Runs on every connect call. It remembers the host for a later abort and re-arms the abort
     * flag. A host that is not a tunnel address clears the active tunnel, so isTunnelActive stops
     * holding for a plain server.
     */
    @Inject(
        method = "connect",
        at = @At("HEAD")
    )
    private void tunnelcraft$trackHost(final class_310 minecraft, final class_639 address, final class_642 serverData, final class_9112 transferState, final CallbackInfo ci) {
        this.tunnelcraft$activeHost = serverData.field_3761;
        this.tunnelcraft$abortHandled = false;
        if (TunnelAddress.from(serverData.field_3761).isEmpty()) {
            ClientLifecycle.connections().clearActiveTunnel();
        }
    }

    /**
     * The cast requires class_642 to implement TunnelcraftServerDataExtension. Cancelling at HEAD
     * stops the connection before it starts. A failure screen is shown over field_2412 with the
     * stored ban message, or a generic translated one.
     */
    @Inject(
        method = "connect",
        at = @At("HEAD"),
        cancellable = true
    )
    private void tunnelcraft$blockBanned(final class_310 minecraft, final class_639 address, final class_642 serverData, final class_9112 transferState, final CallbackInfo ci) {
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        if (!extension.tunnelcraft$isBanned()) {
            return;
        }
        class_2561 reason = extension.tunnelcraft$getBanMessage();
        if (reason == null) {
            reason = class_2561.method_43471("disconnect.tunnelcraft.server_banned");
        }
        minecraft.method_1507(new class_419(this.field_2412, class_2561.method_43471("connect.failed"), reason));
        ci.cancel();
    }

    @Inject(
        method = "tick",
        at = @At("HEAD")
    )
    private void tunnelcraft$tick(final CallbackInfo ci) {
        // Sends the abort once per attempt. Without the flag it would repeat on every tick while
        // field_2409 stays true.
        if (this.field_2409 && !this.tunnelcraft$abortHandled) {
            this.tunnelcraft$abortHandled = true;
            ClientLifecycle.connections().abort(this.tunnelcraft$activeHost);
        }
    }
}
