/*
 * Lists the device's cameras through CameraManager and chooses a default front lens and a default
 * back lens. prepareLenses must run first: it fills allLenses and both defaults, which the lookup,
 * check and debug methods read later. For the back camera it prefers a logical multi-camera and
 * builds a zoom-level state from it. If there is none, it builds a state that lists every physical
 * back lens. getCameraIdFromCameraInfo links a CameraX CameraInfo back to the Camera2 id used
 * here.
 */
package com.alvitro.cameras.camerax

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import com.alvitro.cameras.jslenses.BackLens
import com.alvitro.cameras.jslenses.BackLensStateGeneric
import com.alvitro.cameras.jslenses.BackLensStateLogical
import com.alvitro.cameras.jslenses.BackLensStatePhysical
import com.alvitro.enums.FacingMode
import com.alvitro.logger.CCLogger

class CameraXLenses {
  var defaultBackLens: CameraXLensInfo? = null
    private set

  var defaultFrontLens: CameraXLensInfo? = null
    private set

  private var allLenses: List<CameraXLensInfo> = listOf()

  companion object {
    val TAG: String = CameraXLenses::class.java.simpleName

    fun getCameraIdFromCameraInfo(cameraInfo: CameraInfo?): String? {
      if (cameraInfo == null) {
        return null
      }

      return try {
        // Camera2CameraInfo.from throws IllegalArgumentException for a CameraInfo that is not
        // backed by Camera2; that case is logged and returns null.
        Camera2CameraInfo.from(cameraInfo).cameraId
      } catch (e: IllegalArgumentException) {
        CCLogger.error("Failed to get Camera2CameraInfo: ${e.message}", null, e)
        null
      }
    }
  }

  fun getDebugContext(): Map<String, Any?> {
    // Keyed by camera id, so before prepareLenses has run this is an empty map.
    val context = allLenses.associate { lensInfo ->
      lensInfo.cameraId to lensInfo.getDebugContext()
    }
    return context
  }

  fun prepareLenses(context: Context): BackLensStateGeneric? {
    val cameraManager =
      context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val cameraIds = try {
      cameraManager.cameraIdList
    } catch (e: CameraAccessException) {
      CCLogger.error("Failed to get camera ID list: ${e.message}", null, e)
      // An early return keeps the lenses and defaults from any earlier call, so nothing is reset
      // on failure.
      return null
    }

    // map to nullable first because reading camera characteristics can fail, then filter
    // to get a CameraXLensInfo instead of a nullable type
    allLenses = cameraIds.map { cameraId ->
      try {
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        val lensInfo = CameraXLensInfo(cameraId, cameraCharacteristics)

        lensInfo.printDebugInfo("Preparing lens info")

        lensInfo
      } catch (e: CameraAccessException) {
        // A lens whose characteristics cannot be read is left out, so allLenses can be shorter
        // than the id list.
        Log.e(TAG, "Failed to get info for lens: ${e.message}")
        null
      }
    }.filterNotNull()

    // Front camera: the first non-logical front-facing lens
    defaultFrontLens = allLenses
      .filter({ lensInfo -> !lensInfo.isLogicalMultiCamera })
      .firstOrNull({ lensInfo -> lensInfo.facingMode == FacingMode.FRONT })

    // Back camera: prefer the logical multi-camera that includes 1x zoom
    // and has the lowest min zoom ratio.
    var defaultBackLogicalLens: CameraXLensInfo? = null
    val backVisibleLenses = allLenses.filter { lensInfo ->
      lensInfo.facingMode == FacingMode.BACK
    }

    val backLogicalLenses = backVisibleLenses.filter { lensInfo ->
      lensInfo.isLogicalMultiCamera
    }

    val candidates = backLogicalLenses.filter { lensInfo ->
      lensInfo.zoomRange.includes(1.0f)
    }

    if (candidates.isNotEmpty()) {
      // Example: logical lenses with ranges (0.5, 10), (1.0, 8) and (2, 4); the last one fails the
      // 1x filter and (0.5, 10) wins. On a tie, minByOrNull keeps the earlier lens.
      defaultBackLogicalLens = candidates.minByOrNull { lensInfo ->
        lensInfo.zoomRange.min
      }
    }

    val backPhysicalLenses = allLenses.filter { lensInfo ->
        lensInfo.facingMode == FacingMode.BACK && !lensInfo.isLogicalMultiCamera
      }

    // The same lens chosen here decides which state is built below, so defaultBackLens always
    // matches the returned state when a back lens exists.
    defaultBackLens = defaultBackLogicalLens ?: backPhysicalLenses.firstOrNull()

    if (defaultBackLogicalLens != null) {
      return prepareBackLensStateLogical(defaultBackLogicalLens)
    } else {
      // With no back lenses at all, an empty physical state is returned and defaultBackLens stays
      // null.
      return prepareBackLensStatePhysical(backPhysicalLenses)
    }
  }

  private fun prepareBackLensStateLogical(lensInfo: CameraXLensInfo): BackLensStateLogical {
    val state = BackLensStateLogical(lensInfo.cameraId)
    // 1x is always added; a minimum of 0.5 adds a second level, while a minimum of 1.0 leaves 1x
    // as the only level.
    state.addZoomLevel(1f)

    // If the lens isn't ultrawide (capability of <1x zoom), don't add extra zoom levels
    val minZoomRatio = lensInfo.zoomRange.min
    if (minZoomRatio < 0.9f) {
      state.addZoomLevel(minZoomRatio)
    }

    state.printDebugInfo("prepareBackLensStateLogical")
    return state
  }

  private fun prepareBackLensStatePhysical(
    lensInfos: List<CameraXLensInfo>
  ): BackLensStatePhysical {
    val state = BackLensStatePhysical()

    lensInfos.forEach { lensInfo ->
      // Used as the sort order, negated so the widest lens comes first, as the lowest zoom does in
      // the logical state.
      val fovy: Float = -(lensInfo.approxFOVYDeg?.toFloat() ?: 60f)

      state.addLens(
        BackLens(
          lensInfo.cameraId,
          1f, // zoomfactor
          true, // logicalZoomEnabled
          fovy
        )
      )
    }

    state.printDebugInfo("prepareBackLensStatePhysical")

    return state
  }

  fun checkIfDefaultBackLens(lensInfo: CameraXLensInfo?): Boolean {
    if (lensInfo == null) {
      return false
    }

    val defaultBackLens = defaultBackLens

    // Matching is by camera id, so a separately built CameraXLensInfo for the same id also counts
    // as the default.
    return defaultBackLens?.cameraId == lensInfo.cameraId
  }

  fun getLensInfoFromCameraId(cameraId: String?): CameraXLensInfo? {
    // A null id matches nothing because every stored cameraId is non-null; if ids repeat, the
    // first lens is returned.
    return allLenses.firstOrNull { it.cameraId == cameraId }
  }
}
