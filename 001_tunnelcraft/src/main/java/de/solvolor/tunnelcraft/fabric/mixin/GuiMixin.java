/*
 * Draws the relay status overlay every time class_329.method_1753 runs. Injecting at TAIL puts the
 * drawing after that method's own content, so the overlay is drawn last in that pass.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.ClientRelayStatusOverlay;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
abstract class GuiMixin {

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("TAIL"))
    private void tunnelcraft$renderRelayOverlay(class_332 guiGraphics,
                                                class_9779 deltaTracker,
                                                CallbackInfo ci) {
        ClientRelayStatusOverlay.get().render(guiGraphics);
    }
}
