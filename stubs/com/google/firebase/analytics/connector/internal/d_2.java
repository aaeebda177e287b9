/*
 * Stand-in for Firebase's In-App Messaging listener wrapper in the analytics connector, under the
 * obfuscated name the app's code uses: it watches the measurement client's events and tells the
 * listener (id 2, "events" = the name) when one of the event names it watches is logged. Names are
 * added through the connector's listener handle, which the app's trimmed connector does not offer,
 * so the watched set starts empty. Firebase is not served here.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.analytics.connector.AnalyticsConnector;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

public final class d_2 {
    final Set<String> eventNames = ConcurrentHashMap.newKeySet();
    private final AnalyticsConnector.EventListener listener;

    public d_2(AppMeasurementSdk api, AnalyticsConnector.EventListener listener) {
        this.listener = listener;
        api.registerOnMeasurementEventListener((origin, name, params, timestampInMillis) -> {
            if (eventNames.contains(name)) {
                Bundle extras = new Bundle();
                extras.putString("events", name);
                this.listener.onEvent(2, extras);
            }
        });
    }
}
