package de.solvolor.tunnelcraft.fabric;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Registration calls whose form depends on the game version. Fabric registers straight into the
 * game's item registry, under the mod id as namespace.
 */
final class PlatformAdapter {
    private static final String RELAY_LOGO_NAME = "relay_logo";

    private PlatformAdapter() {
    }

    /**
     * Registers the plain relay logo item (no behaviour, used as the advancement icon). The item
     * needs its key before it is built, so the key is made first.
     */
    static void registerItems(String modId) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(modId, RELAY_LOGO_NAME));
        Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
