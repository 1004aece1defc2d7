/*
 * While a tunnel connection is active, decorates each tab-list name with a yellow "[TC] " prefix.
 * Profiles in the premium registry also get a trailing gold crown. Otherwise vanilla's name is
 * returned untouched.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.ClientCompat;
import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;
import de.solvolor.tunnelcraft.fabric.client.ClientPremiumRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
abstract class PlayerTabOverlayMixin {
    /**
     * Hooked at RETURN so it wraps whatever name vanilla computed. A null result is passed through
     * unchanged.
     */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void tunnelcraft$appendBadge(final PlayerInfo info, final CallbackInfoReturnable<Component> cir) {
        if (!ClientLifecycle.connections().isTunnelActive()) {
            return;
        }
        final Component original = cir.getReturnValue();
        if (original == null) {
            return;
        }

        Component badge = Component.literal("[TC] ").withStyle(ChatFormatting.YELLOW);
        // An empty parent holds badge and name as siblings, so the yellow style stays on the badge
        // and the name keeps its own formatting.
        Component decorated = Component.empty().append(badge).append(original);

        // Both info and getProfile() are checked because getId is called on the latter.
        if (info != null && info.getProfile() != null && ClientPremiumRegistry.get().isPremium(ClientCompat.profileId(info.getProfile()))) {
            Component crown = Component.literal(" \uD83D\uDC51").withStyle(ChatFormatting.GOLD);
            // copy() gives a mutable component, which is needed because decorated is typed as
            // Component and only mutable components offer append.
            decorated = decorated.copy().append(crown);
        }

        cir.setReturnValue(decorated);
    }
}
