// Stand-in for NeoForge's DeferredRegister: entries are created when the mod bus posts
// RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;
    private final Map<DeferredItem<?>, Supplier<? extends Item>> entries = new LinkedHashMap<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> registerEntries());
    }

    @SuppressWarnings("unchecked")
    private void registerEntries() {
        // Binds on any RegisterEvent; NeoForge's checks the event's registry key first.
        entries.forEach((holder, factory) -> {
            ((DeferredItem<Item>) holder).bind(factory.get());
            System.out.println("[Registry] registered item " + holder.getId());
        });
    }

    <I extends Item> DeferredItem<I> add(String name, Supplier<I> factory) {
        DeferredItem<I> holder = new DeferredItem<>(new Identifier(namespace, name));
        // A repeated name adds a second entry here; NeoForge's throws on duplicates.
        entries.put(holder, factory);
        return holder;
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(namespace);
        }

        public DeferredItem<Item> registerSimpleItem(String name) {
            Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
            return add(name, () -> new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        }
    }
}
