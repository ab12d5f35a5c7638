// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) { this.location = location; }
    public ResourceLocation m_135782_() { return location; }
}
