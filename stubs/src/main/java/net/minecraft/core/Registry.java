// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Values in registration order, each with its key. */
public class Registry<T> implements Iterable<T> {
    private final Map<T, ResourceLocation> keys = new LinkedHashMap<>();

    public T register(ResourceLocation key, T value) { keys.put(value, key); return value; }
    public ResourceLocation m_7981_(T value) { return keys.get(value); }
    @Override public Iterator<T> iterator() { return keys.keySet().iterator(); }
}
