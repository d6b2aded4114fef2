package com.alvitro.cameras.camerax

import android.graphics.PointF
import android.util.Log
import android.view.MotionEvent
import com.alvitro.logger.CCLogger
import kotlin.math.sqrt

/**
 * Tracks up to two touch pointers, reporting taps and two-finger spacing changes
 */
class CameraXTouches(private val listener: CameraXTouchListener) {

    companion object {
        val TAG: String = CameraXTouches::class.java.simpleName

        abstract class CameraXTouchListener {
            // Tap with number of nanoseconds elapsed
            abstract fun onTap(posX: Float, posY: Float, timeElapsedNS: Long)
            
            abstract fun onTouchDoubleStart(fingerSpacing: Float)
            abstract fun onTouchDoubleMove(fingerSpacing: Float)
            abstract fun onTouchDoubleEnd(fingerSpacing: Float)
        }
    }
    
    /// These objects will be updated with one, two, or zero valid entries at any given time
    private var lastPosP = PointF()
    private var lastPosQ = PointF()
    private var downPosP = PointF()
    /**
     * This is the spacing in pixels between P and Q. It only means something while both are
     * active.
     */
    private fun getFingerDistance() = PointF(lastPosQ.x - lastPosP.x, lastPosQ.y - lastPosP.y).length()
    private var pointerIdP = 0
    private var pointerIdQ = 0
    private var touchActiveP = false
    private var touchActiveQ = false
    private var tapStartNS = 0L
    private var tapPending = false
    
    private fun handleTouchDown(e: MotionEvent) {
        val ti = e.actionIndex
        val touchId = e.getPointerId(ti)

        // A third or later finger is never tracked, so its moves and its lift match neither
        // pointer id.
        if (touchActiveQ) {
            Log.v(TAG, "[handleTouchDown] Already two touches; ignoring")
        } else if (touchActiveP) {
            // Start Q: Second finger touch
            Log.v(TAG, "[handleTouchDown] Starting Q")
            touchActiveQ = true
            pointerIdQ = touchId
            lastPosQ.x = e.getX(ti)
            lastPosQ.y = e.getY(ti)
            listener.onTouchDoubleStart(getFingerDistance())
            // A second finger cancels any pending tap, so a pinch never reports a tap when the
            // fingers lift.
            tapPending = false
        } else {
            // Start P: First finger touch
            Log.v(TAG, "[handleTouchDown] Starting P")
            touchActiveP = true
            pointerIdP = touchId
            lastPosP.x = e.getX(ti)
            lastPosP.y = e.getY(ti)
            downPosP.set(lastPosP)
            tapPending = true
            tapStartNS = System.nanoTime()
        }
    }
    
    private fun handleTouchMove(e: MotionEvent) {
        // Pointer indexes can change between events, so each pointer is matched by its id rather
        // than by its index.
        for (ti in 0 ..< e.pointerCount) {
            val pid = e.getPointerId(ti)
            if (touchActiveP && pid == pointerIdP) {
                Log.v(TAG, "[handleTouchMove] Updating P")
                lastPosP.x = e.getX(ti)
                lastPosP.y = e.getY(ti)
            }
            if (touchActiveQ && pid == pointerIdQ) {
                Log.v(TAG, "[handleTouchMove] Updating Q")
                lastPosQ.x = e.getX(ti)
                lastPosQ.y = e.getY(ti)
            }
        }
        if (touchActiveP && touchActiveQ) {
            Log.v(TAG, "[handleTouchMove] Firing double touch move")
            listener.onTouchDoubleMove(getFingerDistance())
        }
    }
    
    private fun handleTouchEnd(e: MotionEvent) {
        val ti = e.actionIndex
        val touchId = e.getPointerId(ti)
        
        // If the finger has moved too much, tap will be cancelled
        val dx = e.getX(ti) - downPosP.x
        val dy = e.getY(ti) - downPosP.y
        val distSq = dx*dx + dy*dy
        // The distance is taken from where P went down, so the moves between do not shorten it.
        // The limit is 30 px: with dx 18 and dy 24 the distance is exactly 30, which is not above
        // the limit, so the touch still counts as a tap.
        val dragTooFar = sqrt(distSq) > 30.0f
        
        // Second pointer lifted: end the two-finger gesture
        if (touchActiveQ && touchId == pointerIdQ) {
            CCLogger.debug( "[handleTouchMove] Ending Q")
            touchActiveQ = false
            listener.onTouchDoubleEnd(getFingerDistance())
        }
        else if (touchActiveP && touchId == pointerIdP) {
            // A tap is reported only when the last tracked finger lifts.
            if (!touchActiveQ) {
                CCLogger.debug( "[handleTouchMove] Ending all touches (tap? $tapPending)")
                touchActiveP = false
                
                // Discard event entirely if too much almost-tap dragging
                if (tapPending && !dragTooFar) {
                    tapPending = false
                    val time = System.nanoTime() - tapStartNS
                    listener.onTap(lastPosP.x, lastPosP.y,time)
                }
            }
            else {
                // The remaining finger Q becomes P, so later moves still update P. tapPending
                // stays false, so lifting that finger reports no tap.
                CCLogger.debug( "[handleTouchMove] Ending P but Q is active: Swapping")
                listener.onTouchDoubleEnd(getFingerDistance())
                touchActiveQ = false
                lastPosP.x = lastPosQ.x
                lastPosP.y = lastPosQ.y
                pointerIdP = pointerIdQ
            }
        }
    }
    
    fun handleTouchEvent(e: MotionEvent) : Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                handleTouchDown(e)
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                handleTouchEnd(e)
                return true
            }
            // A cancel ends every tracked finger and reports no tap.
            MotionEvent.ACTION_CANCEL -> {
                tapPending = false
                if (touchActiveQ) listener.onTouchDoubleEnd(getFingerDistance())
                touchActiveP = false
                touchActiveQ = false
                return true
            }
            MotionEvent.ACTION_UP -> {
                handleTouchEnd(e)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                handleTouchMove(e)
                return true
            }
        }
        // Other actions are not consumed.
        return false
    }
}
