/*
 * A four-int vector uniform with the same structure as the two- and three-component versions. Both
 * arrays are allocated once and rewritten in place. The override counts only while hasAlternate is
 * true, and that flag comes from the read result in updateAlternate.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.ReadableUtils

class UniformIVec4(uname: String) : AbstractUniform(UniformType.UTYPE_IVEC4, uname) {
    companion object {
        val TAG = "UniformIVec4"
    }

    private val value = intArrayOf(0, 0, 0, 0)
    private val valueAlternate = value.copyOf()
    private var hasAlternate = false

    override fun update(rnValue: ReadableMap) {
        ReadableUtils.readIntArrayAt(Companion.TAG, rnValue, "value", this.value)
    }
    override fun updateAlternate(rnValue: ReadableMap) {
        this.hasAlternate = ReadableUtils.readIntArrayAt(Companion.TAG, rnValue, "value", this.valueAlternate)
    }
    override fun setValue(useAlternate: Boolean) {
        val v =
            if (useAlternate && this.hasAlternate) this.valueAlternate
            else this.value
        // A count of 1 sends one ivec4, taken from offset 0 of the chosen array.
        GLES20.glUniform4iv(this.uniformLocation, 1, v, 0)
    }
    override fun valueToString(): String {
        return this.value.joinToString(prefix = "[", postfix = "]", separator = ", ")
    }
    override fun clearAlternate() {
        // Clearing resets only the flag, so the primary value is used again at the next setValue.
        this.hasAlternate = false
    }
}
