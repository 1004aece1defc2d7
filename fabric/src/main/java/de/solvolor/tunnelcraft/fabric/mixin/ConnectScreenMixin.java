/*
 * Ties tunnel bookkeeping to each connection attempt made from the connect screen. startConnecting
 * hands the server entry to the connection manager. One connect hook records the target host,
 * resets the abort flag and clears any active tunnel for a non-tunnel address, while a second
 * connect hook refuses servers the status pinger marked as banned. tick then reports a user abort
 * to the manager once, naming the host that connect recorded.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;
import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ConnectScreen.class)
abstract class ConnectScreenMixin {
    /**
     * Vanilla's cancel flag, read on each tick to detect that the user aborted.
     */
    @Shadow
    volatile boolean aborted;

    @Shadow
    private Screen parent;

    /**
     * Host of the latest connect call. It stays "" until connect runs, so an abort before that
     * names an empty host.
     */
    @Unique
    private String tunnelcraft$activeHost = "";

    /**
     * Reset by each connect call, so every attempt can send at most one abort.
     */
    @Unique
    private boolean tunnelcraft$abortHandled;

    @Inject(
        method = "startConnecting(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/multiplayer/resolver/ServerAddress;Lnet/minecraft/client/multiplayer/ServerData;ZLnet/minecraft/client/multiplayer/TransferState;)V",
        at = @At("HEAD")
    )
    private static void tunnelcraft$prepare(final Screen parent, final Minecraft minecraft, final ServerAddress address, final ServerData serverData, final boolean isQuickPlay,
                                            final TransferState transferState, final CallbackInfo ci) {
        // Runs at the head of startConnecting for every server, tunnel or not, before the connect
        // screen begins.
        ClientLifecycle.connections().prepare(serverData);
    }

    @Inject(
        method = "connect",
        at = @At("HEAD")
    )
    private void tunnelcraft$trackHost(final Minecraft minecraft, final ServerAddress address, final ServerData serverData, final TransferState transferState, final CallbackInfo ci) {
        this.tunnelcraft$activeHost = serverData.ip;
        this.tunnelcraft$abortHandled = false;
        // A plain address clears any tunnel left active by an earlier connection.
        if (TunnelAddress.from(serverData.ip).isEmpty()) {
            ClientLifecycle.connections().clearActiveTunnel();
        }
    }

    /**
     * The cast requires ServerData to implement TunnelcraftServerDataExtension. Cancelling at HEAD
     * stops the connection before it starts. A failure screen is shown over parent with the
     * stored ban message, or a generic translated one.
     */
    @Inject(
        method = "connect",
        at = @At("HEAD"),
        cancellable = true
    )
    private void tunnelcraft$blockBanned(final Minecraft minecraft, final ServerAddress address, final ServerData serverData, final TransferState transferState, final CallbackInfo ci) {
        // The status pinger's applyBanned sets the flag and message, and its other apply methods
        // clear them, so the block follows the latest ping.
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        if (!extension.tunnelcraft$isBanned()) {
            return;
        }
        Component reason = extension.tunnelcraft$getBanMessage();
        if (reason == null) {
            reason = Component.translatable("disconnect.tunnelcraft.server_banned");
        }
        // Passing parent means leaving the failure screen returns to the screen that started the
        // connection.
        minecraft.setScreen(new DisconnectedScreen(this.parent, Component.translatable("connect.failed"), reason));
        ci.cancel();
    }

    @Inject(
        method = "tick",
        at = @At("HEAD")
    )
    private void tunnelcraft$tick(final CallbackInfo ci) {
        // Sends the abort once per attempt. Without the flag it would repeat on every tick while
        // aborted stays true.
        if (this.aborted && !this.tunnelcraft$abortHandled) {
            this.tunnelcraft$abortHandled = true;
            ClientLifecycle.connections().abort(this.tunnelcraft$activeHost);
        }
    }
}
