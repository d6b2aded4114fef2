/*
 * Supplies React Native with this app's packages, JS entry module and New Architecture hooks.
 * getPackages starts from the autolinked package list and appends the camera package and the app's
 * own bridge package. TurboModules are looked up through the app's own delegate builder. The
 * UIManager JSI module is a Fabric provider whose component factory is filled first by the core
 * registry and then by the app's registry. Its view manager registry comes from this host's
 * instance manager, so that manager must already exist when Fabric asks for the provider.
 */
package com.selnezo.companycam.newarchitecture;

import android.app.Application;

import androidx.annotation.NonNull;

import com.alvitro.CCCameraPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.selnezo.companycam.BuildConfig;
import com.selnezo.companycam.newarchitecture.components.MainComponentsRegistry;
import com.selnezo.companycam.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.selnezo.companycam.react_bridges.CompanyCamPackage;

import java.util.Collections;
import java.util.List;

/**
 * The React Native host for the New Architecture: the same packages as the app's own host, with
 * TurboModules and the Fabric renderer backed by the native registries beside it.
 */
public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Developer support is on only in debug builds.
    return BuildConfig.DEBUG;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // The two add calls below need the returned list to be modifiable.
    List<ReactPackage> packages = new PackageList(this).getPackages();
    packages.add(new CCCameraPackage());
    packages.add(new CompanyCamPackage());
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    // The name of the JS bundle's entry module.
    return "index";
  }

  @NonNull
  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder
      getReactPackageTurboModuleManagerDelegateBuilder() {
    // Replaces the default builder, so TurboModule lookup goes through the app's
    // MainApplicationTurboModuleManagerDelegate.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    // The lambda runs once for each React context and returns one JSI module, the Fabric
    // UIManager, which is built from that context.
    return (reactApplicationContext, jsContext) -> Collections.singletonList(
        new JSIModuleSpec() {
          @Override
          public JSIModuleType getJSIModuleType() {
            return JSIModuleType.UIManager;
          }

          @Override
          public JSIModuleProvider<UIManager> getJSIModuleProvider() {
            ComponentFactory componentFactory = new ComponentFactory();
            // Core components are registered first, then the app's own components, into the same
            // factory.
            CoreComponentsRegistry.register(componentFactory);
            MainComponentsRegistry.register(componentFactory);
            // The view managers are fetched, or created if there are none yet, for this context,
            // so that views with older-style managers can still render through Fabric.
            ReactInstanceManager reactInstanceManager = getReactInstanceManager();
            ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
                reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));
            // EmptyReactNativeConfig gives Fabric no configuration overrides.
            return new FabricJSIModuleProvider(reactApplicationContext, componentFactory,
                new EmptyReactNativeConfig(), viewManagerRegistry);
          }
        });
  }
}
