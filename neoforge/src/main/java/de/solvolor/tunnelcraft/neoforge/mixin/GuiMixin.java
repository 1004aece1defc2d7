/*
 * Draws the relay status overlay as part of the in-game HUD on every frame.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.neoforge.client.ClientRelayStatusOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Gui.class, remap = false)
abstract class GuiMixin {
    @Inject(
            method = "extractRenderState",
            at = @At("TAIL")
    )
    private void tunnelcraft$renderRelayOverlay(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Injecting at TAIL draws the overlay after the rest of the HUD state, so it appears on
        // top of it.
        ClientRelayStatusOverlay.get().render(guiGraphics);
    }
}
