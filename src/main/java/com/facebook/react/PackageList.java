package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import com.zalnevan.ShaderPackage;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's autolinked React Native packages, as React Native's Gradle build lists them. */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public PackageList(Application application) {
  }

  /** A new, mutable list on each call, so the app can add its own packages to it. */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new ShaderPackage()
    ));
  }
}
