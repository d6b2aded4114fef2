/*
 * A float uniform that starts at 0.0 and has a nullable override. update keeps the previous value
 * when the read yields null. updateAlternate replaces the override, even with null. setValue
 * uploads the override only when it is requested and present, and otherwise the primary value.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

class UniformFloat(uname: String) : AbstractUniform(UniformType.UTYPE_FLOAT, uname) {
    companion object {
        val TAG = "UniformFloat"
    }

    private var value = 0.0f
    private var valueAlternate: Float? = null

    override fun update(rnValue: ReadableMap) {
        this.value = ReadableUtils.readFloatAt(Companion.TAG, rnValue, "value") ?: this.value
    }
    override fun updateAlternate(rnValue: ReadableMap) {
        this.valueAlternate = ReadableUtils.readFloatAt(Companion.TAG, rnValue, "value")
    }
    override fun setValue(useAlternate: Boolean) {
        val v =
            if (useAlternate && this.valueAlternate != null) this.valueAlternate!!
            else this.value
        GLES20.glUniform1f(this.uniformLocation, v)
    }
    /**
     * Reports the primary value only.
     */
    override fun valueToString(): String {
        return "${this.value}"
    }
    override fun clearAlternate() {
        this.valueAlternate = null
    }
}
