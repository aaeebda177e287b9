package download.bible.pabjxpity;

import java.lang.ref.WeakReference;

import listener.Listener;

/**
 * An enum with one constant, so INSTANCE is the only holder.
 */
public enum WeakListenerHolder {
    INSTANCE;

    public void addListener(Listener listener) {
        // the reference is created but not kept
        new WeakReference<>(listener);
    }
}
