/*
 * Stand-in for Firebase's Crashlytics listener wrapper in the analytics connector, under the
 * obfuscated name the app's code uses: every event the app itself logs (origins "auto", "app",
 * "am") is handed to the listener as a breadcrumb (id 3 with "name", "timestampInMillis" and
 * "params"). Firebase is not served here.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import app.analytics.connector.AnalyticsConnector;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

public final class f_2 {
    private final AnalyticsConnector.EventListener listener;

    public f_2(AppMeasurementSdk api, AnalyticsConnector.EventListener listener) {
        this.listener = listener;
        api.registerOnMeasurementEventListener((origin, name, params, timestampInMillis) -> {
            if (origin != null && !b_2.f(origin)) {
                Bundle extras = new Bundle();
                extras.putString("name", name);
                extras.putLong("timestampInMillis", timestampInMillis);
                extras.putBundle("params", params);
                this.listener.onEvent(3, extras);
            }
        });
    }
}
