/*
 * After class_4267.class_4270.method_55815 finishes, overwrites the entry's icon tooltip with the
 * one stored on its server data through the extension. A null stored tooltip leaves whatever
 * method_55815 set, so entries with nothing stored keep that value.
 */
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
    private class_642 field_19120; // serverData

    @Shadow
    private class_2561 field_47857; // icon tooltip

    @Inject(method = "method_55815()V", at = @At("TAIL"))
    private void tunnelcraft$refreshTooltip(CallbackInfo ci) {
        class_2561 tooltip = ((TunnelcraftServerDataExtension) this.field_19120).tunnelcraft$getIconTooltip();
        if (tooltip != null) {
            this.field_47857 = tooltip;
        }
    }
}
