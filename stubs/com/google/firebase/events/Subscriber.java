/*
 * Stand-in for Firebase's event bus (firebase-components' Subscriber, here with the publishing side
 * too): handlers subscribe to a payload type, and each published event runs every handler of its
 * type on the handler's executor. Firebase is not served here.
 */
package com.google.firebase.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class Subscriber {
    private final Map<Class<?>, Map<EventHandler<?>, Executor>> handlers = new ConcurrentHashMap<>();

    /**
     * Handlers never leave: unlike Firebase's Subscriber, this stub has no unsubscribe.
     */
    public <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        handlers.computeIfAbsent(type, key -> new ConcurrentHashMap<>()).put(handler, executor);
    }

    @SuppressWarnings("unchecked")
    public <T> void publish(final Event<T> event) {
        Map<EventHandler<?>, Executor> typeHandlers = handlers.get(event.getType());
        if (typeHandlers == null) {
            return;
        }
        for (Map.Entry<EventHandler<?>, Executor> entry : typeHandlers.entrySet()) {
            final EventHandler<T> handler = (EventHandler<T>) entry.getKey();
            entry.getValue().execute(() -> handler.handle(event));
        }
    }
}
