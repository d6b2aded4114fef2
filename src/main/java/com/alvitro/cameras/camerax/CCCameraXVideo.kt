/*
 * Records video with CameraX into random MP4 files and reports each finished file to the camera
 * view. buildUseCase creates a Recorder-backed VideoCapture for VIDEO mode. captureButtonPressed
 * then toggles between videoStartRecording and videoStopRecording based on movieFileIsRecording.
 * Starting fills a VideoFileWithInfo with metadata, posts a main-thread timer that stops at the
 * maximum length, and starts recording with audio. The Finalize event clears the timer and flag,
 * re-enables the button, and either accepts the file or deletes it depending on the error code.
 */
package com.alvitro.cameras.camerax

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import com.alvitro.CCCameraModule
import com.alvitro.CCCameraView
import com.alvitro.enums.CameraImplementation
import com.alvitro.enums.VideoResolutionMode
import com.alvitro.logger.CCLogger
import com.alvitro.utils.CCOrientationEnum
import com.alvitro.utils.RectSize
import com.alvitro.utils.StorageUtility
import com.alvitro.utils.VideoFileWithInfo
import java.io.File
import java.io.IOException

/**
 * Video Recording
 */
class CCCameraXVideo(
	private val cameraView: CCCameraView,
	private val context: ReactContext,
	private val prefs: CameraXPrefGroup
) {

	/**
	 * Both constants are written only into the VideoFileWithInfo metadata; the Recorder is not
	 * configured with them.
	 */
	companion object {
		val TAG = CCCameraXVideo::class.java.simpleName
		const val PREF_AUDIO_BIT_RATE = 192000
		const val PREF_VIDEO_FRAME_RATE = 30

		private fun getRandomizedMP4(): File {
			return StorageUtility.getRandomizedFile(CCCameraModule.storagePath, "mp4")
		}
	}

	// Enabling video recording
	private var useCaseVideoCapture: VideoCapture<Recorder>? = null
	/**
	 * Kept so videoStopRecording can stop it; it is not cleared on Finalize, but stopping is
	 * guarded by movieFileIsRecording.
	 */
	private var currentRecording: Recording? = null
	private var movieFileIsRecording = false

	// Stops the recording once the maximum length is reached
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Posted when recording starts and removed on Finalize, so it fires only if the maximum length
	 * is reached first.
	 */
	private val runnableVideoStopRecording = Runnable { videoStopRecording() }

	/**
	 * With the fallback, an unsupported quality falls to a lower one, or failing that a higher
	 * one; for example, ULTRA asks for UHD and may get FHD.
	 */
	fun buildUseCase(): VideoCapture<Recorder>? {
		val isVideo = prefs.cameraImplementation == CameraImplementation.VIDEO

		// Get valid quality
		val quality = when (prefs.videoResolutionMode) {
			VideoResolutionMode.ULTRA -> Quality.UHD
			VideoResolutionMode.HD -> Quality.FHD
		}
		val selector = QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality))

		val uc =
			if (isVideo) {
				VideoCapture.withOutput(
					Recorder.Builder()
						.setQualitySelector(selector)
						.build()
				)
			}
			else {
				null
			}
		this.useCaseVideoCapture = uc
		return uc
	}

	/**
	 * Fixed portrait sizes per mode, used only as metadata; they are not read from the recorder.
	 */
	private fun getVideoResolution(): RectSize {
		return if (prefs.videoResolutionMode == VideoResolutionMode.ULTRA) {
			RectSize(2160, 3840)
		}
		else {
			RectSize(1080, 1920)
		}
	}

	/**
	 * The button is disabled first so repeated taps cannot start or stop twice. After a successful
	 * stop, it stays disabled until Finalize re-enables it.
	 */
	@SuppressLint("MissingPermission")
	fun captureButtonPressed() {
		cameraView.setCaptureButtonEnabled(false)

		if (movieFileIsRecording) {
			if (!videoStopRecording()) {
				cameraView.setCaptureButtonEnabled(true)
			}
		}
		else {
			if (videoStartRecording()) {
				cameraView.setCaptureButtonEnabled(true, 500)
			}
			else {
				cameraView.setCaptureButtonEnabled(true)
			}
		}
	}

	@SuppressLint("MissingPermission")
	private fun videoStartRecording(): Boolean {
		val uc = useCaseVideoCapture
		if (prefs.previewOnlyMode) {
			return false
		}
		if (prefs.cameraImplementation != CameraImplementation.VIDEO) {
			return false
		}
		if (uc == null) {
			return false
		}

		// Output type of file
		val outputFile: File
		try {
			outputFile = getRandomizedMP4()
			if (outputFile.exists()) {
				outputFile.delete()
			}
		}
		catch (ex: IOException) {
			val msg = "Failed to prepare output file"
			CCLogger.error(msg,"Unable to start recording video", ex)
			return false
		}

		// Orientation the video is recorded in
		val orientationEnum: CCOrientationEnum = CCCameraModule.orientationState.physicalRotation.flipDirection()

		val currentVideo = VideoFileWithInfo(outputFile)
		currentVideo.mimetype = "video/mp4"
		currentVideo.containerFormat = "mp4"
		currentVideo.audioFormat = "aac"
		currentVideo.audioBitRate = PREF_AUDIO_BIT_RATE
		currentVideo.setVideoRotation(orientationEnum.toDegrees())
		currentVideo.setVideoEncodingSize(getVideoResolution())
		currentVideo.videoFormat = "h264"
		currentVideo.videoFrameRate = PREF_VIDEO_FRAME_RATE
		currentVideo.videoBitRate = prefs.videoBitrate
		currentVideo.setStartTimeToNow()

		// Match the output rotation to the device orientation
		uc.setTargetRotation(orientationEnum.toSurfaceEnum())

		val outputOptions = FileOutputOptions.Builder(outputFile).build()

		// Process asynchronously now...

		handler.postDelayed(runnableVideoStopRecording, (prefs.videoMaxLenSec * 1000f).toLong())
		movieFileIsRecording = true
		cameraView.doVideoRecordingStatusUpdateStart(prefs.videoMaxLenSec)

		currentRecording = uc.output
			.prepareRecording(context, outputOptions)
			.withAudioEnabled()
			.start(ContextCompat.getMainExecutor(context)) { event ->
				when (event) {
					is VideoRecordEvent.Finalize -> {
						// Clear active timer and indicator
						handler.removeCallbacks(runnableVideoStopRecording)
						movieFileIsRecording = false
						cameraView.setCaptureButtonEnabled(true)
						cameraView.doVideoRecordingStatusUpdateStop()
						// The first group of codes can still leave a usable file, which is
						// accepted if present. The second group deletes any partial file. Other
						// codes are ignored.
						when (event.error) {
							// The VideoRecordEvent.Finalize.getError() code indicates it's still able create the final video file.
							VideoRecordEvent.Finalize.ERROR_NONE,
							VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
							VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE,
							VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE -> {
								if (!outputFile.exists()) {
									val msg = "Code ${event.error}"
									CCLogger.error(msg, "Failed to capture video", null)
									return@start
								}
								CCLogger.debug("Saved file to ${outputFile.path}")

								// Add my timestamp tracking data
								currentVideo.setVideoEndTimeToNow()
								cameraView.doVideoAccepted(currentVideo)
							}
							VideoRecordEvent.Finalize.ERROR_UNKNOWN,
							VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS,
							VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED,
							VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR,
							VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA -> {
								if (outputFile.exists()) {
									outputFile.delete()
								}
								val msg = "Code ${event.error}"
								CCLogger.error(msg, "Failed to capture video", null)
							}
							else -> {
							}
						}
					}
				}
			}
		return true
	}

	/**
	 * True means only that a stop was requested; cleanup and reporting happen later in the
	 * Finalize callback.
	 */
	fun videoStopRecording(): Boolean {
		if (!movieFileIsRecording) {
			return false
		}
		if (prefs.cameraImplementation != CameraImplementation.VIDEO) {
			return false
		}
		val cr = currentRecording
		if (cr == null) {
			return false
		}
		cr.stop()
		return true
	}

} // end CCCameraXVideo
