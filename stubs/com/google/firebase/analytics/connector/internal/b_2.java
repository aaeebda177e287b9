/*
 * Stand-in for Firebase's analytics-connector rules (firebase-analytics-connector's internal
 * validation), under the obfuscated names the app's code uses: which origins may log through the
 * connector, which events, parameters and user properties are reserved, and the parameter changes
 * made before logging. Firebase is not served here.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class b_2 {
    /** Origins of the measurement client itself; other SDKs may not log under them. */
    private static final List<String> RESERVED_ORIGINS = Arrays.asList("auto", "app", "am");
    /** Events only the measurement client logs. */
    private static final List<String> RESERVED_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");
    /** Parameters only the measurement client sets. */
    private static final List<String> RESERVED_PARAMS = Arrays.asList("_r", "_dbg");
    /** User properties only the measurement client sets. */
    private static final List<String> RESERVED_USER_PROPERTIES = Arrays.asList(
            "firebase_last_notification", "first_open_time", "first_visit_time", "last_deep_link_referrer",
            "user_id", "first_open_after_install", "lifetime_user_engagement", "session_user_engagement",
            "non_personalized_ads", "ga_session_number", "ga_session_id", "last_gclid",
            "_ln", "_fot", "_fvt", "_ldl", "_id", "_fi", "_lte", "_se", "_npa", "_sno", "_sid", "_lgclid");
    private static final List<String> RESERVED_USER_PROPERTY_PATTERNS = Arrays.asList("^_ltv_[A-Z]{3}$", "^_cc[1-5]{1}$");

    private b_2() {
    }

    /** Whether an SDK may log under this origin. */
    public static boolean f(String origin) {
        return !RESERVED_ORIGINS.contains(origin);
    }

    /** Whether the event name and its parameters are free for an SDK to log. */
    public static boolean d(String name, Bundle params) {
        if (RESERVED_EVENTS.contains(name)) {
            return false;
        }
        if (params != null) {
            for (String key : RESERVED_PARAMS) {
                if (params.containsKey(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Campaign events ("_cmp") are accepted only from Cloud Messaging, Dynamic Links and In-App
     * Messaging, and are tagged with their integration ("_cis"); other events pass.
     */
    public static boolean c(String origin, String name, Bundle params) {
        if (!"_cmp".equals(name)) {
            return true;
        }
        if (!f(origin) || params == null) {
            return false;
        }
        for (String key : RESERVED_PARAMS) {
            if (params.containsKey(key)) {
                return false;
            }
        }
        switch (origin) {
            case "fcm":
                params.putString("_cis", "fcm_integration");
                return true;
            case "fdl":
                params.putString("_cis", "fdl_integration");
                return true;
            case "fiam":
                params.putString("_cis", "fiam_integration");
                return true;
            default:
                return false;
        }
    }

    /** Crashlytics' app-exception events are marked as real-time ("_r"). */
    public static void b(String origin, String name, Bundle params) {
        if ("clx".equals(origin) && "_ae".equals(name)) {
            params.putLong("_r", 1L);
        }
    }

    /** Whether this origin may set the user property. */
    public static boolean g(String origin, String name) {
        if ("_ce1".equals(name) || "_ce2".equals(name)) {
            return origin.equals("fcm") || origin.equals("frc");
        }
        if ("_ln".equals(name)) {
            return origin.equals("fcm") || origin.equals("fiam");
        }
        if (RESERVED_USER_PROPERTIES.contains(name)) {
            return false;
        }
        for (String pattern : RESERVED_USER_PROPERTY_PATTERNS) {
            if (name.matches(pattern)) {
                return false;
            }
        }
        return true;
    }
}
