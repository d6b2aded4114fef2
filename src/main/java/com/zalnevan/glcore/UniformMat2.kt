/*
 * Holds a 2x2 float matrix uniform: update and updateAlternate copy the map's "value" into two
 * fixed four-element arrays, a flag records whether the override read succeeded, and setValue
 * uploads one array with glUniformMatrix2fv.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

class UniformMat2(uname: String) : AbstractUniform(UniformType.UTYPE_MAT2, uname) {
    private val value = floatArrayOf(0f, 0f, 0f, 0f)
    /**
     * The clone is a separate array, so writing the override never changes the main value.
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
        // With transpose false the array is read column by column: elements 0 and 1 form column 0,
        // 2 and 3 column 1, as valueToString prints them.
        GLES20.glUniformMatrix2fv(uniformLocation, 1, false, fs, 0)
    }

    override fun valueToString(): String {
        return arrayOf("c0:[${value[0]}, ${value[1]}]", "c1:[${value[2]}, ${value[3]}]")
            .joinToString(", ", "[", "]")
    }

    override fun clearAlternate() {
        // Only the flag drops; the old numbers stay in the array but are ignored.
        hasAlternate = false
    }

    companion object {
        val TAG = "UniformMat2"
    }

}
