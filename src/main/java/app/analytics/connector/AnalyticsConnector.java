/*
 * Declares how callers send events and user properties to analytics under a string origin, and
 * register a listener that receives an event id and an extras Bundle.
 */
package app.analytics.connector;

import android.os.Bundle;

public interface AnalyticsConnector {

  interface ListenerRegistration {
  }

  public interface EventListener {
    void onEvent(int id, Bundle extras);
  }

  ListenerRegistration registerListener(String origin, EventListener eventListener);

  void setUserProperty(String origin, String name, Object value);

  void logEvent(String origin, String name, Bundle params);
}
