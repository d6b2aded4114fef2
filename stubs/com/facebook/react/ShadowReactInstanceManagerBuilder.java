package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for React Native's JS engine: no native JavaScript executor is loaded. */
@Implements(ReactInstanceManagerBuilder.class)
public class ShadowReactInstanceManagerBuilder {
  @Implementation
  protected JavaScriptExecutorFactory getDefaultJSExecutorFactory(
      String appName, String deviceName, Context context) {
    return null;
  }
}
