package com.alvitro.cameras.camerax

import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageCapture
import com.alvitro.enums.AspectMode
import com.alvitro.enums.FlashMode

/**
 * CameraX has no square output: 1x1 captures at 4x3.
 */
fun AspectMode.toCameraX(): Int =
    if (this == AspectMode.ASPECT16X9) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3

/**
 * Torch is a camera-control state, not a capture flash, so the capture flash stays off for it.
 */
fun FlashMode.toCameraX(): Int = when (this) {
    FlashMode.ON -> ImageCapture.FLASH_MODE_ON
    FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
    else -> ImageCapture.FLASH_MODE_OFF
}
