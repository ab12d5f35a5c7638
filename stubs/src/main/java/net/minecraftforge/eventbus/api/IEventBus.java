// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers the target's public @SubscribeEvent methods that take one parameter. */
    void register(Object target);
    /** Calls every registered method whose parameter type accepts the event, in registration order. */
    void post(Event event);
}
