// Stand-in for the host's Registry, written for this project.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Ids to values; closed for registration once frozen. */
public final class Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
    private boolean frozen;

    public Registry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<Registry<T>> key() { return key; }

    public T register(ResourceLocation id, T value) {
        if (frozen) throw new IllegalStateException("Registry " + key.location() + " is frozen");
        if (entries.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        return value;
    }

    public T get(ResourceLocation id) { return entries.get(id); }

    public ResourceLocation getKey(T value) {
        return entries.entrySet().stream().filter(entry -> entry.getValue() == value)
            .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public void freeze() { frozen = true; }
}
