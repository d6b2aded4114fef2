/*
 * Holds a four-float vec4 uniform: update fills the main array from the map's "value",
 * updateAlternate fills a separate override array and notes whether that read succeeded, and
 * setValue uploads the override only when requested and present.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

class UniformVec4(uname: String) : AbstractUniform(UniformType.UTYPE_VEC4, uname) {
    private val value = floatArrayOf(0f, 0f, 0f, 0f)
    /**
     * Cloned so writes to the override leave the main array untouched.
     */
    private val valueAlternate = value.clone()
    private var hasAlternate = false

    override fun update(rnValue: ReadableMap) {
        ReadableUtils.readFloatArrayAt(TAG, rnValue, "value", value)
    }

    override fun updateAlternate(rnValue: ReadableMap) {
        hasAlternate = ReadableUtils.readFloatArrayAt(TAG, rnValue, "value", valueAlternate)
    }

    override fun setValue(useAlternate: Boolean) {
        val fs = if (useAlternate && hasAlternate) valueAlternate else value
        // Count 1 sends a single vec4 starting at offset 0.
        GLES20.glUniform4fv(uniformLocation, 1, fs, 0)
    }

    override fun valueToString(): String {
        return value.joinToString(", ", "[", "]")
    }

    override fun clearAlternate() {
        hasAlternate = false
    }

    companion object {
        val TAG = "UniformVec4"
    }

}
