/*
 * Stand-in for Google Analytics for Firebase's measurement client facade, AppMeasurementSdk. Firebase
 * is not served here: events and user properties are written to the device log (tag "FA") instead of
 * being sent, and are handed to the on-device event listeners (as the real client does) while data
 * collection is on.
 */
package com.google.android.gms.measurement.api;

import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurementSdk {
    private volatile boolean dataCollectionEnabled;
    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();

    public AppMeasurementSdk(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }

    public void setDataCollectionEnabled(boolean enabled) {
        this.dataCollectionEnabled = enabled;
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (!dataCollectionEnabled) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        Log.i("FA", "event " + origin + " " + name + " " + params);
        for (OnEventListener listener : listeners) {
            listener.onEvent(origin, name, params, timestamp);
        }
    }

    /** A null value clears the property. */
    public void setUserProperty(String origin, String name, Object value) {
        if (!dataCollectionEnabled) {
            return;
        }
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i("FA", "user property " + origin + " " + name + "=" + value);
    }

    public void registerOnMeasurementEventListener(OnEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampInMillis);
    }
}
