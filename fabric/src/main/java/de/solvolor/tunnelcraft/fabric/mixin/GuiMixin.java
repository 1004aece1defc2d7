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
    /**
     * TAIL runs after the rest of render, so the overlay is drawn last, on top of everything
     * render drew.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void tunnelcraft$renderRelayOverlay(final class_332 guiGraphics, final class_9779 deltaTracker, final CallbackInfo ci) {
        final ClientRelayStatusOverlay overlay = ClientRelayStatusOverlay.get();
        overlay.render(guiGraphics);
    }
}
