/*
 * Adds three per-server fields to Minecraft's ServerData through a Mixin: an icon tooltip, a
 * banned flag and a ban message. Each is read and written only through the
 * TunnelcraftServerDataExtension accessors, which every ServerData instance implements once the
 * mixin is applied, so callers cast a ServerData to that interface to reach them.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import net.minecraft.network.chat.Component;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerData.class)
abstract class ServerDataMixin implements TunnelcraftServerDataExtension {

    @Unique
    private Component tunnelcraft$iconTooltip;

    @Unique
    private boolean tunnelcraft$banned;

    @Unique
    private Component tunnelcraft$banMessage;

    @Override
    public Component tunnelcraft$getIconTooltip() {
        return this.tunnelcraft$iconTooltip;
    }

    @Override
    public void tunnelcraft$setIconTooltip(Component tooltip) {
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
    public Component tunnelcraft$getBanMessage() {
        return this.tunnelcraft$banMessage;
    }

    @Override
    public void tunnelcraft$setBanMessage(Component message) {
        this.tunnelcraft$banMessage = message;
    }
}
