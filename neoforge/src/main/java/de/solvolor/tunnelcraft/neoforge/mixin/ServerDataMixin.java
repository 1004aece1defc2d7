/*
 * Adds tooltip and ban fields to every ServerData and exposes them through
 * TunnelcraftServerDataExtension. Other mixins cast ServerData to that interface to read and write
 * these fields. All three fields start out null or false.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.neoforge.client.TunnelcraftServerDataExtension;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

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
        return tunnelcraft$iconTooltip;
    }

    @Override
    public void tunnelcraft$setIconTooltip(Component tooltip) {
        this.tunnelcraft$iconTooltip = tooltip;
    }

    @Override
    public boolean tunnelcraft$isBanned() {
        return tunnelcraft$banned;
    }

    @Override
    public void tunnelcraft$setBanned(boolean banned) {
        this.tunnelcraft$banned = banned;
        // Clearing the ban also drops its message, so a later ban without a message falls back to
        // the generic reason. Setting a message never sets the banned flag.
        if (!banned) {
            this.tunnelcraft$banMessage = null;
        }
    }

    @Override
    public Component tunnelcraft$getBanMessage() {
        return tunnelcraft$banMessage;
    }

    @Override
    public void tunnelcraft$setBanMessage(Component message) {
        this.tunnelcraft$banMessage = message;
    }
}
