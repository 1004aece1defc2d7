/*
 * Declares three get/set pairs, for a tooltip component, a banned flag and a ban message, for
 * implementing types to carry.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import net.minecraft.network.chat.Component;

public interface TunnelcraftServerDataExtension {

    Component tunnelcraft$getIconTooltip();

    void tunnelcraft$setIconTooltip(Component tooltip);

    boolean tunnelcraft$isBanned();

    void tunnelcraft$setBanned(boolean banned);

    Component tunnelcraft$getBanMessage();

    void tunnelcraft$setBanMessage(Component message);
}
