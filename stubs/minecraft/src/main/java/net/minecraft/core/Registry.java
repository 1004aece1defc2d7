// Stand-in for Minecraft's Registry: named entries of one kind, filled while mods initialise.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final Map<Identifier, T> entries = new ConcurrentHashMap<>();

    /** Fails for a name that is already taken, as a frozen game registry would. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (registry.entries.putIfAbsent(key.location(), value) != null) {
            throw new IllegalStateException("Duplicate registration: " + key.location());
        }
        return value;
    }
}
