/*
 * Creates ShaderView instances registered under the name given at construction, forwarding the
 * fragment source and uniforms props and the saveImage command to the view, and exports
 * onSaveImage as a direct event.
 */
package com.zalnevan

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.io.IOException

class ShaderViewManager(
  private val componentName: String,
  private val asMediaOverlay: Boolean
) : SimpleViewManager<ShaderView>() {

  override fun createViewInstance(reactContext: ThemedReactContext): ShaderView {
    return ShaderView(reactContext, asMediaOverlay)
  }

  override fun receiveCommand(view: ShaderView, commandId: String?, args: ReadableArray?) {
    // Command ids other than saveImage are ignored without a log.
    when (commandId) {
      "saveImage" -> {
        view.doSaveImage(args)
      }
    }
  }

  @ReactProp(name = "fragmentSourceGLSL")
  fun setFragmentSourceGLSL(view: ShaderView, value: String) {
    view.setFragmentSource(value)
  }

  @Throws(IOException::class)
  @ReactProp(name = "uniforms")
  fun setUniforms(view: ShaderView, value: ReadableArray) {
    view.setUniforms(value)
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    // registrationName is the prop name on the JS component that receives the onSaveImage event.
    return mutableMapOf(
      "onSaveImage" to mutableMapOf(
        "registrationName" to "onSaveImage"
      )
    )
  }

  override fun getName(): String {
    return componentName
  }
}
