/*
 * Stand-in for Firebase's event bus (firebase-components' Subscriber with its Event and EventHandler):
 * handlers subscribe to a payload type, and each published event runs every handler of its type on
 * the handler's executor. Firebase is not served here.
 */
package e7;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class EventSubscriber {
    private final Map<Class<?>, Map<Handler<?>, Executor>> handlers = new ConcurrentHashMap<>();

    public <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler) {
        handlers.computeIfAbsent(type, key -> new ConcurrentHashMap<>()).put(handler, executor);
    }

    @SuppressWarnings("unchecked")
    public <T> void publish(final Event<T> event) {
        Map<Handler<?>, Executor> typeHandlers = handlers.get(event.getType());
        if (typeHandlers == null) {
            return;
        }
        for (Map.Entry<Handler<?>, Executor> entry : typeHandlers.entrySet()) {
            final Handler<T> handler = (Handler<T>) entry.getKey();
            entry.getValue().execute(() -> handler.handle(event));
        }
    }

    public interface Handler<T> {
        void handle(Event<T> event);
    }

    public static final class Event<T> {
        private final Class<T> type;
        private final T payload;

        public Event(Class<T> type, T payload) {
            this.type = type;
            this.payload = payload;
        }

        public Class<T> getType() {
            return type;
        }

        public T getPayload() {
            return payload;
        }
    }
}
