/*
 * Supplies a float uniform holding the seconds elapsed since this object was made; it ignores map
 * updates and recomputes the value on each setValue.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap

class UniformTime(uname: String) : AbstractUniform(UniformType.UTYPE_TIME, uname) {
    private var timeStart: Long = System.currentTimeMillis()
    private var value: Float = 0f

    override fun update(rnValue: ReadableMap) {
        // Nothing provided to update on JS side
    }

    override fun setValue(useAlternate: Boolean) {
        // Milliseconds become seconds: 2500 ms elapsed gives 2.5f.
        value = (System.currentTimeMillis() - timeStart) * 0.001f
        GLES20.glUniform1f(uniformLocation, value)
    }

    override fun valueToString(): String {
        return "time (current: $value)"
    }

    companion object {
        val TAG = "UniformTime"
    }
}
