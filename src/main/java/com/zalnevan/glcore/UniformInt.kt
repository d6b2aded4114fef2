/*
 * Holds one GLSL int uniform fed from a React Native map: update keeps the map's "value" as the
 * main value, updateAlternate keeps an optional override, and setValue uploads one of the two with
 * glUniform1i.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

class UniformInt(uname: String) : AbstractUniform(UniformType.UTYPE_INT, uname) {
    private var value: Int = 0
    private var valueAlternate: Int? = null

    override fun update(rnValue: ReadableMap) {
        // A null read leaves the earlier value in place.
        ReadableUtils.readIntAt(TAG, rnValue, "value")?.let {
            value = it
        }
    }

    override fun updateAlternate(rnValue: ReadableMap) {
        // Unlike update, a null read here clears the override.
        valueAlternate = ReadableUtils.readIntAt(TAG, rnValue, "value")
    }

    override fun setValue(useAlternate: Boolean) {
        // The override wins only when asked for and set; otherwise the main value is sent.
        val enValue = valueAlternate.let {
            if (useAlternate && it != null) {
                it
            } else value
        }
        GLES20.glUniform1i(uniformLocation, enValue)
    }

    override fun valueToString(): String {
        return value.toString()
    }

    override fun clearAlternate() {
        valueAlternate = null
    }

    companion object {
        val TAG = "UniformInt"
    }

}
