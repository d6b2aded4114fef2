/*
 * Exports no native modules and two view managers from one class, registered under separate
 * component names that differ only in whether the view is layered as a media overlay.
 */
package com.zalnevan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import java.util.Arrays

class ShaderPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return Arrays.asList<NativeModule>();
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ShaderViewManager> {
    return listOf(
      ShaderViewManager("RNShaderView", true),
      ShaderViewManager("RNShaderViewDisableOverlay", false),
    )
  }
}
