/*
 * Builds a CameraX still-capture use case and turns each captured frame into a stamped JPEG that
 * is handed back to the camera view. buildUseCase stores the ImageCapture in useCaseImageCapture,
 * and activateFlashMode and takePicture both read it from there, so takePicture does nothing until
 * buildUseCase has produced a non-null use case. The capture callback runs on the main executor.
 * It converts the frame to a bitmap, draws any stamp lines, writes a JPEG carrying EXIF location,
 * and then reports the file through either the accepted path or the taken-plus-editor path, chosen
 * by fastcamEnabled.
 */
package com.alvitro.cameras.camerax

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.HapticFeedbackConstants
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import com.alvitro.CCCameraModule
import com.alvitro.CCCameraView
import com.alvitro.enums.CameraImplementation
import com.alvitro.enums.PhotoOrigin
import com.alvitro.logger.CCLogger
import com.alvitro.utils.ExifUtils
import com.alvitro.utils.ImageFileWithSize
import com.alvitro.utils.PhotoUtils
import com.alvitro.utils.StorageUtility
import java.io.File
import java.io.IOException

class CCCameraXPhoto(
    private val cameraView: CCCameraView,
    private val context: ReactContext,
    private val prefs: CameraXPrefGroup,
) {
    /**
     * Holds the result of the last buildUseCase call. It is null before the first build and after
     * a build under any implementation other than PHOTO or SCANNER.
     */
    var useCaseImageCapture: ImageCapture? = null
        private set

    fun buildUseCase(): ImageCapture? {
        useCaseImageCapture =
            if (prefs.cameraImplementation == CameraImplementation.PHOTO ||
                prefs.cameraImplementation == CameraImplementation.SCANNER
            ) {
                ImageCapture.Builder()
                    .setTargetAspectRatio(prefs.aspectMode.toCameraX())
                    .setFlashMode(prefs.flashMode.toCameraX())
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
            } else {
                null
            }

        return useCaseImageCapture
    }

    /**
     * Applies the current preference flash mode to the already-built use case. Without a use case
     * this does nothing, and a mode changed before building is picked up by buildUseCase instead.
     */
    fun activateFlashMode() {
        useCaseImageCapture?.flashMode = prefs.flashMode.toCameraX()
    }

    fun takePicture() {
        // Capture only runs for PHOTO outside preview-only mode; SCANNER still gets a use case
        // from buildUseCase but is never captured here.
        if (!prefs.previewOnlyMode && prefs.cameraImplementation == CameraImplementation.PHOTO) {
            val imageCapture = useCaseImageCapture ?: return

            // Disabled before the asynchronous capture starts to block a second tap while one is
            // in flight; onCaptureSuccess and onError both re-enable it.
            cameraView.setCaptureButtonEnabled(false)

            // Target rotation is recomputed on every shot from the current physical rotation, so
            // the output follows the device orientation at the moment of the tap rather than at
            // build time.
            var rotation = CCCameraModule.orientationState.physicalRotation.flipDirection()
            imageCapture.setTargetRotation(rotation.toSurfaceEnum())

            cameraView.triggerScreenFlash()
            cameraView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

            imageCapture.takePicture(
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(imageProxy: ImageProxy) {
                        // Re-enabled before any processing, so the early returns below for a null
                        // bitmap or an IOException still leave the button usable.
                        cameraView.setCaptureButtonEnabled(true)

                        // Now, let's process any image output here.

                        // Step 1 - make a bitmap of the image ...
                        val bitmap: Bitmap? = imageProxy.toBitmap(prefs.resolutionMode)

                        // Step 2 - close and release the image proxy as soon as we can.
                        imageProxy.close()

                        // Step 3 - if the bitmap you generated is null then we need to drop as
                        //          there is something wrong.
                        if (bitmap == null) {
                            // The frame is dropped without logging and without notifying the
                            // camera view.
                            return
                        }

                        // Step 4 - construct a Canvas so that we can "stamp" the image with the
                        //          overlay content. This wraps the underlying Bitmap.
                        val lines = cameraView.stampLines
                        if (lines != null) {
                            PhotoUtils.drawText(Canvas(bitmap), lines)
                        }

                        // Step 5 - convert the bitmap to a JPEG file and set any suitable EXIF
                        //          data on that file based on what is known about the operation.
                        val file: File
                        try {
                            // Gets a randomized .jpg path under the module storage path; any
                            // existing file with that name is removed before writing.
                            file = getRandomizedJPG()

                            if (file.exists()) {
                                file.delete()
                            }

                            PhotoUtils.writeBitmapToDiskAsJPG("image", bitmap, file)
                            // EXIF is set after the JPEG is written because it edits the file
                            // already on disk.
                            ExifUtils.setAttributes(file, cameraView.exifLocation)
                        } catch (e: IOException) {
                            // Any IOException from creating, writing or tagging the file ends
                            // processing before the camera view hears about the photo.
                            CCLogger.error("Failed to prepare output file", "Failed to capture photo", e)
                            return
                        }

                        // Step 6 - notify the camera view of the final file.
                        val photoWithSize = ImageFileWithSize(file, bitmap)
                        // With fastcam the photo is reported as accepted and no editor opens;
                        // otherwise it is reported as taken and the editor opens on the saved
                        // file's absolute path.
                        if (prefs.fastcamEnabled) {
                            cameraView.doPhotoAccepted(
                                PhotoOrigin.STANDARD_CAMERA_FASTCAM,
                                photoWithSize,
                                null,
                                null,
                            )
                        } else {
                            cameraView.doPhotoTaken(
                                PhotoOrigin.STANDARD_CAMERA,
                                photoWithSize,
                                null,
                                null,
                            )
                            cameraView.enterEditorMode(file.absolutePath, true)
                        }
                    }

                    // The button is re-enabled and the failure is only logged; the camera view
                    // receives no photo callback.
                    override fun onError(e: ImageCaptureException) {
                        cameraView.setCaptureButtonEnabled(true)
                        CCLogger.error("Failed to capture output", "Failed to capture photo", e)
                    }
                },
            )
        }
    }

    companion object {
        private const val LOG_TAG = "CCCameraXPhoto"

        val TAG: String get() = LOG_TAG

        /**
         * Returns a File under the module storage path with a randomized name and the jpg
         * extension.
         */
        private fun getRandomizedJPG(): File {
            return StorageUtility.getRandomizedFile(CCCameraModule.getStoragePath(), "jpg")
        }
    }
}
