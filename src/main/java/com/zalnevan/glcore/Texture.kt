/*
 * Wraps one RGBA 2D texture whose filtering and wrapping are fixed when it is built. It can be
 * filled with a solid color or a Bitmap, sampled on a texture unit, or attached as the color
 * target of the bound framebuffer. Every method acts on texID, so initGL must run on the GL thread
 * before anything else. Resizing deletes and recreates the texture, which changes its GL name.
 */
package com.zalnevan.glcore

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.zalnevan.utils.Logger
import java.nio.ByteBuffer

class Texture(private val name: String, private val disableMIP: Boolean, private val disableRepeat: Boolean, private var width: Int, private var height: Int) {
    companion object {
        val TAG = "Texture"
    }

    private var texID = 0

    fun initGL() {
        val arr = IntArray(1)
        GLES20.glGenTextures(1, arr, 0)
        texID = arr[0]

        // Mipmapped minification is chosen only when mipmaps are generated below; with disableMIP,
        // minification is NEAREST while magnification stays LINEAR.
        val min = if (disableMIP) GLES20.GL_NEAREST else GLES20.GL_LINEAR_MIPMAP_LINEAR
        val wrap = if (disableRepeat) GLES20.GL_CLAMP_TO_EDGE else GLES20.GL_REPEAT

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, min)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
        // Passing null allocates level 0 without pixels, so the contents are undefined until
        // setSolidColor, setBitmap or a render pass fills them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        if (!disableMIP) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        Logger.d("$TAG ($name)", "Initialized (${width}x${height})")
    }

    fun resize(nextWidth: Int, nextHeight: Int) {
        // Keeping the same size is a no-op that preserves the contents; any other size discards
        // them.
        if (nextWidth == width && nextHeight == height) {
            return
        }

        freeGL()

        width = nextWidth
        height = nextHeight

        initGL()
    }

    fun setSolidColor(r: Byte, g: Byte, b: Byte, a: Byte) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID)
        // One texel needs four bytes, so a 2x3 texture gives a capacity of 6 and a 24-byte buffer.
        val capacity = width * height

        val buffer = ByteBuffer.allocate(capacity * 4)
        buffer.clear()
        for (i in 0 until capacity) {
            buffer.put(r)
            buffer.put(g)
            buffer.put(b)
            buffer.put(a)
        }
        // flip sets the limit to the bytes written and rewinds the position, so GL reads from the
        // first byte.
        buffer.flip()

        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        if (!disableMIP) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun setBitmap(bitmap: Bitmap) {
        // Storage is matched to the bitmap first, then texImage2D redefines level 0 from the
        // bitmap's pixels.
        resize(bitmap.width, bitmap.height)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        if (!disableMIP) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun bind(texUnit: Int) {
        // texUnit is an offset from GL_TEXTURE0, so 2 selects GL_TEXTURE2; the sampler uniform
        // must hold the same index.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texID)
    }

    fun unbind(texUnit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    // Bind as write target
    fun bindWrite() {
        // A framebuffer must already be bound; the viewport matches the texture so drawing covers
        // it exactly.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.texID, 0)
        GLES20.glViewport(0, 0, width, height)
    }

    fun unbindWrite() {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0)
    }

    fun freeGL() {
        GLES20.glDeleteTextures(1, intArrayOf(texID), 0)
        texID = 0

        Logger.d("$TAG ($name)", "Deleted (${width}x${height})")
    }
}
