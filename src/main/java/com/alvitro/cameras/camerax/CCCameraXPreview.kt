/*
 * Owns the CameraX PreviewView and works out where it sits inside the camera view.
 * ensurePreviewView creates the view once, lays it out and adds it to the preview layout.
 * buildUseCase should run after that, because it binds the Preview to whichever surface provider
 * exists at that moment. updatePreviewLayout caches a RectConfiguration, and createMeteringPoint
 * uses its margins to turn view touch coordinates into preview coordinates.
 */
package com.alvitro.cameras.camerax

import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import com.facebook.react.bridge.ReactContext
import com.alvitro.CCCameraView
import com.alvitro.enums.AspectMode
import com.alvitro.utils.RectConfiguration
import com.alvitro.utils.RectMargins
import com.alvitro.utils.RectSize

class CCCameraXPreview(
    private val cameraView: CCCameraView,
    private val context: ReactContext,
    private val prefs: CameraXPrefGroup,
) {
    private var previewView: PreviewView? = null

    var previewLayoutConfig: RectConfiguration? = null
        private set

    /**
     * The target height is the width times the ratio: a width of 1080 gives 1440 for 4:3 and 1920
     * for 16:9. That target is then contained and top-aligned within the full view size, and the
     * result is cached even when no preview view exists yet.
     */
    fun updatePreviewLayout() {
        // Decide the target "window" rect which the preview should fit into
        // (Once we have chosen the aspect ratio, 4x3 or 16x9 this decides
        // the height we need).
        val ratio: Double =
            if (prefs.aspectMode == AspectMode.ASPECT16X9) {
                16.0 / 9.0
            } else {
                4.0 / 3.0
            }

        val target: RectSize = RectSize(
            cameraView.width,
            (ratio * cameraView.width).toInt(),
        )

        // Decide the source rect, this is the size of the actual cameraView.
        val source: RectSize = RectSize(cameraView.width, cameraView.height)

        // Configure an alignment for that preview
        val configuration = RectConfiguration.containAndAlignTop(
            source,
            target,
            prefs.topOffsetForContainMode,
        )
        previewLayoutConfig = configuration

        // Update anything that exists
        previewView?.let {
            it.applyRectConfig(configuration)
        }
    }

    /**
     * Only the first call does anything, so later size changes must go through updatePreviewLayout
     * rather than this method.
     */
    fun ensurePreviewView() {
        if (previewView != null) {
            return
        }

        previewView = PreviewView(context).also {
            it.implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            it.installHierarchyFitter()
            updatePreviewLayout()
            cameraView.mPreviewLayout.addView(it)
        }
    }

    fun buildUseCase(): Preview {
        val builder = Preview.Builder()
            .setTargetAspectRatio(prefs.aspectMode.toCameraX())

        val preview = builder.build()
        // If ensurePreviewView has not run yet, the provider passed here is null.
        preview.setSurfaceProvider(previewView?.surfaceProvider)
        return preview
    }

    /**
     * Shifts the touch point by the preview's left and top margins: a touch at (540, 300) with a
     * top margin of 100 becomes (540, 200). Returns null when no layout has been computed or no
     * preview view exists.
     */
    fun createMeteringPoint(viewX: Float, viewY: Float): MeteringPoint? {
        val margins: RectMargins = previewLayoutConfig?.margins ?: return null
        return previewView?.meteringPointFactory?.createPoint(viewX - margins.left, viewY - margins.top)
    }

    companion object {
        private const val LOG_TAG = "CCCameraXPreview"

        val TAG: String get() = LOG_TAG
    }
}
