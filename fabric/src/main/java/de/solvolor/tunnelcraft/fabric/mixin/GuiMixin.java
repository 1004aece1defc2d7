/*
 * Draws the relay status overlay on the in-game HUD. The overlay singleton is called at the end of
 * every extractRenderState call, after vanilla has gathered all of its own HUD elements for that
 * frame.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.ClientRelayStatusOverlay;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
abstract class GuiMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void tunnelcraft$renderRelayOverlay(final GuiGraphicsExtractor guiGraphics, final DeltaTracker deltaTracker, final CallbackInfo ci) {
        ClientRelayStatusOverlay.get().render(guiGraphics);
    }
}
