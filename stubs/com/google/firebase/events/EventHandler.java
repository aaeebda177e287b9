/*
 * Stand-in for Firebase's EventHandler: what a Subscriber runs for each event of its type.
 * Firebase is not served here.
 */
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
