// Stand-in for NeoForge's DeferredItem: a handle to an item filled in at registration.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Only a Supplier here; NeoForge's extends DeferredHolder, a Holder.
 */
public class DeferredItem<T extends Item> implements Supplier<T> {
    private final Identifier id;
    private T value;

    DeferredItem(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    void bind(T item) {
        this.value = item;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Item " + id + " is not registered yet");
        }
        return value;
    }
}
