package com.facebook.soloader;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for SoLoader's set-up: on the JVM the app has no native library folder and React
 * Native's native libraries can't load, so there are no sources to set up.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}
}
