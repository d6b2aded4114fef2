/*
 * Owns one framebuffer name: initGL creates it, bind and unbind switch between it and the default
 * framebuffer, and freeGL deletes it and resets the id to 0.
 */
package com.zalnevan.glcore

import android.opengl.GLES20
import com.zalnevan.utils.Logger

class FBO {
    companion object {
        val TAG = "FBO"
    }

    private var fboID: Int = 0

    fun initGL() {
        val arr = IntArray(1)
        GLES20.glGenFramebuffers(1, arr, 0)
        fboID = arr[0]

        Logger.d(TAG, "Initialized")
    }

    fun bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboID)
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun freeGL() {
        GLES20.glDeleteFramebuffers(1, intArrayOf(fboID), 0)
        fboID = 0

        Logger.d(TAG, "Deleted")
    }
}
