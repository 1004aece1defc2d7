/*
 * Declares accessors for an icon tooltip, a banned flag and a ban message stored per class_642
 * entry. The mixins cast class_642 to this interface to read and write these values.
 */
package de.solvolor.tunnelcraft.fabric.client;

import net.minecraft.class_2561;

/**
 * Extended server data access for TunnelCraft-specific fields.
 */
public interface TunnelcraftServerDataExtension {

    class_2561 tunnelcraft$getIconTooltip();

    void tunnelcraft$setIconTooltip(class_2561 tooltip);

    boolean tunnelcraft$isBanned();

    void tunnelcraft$setBanned(boolean banned);

    class_2561 tunnelcraft$getBanMessage();

    void tunnelcraft$setBanMessage(class_2561 message);
}
