// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** The registries' ids were remapped; frozen when they returned to their frozen (vanilla) state. */
public class IdMappingEvent extends Event {
    private final boolean frozen;

    public IdMappingEvent(boolean frozen) { this.frozen = frozen; }
    public boolean isFrozen() { return frozen; }
}
