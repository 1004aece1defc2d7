package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.ClientLifecycle;
import de.solvolor.tunnelcraft.fabric.client.ClientPremiumRegistry;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
abstract class PlayerTabOverlayMixin {
    /**
     * RETURN sees the final name and replaces it with "[TC] " plus that name. Premium profiles
     * also get a trailing crown. Outside an active tunnel, or when the name is null, it is left
     * unchanged.
     */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void tunnelcraft$appendBadge(final class_640 info, final CallbackInfoReturnable<class_2561> cir) {
        if (!ClientLifecycle.connections().isTunnelActive()) {
            return;
        }
        final class_2561 original = cir.getReturnValue();
        if (original == null) {
            return;
        }

        class_2561 badge = class_2561.method_43470("[TC] ").method_27692(class_124.field_1054);
        class_2561 decorated = class_2561.method_43473().method_10852(badge).method_10852(original);

        // Both info and method_2966() are checked because getId is called on the latter.
        if (info != null && info.method_2966() != null && ClientPremiumRegistry.get().isPremium(info.method_2966().getId())) {
            class_2561 crown = class_2561.method_43470(" \uD83D\uDC51").method_27692(class_124.field_1065);
            decorated = decorated.method_27661().method_10852(crown);
        }

        cir.setReturnValue(decorated);
    }
}
