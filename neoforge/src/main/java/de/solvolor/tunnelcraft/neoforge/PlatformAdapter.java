package de.solvolor.tunnelcraft.neoforge;

import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration calls whose form depends on the NeoForge version. The register already carries
 * the mod id as its namespace, so the item is named by its path alone.
 */
final class PlatformAdapter {
    private static final String RELAY_LOGO_NAME = "relay_logo";

    private PlatformAdapter() {
    }

    /**
     * Registers the plain relay logo item (no behaviour, used as the advancement icon) into the
     * given register. modId is the namespace the register was created with.
     */
    static DeferredItem<?> registerRelayLogoItem(DeferredRegister.Items items, String modId) {
        return items.registerSimpleItem(RELAY_LOGO_NAME);
    }
}
