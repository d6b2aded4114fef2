/*
 * Keeps a 4x4 matrix uniform read from a React Native map, plus an optional alternate matrix that
 * updateAlternate fills. setValue uploads the alternate only when it is requested and the last
 * alternate read succeeded. Otherwise, or after clearAlternate, it uploads the main matrix.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

/**
 * The 16 floats are in column-major order: column c is value[4*c..4*c+3].
 */
class UniformMat4(uname: String) : AbstractUniform(UniformType.UTYPE_MAT4, uname) {
    private val value = FloatArray(16)
    private val valueAlternate = value.clone()
    private var hasAlternate = false

    override fun update(rnValue: ReadableMap) {
        ReadableUtils.readFloatArrayAt(TAG, rnValue, "value", value)
    }

    override fun updateAlternate(rnValue: ReadableMap) {
        // A failed read clears hasAlternate, so later uploads use the main matrix even when the
        // alternate is requested.
        hasAlternate = ReadableUtils.readFloatArrayAt(TAG, rnValue, "value", valueAlternate)
    }

    override fun setValue(useAlternate: Boolean) {
        val fs = if (useAlternate && hasAlternate) valueAlternate else value
        // Transpose is false because the 16 floats are already stored column by column.
        GLES20.glUniformMatrix4fv(uniformLocation, 1, false, fs, 0)
    }

    override fun valueToString(): String {
        return (0 until 4).joinToString(", ", "[", "]") { c ->
            "c$c:" + value.copyOfRange(4 * c, 4 * c + 4).joinToString(", ", "[", "]")
        }
    }

    override fun clearAlternate() {
        hasAlternate = false
    }

    companion object {
        val TAG = "UniformMat4"
    }

}
