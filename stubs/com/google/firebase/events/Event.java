/*
 * Stand-in for Firebase's Event: a payload and its type. Firebase is not served here.
 */
package com.google.firebase.events;

public final class Event<T> {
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
