/*
 * Turns a captured CameraX JPEG or HEIC frame into a Bitmap sized for the given resolution mode.
 * The compressed bytes of the first plane are copied out and decoded with a power-of-two subsample
 * to save memory. The result is then rotated by the frame's rotationDegrees and scaled by the
 * remaining factor in one matrix pass. A rejected format, missing image, decode failure or
 * out-of-memory error is logged and yields null.
 */
package com.alvitro.cameras.camerax

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image
import android.os.Build
import androidx.camera.core.ImageProxy
import com.alvitro.enums.ResolutionMode
import com.alvitro.logger.CCLogger
import com.alvitro.utils.CCOrientationEnum
import com.alvitro.utils.RectSize
import kotlin.math.floor
import kotlin.math.log2

fun ImageProxy.toBitmap(resolutionMode: ResolutionMode) : Bitmap? {
    // Only JPEG (and HEIC on Android Q and later) is accepted
    fun validateImageFormat(format: Int) : Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return format == ImageFormat.JPEG

        return format == ImageFormat.HEIC
                || format == ImageFormat.JPEG
    }
    if (!validateImageFormat(format)) {
        CCLogger.error("[ImageProxy.toBitmap] Unexpected image format", null, null)
        return null
    }
    val image : Image? = this.image
    if (image == null) {
        CCLogger.error("[ImageProxy.toBitmap] Null image", null, null)
        return null
    }
    
    // inSampleSize is the largest power of two not above 1 / scale; the rest of the scaling is applied after decoding
    val imageSize = RectSize(image.width, image.height)
    val imageScale = resolutionMode.getImageScale(imageSize)
    // Example: a scale of 0.3 gives -log2 of about 1.74, which floors to 1, so 2 shl 0 = 2; a
    // scale of 0.25 gives 2 shl 1 = 4.
    val inSampleSize = if (imageScale != null) 2 shl (floor(-log2(imageScale)).toInt() - 1) else null
    
    CCLogger.debug("[ImageProxy.toBitmap] Received image: $imageSize (inSampleSize? ${inSampleSize?.toString() ?: "No"})")
    
    try {
        val plane : Image.Plane = image.planes[0]
        val buffer = plane.buffer
        // Rewinding makes the copy start at the first byte even if the buffer was read before.
        buffer.rewind()
        val out = ByteArray(buffer.remaining())
        buffer.get(out)
        
        val opts = BitmapFactory.Options().also { opt ->
            opt.inJustDecodeBounds = false
            opt.inMutable = true
            // Each dimension is divided by this value, so a 4000x3000 frame with a value of 2
            // decodes to 2000x1500.
            inSampleSize?.let{ opt.inSampleSize = it }
        }
        val bm : Bitmap? = try {
            BitmapFactory.decodeByteArray(out, 0, out.size, opts)
        }
        catch (ex: IllegalArgumentException) {
            CCLogger.error("[ImageProxy.toBitmap] decodeByteArray failed: ${ex.message}", null, ex)
            null
        }
        if (bm == null) {
            CCLogger.error("[ImageProxy.toBitmap] decodeByteArray failed", null, null)
            return null
        }

        // ========================================================================================
        // Apply rotation/scale in a single step via matrix. inSampleSize only handles the floor
        // ========================================================================================
        val bmSize = RectSize(bm.width, bm.height)
        // The scale is taken again from the decoded size, so it only covers what subsampling left
        // over.
        val bmScale = resolutionMode.getImageScale(bmSize)
        val bmRotate = CCOrientationEnum.fromDegrees(imageInfo.rotationDegrees)
        CCLogger.debug("[ImageProxy.toBitmap] Read bitmap: $bmSize (scale? ${bmScale?.toString() ?: "No"}) (rotate? $bmRotate)")
        val matrix = Matrix()
        if (bmRotate != CCOrientationEnum.ROTATION_0)
            matrix.postRotate(bmRotate.toDegrees().toFloat())
        bmScale?.let{ matrix.postScale(it, it) }
        
        // With filtering on, the rotated and scaled pixels are smoothed rather than picked by
        // nearest neighbour.
        val bm2 = Bitmap.createBitmap(bm, 0,0, bm.width, bm.height, matrix, true)
 
        CCLogger.debug("[ImageProxy.toBitmap] Final bitmap: ${RectSize(bm2.width,bm2.height)}")
        return bm2
    }
    catch (ex: OutOfMemoryError) {
        CCLogger.error("[ImageProxy.toBitmap] Out of memory error: ${ex.message}", null, ex)
        return null
    }
}
