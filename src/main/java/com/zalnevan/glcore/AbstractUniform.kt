/*
 * Base class for shader uniforms. The companion factory builds the concrete subclass for each
 * listed UniformType. Each subclass keeps a primary value and an optional override, both read from
 * a ReadableMap. setValue sends one of them to uniformLocation, so getUniformLocation should first
 * run against the linked program. The texture and GL lifecycle hooks do nothing by default.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import java.io.IOException

abstract class AbstractUniform(val utype: UniformType, val uname: String) {
    companion object {
        val TAG = "AbstractUniform"

        /**
         * Returns null for any type not listed, so callers must handle a uniform that cannot be
         * built.
         */
        fun createFromType(utype: UniformType, uname: String): AbstractUniform? {
            return when (utype) {
                UniformType.UTYPE_FLOAT -> UniformFloat(uname)
                UniformType.UTYPE_VEC2 -> UniformVec2(uname)
                UniformType.UTYPE_VEC3 -> UniformVec3(uname)
                UniformType.UTYPE_VEC4 -> UniformVec4(uname)
                UniformType.UTYPE_MAT2 -> UniformMat2(uname)
                UniformType.UTYPE_MAT3 -> UniformMat3(uname)
                UniformType.UTYPE_MAT4 -> UniformMat4(uname)
                UniformType.UTYPE_INT -> UniformInt(uname)
                UniformType.UTYPE_IVEC2 -> UniformIVec2(uname)
                UniformType.UTYPE_IVEC3 -> UniformIVec3(uname)
                UniformType.UTYPE_IVEC4 -> UniformIVec4(uname)
                UniformType.UTYPE_BOOL -> UniformBool(uname)
                UniformType.UTYPE_TIME -> UniformTime(uname)
                UniformType.UTYPE_TEXTURE2D -> UniformTexture2D(uname)
                else -> null
            }
        }
    }

    open fun initGL(queueAction: (() -> Unit) -> Unit) {}
    fun getUniformLocation(progID: Int) {
        // GL returns -1 when uname is not an active uniform of progID, and GL silently ignores
        // uploads to -1.
        this.uniformLocation = GLES20.glGetUniformLocation(progID, this.uname)
    }
    /**
     * Defaults to false; subclasses that sample a texture override this along with the bind hooks.
     */
    open fun assignTextureUnit(texUnit: Int) : Boolean { return false }
    open fun bindIfTexture() {}
    open fun unbindIfTexture() {}
    open fun freeGL() {}

    abstract fun setValue(useAlternate: Boolean)

    protected open fun update(rnValue: ReadableMap) {}

    /**
     * By default this ignores queueAction and forwards to the GL-free overload; an override can
     * pass GL work to queueAction instead.
     */
    @Throws(IOException::class)
    open fun update(rnValue: ReadableMap, queueAction: (() -> Unit) -> Unit) {
        update(rnValue)
    }
    open fun updateAlternate(rnValue: ReadableMap) {}
    open fun clearAlternate() {}

    abstract fun valueToString(): String

    override fun toString(): String {
        return "[${this.utype}:${this.uname}] ${this.valueToString()}"
    }

    /**
     * Stays 0 until getUniformLocation runs.
     */
    var uniformLocation: Int = 0
}
