package com.zalnevan.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

@Throws(IOException::class)
fun getBitmapFromImageSrc(imageSrc: String?, flipY: Boolean): Bitmap? {
    /**
    Reads Bitmap from the disk.
    Applies any image transformations from Exif.
    Take an optional transformation - flipY
    Returns an optionally transformed bitmap.
     */

    Logger.d("PhotoUtils", "Reading image: (path: '${imageSrc}') (${"flip".takeIf { flipY } ?: "no flip"})")

    // Try reading the image from disk
    if (imageSrc == null) return null
    // A missing or undecodable file returns null instead of throwing. Only the ExifInterface
    // constructor below can throw IOException.
    val bitmap = BitmapFactory.decodeFile(imageSrc) ?: return null


    // Process exif tags
    val exif = ExifInterface(imageSrc)
    // Only the three pure rotations are mapped. Mirrored or transposed orientations, and a missing
    // tag, become 0 degrees.
    val deg = degFromExifEnum(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))

    // Don't bother transforming if there is no transformation applied
    if (deg == 0 && !flipY) return bitmap

    // Build the transformation matrix
    val mat = Matrix()
    // The post calls apply in order: rotate first, then flip. With ROTATE_90 and flipY, the image
    // is turned 90 degrees and then mirrored top to bottom.
    if (deg != 0) mat.postRotate(deg.toFloat())
    if (flipY) mat.postScale(1f, -1f)


    // Apply the transformation
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mat, true)
}

fun writeBitmapToDiskAsJPG(bitmap: Bitmap, file: File, jpgQuality: Float, flipY: Boolean) {
    /**
    Saves the bitmap to disk using the specified jpgQuality
    Take an optional transformation - flipY
     */
    Logger.d("PhotoUtils", "Writing JPG: (size: ${bitmap.width}x${bitmap.height}) (path: '${file.path}') (quality: ${jpgQuality}) (${"flip".takeIf { flipY } ?: "no flip"})...")

    // Build the transformation matrix
    val mat = Matrix()
    // Without flipY, the caller's bitmap is compressed as is and no copy is made.
    var bitmapOut = bitmap
    if (flipY) {
        mat.postScale(1f, -1f)
        bitmapOut = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mat, true)
    }

    // Open the target file
    val fos = FileOutputStream(file.path)
    val bos = BufferedOutputStream(fos)

    // Write the transformed bitmap
    try {
        bitmapOut.compress(Bitmap.CompressFormat.JPEG, (jpgQuality * 100f).toInt(), bos)
        bos.flush()
    } finally {
        bos.close()
        fos.close()
    }

    Logger.d("PhotoUtils", "Wrote ${file.length()} bytes")
}

private fun degFromExifEnum(exifOrientationEnum: Int): Int {
    return when (exifOrientationEnum) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
