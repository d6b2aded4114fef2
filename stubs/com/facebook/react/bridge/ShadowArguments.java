package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge maps: the native WritableNativeMap / Array need the
 * JNI library, which can't load on the JVM, so Arguments hands out the Java-only ones.
 */
@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
