// Stand-in for Minecraft's Registry: ids and the things they name, both ways.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public <V extends T> V register(String id, V value) {
        ResourceLocation location = ResourceLocation.parse(id);
        // A repeated id silently replaces the earlier entry here, whereas Minecraft's registries
        // refuse a duplicate key.
        byId.put(location, value);
        keys.put(value, location);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }
}
