// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MinecraftForge {
    /** A handler's exception reaches the poster. */
    public static final IEventBus EVENT_BUS = new IEventBus() {
        private final List<Map.Entry<Object, Method>> handlers = new CopyOnWriteArrayList<>();

        @Override public void register(Object target) {
            // Unlike Forge's bus, a marked method with another parameter count is skipped silently
            // rather than rejected, and handlers run in registration order with no priorities.
            for (Method m : target.getClass().getMethods()) if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) handlers.add(Map.entry(target, m));
        }

        @Override public void post(Event event) {
            for (Map.Entry<Object, Method> h : handlers) if (h.getValue().getParameterTypes()[0].isInstance(event)) {
                try { h.getValue().invoke(h.getKey(), event); } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error r) throw r;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            }
        }
    };

    private MinecraftForge() {}
}
