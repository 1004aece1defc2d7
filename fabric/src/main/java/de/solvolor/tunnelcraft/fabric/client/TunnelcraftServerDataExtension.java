/*
 * Declares paired getters and setters for an icon tooltip, a banned flag and a ban message, each
 * prefixed tunnelcraft$.
 */
package de.solvolor.tunnelcraft.fabric.client;

import net.minecraft.network.chat.Component;

public interface TunnelcraftServerDataExtension {
	Component tunnelcraft$getIconTooltip();

	void tunnelcraft$setIconTooltip(Component tooltip);

	boolean tunnelcraft$isBanned();

	void tunnelcraft$setBanned(boolean banned);

	Component tunnelcraft$getBanMessage();

	void tunnelcraft$setBanMessage(Component message);
}
