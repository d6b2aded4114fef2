/*
 * Two extensions on the camera preview view that share no state and can be called in any order.
 * One re-measures and lays out the view whenever a child is added. The other sizes and places the
 * view inside a relative layout from a rectangle configuration.
 */
package com.alvitro.cameras.camerax

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.camera.view.PreviewView

import com.alvitro.logger.CCLogger
import com.alvitro.utils.RectConfiguration

/**
 * Replaces any hierarchy listener already set on this view.
 */
fun PreviewView.installHierarchyFitter() {
    // Ensure all children are laid out
    setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) {
            CCLogger.debug("onChildViewAdded");
            // Measures at exactly the preview view's last measured size and then lays out from the
            // origin, so a newly added child gets a size without waiting for the next layout pass.
            parent?.measure(
                View.MeasureSpec.makeMeasureSpec(this@installHierarchyFitter.measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(this@installHierarchyFitter.measuredHeight, View.MeasureSpec.EXACTLY))
            parent?.layout(0, 0, parent.measuredWidth, parent.measuredHeight)
        }
        override fun onChildViewRemoved(parent: View?, child: View?) {
            CCLogger.debug("onChildViewRemoved");
        }
    })
}

fun PreviewView.applyRectConfig(config : RectConfiguration) {
    // Update the view configuration.
    val layoutParams = RelativeLayout.LayoutParams(config.scaledContents.width, config.scaledContents.height)
    // Size comes from the scaled contents and the offsets from the margins, so both must be in
    // pixels.
    layoutParams.setMargins(config.margins.left, config.margins.top, config.margins.right, config.margins.bottom)
    // Apply the layout params to the preview view and attempt to force a view configuration
    // refresh.
    this.layoutParams = layoutParams
    invalidate()
    requestLayout()
}
