package com.selnezo.companycam.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
 * Class responsible to load the custom Fabric Components. This class has native
 * methods and needs a corresponding C++ implementation to work.
 */
public class MainComponentsRegistry {
  static {
    // Native library backing the Fabric component registry.
    SoLoader.loadLibrary("fabricjni");
  }

  /**
   * Holds the native peer returned by initHybrid; keeping this reference keeps the C++ side alive
   * as long as this registry is.
   */
  private final HybridData mHybridData;

  private native HybridData initHybrid(ComponentFactory componentFactory);

  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  /**
   * Each call builds a new registry and native peer; nothing is cached or reused.
   */
  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
