// Stand-in for Minecraft's Item: a registered item type with no behaviour of its own.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public class Item {
    public Item(Properties properties) {
        if (properties.id == null) {
            throw new NullPointerException("Item id not set");
        }
    }

    public static class Properties {
        private ResourceKey<Item> id;

        /** Items must know their registry key before they are built. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
