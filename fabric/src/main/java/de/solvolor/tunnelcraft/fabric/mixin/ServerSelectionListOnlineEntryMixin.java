package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerSelectionList.OnlineServerEntry.class)
abstract class ServerSelectionListOnlineEntryMixin {
    @Shadow
    @Final
    private ServerData serverData;

    @Shadow
    private Component statusIconTooltip;

    /**
     * Runs after refreshStatus, so the tooltip stored by the pinger replaces whatever was just
     * set; a null tooltip keeps the existing one. The cast requires ServerData to implement
     * TunnelcraftServerDataExtension.
     */
    @Inject(method = "refreshStatus", at = @At("TAIL"))
    private void tunnelcraft$refreshTooltip(final CallbackInfo ci) {
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) this.serverData;
        final Component tooltip = extension.tunnelcraft$getIconTooltip();
        if (tooltip != null) {
            this.statusIconTooltip = tooltip;
        }
    }
}
