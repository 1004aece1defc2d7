package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import net.minecraft.class_2561;
import net.minecraft.class_4267;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4267.class_4270.class)
abstract class ServerSelectionListOnlineEntryMixin {
    @Shadow
    @Final
    private class_642 field_19120;

    @Shadow
    private class_2561 field_47857;

    /**
     * Runs after refreshStatus, so the tooltip stored by the pinger replaces whatever was just
     * set; a null tooltip keeps the existing one. The cast requires class_642 to implement
     * TunnelcraftServerDataExtension.
     */
    @Inject(method = "refreshStatus", at = @At("TAIL"))
    private void tunnelcraft$refreshTooltip(final CallbackInfo ci) {
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) this.field_19120;
        final class_2561 tooltip = extension.tunnelcraft$getIconTooltip();
        if (tooltip != null) {
            this.field_47857 = tooltip;
        }
    }
}
