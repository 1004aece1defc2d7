/*
 * Replaces a multiplayer list entry's status icon tooltip with the one stored on its ServerData
 * through TunnelcraftServerDataExtension. The hook runs after each status refresh, so the stored
 * tooltip overrides whatever vanilla has just set.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.neoforge.client.TunnelcraftServerDataExtension;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerSelectionList.OnlineServerEntry.class, remap = false)
abstract class ServerSelectionListOnlineEntryMixin {
    @Shadow
    @Final
    private ServerData serverData;

    @Shadow
    private Component statusIconTooltip;

    /**
     * TAIL matters here, because at HEAD refreshStatus would overwrite the custom tooltip
     * afterwards.
     */
    @Inject(
            method = "refreshStatus",
            at = @At("TAIL")
    )
    private void tunnelcraft$refreshTooltip(CallbackInfo ci) {
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        Component tooltip = extension.tunnelcraft$getIconTooltip();
        // With no stored tooltip, the tooltip vanilla set during the refresh is kept.
        if (tooltip != null) {
            this.statusIconTooltip = tooltip;
        }
    }
}
