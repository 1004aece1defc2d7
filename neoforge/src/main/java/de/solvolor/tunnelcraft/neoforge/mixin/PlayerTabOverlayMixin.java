/*
 * Decorates player names in the tab list while a tunnel connection is active. A yellow "[TC]"
 * prefix is added to each name, and a gold symbol is added after the name of players whom
 * ClientPremiumRegistry lists as premium. It changes the value getNameForDisplay returns, so the
 * vanilla name formatting is kept.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.neoforge.client.ClientCompat;
import de.solvolor.tunnelcraft.neoforge.client.ClientLifecycle;
import de.solvolor.tunnelcraft.neoforge.client.ClientPremiumRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerTabOverlay.class, remap = false)
abstract class PlayerTabOverlayMixin {
    @Inject(
            method = "getNameForDisplay",
            at = @At("RETURN"),
            cancellable = true
    )
    private void tunnelcraft$appendBadge(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        // Without an active tunnel, the vanilla name is left unchanged.
        if (!ClientLifecycle.connections().isTunnelActive()) {
            return;
        }

        Component original = cir.getReturnValue();
        // A null name is passed through as it is, because there is nothing to decorate.
        if (original == null) {
            return;
        }

        Component badge = Component.literal("[TC] ").withStyle(ChatFormatting.YELLOW);
        // Building on an empty component keeps the original name's style separate from the badge's
        // yellow style.
        Component decorated = Component.empty().append(badge).append(original);

        // The premium lookup uses the profile id from ClientCompat and is skipped when the player
        // info or its profile is null.
        if (info != null && info.getProfile() != null
                && ClientPremiumRegistry.get().isPremium(ClientCompat.profileId(info.getProfile()))) {
            Component crown = Component.literal(" \uD83D\uDC51").withStyle(ChatFormatting.GOLD);
            // copy() gives a mutable component, since the variable's declared type does not allow
            // append.
            decorated = decorated.copy().append(crown);
        }

        cir.setReturnValue(decorated);
    }
}
