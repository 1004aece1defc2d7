package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import net.minecraft.class_2561;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_642.class)
abstract class ServerDataMixin implements TunnelcraftServerDataExtension {

    @Unique
    private class_2561 tunnelcraft$iconTooltip;

    @Unique
    private boolean tunnelcraft$banned;

    @Unique
    private class_2561 tunnelcraft$banMessage;

    @Override
    public class_2561 tunnelcraft$getIconTooltip() {
        return this.tunnelcraft$iconTooltip;
    }

    @Override
    public void tunnelcraft$setIconTooltip(class_2561 tooltip) {
        this.tunnelcraft$iconTooltip = tooltip;
    }

    @Override
    public boolean tunnelcraft$isBanned() {
        return this.tunnelcraft$banned;
    }

    /**
     * Lifting a ban also clears its message, so a message set before setBanned(false) is lost.
     * Setting true keeps any existing message.
     */
    @Override
    public void tunnelcraft$setBanned(boolean banned) {
        this.tunnelcraft$banned = banned;
        if (!banned) {
            this.tunnelcraft$banMessage = null;
        }
    }

    @Override
    public class_2561 tunnelcraft$getBanMessage() {
        return this.tunnelcraft$banMessage;
    }

    @Override
    public void tunnelcraft$setBanMessage(class_2561 message) {
        this.tunnelcraft$banMessage = message;
    }
}
