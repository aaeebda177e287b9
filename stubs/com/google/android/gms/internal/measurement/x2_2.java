/*
 * Stand-in for Google Analytics for Firebase's process-wide measurement client, under the obfuscated
 * names the app's code uses. It makes one MeasurementApi per process; the options bundle of the
 * first call sets whether data collection starts on ("dataCollectionDefaultEnabled", default on).
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import u4.MeasurementApi;

public final class x2_2 {
    private static volatile x2_2 instance;
    private final MeasurementApi api;

    private x2_2(MeasurementApi api) {
        this.api = api;
    }

    /** getInstance(Context, String, String, String, Bundle): later calls return the first client. */
    public static x2_2 u(Context context, String origin, String appId, String appInstanceId, Bundle options) {
        if (instance == null) {
            synchronized (x2_2.class) {
                if (instance == null) {
                    boolean enabled = options == null || options.getBoolean("dataCollectionDefaultEnabled", true);
                    instance = new x2_2(new MeasurementApi(enabled));
                }
            }
        }
        return instance;
    }

    /** The client's AppMeasurementSdk facade. */
    public MeasurementApi r() {
        return api;
    }
}
