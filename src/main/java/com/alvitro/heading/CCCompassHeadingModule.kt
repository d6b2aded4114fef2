/*
 * Tracks a compass heading from the device's rotation-vector sensor and serves it to React Native.
 * After start registers this module as the sensor listener, each reading becomes a rotation
 * matrix. The device's rear axis is mapped into world coordinates, with its top axis as the
 * fallback, and that vector's angle from north is the heading. Small changes are pushed to the
 * latest camera view, getHeading returns the last stored value, and stop unregisters the listener.
 */
package com.alvitro.heading

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.alvitro.CCCameraManager
import com.alvitro.CCCameraView

import kotlin.math.atan2

class CCCompassHeadingModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), SensorEventListener {
    override fun getName(): String {
        return "CCCompassHeadingModule"
    }

    // ##########################################################################################
    // <editor-fold desc="Context providers, etc.">
    companion object {
        /**
         * Static, so every instance shares it, and each construction overwrites it with that
         * instance's application context.
         */
        private var mApplicationContext: Context? = null
    }
    init {
        mApplicationContext = reactContext.applicationContext
    }
    // </editor-fold>

    // ##########################################################################################
    // <editor-fold desc="Setup RN methods.">
    // ------------------------------------------------------------------------------------------

    private var mSensorManager: SensorManager? = null
    private var mRotationSensor: Sensor? = null
    /**
     * Largest change in degrees between consecutive readings that is still pushed to the camera
     * view.
     */
    private var mFilter: Float = 1.0f
    /**
     * Stays -1 until the first sensor reading, and getHeading returns it as is.
     */
    private var currentHeading: Float = -1.0f

    @ReactMethod
    fun start(filter : Float) {
        // Get the sensor manager; abort otherwise.
        if (mSensorManager == null) {
            mSensorManager = mApplicationContext?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        if (mSensorManager == null) return;
        // Record the current filter
        mFilter = filter
        // Register the rotation sensor
        mRotationSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // From here on, readings arrive in onSensorChanged at the normal sensor rate until stop is
        // called.
        mSensorManager?.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    @ReactMethod
    fun stop() {
        if (mSensorManager == null) return
        mSensorManager?.unregisterListener(this)
    }

    // ------------------------------------------------------------------------------------------
    // </editor-fold>

    // ##########################################################################################
    // <editor-fold desc="Math helpers.">
    // ------------------------------------------------------------------------------------------

    private fun matrixApply(mRowMajor: FloatArray, v: FloatArray): FloatArray {
        val xPrime = FloatArray(3)
        // Multiplies the row-major 3x3 matrix by v, so a vector in device axes comes out in world
        // axes.
        xPrime[0] = mRowMajor[0] * v[0] + mRowMajor[1] * v[1] + mRowMajor[2] * v[2]
        xPrime[1] = mRowMajor[3] * v[0] + mRowMajor[4] * v[1] + mRowMajor[5] * v[2]
        xPrime[2] = mRowMajor[6] * v[0] + mRowMajor[7] * v[1] + mRowMajor[8] * v[2]
        return xPrime
    }

    private fun headingFromWorldVector(v: FloatArray): Float? {
        // Validate the inputs
        val thMax = Math.cos(Math.toRadians(15.0)).toFloat()
        // Squared cosine of the angle between v and the vertical world axis, which lets the
        // 15-degree limit be checked without a square root and for up or down alike.
        val cosSquared = (v[2] * v[2]) / (v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        // Vectors within 15 degrees of straight up or down yield no heading.
        if (cosSquared > thMax * thMax) return null
        // Calculate the heading in degrees, normalised to [0, 360).
        val heading = Math.toDegrees(atan2(v[0], v[1]).toDouble()).toFloat()
        // atan2(east, north) gives 0 for north and 90 for east, and a west vector (-1, 0, 0) gives
        // -90, which becomes 270 here.
        return (heading + 360.0f).mod(360.0f)
    }

    // ------------------------------------------------------------------------------------------
    // </editor-fold>

    // ##########################################################################################
    // <editor-fold desc="React-call methods.">
    // ------------------------------------------------------------------------------------------

    @ReactMethod
    fun getHeading(promise : Promise) {
        promise.resolve(currentHeading)
    }

    // ------------------------------------------------------------------------------------------
    // </editor-fold>

    // ##########################################################################################
    // <editor-fold desc="Sensor-event listener methods.">
    // ------------------------------------------------------------------------------------------

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotMat = FloatArray(9)
            // Fills rotMat as a row-major 3x3 matrix that takes device axes to world axes (east,
            // north, up).
            SensorManager.getRotationMatrixFromVector(rotMat, event.values)
            // Calculate the ground normal.
            val normalVec = matrixApply(rotMat, floatArrayOf(0.0f, 0.0f, -1.0f))
            // The rear axis is tried first, and the top axis is used when the phone lies nearly
            // flat so that the rear axis points close to vertical.
            val lookingVec = matrixApply(rotMat, floatArrayOf(0.0f, 1.0f, 0.0f))
            // Now calculate the heading.
            var heading = headingFromWorldVector(normalVec)
            if (heading == null) heading = headingFromWorldVector(lookingVec)
            // Record the heading to the output.
            val headingFloat = heading ?: 0.0f
            val cameraView = CCCameraManager.latestView
            // Only changes smaller than the filter are pushed. With currentHeading 90 and a filter
            // of 5, a reading of 92 is sent and 120 is not, but 120 is still stored, so readings
            // near it are sent next.
            if ((Math.abs(currentHeading - headingFloat) < mFilter) && (cameraView != null)) {
                cameraView.doCompassHeadingUpdate(headingFloat)
            }
            currentHeading = headingFloat
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // nop
    }

    // ------------------------------------------------------------------------------------------
    // </editor-fold>
}
