// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Calls every registered {@link Subscribe} method whose one parameter takes the fired event. */
public final class EventManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventManager.class);

    private record Handler(Object listener, Method method) {}

    // Copy-on-write: a fire goes over the handlers as they were when it began.
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m));
            }
        }
    }

    public <E> E fire(E event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                LOGGER.error("Could not pass " + event.getClass().getSimpleName() + " to " + h.method(), cause);
            }
        }
        return event;
    }
}
