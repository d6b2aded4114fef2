package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for React Native's native bridge where a rejected promise builds its error as a native
 * map (which needs the JNI library): the error goes to JavaScript's reject callback as a Java-only
 * map with the same keys.
 */
@Implements(PromiseImpl.class)
public class ShadowPromiseImpl {
  @RealObject private PromiseImpl realPromise;

  @Implementation
  protected void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    Callback reject = ReflectionHelpers.getField(realPromise, "mReject");
    if (reject == null) {
      return;
    }
    JavaOnlyMap error = new JavaOnlyMap();
    error.putString("code", code == null ? "EUNSPECIFIED" : code);
    error.putString("message", message != null ? message
        : throwable != null ? throwable.getMessage() : "Error not specified.");
    error.putMap("userInfo", userInfo);
    reject.invoke(error);
    ReflectionHelpers.setField(realPromise, "mResolve", null);
    ReflectionHelpers.setField(realPromise, "mReject", null);
  }
}
