// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level;

public interface LevelAccessor {
    /** Whether this is the client's level. */
    boolean m_5776_();
}
