/*
 * Builds TurboModules from a list of React packages, with a native half created by initHybrid and
 * asked through canCreateTurboModule whether it can build a module by name. The nested Builder is
 * the factory hook that makes the base builder return this subclass. maybeLoadOtherSoLibraries
 * loads the app's module library at most once per process.
 */
package com.selnezo.companycam.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * Class responsible to load all the Turbo Modules. This class has native
 * methods and needs a corresponding C++ implementation to work.
 */
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {
  /**
   * Static, so all instances share it; it is set only after loadLibrary returns, so a load that
   * throws leaves it false and a later call tries again.
   */
  private static volatile boolean sIsSoLibraryLoaded;

  protected MainApplicationTurboModuleManagerDelegate(
          ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  @Override
  protected native HybridData initHybrid();

  native boolean canCreateTurboModule(String moduleName);

  /**
   * Overrides only build, so the base builder's setup is kept and just the created type changes.
   */
  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(
            ReactApplicationContext context, List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }

  @Override
  protected synchronized void maybeLoadOtherSoLibraries() {
    // Only load the library once.
    if (!sIsSoLibraryLoaded) {
      SoLoader.loadLibrary("selnezo.companycam_appmodules");
      sIsSoLibraryLoaded = true;
    }
  }
}
