/*
 * Stand-in for Google Analytics for Firebase's process-wide measurement client, under the obfuscated
 * names the app's code uses. It makes one AppMeasurementSdk per process; the options bundle of the
 * first call sets whether data collection starts on ("dataCollectionDefaultEnabled", default on).
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

public final class x2_2 {
    private static volatile x2_2 instance;
    private final AppMeasurementSdk api;

    private x2_2(AppMeasurementSdk api) {
        this.api = api;
    }

    /** getInstance(Context, String, String, String, Bundle): later calls return the first client. */
    public static x2_2 u(Context context, String origin, String appId, String appInstanceId, Bundle options) {
        if (instance == null) {
            synchronized (x2_2.class) {
                if (instance == null) {
                    boolean enabled = options == null || options.getBoolean("dataCollectionDefaultEnabled", true);
                    instance = new x2_2(new AppMeasurementSdk(enabled));
                }
            }
        }
        return instance;
    }

    /** The client's AppMeasurementSdk facade. */
    public AppMeasurementSdk r() {
        return api;
    }
}
