/*
 * Hooks the client's connect screen so that each connection attempt keeps the tunnel client state
 * from ClientLifecycle.connections() in step. The static startConnecting hook prepares that state
 * with the chosen ServerData. The connect hooks record the target host, reset the abort flag and
 * clear the active tunnel when the address is not a tunnel address. They also cancel the
 * connection and show a disconnect screen when the entry is marked banned. The tick hook reports a
 * user abort to the connection state once per attempt.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.neoforge.client.ClientLifecycle;
import de.solvolor.tunnelcraft.neoforge.client.TunnelcraftServerDataExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ConnectScreen.class, remap = false)
abstract class ConnectScreenMixin {
    /**
     * This is the screen's own abort flag; tick polls it to notice that the user cancelled.
     */
    @Shadow
    volatile boolean aborted;

    @Shadow
    private Screen parent;

    /**
     * The host is remembered at connect time so that the tick hook can name which connection to
     * abort; it stays "" until connect runs.
     */
    @Unique
    private String tunnelcraft$activeHost = "";

    /**
     * This makes sure each aborted attempt is reported only once; it is reset in the connect hook.
     */
    @Unique
    private boolean tunnelcraft$abortHandled;

    @Inject(
            method = "startConnecting(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/multiplayer/resolver/ServerAddress;Lnet/minecraft/client/multiplayer/ServerData;ZLnet/minecraft/client/multiplayer/TransferState;)V",
            at = @At("HEAD")
    )
    private static void tunnelcraft$prepare(Screen parent, Minecraft minecraft, ServerAddress serverAddress, ServerData serverData, boolean isQuickPlay, TransferState transferState, CallbackInfo ci) {
        // This runs at the head of the static entry point, before the screen starts connecting.
        ClientLifecycle.connections().prepare(serverData);
    }

    @Inject(
            method = "connect",
            at = @At("HEAD")
    )
    private void tunnelcraft$trackHost(Minecraft minecraft, ServerAddress serverAddress, ServerData serverData, TransferState transferState, CallbackInfo ci) {
        this.tunnelcraft$activeHost = serverData.ip;
        this.tunnelcraft$abortHandled = false;
        // An empty result from TunnelAddress.from means the IP is not a tunnel address, so any
        // previously active tunnel is cleared.
        if (TunnelAddress.from(serverData.ip).isEmpty()) {
            ClientLifecycle.connections().clearActiveTunnel();
        }
    }


    @Inject(
            method = "connect",
            at = @At("HEAD"),
            cancellable = true
    )
    private void tunnelcraft$blockBanned(Minecraft minecraft, ServerAddress serverAddress, ServerData serverData, TransferState transferState, CallbackInfo ci) {
        // The cast only works because ServerDataMixin adds this interface to every ServerData.
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) (Object) serverData;
        if (!extension.tunnelcraft$isBanned()) {
            return;
        }

        Component reason = extension.tunnelcraft$getBanMessage();
        // If the entry is banned but has no stored message, a generic translated ban reason is
        // used instead.
        if (reason == null) {
            reason = Component.translatable("disconnect.tunnelcraft.server_banned");
        }

        minecraft.setScreen(new DisconnectedScreen(parent, Component.translatable("connect.failed"), reason));
        // Cancelling at HEAD skips the rest of connect, so no network connection is attempted for
        // a banned entry.
        ci.cancel();
    }

    @Inject(
            method = "tick",
            at = @At("HEAD")
    )
    private void tunnelcraft$tick(CallbackInfo ci) {
        // The flag check turns the repeated per-tick polling of aborted into one abort call.
        if (this.aborted && !this.tunnelcraft$abortHandled) {
            this.tunnelcraft$abortHandled = true;
            ClientLifecycle.connections().abort(this.tunnelcraft$activeHost);
        }
    }
}
