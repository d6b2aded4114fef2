/*
 * Sets up the application process before any activity runs, and hands React Native its
 * configuration. onCreate stores the static instance, turns off TurboModules, starts the Facebook
 * SDK and Bugsnag error reporting, logs app activation, initializes SoLoader and then starts
 * Intercom with keys from BuildConfig. The React Native host supplies the autolinked packages plus
 * two native ones, and the JS entry module "index". Static getters expose the instance and the
 * shared CallbackManager, which MainActivity feeds with activity results.
 */
package com.selnezo.companycam;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import cl.json.ShareApplication;

import com.selnezo.companycam.newarchitecture.MainApplicationReactNativeHost;
import com.selnezo.companycam.react_bridges.CompanyCamPackage;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.soloader.SoLoader;
import com.intercom.reactnative.IntercomModule;
import com.alvitro.CCCameraPackage;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ShareApplication, ReactApplication {

  public static final String APP_PACKAGE = "com.selnezo.companycam";
  private static MainApplication mInstance = null;
  /**
   * Created once when the class loads and shared by the whole process; MainActivity forwards each
   * onActivityResult here so Facebook SDK callbacks get their results.
   */
  private static CallbackManager mCallbackManager = CallbackManager.Factory.create();
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();

      // Add native camera module
      packages.add(new CCCameraPackage());
      // Appended after the autolinked list from PackageList, so these native modules are
      // registered together with it.
      packages.add(new CompanyCamPackage());

      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support follows DEBUG, which is false in this release build.
      return BuildConfig.DEBUG;
    }

  };

  private final ReactNativeHost mNewArchitectureNativeHost =
      new MainApplicationReactNativeHost(this);

  @Override
  public void onCreate() {
    super.onCreate();
    // Until this line runs, getInstance returns null.
    mInstance = this;

    ReactFeatureFlags.useTurboModules = false;

    FacebookSdk.sdkInitialize(getApplicationContext());

    // Starts from the Bugsnag settings in the manifest, then turns on reporting of ANRs, native
    // crashes and uncaught exceptions.
    Configuration config = Configuration.load(this);
    config.getEnabledErrorTypes().setAnrs(true);
    config.getEnabledErrorTypes().setNdkCrashes(true);
    config.getEnabledErrorTypes().setUnhandledExceptions(true);

    // Unhandled promise rejections are not reported.
    config.getEnabledErrorTypes().setUnhandledRejections(false);

    Bugsnag.start(this, config);

    // Log app activation events
    AppEventsLogger.activateApp(this);

    // Loads the native libraries that React Native needs; false means no exopackage.
    SoLoader.init(this, /* native exopackage */ false);

    // Initialize the intercom.
    IntercomModule.initialize(this, BuildConfig.INTERCOM_API_KEY, BuildConfig.INTERCOM_APP_ID);
  }

  protected static CallbackManager getCallbackManager() {
    return mCallbackManager;
  }

  public static MainApplication getInstance() {
    return mInstance;
  }

  /**
   * Does nothing; Flipper is not initialized in this build.
   */
  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }

  @Override
  public String getFileProviderAuthority() {
    // For example, "com.selnezo.companycam.provider"; shared file URIs use this authority.
    return APP_PACKAGE + ".provider";
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
