package com.alvitro.cameras.camerax

import android.graphics.ImageFormat

import androidx.camera.core.ImageProxy

import com.alvitro.logger.CCLogger
import com.alvitro.utils.RectSize

/** The function to calculate the byte count of the NV21 byte array of the given size. */
fun byteCountNV21(w : Int, h : Int) : Int = ((w * h * 3) / 2)
/**
 * A 640x480 frame needs 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
 */
fun byteCountNV21(size : RectSize) : Int = byteCountNV21(size.width, size.height)

/** An extension function on the image-proxy to write the NV21 bytes into the byte array. */
@Suppress("UnsafeOptInUsageError")
fun ImageProxy.toNV21(bytes: ByteArray): Boolean {
    val image = this
    if (format == ImageFormat.YUV_420_888) {
        // Validate the image.
        val im = image.image
        if (im == null) {
            CCLogger.debug("[ImageProxy.toNV21] Null image")
            return false
        }
        // Determine the target size.
        val byteCount = byteCountNV21(im.width, im.height)
        // The array must match exactly, so a larger buffer is rejected too, and nothing is written
        // before any false return.
        if (bytes.size != byteCount) {
            CCLogger.debug("[ImageProxy.toNV21] ByteArray incorrect size")
            return false
        }
        var offset = 0
        // Start by grabbing the plane 0 data.
        run {
            val plane = im.planes[0]
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            // Write the luma plane into the byte array.
            for (row in 0 until im.height) {
                for (col in 0 until im.width) {
                    // Indexing by row and pixel stride skips any row padding in the plane buffer,
                    // so the output holds exactly width bytes per row.
                    bytes[offset++] = buffer[row * rowStride + col * pixelStride]
                }
            }
        }
        // Do the same thing for planes 1 and 2.
        run {
            val uPlane = im.planes[1]
            val vPlane = im.planes[2]
            val uBuf = uPlane.buffer
            val vBuf = vPlane.buffer
            // Write the interleaved V/U chroma. Note that the loop bounds are divided by two since
            // this is a quarter the size of the plane-0 data.
            val rowStride = uPlane.rowStride
            val pixelStride = uPlane.pixelStride
            // There is one V/U pair for each 2x2 block of luma pixels, and odd dimensions round
            // down.
            for (row in 0 until im.height / 2) {
                for (col in 0 until im.width / 2) {
                    // Both chroma buffers are indexed with plane 1's strides.
                    val chromaOffset = row * rowStride + col * pixelStride
                    // NV21 stores V before U in each pair, and swapping these two writes would
                    // give NV12.
                    bytes[offset++] = vBuf[chromaOffset]
                    bytes[offset++] = uBuf[chromaOffset]
                }
            }
        }
        return true
    }
    // Return false
    CCLogger.debug("[ImageProxy.toNV21] Unexpected image format")
    return false
}
