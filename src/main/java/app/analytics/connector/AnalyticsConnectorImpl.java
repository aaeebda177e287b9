/*
 * Forwards analytics events and user properties from named origins to one AppMeasurementSdk,
 * dropping any call that the static checks in b_2 reject. getInstance lazily builds the shared
 * connector and, for the default FirebaseApp, keeps the SDK's data collection flag in step with
 * DataCollectionDefaultChange events. registerListener keeps at most one listener wrapper per
 * origin.
 */
package app.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.x2_2;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
  /**
   * Volatile so the unlocked null check in getInstance never sees a half-built connector.
   */
  private static volatile AnalyticsConnector instance;
  final AppMeasurementSdk measurementApi;
  final Map listeners;

  AnalyticsConnectorImpl(AppMeasurementSdk measurementApi) {
    Preconditions.checkNotNull(measurementApi);
    this.measurementApi = measurementApi;
    this.listeners = new ConcurrentHashMap();
  }

  public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // The outer test skips the lock once the connector is built; the inner one stops a thread that
    // waited on the lock from building a second connector.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (instance == null) {
          Bundle bundle = new Bundle(1);
          if (firebaseApp.isDefaultApp()) {
            // Taking the class lock makes an event delivered on another thread wait until instance
            // is assigned instead of reaching checkNotNull while it is null.
            subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
              boolean isEnabled = event.getPayload().enabled;
              synchronized (AnalyticsConnectorImpl.class) {
                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).measurementApi.setDataCollectionEnabled(isEnabled);
              }
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          instance = new AnalyticsConnectorImpl(x2_2.u(context, null, null, null, bundle).r());
        }
      }
    }
    return instance;
  }

  private boolean hasListener(String key) {
    return !key.isEmpty() && this.listeners.containsKey(key) && this.listeners.get(key) != null;
  }

  @Override
  public ListenerRegistration registerListener(String origin, EventListener eventListener) {
    Object obj = null;
    Preconditions.checkNotNull(eventListener);
    // Returns null and registers nothing when b_2.f rejects the origin, the origin already has a
    // listener, or it is not fiam, crash or clx; a second fiam call thus keeps the first wrapper.
    if (!b_2.f(origin)) {
      return null;
    }
    if (hasListener(origin)) {
      return null;
    }
    final AppMeasurementSdk api = this.measurementApi;
    if ("fiam".equals(origin)) {
      obj = new d_2(api, eventListener);
    } else if ("crash".equals(origin) || "clx".equals(origin)) {
      obj = new f_2(api, eventListener);
    }
    if (obj == null) {
      return null;
    }
    this.listeners.put(origin, obj);
    return new ListenerRegistration() {
    };
  }

  @Override
  public void setUserProperty(String origin, String name, Object value) {
    if (!b_2.f(origin)) {
      return;
    }
    if (!b_2.g(origin, name)) {
      return;
    }
    this.measurementApi.setUserProperty(origin, name, value);
  }

  @Override
  public void logEvent(String origin, String name, Bundle params) {
    // Null params become an empty Bundle so the b_2 checks and the SDK get a non-null value.
    if (params == null) {
      params = new Bundle();
    }
    if (!b_2.f(origin)) {
      return;
    }
    if (!b_2.d(name, params)) {
      return;
    }
    if (!b_2.c(origin, name, params)) {
      return;
    }
    b_2.b(origin, name, params);
    this.measurementApi.logEvent(origin, name, params);
  }
}
