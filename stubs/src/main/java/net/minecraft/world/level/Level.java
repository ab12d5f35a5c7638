// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level implements LevelAccessor {
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.clientSide = clientSide; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    @Override public boolean m_5776_() { return clientSide; }
}
