package com.facebook.react;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's JS engine where the app's JavaScript would start: there is no
 * JavaScript here, so the root view keeps the component it was asked to load and no bundle runs.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
  @Implementation
  protected void createReactContextInBackground() {}
}
