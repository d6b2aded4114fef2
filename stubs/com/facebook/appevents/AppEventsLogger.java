// Stand-in for the Facebook SDK's app-events logger (an ads service, not had here): it counts
// activations and sends nothing.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
  private static int activations;

  private AppEventsLogger() {}

  public static synchronized void activateApp(Application application) {
    activations++;
  }

  public static synchronized int getActivations() {
    return activations;
  }
}
