/*
 * A boolean uniform with an optional override. update keeps the old value when the read yields
 * null. updateAlternate stores whatever is read, and null clears the override.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

class UniformBool(uname: String) : AbstractUniform(UniformType.UTYPE_BOOL, uname) {
    companion object {
        val TAG = "UniformBool"
    }

    private var value = false
    private var valueAlternate: Boolean? = null

    override fun update(rnValue: ReadableMap) {
        this.value = ReadableUtils.readBooleanAt(Companion.TAG, rnValue, "value") ?: this.value
    }
    override fun updateAlternate(rnValue: ReadableMap) {
        this.valueAlternate = ReadableUtils.readBooleanAt(Companion.TAG, rnValue, "value")
    }
    override fun setValue(useAlternate: Boolean) {
        val v =
            if (useAlternate && this.valueAlternate != null) this.valueAlternate!!
            else this.value
        // GLSL bools are set through the integer call, as 1 or 0.
        GLES20.glUniform1i(this.uniformLocation, if (v) 1 else 0)
    }
    override fun clearAlternate() {
        this.valueAlternate = null
    }
    /**
     * Shows the primary value only, not the override.
     */
    override fun valueToString(): String {
        return if (this.value) "true" else "false"
    }
}
