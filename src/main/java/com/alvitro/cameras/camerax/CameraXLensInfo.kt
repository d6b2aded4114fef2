/*
 * Wraps one camera's CameraCharacteristics and turns selected entries into plain values:
 * multi-camera capability, facing, flash, an approximate field of view, sensor orientation, zoom
 * range and JPEG and SurfaceHolder output sizes. No value is cached, so each read of a property
 * queries the characteristics again. A missing key gives null, false or a neutral default, never
 * an exception. getDebugContext and printDebugInfo read every property and expose them as a map or
 * as log lines.
 */
package com.alvitro.cameras.camerax

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.view.SurfaceHolder
import com.alvitro.enums.FacingMode
import com.alvitro.logger.CCLogger
import com.alvitro.utils.CCOrientationEnum
import com.alvitro.utils.RectSize
import kotlin.math.PI
import kotlin.math.atan

class CameraXLensInfo(
  val cameraId: String,
  private val characteristics: CameraCharacteristics
) {
  companion object {
    val TAG: String = CameraXLensInfo::class.java.simpleName
    const val RAD_TO_DEG = 180.0 / PI

    /**
     * Plain zoom bounds; min and max are stored exactly as given, with no check that min <= max.
     */
    class CameraXLensZoomRange(
      val min: Float,
      val max: Float
    ) {
      override fun toString(): String = "ZoomRange(${min}, $max)"

      /**
       * Both ends are inclusive, so for (0.6, 10) the calls includes(0.6) and includes(1.0) are
       * true and includes(10.1) is false.
       */
      fun includes(x: Float): Boolean = x <= max && min <= x
    }
  }

  @get:JvmName("getIsLogicalMultiCamera")
  val isLogicalMultiCamera: Boolean
    get() {
      // The logical multi-camera capability is only reported on API 28 and up.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return false
      }

      val capabilities =
        characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
          ?: return false

      return capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
    }

  val facingMode: FacingMode?
    get() {
      val facing =
        characteristics.get(CameraCharacteristics.LENS_FACING) ?: return null

      // Any other LENS_FACING value, such as an external lens, maps to null, so the lens selection
      // in CameraXLenses never treats that lens as front or back.
      return when (facing) {
        CameraMetadata.LENS_FACING_FRONT -> FacingMode.FRONT
        CameraMetadata.LENS_FACING_BACK -> FacingMode.BACK
        else -> null
      }
    }

  val hasFlash: Boolean
    get() = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false

  val approxFOVYDeg: Double?
    get() {
      val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        ?: return null

      // Only the first listed focal length is used, even when the lens reports several.
      val firstFocalLength = focalLengths.firstOrNull() ?: return null

      val physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        ?: return null

      val sensorWidth = physicalSize.width.toDouble()

      // Pinhole model: a 6.0 mm sensor width and a 4.0 mm focal length give 2 * atan(0.75) = 1.287
      // rad, about 73.7 degrees.
      val fov = 2.0 * atan(0.5 * sensorWidth / firstFocalLength) * RAD_TO_DEG
      return fov
    }

  private val sensorOrientation: CCOrientationEnum
    get() {
      val angle = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
        ?: return CCOrientationEnum.ROTATION_0
      // A reported angle that fromDegrees does not recognise also falls back to ROTATION_0, so
      // this property is never null.
      return CCOrientationEnum.fromDegrees(angle) ?: CCOrientationEnum.ROTATION_0
    }

  val zoomRange: CameraXLensZoomRange
    get() {
      // CONTROL_ZOOM_RATIO_RANGE is supported starting from Android R (API 30).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val zoomRatioRange =
          characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
        // On API 30 and up, a missing ratio range still drops through to the digital zoom fallback
        // below.
        if (zoomRatioRange != null) {
          return CameraXLensZoomRange(zoomRatioRange.lower, zoomRatioRange.upper)
        }
      }

      // Otherwise fall back to the max digital zoom, starting at 1.0.
      val maxDigitalZoom =
        characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
      if (maxDigitalZoom != null) {
        // This fallback never reports a minimum below 1x, so CameraXLenses treats such a lens as
        // not ultrawide.
        return CameraXLensZoomRange(1f, maxDigitalZoom)
      }

      // If digital zoom isn't reported either, return a range of [1, 1].
      return CameraXLensZoomRange(1f, 1f)
    }


  private val previewSizes: List<RectSize>?
    get() {
      val map = characteristics
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null

      val sizes = map.getOutputSizes(SurfaceHolder::class.java) ?: return null

      return sizes.map { RectSize(it.width, it.height) }
    }

  private val imageSizes: List<RectSize>?
    get() {
      val map = characteristics
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null

      // Output sizes for JPEG images.
      val sizes = map.getOutputSizes(ImageFormat.JPEG) ?: return null

      return sizes.map { RectSize(it.width, it.height) }
    }

  fun getDebugContext(): Map<String, Any?> {
    // Every entry is computed when this runs, so the map reflects the characteristics at call
    // time; the size lists are turned into strings for output.
    val context = mapOf(
      "cameraId" to this.cameraId,
      "isLogicalMultiCamera" to this.isLogicalMultiCamera,
      "facingMode" to this.facingMode,
      "approxFOVDegrees" to this.approxFOVYDeg,
      "hasFlash" to this.hasFlash,
      "sensorOrientation" to this.sensorOrientation,
      "zoomRange" to this.zoomRange,
      "previewSizes" to this.previewSizes?.map { it.toString() },
      "imageSizes" to this.imageSizes?.map { it.toString() }
    )

    return context
  }

  fun printDebugInfo(reason: String) {
    CCLogger.debug("[printDebugInfo (${reason})] ID: $cameraId")
    CCLogger.debug("- Logical multi-camera? $isLogicalMultiCamera")
    CCLogger.debug("- Facing: ${facingMode ?: "Unknown"}")
    CCLogger.debug("- Approx FOVY (deg): ${approxFOVYDeg ?: "Unknown"}")
    CCLogger.debug("- Has flash? $hasFlash")
    CCLogger.debug("- Sensor orientation: $sensorOrientation")
    CCLogger.debug("- Zoom range: $zoomRange")
    CCLogger.debug("- Preview sizes:")
    // When the stream configuration map or its sizes are missing, only the heading line is logged.
    previewSizes?.forEach {
      CCLogger.debug("  $it")
    }
    CCLogger.debug("- Image sizes:")
    imageSizes?.forEach {
      CCLogger.debug("  $it")
    }
  }
}
