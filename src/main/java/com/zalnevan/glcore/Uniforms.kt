package com.zalnevan.glcore

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.zalnevan.utils.Logger
import java.io.IOException

class Uniforms {
  private val values = mutableMapOf<String, AbstractUniform>()


  /**
   * Entries that are not maps, or lack a string uname or a known utype, are logged and skipped
   * while the rest are still applied. Uniforms missing from rnValues stay in the map with their
   * last values.
   */
  @Throws(IOException::class)
  fun update(rnValues: ReadableArray, queueAction: (() -> Unit) -> Unit) {
    // Updates existing uniform info or adds to the list
    var textureSlots = 0 // Not manually assigned; dynamically increments
    (0 until rnValues.size()).forEach { i ->
      if (rnValues.getType(i) != ReadableType.Map) {
        Logger.e(TAG, "Invalid object in uniforms array");
        return@forEach
      }

      val rnCurValue = rnValues.getMap(i)!!

      // Read and validate uniform name
      if (!rnCurValue.hasKey(KEY_UNAME) ||
        rnCurValue.getType(KEY_UNAME) != ReadableType.String) {
        Logger.e(TAG, "Invalid object in uniforms array")
        return@forEach
      }
      val uname = rnCurValue.getString(KEY_UNAME)!!

      // Read uniform type
      if (!rnCurValue.hasKey(KEY_UTYPE) ||
        rnCurValue.getType(KEY_UTYPE) != ReadableType.String) {
        Logger.e(TAG, "Invalid object in uniforms array")
        return@forEach
      }
      val utype = UniformType.fromString(rnCurValue.getString(KEY_UTYPE))
      if (utype == UniformType.UTYPE_UNKNOWN) {
        Logger.e(TAG, "Invalid object in uniforms array")
        return@forEach
      }

      // Update existing uniform object, if exists
      var uniform = values[uname]

      // Create uniform object if it didn't exist
      if (uniform == null) {
        // May return null. Such a uniform is not stored and is logged below, so the next update
        // will try to create it again.
        uniform = AbstractUniform.createFromType(utype, uname)

        // GL setup of the new uniform is scheduled through queueAction
        uniform?.initGL(queueAction)

        if (uniform != null) {
          values[uname] = uniform
        }
      }

      // Copy settings from rnCurValue to current uniform
      if (uniform == null) {
        Logger.e(TAG, "Unable to set uniform $uname")
        return@forEach
      }

      // Update the uniform
      uniform.update(rnCurValue, queueAction)
    }


    // Assigns texture units to all texture uniforms
    for (unif in values.values) {
      if (unif.assignTextureUnit(textureSlots)) {
        // This uniform took the unit; move on to the next one
        textureSlots++;
      }
    }

    Logger.d(TAG, toString())
  }

  // Clears the alternate values of all uniforms
  fun clearAlternates() {
    values.forEach {
      it.value.clearAlternate()
    }
  }

  /**
   * Only changes uniforms already added by update. A null array is a no-op, and unknown names are
   * ignored.
   */
  fun updateAlternates(rnValues: ReadableArray?) {
    // Updates the alternate values of the listed, already known uniforms
    if (rnValues == null) return;

    (0 until rnValues.size()).forEach { i ->
      if (rnValues.getType(i) != ReadableType.Map) {
        Logger.e(TAG, "Invalid object in uniforms array");
        return@forEach
      }

      val rnCurValue = rnValues.getMap(i)!!

      // Read and validate uniform name
      if (!rnCurValue.hasKey(KEY_UNAME) ||
        rnCurValue.getType(KEY_UNAME) != ReadableType.String) {
        Logger.e(TAG, "Invalid object in uniforms array")
        return@forEach
      }
      val uname = rnCurValue.getString(KEY_UNAME)!!

      // Change alternates if the uniform exists
      values[uname]?.updateAlternate(rnCurValue)
    }
  }

  /**
   * Locations belong to progID, so this must run again for every program the uniforms are used
   * with.
   */
  fun getUniformLocations(progID: Int) {
    for (unif in values.values) {
      unif.getUniformLocation(progID)
    }
  }

  fun setValues(useAlternates: Boolean) {
    for (unif in values.values) {
      unif.setValue(useAlternates)
    }
  }

  fun bindTextures() {
    for (unif in values.values) {
      unif.bindIfTexture()
    }
  }

  fun unbindTextures() {
    for (unif in values.values) {
      unif.unbindIfTexture()
    }
  }

  fun freeGL() {
    for (unif in values.values) {
      unif.freeGL()
    }
  }

  // Has every uniform make its GL objects again, as for a new GL context
  fun initGL(queueAction: (() -> Unit) -> Unit) {
    for (unif in values.values) {
      unif.initGL(queueAction)
    }
  }

  companion object {
    val TAG = Uniforms::class.simpleName as String
    const val KEY_UNAME = "uname"
    const val KEY_UTYPE = "utype"
    const val KEY_VALUE = "value"
  }

  override fun toString(): String {
    return values.values.joinToString(", ")
  }
}
