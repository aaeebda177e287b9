package listener;

/** A listener that WeakListenerHolder can hold; its callers use it only as a type. */
public interface Listener {
}
