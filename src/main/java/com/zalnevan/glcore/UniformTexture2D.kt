/*
 * Feeds a 2D sampler uniform from an image source. update reads the source path and options, loads
 * a bitmap and queues a closure that frees the old Texture and builds a new one from it; initGL
 * queues a 1x1 transparent placeholder and then that same closure again. setValue only points the
 * sampler at the unit given by assignTextureUnit, and bindIfTexture and unbindIfTexture attach the
 * Texture to that unit.
 */
package com.zalnevan.glcore

import android.graphics.Bitmap
import android.opengl.GLES20
import com.facebook.react.bridge.ReadableMap
import com.zalnevan.utils.Logger
import com.zalnevan.utils.ReadableUtils
import com.zalnevan.utils.getBitmapFromImageSrc
import java.io.IOException

class UniformTexture2D(uname: String) : AbstractUniform(UniformType.UTYPE_TEXTURE2D, uname) {
    private var texture: Texture? = null
    private var texUnit: Int = 0
    private var url: String? = null
    // The loaded image's upload, run again when the GL objects are made again
    private var upload: (() -> Unit)? = null

    override fun initGL(queueAction: (() -> Unit) -> Unit) {
        queueAction {
            // The previous texture is freed before a replacement is made.
            texture?.freeGL()
            // 1x1 transparent black placeholder until a bitmap is loaded
            texture = Texture(uname, true, true, 1, 1)
            texture?.initGL()
            texture?.setSolidColor(0, 0, 0, 0)
        }
        upload?.let(queueAction)
    }

    @Throws(IOException::class)
    override fun update(rnValue: ReadableMap, queueAction: (() -> Unit) -> Unit) {
        val name = ReadableUtils.readStringAt(TAG, rnValue, "value")
        val flipY = ReadableUtils.readBooleanAt(TAG, rnValue, KEY_FLIP_Y) ?: false
        val disableMIP = ReadableUtils.readBooleanAt(TAG, rnValue, KEY_DISABLE_MIP) ?: false
        val disableRepeat = ReadableUtils.readBooleanAt(TAG, rnValue, KEY_DISABLE_REPEAT) ?: false

        // An unchanged source returns here, so changing only flipY, disableMIP or disableRepeat
        // does not reload the image.
        if (name == url) {
            return
        }
        url = name

        val srcPath = url ?: run {
            // Without a source the uniform goes back to the transparent placeholder.
            upload = null
            initGL(queueAction)
            return
        }

        Logger.d(TAG, "Loading texture \"$srcPath\"")
        // With no bitmap back, the method stops and the earlier texture and upload stay, while url
        // already holds the new name.
        val bitmap: Bitmap = getBitmapFromImageSrc(srcPath, flipY) ?: return

        // The closure captures the bitmap and options, so initGL can rebuild the same texture
        // later.
        upload = {
            texture?.freeGL()
            texture = Texture(uname, disableMIP, disableRepeat, bitmap.width, bitmap.height)
            texture?.initGL()
            texture?.setBitmap(bitmap)
        }
        queueAction(upload!!)
    }

    override fun setValue(useAlternate: Boolean) {
        // The sampler gets the unit number, not a texture name; the texture itself is bound to
        // that unit by bindIfTexture.
        GLES20.glUniform1i(uniformLocation, texUnit)
    }

    override fun bindIfTexture() {
        texture?.bind(texUnit)
    }

    override fun unbindIfTexture() {
        texture?.unbind(texUnit)
    }

    override fun freeGL() {
        texture?.freeGL()
    }

    override fun valueToString(): String {
        return when (url) {
            null -> "None"
            else -> "($texUnit) \"$url\""
        }
    }

    override fun assignTextureUnit(texUnit: Int): Boolean {
        this.texUnit = texUnit
        // Any unit is accepted.
        return true
    }

    companion object {
        val TAG = "UniformTexture2D"

        const val KEY_FLIP_Y = "flipY"
        const val KEY_DISABLE_MIP = "disableMIP"
        const val KEY_DISABLE_REPEAT = "disableRepeat"
    }
}
