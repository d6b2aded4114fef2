/*
 * Turns live camera frames into scanner input and, when the scanner reports a result, takes a full
 * photo and hands the saved images to the camera view. buildUseCase creates the ImageAnalysis use
 * case. For SCANNER mode, startImageProcessor sizes an NV21 buffer from the bound resolution and
 * attaches this object as both analyzer and processor listener. analyze then pushes each frame
 * with a buffer-to-container matrix into the processor. When the processor calls receiveResult,
 * analysis stops, a still is captured and scanned, and original and optionally modified JPGs are
 * written and passed on. The processor, buffer and size fields are shared state, and the processor
 * must be set and the use case bound before startImageProcessor.
 */
package com.alvitro.cameras.camerax

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.HapticFeedbackConstants
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import com.alvitro.CCCameraModule
import com.alvitro.CCCameraView
import com.alvitro.enums.CameraImplementation
import com.alvitro.enums.PhotoOrigin
import com.alvitro.imageprocessing.CCCameraImageProcessor
import com.alvitro.logger.CCLogger
import com.alvitro.utils.CCOrientationEnum
import com.alvitro.utils.ExifUtils
import com.alvitro.utils.ImageFileWithSize
import com.alvitro.utils.ImageprocState
import com.alvitro.utils.PhotoUtils
import com.alvitro.utils.RectConfiguration
import com.alvitro.utils.RectSize
import com.alvitro.utils.StorageUtility
import java.io.File
import java.io.IOException

/**
 * Image Processor (Scanner Capture)
 */
class CCCameraXScanner(
	private val cameraView: CCCameraView,
	private val context: ReactContext,
	private val prefs: CameraXPrefGroup,
	private val helpers: Companion.Helpers
) :
	ImageAnalysis.Analyzer,
	CCCameraImageProcessor.ImageProcessorListener
{

	companion object {
		// Helps logging
		val TAG = CCCameraXScanner::class.java.simpleName

		// Used for fps calculation
		const val NS_PER_S = 1000000000.0

		/**
		 * Each call yields a new random path under CCCameraModule.storagePath; callers delete any
		 * file already there before writing.
		 */
		private fun getRandomizedJPG(): File {
			return StorageUtility.getRandomizedFile(CCCameraModule.storagePath, "jpg")
		}

		// Parent reference
		interface Helpers {
			/**
			 * The owner supplies the capture use case and preview layout on demand; when either
			 * returns null, receiveResult or analyze does nothing.
			 */
			fun getUseCaseImageCapture(): ImageCapture?
			fun getPreviewLayoutConfig(): RectConfiguration?
		}
	}

	// This is the preview processor (from caller module)
	private var ccImageProcessor: CCCameraImageProcessor? = null

	// If there is an Image Processor, then it handles this
	private var imageProcessorBytesNV21: ByteArray? = null
	// Resolution recorded by startImageProcessor; it sizes the NV21 buffer and drives the first,
	// normalizing step of the frame matrix.
	private var imageProcessorImageSize: RectSize? = null

	// Set up for the capture use-case
	private var useCaseImageAnalysis: ImageAnalysis? = null

	// Built for PHOTO and SCANNER, null otherwise. KEEP_ONLY_LATEST drops frames that arrive while
	// analyze is busy, so the processor always sees the newest one.
	@SuppressLint("RestrictedApi")
	fun buildUseCase(): ImageAnalysis? {
		// SCANNER_CAPTURE
		val useCase: ImageAnalysis? =
			if (prefs.cameraImplementation == CameraImplementation.PHOTO || prefs.cameraImplementation == CameraImplementation.SCANNER) {
				ImageAnalysis.Builder()
					.setTargetAspectRatio(prefs.aspectMode.toCameraX())
					.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
					.build()
			}
			else {
				null
			}
		useCaseImageAnalysis = useCase
		return useCase
	}

	// Needs SCANNER mode, a processor, a built use case and its attached resolution, which exists
	// only after binding; if any is missing it returns silently and no analyzer is attached.
	fun startImageProcessor() {
		CCLogger.debug("[startImageProcessor]")
		if (prefs.cameraImplementation != CameraImplementation.SCANNER) {
			// non-scanner, just return
			return
		}

		val ip = ccImageProcessor ?: return
		val uc = useCaseImageAnalysis ?: return

		imageProcessorImageSize = uc.attachedSurfaceResolution?.run { RectSize(this.width, this.height) }
		val size = imageProcessorImageSize ?: return

		try {
			ip.setImageParams(size, RectSize(cameraView.width, cameraView.height))
			// If allocation fails, the error is caught and the method returns before the analyzer
			// is attached, so no frames are delivered.
			imageProcessorBytesNV21 = ByteArray(byteCountNV21(size))
		}
		catch (e: OutOfMemoryError) {
			CCLogger.error("[startImageProcessor] Out of memory error: ${e.message}", null, e)
			return
		}

		// Reset and listen before attaching the analyzer, so the first frame reaches a fresh
		// processor and its results come back to receiveResult.
		ip.restart()
		ip.setListener(this)

		uc.setAnalyzer(ContextCompat.getMainExecutor(context), this)
	}

	// Dropping the buffer makes analyze skip any frame still in flight. With clearPreview false,
	// as receiveResult uses, the processor keeps its visible preview.
	fun stopImageProcessor(clearPreview: Boolean) {
		CCLogger.debug("[stopImageProcessor]")
		useCaseImageAnalysis?.clearAnalyzer()
		if (clearPreview) {
			ccImageProcessor?.restart()
			ccImageProcessor?.clearVisiblePreview()
		}
		ccImageProcessor?.setListener(null)
		imageProcessorBytesNV21 = null
	}

	// Every guard failure skips processing, but the frame is always closed at the end; CameraX
	// delivers no further frames until it is.
	@SuppressLint("UnsafeOptInUsageError")
	override fun analyze(imageProxy: ImageProxy) {
		if (prefs.cameraImplementation == CameraImplementation.SCANNER) {
			val ip = ccImageProcessor
			if (ip != null) {
				val size = imageProcessorImageSize
				if (size != null) {
					val targetBuf = imageProcessorBytesNV21
					if (targetBuf != null) {
						val config = helpers.getPreviewLayoutConfig()
						if (config != null) {
							val t1 = System.nanoTime()
							val isValid = imageProxy.toNV21(targetBuf)
							if (isValid) {
								val time2nv12 = System.nanoTime() - t1
								// postConcat applies each step after the previous one: pixel
								// coordinates are normalized by the analysis size, the frame's
								// rotation is undone, then mapped into the preview container.
								val matrix = Matrix()

								// First pass: normalize in camera sensor image space
								matrix.postConcat(size.transformAbsoluteToNormalized())

								// Second pass: undo the rotation of the frame buffer
								val userViewRotation: CCOrientationEnum =
									CCOrientationEnum.fromDegrees(imageProxy.imageInfo.rotationDegrees)
								val invertedRotation: CCOrientationEnum = userViewRotation.flipDirection()
								matrix.postConcat(invertedRotation.rotateNormalizedPoint())

								matrix.postConcat(config.transformNormalizedContentsToContainer())

								// Pass this preview frame and rotation matrix into the image processor
								val t2 = System.nanoTime()
								ip.setPreviewBytes(targetBuf, matrix)
								val time2ip = System.nanoTime() - t2

								// Rates are reciprocals of elapsed nanoseconds: for example,
								// 5,000,000 ns gives 200 per second.
								val doNV21 = NS_PER_S / time2nv12.toDouble() // 1,000,000,000.0 / (...)
								val doIP = NS_PER_S / time2ip.toDouble() // 1,000,000,000.0 / (...)
								CCLogger.debug("[analyze] NV21: ${doNV21}/sec, IP: ${doIP}/sec")
							}
						}
					}
				}
			}
		}
		imageProxy.close()
	}

	// Called by the processor. It is ignored in preview-only mode, outside SCANNER mode, or
	// without a capture use case. Analysis is stopped first so no frames arrive during the still
	// capture.
	override fun receiveResult() {
		// SCANNER_CAPTURE
		if (prefs.previewOnlyMode) {
			return
		}
		if (prefs.cameraImplementation != CameraImplementation.SCANNER) {
			return
		}
		val imageCapture = helpers.getUseCaseImageCapture() ?: return

		stopImageProcessor(false)

		cameraView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

		// Capture rotation comes from the device's physical rotation, flipped the same way as for
		// frames.
		imageCapture.targetRotation = CCCameraModule.orientationState.physicalRotation.flipDirection().toSurfaceEnum()
		imageCapture.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
			override fun onCaptureSuccess(image: ImageProxy) {
				// The proxy is closed right after conversion. A null bitmap ends the callback with
				// no files written.
				val bitmap = image.toBitmap(prefs.resolutionMode)
				image.close()
				if (bitmap == null) {
					return
				}

				// Process the captured photo
				val ppr = ccImageProcessor?.singleScan(bitmap)
				// False when no processor is set or the scan result is invalid; then only the
				// original is written and passed on.
				val didProcess = ppr?.isValid ?: false
				var ips = ImageprocState.createWithNoEffects()
				var modifiedBitmap: Bitmap = bitmap
				if (didProcess) {
					// The scan's four points are set against the bitmap's dimensions, and then the
					// four-point and magic-color effects are applied to produce the modified
					// bitmap.
					ips.setFourPointLocations(
						ppr,
						bitmap.width,
						bitmap.height
					)
					ips.fourPointApplied = true
					ips.magicColor = true
					modifiedBitmap = ips.applyGSSDK(
						context,
						bitmap
					)
					CCLogger.debug("Is there modified image data? Yes")
					ips.debugPrint()
				}
				else {
					CCLogger.debug("Is there modified image data? No")
				}

				// Write the photos to disk
				val originalJPG: File
				// Both paths are drawn even without processing, but the modified file is written
				// only when didProcess is true.
				val modifiedJPG: File
				try {
					originalJPG = getRandomizedJPG()
					if (originalJPG.exists()) {
						originalJPG.delete()
					}
					modifiedJPG = getRandomizedJPG()
					if (modifiedJPG.exists()) {
						modifiedJPG.delete()
					}
					PhotoUtils.writeBitmapToDiskAsJPG("original image", bitmap, originalJPG)
					ExifUtils.setAttributes(originalJPG, cameraView.getExifLocation())
					if (didProcess) {
						PhotoUtils.writeBitmapToDiskAsJPG("modified image", modifiedBitmap, modifiedJPG)
						ExifUtils.setAttributes(modifiedJPG, cameraView.getExifLocation())
					}
				}
				catch (ex: IOException) {
					val msg = "Failed to prepare output file"
					CCLogger.error(msg, "Failed to capture photo", ex)
					return
				}
				// With processing, both files and the effect state go to the view and the editor
				// opens on the modified bitmap; otherwise modified and state are null and the
				// editor shows the original.
				val svcOriginal = ImageFileWithSize(originalJPG, bitmap)
				if (didProcess) {
					val svcModified = ImageFileWithSize(modifiedJPG, modifiedBitmap)
					cameraView.doPhotoTaken(PhotoOrigin.STANDARD_CAMERA_DOCSCAN, svcOriginal, svcModified, ips)
					cameraView.enterEditorMode(modifiedBitmap, true)
				}
				else {
					cameraView.doPhotoTaken(PhotoOrigin.STANDARD_CAMERA_DOCSCAN, svcOriginal, null, null)
					cameraView.enterEditorMode(bitmap, true)
				}
			}

			// Capture failures are only logged.
			override fun onError(ex: ImageCaptureException) {
				val msg = "Failed to capture output"
				CCLogger.error(msg, "Failed to capture photo", ex)
			}
		})
	}

	// Parameters and the listener are given to the processor only in startImageProcessor, so a new
	// value needs a restart to be set up.
	fun setImageProcessor(value: CCCameraImageProcessor?) {
		ccImageProcessor = value
	}

} // end CCCameraXScanner
