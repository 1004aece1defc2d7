/*
 * While a tunnel is active, prefixes each name returned by class_355.method_1918 with a colored
 * "[TC] " badge. For players whose profile id ClientPremiumRegistry reports as premium, it also
 * appends the crown suffix. When no tunnel is active, names stay as vanilla returns them.
 */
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

    @Inject(method = "method_1918(Lnet/minecraft/class_640;)Lnet/minecraft/class_2561;", at = @At("RETURN"), cancellable = true)
    private void tunnelcraft$appendBadge(class_640 info, CallbackInfoReturnable<class_2561> cir) {
        if (!ClientLifecycle.connections().isTunnelActive()) {
            return;
        }
        // A null name is left as returned, so no badge is built without a name to follow it.
        class_2561 original = cir.getReturnValue();
        if (original == null) {
            return;
        }
        class_2561 badge = class_2561.method_43470("[TC] ").method_27692(class_124.field_1054);
        // The badge and the original are both appended to an empty component, so the badge comes
        // first and the original follows unchanged.
        class_2561 decorated = class_2561.method_43473().method_10852(badge).method_10852(original);
        // Each link is null-checked, so entries without a profile get the badge but never the
        // crown.
        if (info != null && info.method_2966() != null && ClientPremiumRegistry.get().isPremium(info.method_2966().id())) {
            class_2561 crown = class_2561.method_43470(" \uD83D\uDC51").method_27692(class_124.field_1065);
            decorated = decorated.method_27661().method_10852(crown);
        }
        cir.setReturnValue(decorated);
    }
}
